/*
 * Checks that requests which choose another way of connecting (protocol t3, the MetricService
 * flag, an SSL trust store, MetricSource OC4J) still reach the test target and read its values.
 * The target runs in this JVM, so its Runtime Name equals RUNTIME_NAME.
 */
package oracle.sysman.emd.fetchlets.JMX.generic;

import static oracle.sysman.emd.fetchlets.JMX.generic.TestTarget.request;
import static oracle.sysman.emd.fetchlets.JMX.generic.TestTarget.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.management.ManagementFactory;
import java.util.List;

import org.junit.Test;

public class JMXContextTest
{
  private static final String[] RUNTIME_NAME = { ManagementFactory.getRuntimeMXBean().getName() };

  @Test
  public void readsAWebLogicTargetOverT3() throws Exception
  {
    assertArrayEquals(RUNTIME_NAME, rows(request("protocol", "t3", "metric", "java.lang:type=Runtime",
                                                 "columnOrder", "Name")).get(0));
  }

  @Test
  public void readsTheWebLogicMetricServiceOverT3() throws Exception
  {
    List<String[]> rows = rows(request("protocol", "t3", "MetricService", "true", "metric", "jvm_threads",
                                       "columnOrder", "ServerName;Threads", "ServerNames", "server1,server2"));
    // ServerNames is split at commas, and the rows come back in that order, one for each server.
    assertEquals(2, rows.size());
    assertArrayEquals(new String[] { "server1", "24" }, rows.get(0));
    assertArrayEquals(new String[] { "server2", "41" }, rows.get(1));
  }

  @Test
  public void aTrustStoreNeedsNoPassword() throws Exception
  {
    try
    {
      assertArrayEquals(RUNTIME_NAME, rows(request("SSLTrustStore", "none.jks", "metric", "java.lang:type=Runtime",
                                                   "columnOrder", "Name")).get(0));
    }
    finally
    {
      // The trust store is a JVM-wide system property, and clearing it keeps it out of the tests
      // that run after this one.
      System.clearProperty("javax.net.ssl.trustStore");
    }
  }

  @Test
  public void readsAnOC4JTarget() throws Exception
  {
    assertArrayEquals(RUNTIME_NAME, rows(request("MetricSource", "OC4J", "metric", "java.lang:type=Runtime",
                                                 "columnOrder", "Name")).get(0));
  }
}
