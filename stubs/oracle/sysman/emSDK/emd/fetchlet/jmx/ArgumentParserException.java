/*
 * Stand-in for the agent SDK's ArgumentParserException: arguments XML that can't be read.
 */
package oracle.sysman.emSDK.emd.fetchlet.jmx;

public class ArgumentParserException extends Exception
{
  public ArgumentParserException(Throwable cause)
  {
    super(cause);
  }
}
