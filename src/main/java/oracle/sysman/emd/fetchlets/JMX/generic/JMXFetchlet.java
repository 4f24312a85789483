package oracle.sysman.emd.fetchlets.JMX.generic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.dtd.ValueRow;
import oracle.sysman.emSDK.emd.fetchlet.Fetchlet;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;
import oracle.sysman.emSDK.emd.fetchlet.MissingParameterException;
import oracle.sysman.util.logging.log4j.Log4jLogger;

/**
 * Fetchlet that reads one MBean, or every MBean matching an ObjectName pattern, and adds each
 * MBean's rows to a single MetricResult.
 */
public class JMXFetchlet implements Fetchlet
{
  private static Log4jLogger m_logger = null;
  /**
   * A failure to get the logger is only printed, so loading the class does not fail.
   */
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

  /**
   * A null request is rejected. Failures while connecting or building the name set become
   * FetchletException, and nothing is returned. Failures for a single MBean are handled per MBean
   * in the loop below.
   */
  public MetricResult getMetric(Properties request) throws FetchletException
  {
    m_logger.debug("entering getMettric()");
    
    //======
    // Verify
    //=========
    if (null == request)
    {
      throw new MissingParameterException("Invalid argument: getMetric(null)");
    }
    
    //======================================
    // Setup Context and Connect to JMX Agent
    //======================================
    JMXContext ctxt = null;
    MetricResult response = null;
    MBeanServerConnection server = null;
    ObjectName objName = null;
    Set names = null;

    try
    {
      ctxt = new JMXContext(request, m_logger);

      //=================================================
      // Connect to the JMX RMI Server and fetch a mbean
      //=================================================
      server = ctxt.connect();
      
      //======================================
      // Determine if we are being asked for a
      // pattern of mbeans, or just a single
      //======================================
      objName = new ObjectName(ctxt.getMetric());
          
      // With a pattern, zero matches is only a warning. The loop then runs zero times and an empty
      // result is returned.
      if ((objName != null) && objName.isPattern())
      {
        //============================================
        // Get a set of all mbeans matching the object name
        //============================================
        names = server.queryNames(objName, null);
        
        // Check for 0 set and log warning
        if (names.size() == 0)
        {
          m_logger.warn("No MBean(s) found matching pattern " + objName);
        }
        else
        {
          m_logger.debug(names.size() + " MBean(s) found matching pattern " + objName);
        }
      }
      else
      {
        // Just have one name, so add to a set
        names = new HashSet();
        names.add(objName);
      }
      response = new MetricResult(2);
    }
    catch (Exception e)
    {
      m_logger.error("Error: cannot communication with Target", e);
      throw new FetchletException(e);
    }
    
    //=====================================
    // Loop through names set
    //=====================================
    
    String postProcessClass = ctxt.getPostProcessClass();
    long t1 = System.currentTimeMillis();
    // t2 is updated only after the last MBean's JMX calls succeed. If there are no names, or the
    // last MBean fails, the logged time is 0.
    long t2 = t1;
    StringBuffer transientColErrMsg = null;
    for (Iterator i = names.iterator(); i.hasNext();)
    {
      ObjectName beanName = (ObjectName) i.next();
      JMXRowSet rs = null;
      Throwable recvdException = null;
      try
      {
        //===================================================
        // Execute the JMX calls.
        // The 2 major behaviors: get attributes/invoke op
        //===================================================
        rs = new JMXRowSet(ctxt, beanName);
        if (!i.hasNext())
          t2 = System.currentTimeMillis();
      }
      catch (IOException e)
      {
        m_logger.error("Communication Error:", e);
        m_logger.error("Error encountered skip querying the mbean(" + beanName.getCanonicalName() + ")");
        if (rs != null)
        {
          m_logger.error(rs.toString());
        }
        throw new FetchletException(e);
      }
      catch (Exception e)
      {
        m_logger.error("MBeanException: ", e);
        m_logger.error("Error encountered skip querying the mbean(" + beanName.getCanonicalName() + ")");
        if (rs != null)
        {
          m_logger.error(rs.toString());
        }
        recvdException = e;
      }
      catch (Error e)
      {
        m_logger.error("MBeanException Error:", e);
        m_logger.error("Error encountered skip querying the mbean(" + beanName.getCanonicalName() + ")");
        if (rs != null)
        {
          m_logger.error(rs.toString());
        }
        recvdException = e;
      }

      // A failed MBean ends the request unless the context declares transient columns; then it
      // is skipped.
      if (recvdException != null && !ctxt.hasTransientColumns())
        throw new FetchletException(recvdException);
      if (rs == null)
        continue;

      if (postProcessClass != null)
      {
        // The raw JMX return object is attached before post-processing. The processor receives the
        // whole response and returns it. On error the previous response is kept.
        response.setDataObject(rs.getRawReturnObject());
        try
        {
          response = invokePostProcessor(ctxt, beanName, postProcessClass, response);
        }
        catch (Exception ex)
        {
          m_logger.error("Error encountered in postprocessing for the mbean(" + beanName.getCanonicalName() + ")",
              ex);
          m_logger.error(rs.toString());
        }
      }
      else
      {
        try
        {
          // With no identityCol, the default "none" means rows get no identity columns.
          String identityProp = request.getProperty("identityCol", "none");
          boolean hasTransientCols = ctxt.hasTransientColumns();
          processRowSetIntoMetricResult(rs, beanName, response, identityProp, hasTransientCols,
                                        transientColErrMsg);
        }
        catch (Exception e)
        {
          m_logger.error("Error encountered skip querying the mbean(" + beanName.getCanonicalName() + ")", e);
          if (rs != null)
          {
            m_logger.error(rs.toString());
          }
        }
      }
    }
    m_logger.debug("Response:" + response.toString());
    m_logger.debug("Time between start of first JMX call and end of last JMX call " +
             "on " + ctxt.getMetric() + " is " + (t2-t1) + " msecs");
    return response;
  }

