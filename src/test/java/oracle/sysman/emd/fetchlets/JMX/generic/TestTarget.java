package oracle.sysman.emd.fetchlets.JMX.generic;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import oracle.sysman.emSDK.emd.fetchlet.FetchletException;

import server.TargetServer;

/**
 * Starts the stand-in target once in this JVM on a free port, and runs requests against it
 * through the fetchlet.
 */
class TestTarget
{
  static final int PORT = freePort();

  static
  {
    try
    {
      TargetServer.start(PORT, "stubs/server/tables.txt");
    }
    catch (Exception e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  static int freePort()
  {
    try (ServerSocket socket = new ServerSocket(0))
    {
      return socket.getLocalPort();
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** A request for the target: MachineName and Port, then the given keys and values in turn. */
  static Properties request(String... keysAndValues)
  {
    Properties request = new Properties();
    request.setProperty("MachineName", "localhost");
    request.setProperty("Port", String.valueOf(PORT));
    for (int i = 0; i < keysAndValues.length; i += 2)
    {
      request.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    }
    return request;
  }

  /** The rows that getMetric returns, each split into its values. */
  static List<String[]> rows(Properties request) throws FetchletException
  {
    List<String[]> rows = new ArrayList<String[]>();
    for (String line : new JMXFetchlet().getMetric(request).toString().split("\n"))
    {
      if (!line.isEmpty())
      {
        rows.add(line.split("\\|", -1));
      }
    }
    return rows;
  }

  /** The arguments of getThreadInfo(long) for the calling thread. */
  static String threadInfoArguments()
  {
    return "<arguments><argument type=\"long\"><value>" + Thread.currentThread().getId()
           + "</value></argument></arguments>";
  }

  /** Whether rows hold one with just these values. */
  static boolean containsRow(List<String[]> rows, String... row)
  {
    return rows.stream().anyMatch(r -> Arrays.equals(r, row));
  }
}
