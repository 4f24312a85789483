/*
 * Drives JMXFetchlet.getMetric end to end against the target in this JVM. The requests cover one
 * MBean or a pattern, composite item paths, identity columns, operation calls with typed
 * arguments, a post-process class and a lookup class, and a whole service URL. The two nested
 * classes are loaded by the names given in the request. One test calls
 * processRowSetIntoMetricResult directly, and the last checks that each kind of failure ends in a
 * FetchletException.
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
import java.util.List;
import java.util.Properties;

import javax.management.AttributeList;
import javax.management.ObjectName;

import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;
import oracle.sysman.emSDK.emd.fetchlet.MissingParameterException;
import oracle.sysman.util.logging.log4j.Log4jLogger;

import org.junit.Test;

public class JMXFetchletTest
{
  private static final String GC_PATTERN = "java.lang:type=GarbageCollector,*";

  @Test
  public void readsCompositeItemsOfOneMBean() throws Exception
  {
    // A slash path reads one item of a CompositeData attribute, and a name without a pattern gives
    // a single row.
    List<String[]> rows = rows(request("metric", "java.lang:type=Memory",
                                       "columnOrder", "HeapMemoryUsage/used;HeapMemoryUsage/max"));
    assertEquals(1, rows.size());
    assertTrue(Long.parseLong(rows.get(0)[0]) > 0);
    assertEquals(String.valueOf(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax()),
                 rows.get(0)[1]);
  }

  @Test
  public void patternGivesEachMBeanItsIdentityColumns() throws Exception
  {
    List<GarbageCollectorMXBean> gcs = ManagementFactory.getGarbageCollectorMXBeans();
    ObjectName first = gcs.get(0).getObjectName();
    // identityCol none still gives one row for each collector.
    assertEquals(gcs.size(), rows(request("metric", GC_PATTERN, "columnOrder", "Name", "identityCol", "none")).size());
    // keyed gives the name as the server writes it, which may order its keys otherwise
    boolean keyed = false;
    for (String[] row : rows(request("metric", GC_PATTERN, "columnOrder", "Name", "identityCol", "keyed")))
    {
      // ObjectName.equals ignores key order, so the key order of the string can't fail the match,
      // and |= keeps a hit from any row.
      keyed |= first.equals(new ObjectName(row[0])) && row[1].equals(gcs.get(0).getName());
    }
    assertTrue(keyed);
    assertTrue(containsRow(rows(request("metric", GC_PATTERN, "columnOrder", "Name", "identityCol", "canonical")),
                           first.getCanonicalName(), gcs.get(0).getName()));
    // type;name gives one column for each listed ObjectName key, so a row is GarbageCollector, the
    // name key, then the Name attribute.
    assertTrue(containsRow(rows(request("metric", GC_PATTERN, "columnOrder", "Name", "identityCol", "type;name")),
                           "GarbageCollector", gcs.get(0).getName(), gcs.get(0).getName()));
    // A quoted value is a constant, so every row starts with gc.
    assertTrue(containsRow(rows(request("metric", GC_PATTERN, "columnOrder", "Name", "identityCol", "\"gc\"")),
                           "gc", gcs.get(0).getName()));
  }

  @Test
  public void invokesAnOperationWithTypedArguments() throws Exception
  {
    // ArgumentParser maps the long type to Long and builds the value from its text, which yields
    // the signature and argument for getThreadInfo(long).
    List<String[]> rows = rows(request("metric", "java.lang:type=Threading", "operation", "getThreadInfo",
        "arguments", threadInfoArguments(), "columnOrder", "getThreadInfo/threadName"));
    assertEquals(1, rows.size());
    assertArrayEquals(new String[] { Thread.currentThread().getName() }, rows.get(0));
  }

  /** Rewrites the result into one row: a post-process property and the raw attribute count. */
  public static class CountingPostProcessor implements JMXPostProcessor
  {
    /**
     * Ignores the rows the fetchlet built and casts the data object to the AttributeList it read.
     * With columnOrder HeapMemoryUsage;Verbose and label attributes, this gives the one value
     * attributes:2.
     */
    public MetricResult processMetricResult(ObjectName on, MetricResult response, Properties p)
    {
      MetricResult result = new MetricResult(2);
      result.addValueRow().setValue(0, p.getProperty("label") + ":" + ((AttributeList) response.getDataObject()).size());
      return result;
    }
  }

  @Test
  public void postProcessorRewritesTheResult() throws Exception
  {
    List<String[]> rows = rows(request("metric", "java.lang:type=Memory", "columnOrder", "HeapMemoryUsage;Verbose",
        "postProcessClass", CountingPostProcessor.class.getName(),
        "postProcessProperties", "label,notGiven", "label", "attributes"));
    assertArrayEquals(new String[] { "attributes:2" }, rows.get(0));
    assertEquals(1, rows.size());
  }

  /** Points the request at the port named by the lookupPort property. */
  public static class PortLookup
  {
    /**
     * Returns only Port, set to lookupPort. The class implements no interface, so the fetchlet
     * finds resolveProperties by its name.
     */
    public Properties resolveProperties(Properties p)
    {
      Properties resolved = new Properties();
      resolved.setProperty("Port", p.getProperty("lookupPort"));
      return resolved;
    }
  }

  @Test
  public void lookupClassResolvesTheConnection() throws Exception
  {
    Properties request = request("metric", "java.lang:type=Runtime", "columnOrder", "Name",
        "lookupClass", PortLookup.class.getName(), "lookupProperties", "lookupPort,notGiven",
        "lookupPort", String.valueOf(TestTarget.PORT));
    // Nothing listens on this Port, so the row comes back only if the Port that PortLookup
    // resolves replaces it.
    request.setProperty("Port", String.valueOf(TestTarget.freePort()));
    assertArrayEquals(new String[] { ManagementFactory.getRuntimeMXBean().getName() }, rows(request).get(0));
  }

  @Test
  public void aStepWithoutRowsKeepsTheNextRowsColumnsInPlace() throws Exception
  {
    // The array's first element is empty, its second holds "a".
    ObjectName name = new ObjectName("d:type=A");
    JMXContext ctxt = new JMXContext(request("metric", name.toString(), "columnOrder", "X"),
                                       Log4jLogger.getLogger("test"));
    MetricResult result = new MetricResult(2);
    // The first element is an empty array and the second holds one string. With identity type,
    // both rows begin with A: the first holds nothing more, and the second keeps a in column 1,
    // giving A then A|a.
    JMXFetchlet.processRowSetIntoMetricResult(new JMXRowSet(ctxt, name, new Object[] { new Object[0], new String[] { "a" } }),
                                              name, result, "type", true, null);
    assertEquals("A\nA|a\n", result.toString());
  }

  @Test
  public void connectsByAWholeServiceURL() throws Exception
  {
    // The request is built without request(), so neither MachineName nor Port is set and only
    // serviceURL leads to the target.
    Properties request = new Properties();
    request.setProperty("serviceURL", "service:jmx:rmi:///jndi/rmi://localhost:" + TestTarget.PORT + "/jmxrmi");
    request.setProperty("metric", "java.lang:type=Runtime");
    request.setProperty("columnOrder", "Name");
    assertArrayEquals(new String[] { ManagementFactory.getRuntimeMXBean().getName() }, rows(request).get(0));
  }

  @Test
  public void errorsEndInAFetchletException() throws Exception
  {
    // The cases, in order: a null request, a request without columnOrder, a Port nothing listens
    // on, and a missing MBean with hasTransientColumns false.
    assertThrows(MissingParameterException.class, () -> new JMXFetchlet().getMetric(null));
    assertThrows(FetchletException.class, () -> rows(request("metric", "java.lang:type=Memory")));
    Properties unreachable = request("metric", "java.lang:type=Memory", "columnOrder", "Verbose");
    unreachable.setProperty("Port", String.valueOf(TestTarget.freePort()));
    assertThrows(FetchletException.class, () -> rows(unreachable));
    assertThrows(FetchletException.class, () -> rows(request("metric", "java.lang:type=NoSuchMBean",
        "columnOrder", "Verbose", "hasTransientColumns", "false")));
  }
}
