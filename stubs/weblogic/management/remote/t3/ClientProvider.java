/*
 * Stand-in for the WebLogic client's t3 JMX connector provider: it connects
 * service:jmx:t3://HOST:PORT/jndi/NAME through the JDK's RMI connector to the connector bound as
 * NAME in the RMI registry at HOST:PORT.
 */
package weblogic.management.remote.t3;

import java.io.IOException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnector;

public class ClientProvider implements JMXConnectorProvider
{
  public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> environment) throws IOException
  {
    String name = url.getURLPath().substring("/jndi/".length());
    return new RMIConnector(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + url.getHost() + ":"
                                              + url.getPort() + "/" + name), environment);
  }
}
