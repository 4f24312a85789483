/*
 * Stand-in for the monitored server's bulk MBean: one call reads attributes of, or invokes an
 * operation on, every MBean that a pattern matches on its MBean server, and returns a map for
 * each MBean under the keys that BulkMBeanPostProcessor reads: its ObjectName, and the value
 * read or returned, or the exception that the read or call threw.
 */
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.sysman.emd.fetchlets.JMX.generic.BulkMBeanPostProcessor;

public class Bulk implements BulkMBean
{
  private interface Call
  {
    Object on(ObjectName name) throws Exception;
  }

  private final MBeanServer m_server;

  public Bulk(MBeanServer server)
  {
    m_server = server;
  }

  public Map[] getAttributes(ObjectName pattern, String[] attributes)
  {
    return forEachMBean(pattern, name -> m_server.getAttributes(name, attributes));
  }

  public Map[] invoke(ObjectName pattern, String operation, Object[] params, String[] signature)
  {
    return forEachMBean(pattern, name -> m_server.invoke(name, operation, params, signature));
  }

  private Map[] forEachMBean(ObjectName pattern, Call call)
  {
    List<Map> maps = new ArrayList<Map>();
    for (ObjectName name : m_server.queryNames(pattern, null))
    {
      Map<String, Object> map = new HashMap<String, Object>();
      map.put(BulkMBeanPostProcessor.BULK_RETURN_OBJECTNAME, name);
      try
      {
        map.put(BulkMBeanPostProcessor.BULK_RETURN_VALUE, call.on(name));
      }
      catch (Exception e)
      {
        map.put(BulkMBeanPostProcessor.BULK_RETURN_EXCEPTION, e);
      }
      maps.add(map);
    }
    return maps.toArray(new Map[0]);
  }
}
