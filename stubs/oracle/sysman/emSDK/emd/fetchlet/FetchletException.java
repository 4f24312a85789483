/*
 * Stand-in for the agent SDK's FetchletException: a request that a fetchlet could not answer.
 */
package oracle.sysman.emSDK.emd.fetchlet;

public class FetchletException extends Exception
{
  public FetchletException(String message)
  {
    super(message);
  }

  public FetchletException(Throwable cause)
  {
    super(cause);
  }
}
