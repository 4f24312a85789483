/*
 * Stand-in for the monitored server's metric service MBean interface: see MetricService.
 */
package server;

import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

public interface MetricServiceMBean
{
  public CompositeData[] getTablesInOpenType(String[] tables, long from, long to, Map adml,
                                             String[] serverNames, Map options) throws OpenDataException;

  public CompositeData[] queryTablesInOpenType(String query, String[] tables, long from, long to, Map adml,
                                               String[] serverNames, Map options) throws OpenDataException;
}
