/*
 * Stand-in for the agent SDK's MissingParameterException: a request that lacks a property.
 */
package oracle.sysman.emSDK.emd.fetchlet;

public class MissingParameterException extends FetchletException
{
  public MissingParameterException()
  {
    super((String) null);
  }

  public MissingParameterException(String message)
  {
    super(message);
  }
}
