/*
 * Stand-in for the monitoring agent that loads the fetchlet: it reads a request .properties file
 * named on its command line, calls getMetric as the agent does, and prints the result's rows.
 */
package agent;

import java.io.FileInputStream;
import java.util.Properties;

import oracle.sysman.emSDK.emd.fetchlet.FetchletException;
import oracle.sysman.emd.fetchlets.JMX.generic.JMXFetchlet;

public class Host
{
  public static void main(String[] args) throws Exception
  {
    Properties request = new Properties();
    try (FileInputStream in = new FileInputStream(args[0]))
    {
      request.load(in);
    }
    try
    {
      System.out.print(new JMXFetchlet().getMetric(request));
    }
    catch (FetchletException e)
    {
      System.err.println(e.getMessage());
      System.exit(1);
    }
  }
}
