/*
 * Stand-in for the agent SDK's Fetchlet: the call the agent makes on a fetchlet it loads.
 */
package oracle.sysman.emSDK.emd.fetchlet;

import java.util.Properties;

import oracle.sysman.emSDK.emd.dtd.MetricResult;

public interface Fetchlet
{
  public MetricResult getMetric(Properties request) throws FetchletException;
}
