/*
 * Stand-in for the monitored server: an RMI registry on a port of this machine and a JMX
 * connector server on this JVM's platform MBean server, bound under "jmxrmi" and "masserver",
 * which also holds the stand-in bulk MBean under BULK_MBEAN, and the stand-in metric service
 * under its name and under a name that the AggreSpy pattern matches, with the tables of a file.
 * Usage: TargetServer [port (8888) [tables file (stubs/server/tables.txt)]]
 */
package server;

import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import oracle.sysman.emd.fetchlets.JMX.generic.JMXContext;

public class TargetServer
{
  public static final String BULK_MBEAN = "stubs:type=BulkMBean";
  private static final String AGGRESPY_MBEAN = "oracle.dms:name=AggreSpy,type=Spy,process=TargetServer";

  public static void main(String[] args) throws Exception
  {
    int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8888;
    start(port, (args.length > 1) ? args[1] : "stubs/server/tables.txt");
    System.out.println("Target listening on localhost:" + port);
    Thread.sleep(Long.MAX_VALUE);
  }

  public static void start(int port, String tablesFile) throws Exception
  {
    // The connector's stub names this machine by its loopback name, not by another address.
    System.setProperty("java.rmi.server.hostname", "localhost");
    Registry registry = LocateRegistry.createRegistry(port);
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    mbs.registerMBean(new Bulk(mbs), new ObjectName(BULK_MBEAN));
    MetricService metricService = new MetricService(tablesFile);
    mbs.registerMBean(metricService, new ObjectName(JMXContext.METRIC_SERVICE_MBEANNAME));
    mbs.registerMBean(metricService, new ObjectName(AGGRESPY_MBEAN));
    JMXConnectorServerFactory.newJMXConnectorServer(
        new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi"), null, mbs).start();
    registry.rebind(JMXContext.MAS_JMX_SERVICE, registry.lookup("jmxrmi"));
  }
}
