/*
 * Checks how columns whose values differ in count are laid out as rows. A tabular or array column
 * gives a row per entry and a scalar column fills only the first row, while nestedView crosses the
 * columns' values instead. The expected counts come from this JVM's MXBeans, which are the
 * target's.
 */
package oracle.sysman.emd.fetchlets.JMX.generic;

import static oracle.sysman.emd.fetchlets.JMX.generic.TestTarget.containsRow;
import static oracle.sysman.emd.fetchlets.JMX.generic.TestTarget.request;
import static oracle.sysman.emd.fetchlets.JMX.generic.TestTarget.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;

import org.junit.Test;

public class JMXRowSetTest
{
  @Test
  public void columnsOfDifferentLengthsGiveRowsForTheLongest() throws Exception
  {
    // A tabular column before a scalar one: a row per system property, Uptime in the first only.
    List<String[]> rows = rows(request("metric", "java.lang:type=Runtime",
                                       "columnOrder", "SystemProperties/key;SystemProperties/value;Uptime"));
    int properties = ManagementFactory.getRuntimeMXBean().getSystemProperties().size();
    assertEquals(properties, rows.size());
    assertTrue(containsRow(rows, "java.version", System.getProperty("java.version"), ""));
    // Uptime stands in the first row only, yet the later rows still carry an empty third value, so
    // every row has three columns.
    assertFalse(rows.get(0)[2].isEmpty());
    for (String[] row : rows.subList(1, rows.size()))
    {
      assertEquals("", row[2]);
    }

    // An array attribute, flat: a row per memory pool, the collection count in each MBean's first.
    int pools = 0;
    for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans())
    {
      pools += gc.getMemoryPoolNames().length;
    }
    rows = rows(request("metric", "java.lang:type=GarbageCollector,*", "columnOrder", "CollectionCount;MemoryPoolNames"));
    assertEquals(pools, rows.size());
    // Only each collector's first row holds CollectionCount, so the number of non-empty first
    // values equals the number of collectors.
    assertEquals(ManagementFactory.getGarbageCollectorMXBeans().size(),
                 rows.stream().filter(row -> !row[0].isEmpty()).count());

    // The nested view crosses the columns' values.
    rows = rows(request("metric", "java.lang:type=Runtime", "nestedView", "true",
                        "columnOrder", "SystemProperties/key;SystemProperties/value"));
    // Every key is paired with every value, so n properties give n*n rows, and a key appears with
    // another property's value, as java.version does with java.vendor's.
    assertEquals(properties * properties, rows.size());
    assertTrue(containsRow(rows, "java.version", System.getProperty("java.vendor")));
  }
}
