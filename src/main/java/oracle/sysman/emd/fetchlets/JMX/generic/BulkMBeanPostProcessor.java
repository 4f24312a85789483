package oracle.sysman.emd.fetchlets.JMX.generic;

import java.util.Map;
import java.util.Properties;

import javax.management.ObjectName;

import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.dtd.ValueRow;
import oracle.sysman.util.logging.log4j.Log4jLogger;

/** Post processor that treats all returned values as a family of return values for individual MBeans
 * and turns the collection into a metricResult.
 * 
 * If an exception was seen for any of the MBeans, a row holding only the key columns
 * of that MBean is added to the result.
 */
public class BulkMBeanPostProcessor implements JMXPostProcessor
{
	private static Log4jLogger m_logger = null;
	static
	{
		try
		{
			m_logger = Log4jLogger.getLogger("emd.fetchlets.JMX.generic");
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

	}
	public static String PROCESSED_COL_ORDER = "columnOrder";
	public static String BULK_RETURN_VALUE="Result:ReturnValue";
	public static String BULK_RETURN_OBJECTNAME="Result:ObjectName";
	public static String BULK_RETURN_EXCEPTION="Result:Exception";


	/** Called to turn the array of maps returned by a bulk MBean call into value rows.
	 * 
	 */
	public oracle.sysman.emSDK.emd.dtd.MetricResult processMetricResult(	ObjectName mbean, MetricResult currResult, Properties p) throws Exception
	{
		//Cast into the structure the Bulk MBean call will return.
		Map [] returnMaps = (Map [] )currResult.getDataObject();
		// The columnOrder property must be present: splitting a missing value throws
		// NullPointerException before any row is built.
		String reqdReturnOrder = p.getProperty(PROCESSED_COL_ORDER);
		getColIDArray(reqdReturnOrder);

		//What we will be returning.
		MetricResult returnedResult = currResult;
		if (returnedResult ==null)
		{
			// A new result is created only when the caller passed none; otherwise rows are
			// appended to the caller's result.
			returnedResult = new MetricResult(2);
		}

		//If the returned value is null, cannot do much do we.
		if (returnMaps==null)
			return returnedResult;


		ValueRow currRow = null;
		m_logger.debug("Returned number of maps from Bulk MBean is " + returnMaps.length);
		JMXContext jctx = new JMXContext(p, m_logger);
		// Column definitions are set once and shared by every MBean's row set below.
		jctx.setColumnDefs(reqdReturnOrder);
		// Without an identityCol property, "none" is passed on as the identity column.
		String identityProp = p.getProperty("identityCol","none");

		Map thisMap = null;
		ObjectName thisMBeanName = null;
		Object returnValue = null;
		Exception thisException = null;
		JMXRowSet jrs = null;

		for (int i=0; i<returnMaps.length; i++)
		{
			m_logger.debug("Map at index " + i + " is : " + returnMaps[i]);
			//Process each row in the result set
			//There will be one rowset for each Map in the array returned from the bulk MBean call.

			thisMap = returnMaps[i];
			// Each map describes one MBean, with its name, return value and exception stored under
			// the BULK_RETURN keys.
			thisMBeanName = (ObjectName )thisMap.get(BULK_RETURN_OBJECTNAME);
			returnValue = thisMap.get(BULK_RETURN_VALUE);
			thisException = (Exception )thisMap.get(BULK_RETURN_EXCEPTION);
			// A failed MBean still gets one row, holding only its key columns so it stays
			// identifiable; its other columns are left unset.
			if (thisException != null)
			{
				//Add a value row for which the default value will be set. 
				currRow = returnedResult.addValueRow();
				String[] keyNameCol = JMXFetchlet.getMBeanKeyForRow(thisMBeanName, identityProp);
				if (keyNameCol!=null)
				{
					for (int l=0; l<keyNameCol.length; l++)
					{
						// Key values fill the leading columns in the order the key array gives
						// them.
						currRow.setValue(l, keyNameCol[l]);
					}
				}
				else
				{
					// With no key, column 0 is set to null so the row is still added.
					currRow.setValue(0, (String)null);
				}
				// A failed MBean has no return value to turn into a row set.
				continue;
			}
			jrs = new JMXRowSet(jctx, thisMBeanName, returnValue);
			StringBuffer errorMsgBuffer = new StringBuffer();
			JMXFetchlet.processRowSetIntoMetricResult(jrs, thisMBeanName, returnedResult, identityProp,  jctx.hasTransientColumns(), errorMsgBuffer);
			if (!jctx.hasTransientColumns() && errorMsgBuffer.length() > 0)
			{
				throw new Exception(errorMsgBuffer.toString());
			}
		}

		//Set this so that garbage collection can kick in.
		returnedResult.setDataObject(null);
		return returnedResult;
	}
	//If a multi-dimensional table is to be fetched, it is important that the processed order
	//be of the form attr1,2,3
	private String [] getColIDArray(String reqdReturnOrder)
	{
		String [] cols = reqdReturnOrder.split(",");
		return cols;
	}
}
