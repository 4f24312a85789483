/*
 * Contract for post-processors that JMXFetchlet loads by class name and calls for each MBean it
 * reads.
 */
package oracle.sysman.emd.fetchlets.JMX.generic;

import java.util.Properties;

import javax.management.ObjectName;

import oracle.sysman.emSDK.emd.dtd.MetricResult;

public interface JMXPostProcessor
{
  /**
   * The returned result replaces the fetchlet's response, which arrives carrying the raw JMX
   * result as its data object.
   */
  public MetricResult processMetricResult(ObjectName on, MetricResult response, Properties p)
                                                          throws Exception;
}
