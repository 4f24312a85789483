/*
 * Stand-in for the agent SDK's ValueRow, one row of a MetricResult: only the members the
 * fetchlet calls, and a toString that prints the row.
 */
package oracle.sysman.emSDK.emd.dtd;

import java.util.ArrayList;
import java.util.List;

public class ValueRow
{
  private final List<String> m_values = new ArrayList<String>();

  /**
   * Sets the value at a column index; columns before it that have no value stay empty, and so
   * does a null value.
   */
  public void setValue(int index, String value)
  {
    while (m_values.size() <= index)
    {
      m_values.add("");
    }
    m_values.set(index, (null == value) ? "" : value);
  }

  /**
   * Sets an empty value at a column index.
   */
  public void setValue(int index)
  {
    setValue(index, "");
  }

  /**
   * The values joined by '|', each at its column index, on one line: a newline in a value is written \n.
   */
  public String toString()
  {
    return String.join("|", m_values).replace("\n", "\\n");
  }
}
