/*
 * Stand-in for the WebLogic client's t3s JMX connector provider: connects as the t3 stand-in does.
 */
package weblogic.management.remote.t3s;

public class ClientProvider extends weblogic.management.remote.t3.ClientProvider
{
}
