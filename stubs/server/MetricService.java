/*
 * Stand-in for the monitored server's metric service MBean. Its tables are read from a plain-text
 * file: a line "[table]", a line of the table's column names split by ',' (one is ServerName),
 * then one line a row. A table comes back as a CompositeData with the items Name and Rows, a
 * CompositeData for each row of the servers asked for. It can't evaluate a query's text, so
 * queryTablesInOpenType answers as getTablesInOpenType; the time range, adml and options maps
 * are not used either.
 */
package server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class MetricService implements MetricServiceMBean
{
  private static final String[] TABLE_ITEMS = { "Name", "Rows" };

  /** Each table's lines: its column names first, then its rows. */
  private final Map<String, List<String[]>> m_tables = new HashMap<String, List<String[]>>();

  public MetricService(String tablesFile) throws IOException
  {
    List<String[]> table = null;
    for (String line : Files.readAllLines(Paths.get(tablesFile)))
    {
      if (line.startsWith("["))
      {
        m_tables.put(line.substring(1, line.indexOf(']')), table = new ArrayList<String[]>());
      }
      else if (!line.trim().isEmpty())
      {
        table.add(line.split(","));
      }
    }
  }

  public CompositeData[] getTablesInOpenType(String[] tables, long from, long to, Map adml,
                                             String[] serverNames, Map options) throws OpenDataException
  {
    List<CompositeData> result = new ArrayList<CompositeData>();
    List<String> servers = Arrays.asList(serverNames);
    for (String name : tables)
    {
      List<String[]> table = m_tables.get(name);
      if (table == null)
      {
        continue;
      }
      String[] columns = table.get(0);
      OpenType<?>[] types = new OpenType<?>[columns.length];
      Arrays.fill(types, SimpleType.STRING);
      CompositeType rowType = new CompositeType(name, name, columns, columns, types);
      int serverColumn = Arrays.asList(columns).indexOf("ServerName");
      List<CompositeData> rows = new ArrayList<CompositeData>();
      for (String[] row : table.subList(1, table.size()))
      {
        if (servers.contains(row[serverColumn]))
        {
          rows.add(new CompositeDataSupport(rowType, columns, row));
        }
      }
      CompositeType tableType = new CompositeType("Table", name, TABLE_ITEMS, TABLE_ITEMS,
          new OpenType<?>[] { SimpleType.STRING, new ArrayType<CompositeData[]>(1, rowType) });
      result.add(new CompositeDataSupport(tableType, TABLE_ITEMS,
                                          new Object[] { name, rows.toArray(new CompositeData[0]) }));
    }
    return result.toArray(new CompositeData[0]);
  }

  public CompositeData[] queryTablesInOpenType(String query, String[] tables, long from, long to, Map adml,
                                               String[] serverNames, Map options) throws OpenDataException
  {
    return getTablesInOpenType(tables, from, to, adml, serverNames, options);
  }
}
