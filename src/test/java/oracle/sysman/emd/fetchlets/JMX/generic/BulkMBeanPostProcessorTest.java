/*
 * Runs requests through the fetchlet that name a bulk MBean with useBulkMBean, so that one call on
 * the target reads attributes of, or invokes an operation on, every MBean a pattern matches. Each
 * test checks the rows that BulkMBeanPostProcessor builds from the per-MBean maps. The target runs
 * in this JVM, so its java.lang MBeans are the ones ManagementFactory sees here, and the expected
 * rows come from them. The last test hands processMetricResult a hand-built Map array directly.
 */
package oracle.sysman.emd.fetchlets.JMX.generic;

import static oracle.sysman.emd.fetchlets.JMX.generic.TestTarget.containsRow;
import static oracle.sysman.emd.fetchlets.JMX.generic.TestTarget.request;
import static oracle.sysman.emd.fetchlets.JMX.generic.TestTarget.rows;
import static oracle.sysman.emd.fetchlets.JMX.generic.TestTarget.threadInfoArguments;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.ObjectName;

import oracle.sysman.emSDK.emd.dtd.MetricResult;

import org.junit.Test;

import server.TargetServer;

public class BulkMBeanPostProcessorTest
{
  @Test
  public void bulkGetAttributesGivesARowPerMBean() throws Exception
  {
    // identityCol name puts the value of each ObjectName's name key in a first column, before
    // CollectionCount and Name. A row is therefore name, count, Name, and its first and third
    // values match.
    List<String[]> rows = rows(request("useBulkMBean", TargetServer.BULK_MBEAN,
        "metric", "java.lang:type=GarbageCollector,*", "columnOrder", "CollectionCount;Name", "identityCol", "name"));
    List<GarbageCollectorMXBean> gcs = ManagementFactory.getGarbageCollectorMXBeans();
    // The pattern gives one map, and so one row, for each collector it matches.
    assertEquals(gcs.size(), rows.size());
    for (GarbageCollectorMXBean gc : gcs)
    {
      assertTrue(rows.stream().anyMatch(row -> row.length == 3 && row[0].equals(gc.getName())
                                               && row[2].equals(gc.getName()) && !row[1].isEmpty()));
    }
  }

  @Test
  public void bulkInvokeGivesRowsOfTheReturnValue() throws Exception
  {
    // Threading matches one MBean, and with no identityCol the row holds only the threadName item
    // of what getThreadInfo returns for this test's thread.
    List<String[]> rows = rows(request("useBulkMBean", TargetServer.BULK_MBEAN, "metric", "java.lang:type=Threading",
        "operation", "getThreadInfo", "arguments", threadInfoArguments(), "columnOrder", "getThreadInfo/threadName"));
    assertEquals(1, rows.size());
    assertArrayEquals(new String[] { Thread.currentThread().getName() }, rows.get(0));
  }

  @Test
  public void aFailedMBeanGivesARowOfItsKeyColumns() throws Exception
  {
    // Only the Threading MBean has getThreadInfo: every other java.lang MBean fails the call.
    List<String[]> rows = rows(request("useBulkMBean", TargetServer.BULK_MBEAN, "metric", "java.lang:*",
        "operation", "getThreadInfo", "arguments", threadInfoArguments(),
        "columnOrder", "getThreadInfo/threadName", "identityCol", "canonical"));
    // The expected count covers every java.lang MBean, failed ones included, so no MBean may be
    // dropped.
    Set<ObjectName> names = ManagementFactory.getPlatformMBeanServer().queryNames(new ObjectName("java.lang:*"), null);
    assertEquals(names.size(), rows.size());
    assertTrue(containsRow(rows, "java.lang:type=Threading", Thread.currentThread().getName()));
    // containsRow matches whole rows, so Memory's row must hold its canonical name and nothing
    // else, with no empty value for the failed column.
    assertTrue(containsRow(rows, "java.lang:type=Memory"));
  }

  @Test
  public void bulkErrors() throws Exception
  {
    // A bulk MBean that is not there, with transient columns: the request gives no rows.
    assertEquals(0, rows(request("useBulkMBean", "stubs:type=NoSuchBulk",
        "metric", "java.lang:type=GarbageCollector,*", "columnOrder", "CollectionCount;Name")).size());

    // Without transient columns, a null value is an error.
    Properties request = request("metric", "d:type=A", "columnOrder", "X;Y", "hasTransientColumns", "false");
    // This map is built like one element of the Map array that the bulk MBean returns: the MBean's
    // ObjectName and an AttributeList that has X but no Y.
    Map<String, Object> values = new HashMap<String, Object>();
    values.put(BulkMBeanPostProcessor.BULK_RETURN_OBJECTNAME, new ObjectName("d:type=A"));
    values.put(BulkMBeanPostProcessor.BULK_RETURN_VALUE, new AttributeList(List.of(new Attribute("X", "x"))));
    MetricResult result = new MetricResult(2);
    result.setDataObject(new Map[] { values });
    // processMetricResult reads the data object as that Map array, and its ObjectName argument is
    // given as null here.
    assertThrows(Exception.class, () -> new BulkMBeanPostProcessor().processMetricResult(null, result, request));
  }
}
