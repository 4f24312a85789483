/*
 * Stand-in for the agent SDK's MetricResult, the rows a fetchlet hands back to the agent:
 * only the members the fetchlet calls, and a toString that lists the rows.
 */
package oracle.sysman.emSDK.emd.dtd;

import java.util.ArrayList;
import java.util.List;

public class MetricResult
{
  private final List<ValueRow> m_rows = new ArrayList<ValueRow>();
  private Object m_dataObject;

  /**
   * @param kind the kind of result the caller asks for; this stand-in keeps one kind only
   */
  public MetricResult(int kind)
  {
  }

  public ValueRow addValueRow()
  {
    ValueRow row = new ValueRow();
    m_rows.add(row);
    return row;
  }

  public Object getDataObject()
  {
    return m_dataObject;
  }

  public void setDataObject(Object dataObject)
  {
    m_dataObject = dataObject;
  }

  /**
   * One line a row, as ValueRow prints it.
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    for (ValueRow row : m_rows)
    {
      sb.append(row).append('\n');
    }
    return sb.toString();
  }
}
