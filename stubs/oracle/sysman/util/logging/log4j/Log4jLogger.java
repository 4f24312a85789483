/*
 * Stand-in for the agent's Log4jLogger: hands each message on to java.util.logging
 * (debug as FINE, info as INFO, warn as WARNING, error as SEVERE).
 */
package oracle.sysman.util.logging.log4j;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log4jLogger
{
  private final Logger m_logger;

  private Log4jLogger(String name)
  {
    m_logger = Logger.getLogger(name);
  }

  public static Log4jLogger getLogger(String name)
  {
    return new Log4jLogger(name);
  }

  public void debug(Object message)
  {
    debug(message, null);
  }

  public void debug(Object message, Throwable t)
  {
    m_logger.log(Level.FINE, String.valueOf(message), t);
  }

  public void info(Object message)
  {
    m_logger.log(Level.INFO, String.valueOf(message));
  }

  public void warn(Object message)
  {
    m_logger.log(Level.WARNING, String.valueOf(message));
  }

  public void error(Object message)
  {
    error(message, null);
  }

  public void error(Object message, Throwable t)
  {
    m_logger.log(Level.SEVERE, String.valueOf(message), t);
  }
}
