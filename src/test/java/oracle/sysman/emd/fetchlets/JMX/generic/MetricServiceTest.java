/*
 * Reads tables from the target's metric service MBean through the fetchlet: rows filtered by
 * server, a query call, and a table that the service lacks.
 */
package oracle.sysman.emd.fetchlets.JMX.generic;

import static oracle.sysman.emd.fetchlets.JMX.generic.TestTarget.request;
import static oracle.sysman.emd.fetchlets.JMX.generic.TestTarget.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;

import oracle.sysman.emSDK.emd.fetchlet.FetchletException;

import org.junit.Test;

public class MetricServiceTest
{
  @Test
  public void readsATableForTheServersAsked() throws Exception
  {
    // Only server1's rows come back, in the tables file's order, with the columns that columnOrder
    // names.
    List<String[]> rows = rows(request("MetricService", "true", "metric", "jvm_pools", "columnOrder", "ServerName;Pool;Used", "ServerNames", "server1"));
    assertEquals(2, rows.size());
    assertArrayEquals(new String[] { "server1", "Eden", "1024" }, rows.get(0));
    assertArrayEquals(new String[] { "server1", "Old", "4096" }, rows.get(1));
  }

  @Test
  public void queriesTablesWithAnAdmlString() throws Exception
  {
    // The service answers queryTablesInOpenType as getTablesInOpenType, so the adml text does not
    // narrow the rows, and topologyNodeID server2 gives server2's one row.
    List<String[]> rows = rows(request("MetricService", "true", "MetricSource", "JVM", "metric", "jvm_threads",
        "operation", "queryTablesInOpenType", "admlString", "<query table=\"jvm_threads\"/>",
        "columnOrder", "Threads;Daemons", "topologyNodeID", "server2"));
    assertEquals(1, rows.size());
    assertArrayEquals(new String[] { "41", "33" }, rows.get(0));
  }

  @Test
  public void aTableTheServiceLacksIsAnError()
  {
    // The service skips a table it doesn't know and returns no tables, and with
    // hasTransientColumns false that is an error.
    assertThrows(FetchletException.class, () -> rows(request("MetricService", "true", "MetricSource", "JVM",
        "metric", "no_such_table", "columnOrder", "Used", "ServerNames", "server1", "hasTransientColumns", "false")));
  }
}
