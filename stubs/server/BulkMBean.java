/*
 * Stand-in for the monitored server's bulk MBean interface: see Bulk.
 */
package server;

import java.util.Map;

import javax.management.ObjectName;

public interface BulkMBean
{
  public Map[] getAttributes(ObjectName pattern, String[] attributes);

  public Map[] invoke(ObjectName pattern, String operation, Object[] params, String[] signature);
}