  /**
   * Writes the keys into columns 0..n-1 and returns n, the index where data columns start. Null
   * keys give 0.
   */
  private static int updateIdentityColsForRow(ValueRow thisRow, String[] keys)
  {
    int startIndex = 0;
    if (keys == null)
      return startIndex;
    String s = null;
    for (int k = 0; k < keys.length; k++)
    {
      s = keys[k];
      thisRow.setValue(startIndex, s);
      startIndex++;
    }
    return startIndex;
  }
  
  /**
   * Each iterator step yields a list of Object[] rows, or null; with identity columns, a step
   * without rows still gives a row of them. Each row becomes one ValueRow:
   * identity columns first, then data columns. A null cell is stored as an empty value. Without
   * transient columns, a null cell is also noted in transientColErrMsg. Example: keys ["A","B"]
   * and row [7, null] give values A, B, 7, empty at indexes 0..3. The first next() call is
   * unchecked, so the iterator must return null rather than fail when nothing is left.
   */
  public static void processRowSetIntoMetricResult(JMXRowSet rs, ObjectName beanName,
                                             MetricResult response, String identityProperty,
                                             boolean hasTransientColumns,
                                             StringBuffer transientColErrMsg)
                                             throws Exception
  {
    // Get row set for this mbean name
    // Process each row
    // Update MetricResult
    
    Iterator j = rs.iterator();
    ValueRow resultantRow = null;
    ArrayList rowArray = null;
    int rowCnt = 0;
    int y = 0;
    int startIndex = 0;
    //===================================================
    // Execute JMX rows
    //===================================================
    do
    {
      rowArray = (ArrayList) j.next();
      resultantRow = null;
      startIndex = 0;
      //===================================================
      // Determine if we should insert an object name
      //===================================================
      String[] keys = getMBeanKeyForRow(beanName, identityProperty);
      // Identity values go into a fresh ValueRow before the data loop. The first data row reuses
      // that ValueRow, and its startIndex > 0 keeps the identity values from being written twice.
      if (keys != null)
      {
        resultantRow = response.addValueRow();
        String s = null;
        for (int k = 0; k < keys.length; k++)
        {
          s = keys[k];
          m_logger.debug(rowCnt + "=Identity Column=" + s);
          resultantRow.setValue(startIndex, s);
          startIndex++;
        }
      }
      if (null != rowArray)
      {
        Object[] rows = rowArray.toArray();
        m_logger.info("Adding " + rows.length + " rows for " + beanName.getCanonicalName()); 
        for (y = 0; y < rows.length; y++)
        {
          Object[] rowCol = (Object[]) rows[y];
          resultantRow = ((null==resultantRow) ? response.addValueRow() : resultantRow);
          // A startIndex of 0 means this row's identity columns are not written yet.
          if (0 >= startIndex)
            startIndex = updateIdentityColsForRow(resultantRow, keys);
          // Else, there is a valid startIndex and we are iterating thru the rows
          for (int x = 0; x < rowCol.length; x++)
          {
            if (null == rowCol[x])
            {
              m_logger.debug("Inserted: field(" + (x+startIndex) + "," + y + ")=null");
              resultantRow.setValue(x + startIndex);
              if (!hasTransientColumns)
              {
                if (transientColErrMsg == null)
                  transientColErrMsg = new StringBuffer();

                transientColErrMsg.
                  append("Non Transient column at column index " + (x + startIndex) +
                         " in row " + y + " has a null value. \n");
              }
            }
            else
            {
              m_logger.debug("Inserted: field(" + (x+startIndex) + "," + y + ")=" + rowCol[x].toString());
              resultantRow.setValue(x + startIndex, rowCol[x].toString());
            }
          }
          // The reset makes the next row start a new ValueRow with its own identity columns.
          resultantRow = null;
          startIndex = 0;
          rowCnt++;
        } // for y
      }
    } while (true == j.hasNext());
  }

  /*
   * Returns null for "none", a 1-element array (canonical, keyed,
   * a single key or literal values), or an n-element array with one
   * value per ";"-separated key, depending on the prop passed.
   */
  public static String[] getMBeanKeyForRow(ObjectName mbean, String prop)
  {
    ArrayList splitKeyVals = new ArrayList();
    boolean hasSeparators = false;
    // prop must not be null. "keyed" keeps toString(), "canonical" uses the canonical name, and
    // "none" gives null. Any other value is a ";"-separated list of key property names or quoted
    // literals.
    String keyVal = mbean.toString();
    
    if (prop.equals("canonical"))
    {   
      keyVal = mbean.getCanonicalName();
    }
    else if (prop.equals("none"))
    {
      return null;
    }
    else if (!prop.equals("keyed"))
    {
      // Make them semicolon seperated tokens if there is more than one
      String keys[] = prop.split(";");
      StringBuffer sb = new StringBuffer();
      Map propMap = mbean.getKeyPropertyList();
      String thisKey = null;
      String thisVal = null;
      for (int i=0; i<keys.length; i++) 
      {
        thisKey = keys[i];
        // A literal must be quoted at both ends; the first and last characters are dropped. After
        // the first literal, no ":" is added and the result is a single joined value. Example: for
        // d:type=A,name=B, prop "\"x\";type" gives ["xA"].
        if (thisKey.startsWith("\""))
        {
          // Literal
          thisVal = thisKey.substring(1, thisKey.length()-1);
          hasSeparators = true;
        }
        else
        {
          // A key absent from the name yields null, which StringBuffer appends as "null".
          thisVal = (String)propMap.get(thisKey);
          splitKeyVals.add(thisVal);
        }
        if (i > 0 && !hasSeparators)
          sb.append(":");
        sb.append(thisVal);
      }
      keyVal = sb.toString();
    }
    
    String retKeys[] = null;
    int splitKeySize = splitKeyVals.size();
    // Several plain keys give one element each. Example: "type;name" gives ["A","B"], not "A:B".
    if (splitKeySize > 1 && !hasSeparators)
    {
      retKeys = new String[splitKeySize];
      for (int i=0; i<splitKeySize; i++)
        retKeys[i] = (String)splitKeyVals.get(i);
    }
    else
    {
      // Either there is only 1 key value, or it's a literal string
      // with one or more embedded separators
      retKeys = new String[1];
      retKeys[0] = keyVal;
    }
    
    return retKeys;
  }
  
  /**
   * The class needs a public no-arg constructor and must implement JMXPostProcessor. The method is
   * looked up by the arguments' runtime classes, and exceptions it throws arrive wrapped in
   * InvocationTargetException.
   */
  private MetricResult invokePostProcessor(JMXContext ctxt,
                                         ObjectName on,
                                         String postProcessClass,
                                         MetricResult response)
                                         throws Exception
  {
    // 1. Load the Post Processor Class
    //--------------------------------
    Class c1 = Class.forName(postProcessClass);
    Object obj = c1.newInstance();
    JMXPostProcessor postProcessorImpl = (JMXPostProcessor) obj;

    
    // 2. Get the post-process properties (ctxt)
    //------------------------------------------
    Properties ip = ctxt.getpostProcessProperties();
    
    
    
    // 3. Invoke the post processor
    //--------------------------
    Class sig[] = { on.getClass(), response.getClass(), ip.getClass() };
    Object arg[] = { on, response, ip };
    
    MetricResult mr =
      (MetricResult) c1.getMethod("processMetricResult",
                                  sig).invoke(postProcessorImpl, arg);
    return mr;
  }
}
