/*
 * Turns one collection request, given as a Properties object, into the settings needed to query a
 * JMX server, and then opens that connection. The constructor reads and trims request values and
 * picks the metric source and the request shape: a generic MBean read, a metric-service table
 * query or a bulk MBean call. An optional lookup class may then override connection and query
 * values before the column list and operation arguments are parsed. Callers read the results
 * through getters and call connect, which chooses environment entries by metric source and
 * delegates to connectJVM. Connectors are kept in a static map keyed by service URL plus user
 * name, so later contexts for the same server and user reuse one connector.
 */
package oracle.sysman.emd.fetchlets.JMX.generic;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import oracle.sysman.emSDK.emd.fetchlet.MissingParameterException;
import oracle.sysman.emSDK.emd.fetchlet.jmx.ArgumentParser;
import oracle.sysman.emSDK.emd.fetchlet.jmx.ArgumentParserException;
import oracle.sysman.util.logging.log4j.Log4jLogger;

/**
 * Encapsulates the state of a collection request for the JMX Fetchlet. The purpose is to use the context object to demand data, rather than to pass
 * the demand data as arguments in many functions or context data via multiple member variables in this class.
 */

public class JMXContext
{

  private Log4jLogger     m_logger           = null;
  private Properties      m_request          = null;
  private String          m_machineName;
  private String          m_port;
  private String          m_protocol         = null;
  private String          m_jeeHome          = null;
  private String          m_service          = null;
  private String          m_serviceURL        = null;
  private String          m_metric           = null;
  /**
   * Holds one of the IDENTITY_ constants, chosen near the end of the constructor from the
   * identityCol value.
   */
  private int             m_identityCol      = 0;
  private boolean         m_nestedView       = false;
  private String          m_userName         ;
  private String          m_password         ;
  private String          m_columnOrder      ;
  private String          m_operation        = null;
  private String          m_sslTrustStore;
  private String          m_sslTrustStorePassword;
  private String          m_lookupClass;
  private String          m_lookupProperties;
  private boolean         m_hasTransientColumns = true;
  /**
   * Null until connectJVM succeeds; getServer returns it as is.
   */
  private MBeanServerConnection m_server = null;
  private JMXConnector m_jmxc = null;
  private JMXColumn[]     m_colDefs          = null;
  private String          m_bulkMBean       = null;
  private String          m_argumentstr ;
  /**
   * Parallel to m_signatures: index i of both arrays describes the same operation parameter, as
   * filled from the parsed argument string.
   */
  private Object[]        m_arguments;
  private String[]        m_signatures;
  private String          m_postProcessClass;
  private String          m_postProcessPropertyKeys;
  private Properties      m_postProcessProperties;
  private boolean          m_isMetricService = false;
  /**
   * Starts as "JVM"; the constructor replaces it with the MetricSource value or an inferred
   * "WebLogic", and connect and connectJVM branch on it case-insensitively.
   */
  private String          m_metricSource = "JVM";

  /**
   * Used as the metric for metric-service requests whose source is "WebLogic";
   * METRIC_SERVICE_MBEANNAME is used for any other source.
   */
  public static final String WEBLOGIC_METRIC_SERVICE_MBEANNAME = "oracle.dms:name=AggreSpy,type=Spy,*";
  public static final String METRIC_SERVICE_MBEANNAME = "oracle.as.management.services:name=MetricService";
  public static final String ORIG_METRICSERVICE_MBEANNAME = "OracleAS_Admin_Services:name=MetricService";
  /**
   * Default service name for metric-service requests, replacing the generic default "jmxrmi".
   */
  public static final String MAS_JMX_SERVICE = "masserver";

  
  /**
   * Get Requested Property; throws if it is missing.
   */
  public String getProperty(String key) throws MissingParameterException
  {
    // Unlike the two-argument form, a missing key is an error; a present value is trimmed, so " 80
    // " is returned as "80".
    String value = m_request.getProperty(key);
    if (null == value)
    {
      throw new MissingParameterException("Error: Property '" + key + "' cannot be null");
    }
    return value.trim();
  }


  /**
   * Get Requested Property with specified default value
   */
  public String getProperty(String key, String defaultValue)
  {
    // The default is trimmed too, and a missing key with a null default yields null rather than an
    // exception.
    String value = m_request.getProperty(key, defaultValue);
    value = (null == value) ? null : value.trim();
    return value;
  }

  /**
   * Allocate a context per collection request. Collection request details must be address through this context.
   *
   * @param req Properties object containing the request details.
   * @param logger logger used for diagnostics
   * @throws MissingParameterException
   * @throws IllegalArgumentException
   */
  @SuppressWarnings("unchecked")
  public JMXContext(Properties req, Log4jLogger logger) throws MissingParameterException,
                                                               NullPointerException,
                                                               ClassNotFoundException,
                                                               InstantiationException,
                                                               IllegalAccessException,
                                                               IllegalArgumentException,
                                                               SecurityException,
                                                               InvocationTargetException,
                                                               ArgumentParserException,
                                                               NoSuchMethodException
  {
    // The request must be stored first because every getProperty call below reads from it.
    m_request = req;
    m_logger = logger;
    // Only "t" or "true", in any case, turn on metric-service mode; any other value or absence
    // leaves it off.
    String metricServiceProp = getProperty("MetricService", null);

    // IF MetricService is used to collect metrics from the metric service MBean.
    if(metricServiceProp != null && (metricServiceProp.equalsIgnoreCase("t") || metricServiceProp.equalsIgnoreCase("true")))
    {
       this.m_isMetricService = true;
    }
    m_serviceURL = getProperty("serviceURL", null);
    m_protocol = getProperty("protocol", "rmi");
    m_jeeHome = getProperty("JEEHome", null);

    // Read here with the generic default so the source inference below can inspect it;
    // metric-service mode rereads it later with a different default.
    m_service = getProperty("service", "jmxrmi"); 
    String metricSourceProp = getProperty("MetricSource", null);
    // An explicit MetricSource always wins. Otherwise "WebLogic" is inferred from a t3 or t3s
    // protocol, or from a service or serviceURL that names the weblogic.management.mbeanservers
    // tree or uses a t3 or t3s scheme; failing all of that the field keeps "JVM".
    if (metricSourceProp == null) {
        if ("t3".equals(m_protocol) || "t3s".equals(m_protocol) ||
            (m_service != null && m_service.indexOf("weblogic.management.mbeanservers") >= 0) ||
            (m_serviceURL != null && ((m_serviceURL.indexOf("t3://") >= 0) ||
            (m_serviceURL.indexOf("t3s://") >= 0) ||
            (m_serviceURL.indexOf("weblogic.management.mbeanservers") >= 0 )))) 
          metricSourceProp = "WebLogic";
     }
    if (metricSourceProp != null)
      m_metricSource = metricSourceProp;
    // Any non-null value, even an empty one, turns on bulk mode, which later swaps the metric and
    // rebuilds the arguments.
    m_bulkMBean = getProperty("useBulkMBean", null);
    

    // columnOrder is required; without it construction ends with MissingParameterException.
    m_columnOrder = getProperty("columnOrder"); 
    String[] colNames = StringToStringArray(m_columnOrder,";");
    // In metric-service mode each column is rewritten to point into the Rows of the operation
    // result: with the default operation, "Name;Value" becomes
    // "getTablesInOpenType/Rows/Name;getTablesInOpenType/Rows/Value".
    if (this.m_isMetricService) {
      StringBuffer sb = new StringBuffer();
      if (m_metricSource.equalsIgnoreCase("WebLogic")) {
          m_metric = WEBLOGIC_METRIC_SERVICE_MBEANNAME;
      } else {
          m_metric = METRIC_SERVICE_MBEANNAME;
      }
      m_service = getProperty("service", MAS_JMX_SERVICE);
      m_operation = getProperty("operation", "getTablesInOpenType");
      for(int p = 0;p<colNames.length;p++){
        colNames[p] = m_operation + "/Rows/"+colNames[p];
        sb.append(colNames[p]);
        if ( p < colNames.length - 1)
      sb.append(";");
      }
      m_columnOrder = sb.toString();
      
      // Here metric names the table passed to the service rather than an MBean, so it is required
      // and goes into the argument string instead of m_metric.
      String dmsTable = getProperty("metric");
      String admlString = getProperty("admlString", null);
      String defaultAdmlMap = "<argument type=\"java.util.Map\"><value/></argument>";
      String admlMap = getProperty("admlMap", defaultAdmlMap);

      String topologyNodeID = getProperty("topologyNodeID", null);
      // ServerNames is required only when topologyNodeID is absent, so
      // getMetricServiceArgumentString always receives a non-null node list.
      if(topologyNodeID == null){
        topologyNodeID = getProperty("ServerNames");
      }
      String useCacheProp = getProperty("useCache", "false");
      // Boolean.valueOf accepts only "true" in any case; any other text turns the cache off.
      boolean useCache = Boolean.valueOf(useCacheProp);

      m_argumentstr = getMetricServiceArgumentString(m_operation, dmsTable, topologyNodeID, admlMap, admlString, useCache);
      
    } else {
      m_metric = getProperty("metric"); // all other requests are generic JVM/App JMX requests
      m_service = getProperty("service", "jmxrmi");
      // A null operation means attributes are read rather than an operation invoked (see
      // isOperation).
      m_operation = getProperty("operation", null);
      m_argumentstr = getProperty("arguments", null);
    }

    String identityCol = getProperty("identityCol", null);

    Boolean nestedView = Boolean.valueOf(getProperty("nestedView", "false"));
    m_sslTrustStore = getProperty("SSLTrustStore", null);
    m_sslTrustStorePassword = getProperty("SSLTrustStorePassword", null);
    // Parsing through Integer rejects a non-numeric port with NumberFormatException and normalizes
    // the text, so "08888" is stored as "8888".
    Integer port = new Integer(getProperty("Port", "8888"));
    m_port = port.toString();
    m_machineName = getProperty("MachineName", "localhost");
    m_userName = getProperty("UserName", null);
    m_password = getProperty("password", null);
    m_lookupClass = getProperty("lookupClass", null);
    m_hasTransientColumns = Boolean.valueOf(getProperty("hasTransientColumns", "true")).booleanValue();
    m_lookupProperties = getProperty("lookupProperties", null);
    m_postProcessClass = getProperty("postProcessClass", null);
    m_postProcessPropertyKeys = getProperty("postProcessProperties", null);

    // Invoke JMXLookup implementation; if any.
    if ((null != m_lookupClass) && (0 < m_lookupClass.length()) &&
        (0 != m_lookupClass.compareToIgnoreCase("oracle.sysman.emd.fetchlets.JMX.generic.JMXNOPLookUp")))
    {
      // Pass only the connection properties to the lookup class.
      Properties p = new Properties();
      // The lookup class sees only the connection values plus any keys listed in lookupProperties,
      // not the whole request.
      p.put("MachineName", m_machineName);
      p.put("Port", m_port);
      if (m_userName != null)
        p.put("UserName", m_userName);
      if (m_password != null)
        p.put("password", m_password);

      // Copy the custom lookup properties from the parameters file.
      if(m_lookupProperties != null){
        // lookupProperties is comma-separated; listed keys that are absent from the request are
        // skipped.
        String[] p_keys = StringToStringArray(m_lookupProperties,",");
        for(int i=0;i<p_keys.length;i++){
          String value = getProperty(p_keys[i], null);
          if (value != null)
            p.put(p_keys[i], value);
        }
      }
      
      // The class needs a public no-argument constructor and a public
      // resolveProperties(Properties) method returning Properties; any reflection failure
      // propagates out of the constructor.
      Class lookupClassType = Class.forName(m_lookupClass);
      Object lookupInstance = lookupClassType.newInstance();

      Object[] lookupArgs = new Object[1];
      lookupArgs[0] = p;
      Class[] lookupParamTypes = new Class[1];
      lookupParamTypes[0] = Class.forName("java.util.Properties");
      Properties r = (Properties)lookupClassType.getMethod("resolveProperties", lookupParamTypes).invoke(lookupInstance, lookupArgs);

      // Properties that the custom lookup class may override.
      m_machineName = r.getProperty("MachineName", m_machineName);
      // Each key absent from the returned Properties keeps its current value, so an empty result
      // changes nothing. Column order, arguments and post-process settings are parsed only after
      // this block, so the lookup's values are the ones used. The service URL, metric source and
      // bulk mode are not open to override.
      m_port = r.getProperty("Port", m_port);
      m_userName = r.getProperty("UserName", m_userName);
      m_password = r.getProperty("password", m_password);
      m_protocol = r.getProperty("protocol", m_protocol);
      m_service = r.getProperty("service", m_service);
      m_sslTrustStore = r.getProperty("SSLTrustStore", m_sslTrustStore);
      m_sslTrustStorePassword = r.getProperty("SSLTrustStorePassword", m_sslTrustStorePassword);
      m_metric = r.getProperty("metric", m_metric);
      m_operation = r.getProperty("operation", m_operation);
      m_columnOrder = r.getProperty("columnOrder", m_columnOrder);
      m_argumentstr = r.getProperty("arguments", m_argumentstr);
      identityCol = r.getProperty("identityCol", identityCol);
      nestedView = Boolean.valueOf(r.getProperty("nestedView", nestedView.toString()));
      m_postProcessClass = r.getProperty("postProcessClass", m_postProcessClass);
      m_postProcessPropertyKeys = r.getProperty("postProcessProperties", m_postProcessPropertyKeys);
    }

    // Converted only after the lookup so an overridden nestedView is honoured; likewise
    // identityCol "Canonical" maps below to IDENTITY_CANONICAL, "yes" to IDENTITY_KEYED and
    // absence to IDENTITY_NONE.
    m_nestedView = nestedView.booleanValue();

    // Any value other than "none" or "canonical" is mapped to the
    // default of "keyed".
    m_identityCol = (null == identityCol) ? IDENTITY_NONE
                    : (0 == identityCol.compareToIgnoreCase("none")) ?  IDENTITY_NONE
                    : (0 == identityCol.compareToIgnoreCase("canonical")) ?  IDENTITY_CANONICAL
                    : IDENTITY_KEYED;

    // Columns that fail to parse are logged and left without a definition.
    setColumnDefs(m_columnOrder);

    // Bulk mode forces this post-processor, even over a postProcessClass from the request or the
    // lookup.
    if (m_bulkMBean != null) {
      m_postProcessClass = "oracle.sysman.emd.fetchlets.JMX.generic.BulkMBeanPostProcessor";
    }
    
    // Keys are comma-separated and their values are read from the original request, not from the
    // lookup result.
    if(m_postProcessPropertyKeys != null){
      m_postProcessProperties = new Properties();
      String[] p_keys = StringToStringArray(m_postProcessPropertyKeys,",");
      for(int i=0;i<p_keys.length;i++){
        String value = getProperty(p_keys[i], null);
        if (value != null)
          m_postProcessProperties.put(p_keys[i], value);
      }
    }else{
      // If no properties are provided, provide the entire request.
      if (m_postProcessClass != null) {
          // The request object itself is handed over rather than a copy, so the post-processor
          // sees every request key.
          m_postProcessProperties = req;
      }
    }
    
    // This must run before the bulk branch below, which reads m_arguments and m_signatures to
    // build its own argument string.
    if(m_argumentstr != null){
      ArgumentParser fap = new ArgumentParser(m_argumentstr);
      m_arguments = fap.getArguments();
      m_signatures = fap.getSignatures();
    }else{
      m_arguments = null;
      m_signatures = null;
    }

    //Construct the bulkMbeanArguments   
    if (m_bulkMBean != null) {
      //construct argument string
      String newArgumentString = constructArgumentStringForBulkMBean();
      // The bulk MBean becomes the target and the original metric moves into the first argument,
      // so this swap must follow constructArgumentStringForBulkMBean, which reads m_metric.
      m_metric = m_bulkMBean;
      ArgumentParser bmap = new ArgumentParser(newArgumentString);
      m_arguments = bmap.getArguments();
      m_signatures = bmap.getSignatures();
    }
  }

  /**
   * Builds the argument XML for calling the bulk MBean: the original metric as an ObjectName, then
   * either the attribute names (getAttributes form) or the operation name, its parameter values
   * and its signature (invoke form). It also rewrites m_operation to "getAttributes" or "invoke",
   * so it may run only once, after m_arguments and m_signatures are set.
   */
  private String constructArgumentStringForBulkMBean() {
      //this method will construct an argument string for bulkMbean.
      StringBuffer sb = new StringBuffer();
      sb.append("<arguments>");
      sb.append("  <argument type=\"javax.management.ObjectName\">");
      sb.append("     <value>"+m_metric +"</value>");
      sb.append("  </argument>");

      //handle operation, use getAttributes if operation name is not specified, invoke otherwise.
      if (m_operation == null) {
      //construct attribute operation info
      sb.append("<argument type=\"[Ljava.lang.String;\">");
      try {
          // Each column is cut at its first "/" so only the attribute name remains:
          // "HeapMemoryUsage/used;HeapMemoryUsage/max" yields the single name HeapMemoryUsage.
          String[] att = m_columnOrder.split(";");
          String[] keys = new String[att.length];
          // Map keys remove duplicate names; a HashMap keeps no order, so the names come out in
          // hash order rather than column order.
          Map attMap = new HashMap();
          for (int i = 0; i < att.length; i++) {
              keys = att[i].trim().split("/");
              attMap.put(keys[0], null);
          }
          Set set = attMap.keySet();
          Object[] objs = set.toArray();
          String[] names = new String[objs.length];
          for (int i = 0; i < objs.length; i++) {
              names[i] = (String)objs[i];
              sb.append("<value>"+names[i]+"</value>");
          }
          
        } catch(Exception ex) {
            // On failure the String[] argument is still closed below, possibly with only some
            // names written.
            m_logger.debug("Exception constructing Bulk MBean argument string for getAttributes ", ex);
            
        }
        sb.append("  </argument>");
        
        //use getAttributes for bulk mbean
        m_operation = "getAttributes";
    } else {
        sb.append("  <argument type=\"java.lang.String\">");
        sb.append("     <value>"+m_operation +"</value>");
        sb.append("  </argument>");
        
        //handle invoke specific operations
        
        sb.append("  <argument type=\"[Ljava.lang.Object;\">");
        // With no parsed arguments, the parameter array and the signature array are both sent as
        // empty values, which keeps the four-argument invoke shape.
        if (m_signatures == null) {           
         sb.append("<value/>");
         sb.append("  </argument>");
         sb.append("  <argument type=\"[Ljava.lang.String;\">");
         sb.append("<value/>");
         
         
        } else {
          for (int p = 0;p<m_signatures.length;p++) {
           // m_arguments and m_signatures are parallel, so parameter p is rendered with its own
           // type.
           sb.append(ArgumentParser.printArgumentValueString(m_signatures[p],m_arguments[p]));
          } 
          sb.append("  </argument>");
          //construct operation signature info
          sb.append("  <argument type=\"[Ljava.lang.String;\">");
          for (int p = 0;p<m_signatures.length;p++) {
            sb.append("<value>"+m_signatures[p]+"</value>");
           }
        }
        // Closes the signature argument opened in either branch above.
        sb.append("  </argument>");
        // From here on the context reports invoke as its operation, applied to the bulk MBean
        // rather than the original metric.
        m_operation = "invoke";
    }
    sb.append("</arguments>");
    m_logger.debug("Bulk MBean argument string is :"+sb.toString());
    return sb.toString();
  }


/**
   * Construct column definition list.
   *
   * @param columnOrder
   */
  public void setColumnDefs(String columnOrder)
  {
    // Replaces any earlier definitions. A column whose JMXColumn constructor throws leaves a null
    // entry at its index, so the array length always matches the column count.
    String[] colNames = StringToStringArray(columnOrder,";");
    m_colDefs = new JMXColumn[colNames.length];

    for (int i = 0; i < m_colDefs.length; ++i)
    {
      try
      {
        m_colDefs[i] = new JMXColumn(colNames[i], m_logger);
      }
      catch (Exception ex)
      {
        // Log failure and carry on.
        m_logger.debug("Exception when creating column definition for column " + colNames[i], ex);
      }
    }
  }


  /**
   * Getters for all data elements used by Fetchlet.
   */
  public JMXColumn[] getColumnDefs()
  {
    // Entries may be null for columns whose definition failed in setColumnDefs.
    return m_colDefs;
  }

  public MBeanServerConnection getServer()
  {
    // Null until connect or connectJVM has succeeded.
    return m_server;
  }

  public int getIdentity()
  {
    return m_identityCol;
  }

  public boolean isNestedView(){
    return m_nestedView;
  }

  public String getMetric()
  {
    return m_metric;
  }

  public String getColumnOrder()
  {
    return m_columnOrder;
  }

  public String getHostname()
  {
    return m_machineName;
  }

  public String getService()
  {
    return m_service;
  }

  public String getProtocol()
  {
    return m_protocol;
  }

  public String getJEEHome()
  {
    return m_jeeHome;
  }


  public String getPort()
  {
    return m_port;
  }

  public boolean hasTransientColumns()
  {
    return m_hasTransientColumns;
  }

  public Log4jLogger getLogger()
  {
    return m_logger;
  }

  public boolean isOperation()
  {
    // True whenever an operation name is set; in bulk mode it is always true, because the
    // operation becomes getAttributes or invoke.
    return (null != m_operation);
  }

  public String getOperation()
  {
    return m_operation;
  }

  public Object[] getArguments()
  {
    return m_arguments;
  }

  public String[] getSignatures()
  {
    return m_signatures;
  }

  public String getPostProcessClass()
  {
    return m_postProcessClass;
  }

  public Properties getpostProcessProperties()
  {
    // Null when neither postProcessProperties nor a post-process class was given; otherwise a
    // subset of the request or the request itself.
    return m_postProcessProperties;
  }
  
  /**
   * Establish a connection to the JMX server.
   *
   * @throws Exception
   * @throws MalformedURLException
   * @throws IOException
   */
  public MBeanServerConnection connect() throws Exception,
                                               MalformedURLException,
                                               IOException
  {
    // Only the "OC4J" and "WebLogic" sources, in any case, add entries; the default "JVM" source
    // passes an empty map and relies on connectJVM.
    Map envMap = new HashMap();
    MBeanServerConnection mconn = null;

    if (m_metricSource != null) {
        if (m_metricSource.equalsIgnoreCase("OC4J")) {
            envMap.put("jmx.remote.protocol.provider.pkgs", "oracle.oc4j.admin.jmx.remote");
            String initialContextFactory ="com.evermind.server.ApplicationClientInitialContextFactory";
            envMap.put("java.naming.factory.initial", initialContextFactory);
        } else if (m_metricSource.equalsIgnoreCase("WebLogic")) { 
            // For this source, provider packages, naming credentials and a 60000 ms request
            // waiting timeout are added.
            envMap.put("jmx.remote.protocol.provider.pkgs",
                       "weblogic.management.remote");
            envMap.put("java.naming.security.principal", m_userName);
            envMap.put("java.naming.security.credentials", m_password);
            envMap.put("jmx.remote.x.request.waiting.timeout", new Long(60000L));
        }
    }
    mconn = connectJVM(envMap);
    
    return mconn;
  }

  /**
   * Establish a connection to the JVM JMX server, reusing a cached connector when it is still alive.
   *
   * @param envMap Invocation environment specifying connect information like username and password
   * @throws Exception
   * @throws MalformedURLException
   * @throws IOException
   */
   
  public MBeanServerConnection connectJVM(Map envMap) throws Exception,
                                                    MalformedURLException,
                                                    IOException
  {

    String urlPath = "/jndi/" + getProtocol() + "://" + getHostname() + ":" + getPort() + "/" + getService();

    Map env = envMap;
    if(env == null) {
     env = new HashMap();
    }
    String[] credentials = new String[]{m_userName,m_password};
    // User name and password go as a two-element array under the standard credentials key; either
    // may be null.
    env.put ("jmx.remote.credentials",credentials);

    if ("WebLogic".equalsIgnoreCase(m_metricSource)) {
      //need to set wlserver related system properties based on protocol and service url
      if ("iiops".equals(m_protocol) || "t3s".equals(m_protocol) || (m_serviceURL != null && ((m_serviceURL.indexOf("iiops://") >= 0) ||  (m_serviceURL.indexOf("t3s://") >= 0)))) {
         // For SSL-style protocols or URLs these are JVM-wide system properties, so they also
         // affect every other connection made in the process.
         System.setProperty("weblogic.security.TrustKeyStore", "CustomTrust");
         System.setProperty("weblogic.security.SSL.enforceConstraints", "off");
         System.setProperty("weblogic.security.SSL.ignoreHostnameVerification", "true");
         if (m_sslTrustStore == null) {
                String javaHome = System.getProperty("java.home");
                // Without a configured truststore, the cacerts file under java.home is used.
                m_sslTrustStore = javaHome + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";
                m_logger.debug("Setting default truststore to : " + m_sslTrustStore);
         }
         System.setProperty("weblogic.security.CustomTrustKeyStoreFileName", m_sslTrustStore);
         if (m_sslTrustStorePassword != null) {
                System.setProperty("weblogic.security.CustomTrustKeyStorePassPhrase", m_sslTrustStorePassword);
         }
      } 
    } else {
      // For other sources a truststore is applied both to the environment and JVM-wide; with no
      // truststore nothing SSL-related is set.
      if (null != m_sslTrustStore)
      {
        env.put("javax.net.ssl.trustStore",m_sslTrustStore);
        env.put("javax.net.ssl.trustStorePassword", m_sslTrustStorePassword);
        System.setProperty("javax.net.ssl.trustStore",m_sslTrustStore);
        if (m_sslTrustStorePassword != null)
          System.setProperty("javax.net.ssl.trustStorePassword", m_sslTrustStorePassword);
      }
    }
    JMXServiceURL url = null;

    m_logger.debug("Service and protocol are: " + getService() + getProtocol());
    if(m_serviceURL == null)  {
      if(getProtocol() != null && !getProtocol().equals("iiop") && "WebLogic".equalsIgnoreCase(m_metricSource)) {
        url = new JMXServiceURL(getProtocol(), getHostname(), Integer.parseInt(getPort()), "/jndi/"+ getService());
      } else if(getProtocol() != null && getProtocol().equals("iiop") && "WebLogic".equalsIgnoreCase(m_metricSource)) {
        url = new JMXServiceURL("rmi", "", 0, urlPath);
      } else {
        url = new JMXServiceURL(getProtocol(), "", 0, urlPath);
      }
    } else {
      url = new JMXServiceURL(m_serviceURL);
    }


    m_logger.debug("\nCreate an RMI connector client and "
                        + "connect it to the RMI connector server: " + url);

    // The cache is static, so lookup, liveness check, eviction and creation all happen under one
    // lock, which keeps concurrent contexts from creating two connectors for the same key.
    synchronized(m_JMXConnectorCache ) {
        // The key is the URL text plus the user name, so different users of one server get
        // separate connectors; a null user name appends "null".
        m_jmxc = (JMXConnector)m_JMXConnectorCache.get(url.toString()+m_userName);
        if (m_jmxc != null) {
          try {
            // verify connection is not closed
            // If it does not work, then get a new one 
            m_jmxc.getConnectionId();
          } catch(Exception e) {
            // A connector whose getConnectionId call fails is removed from the cache and closed,
            // and a new one is created below; a failure while closing is only logged.
            try {
              m_logger.debug("Closing JMX Connector to connector server: " + m_serviceURL);
              JMXConnector mconn = (JMXConnector)m_JMXConnectorCache.remove(url.toString()+m_userName);
              m_jmxc = null;
              mconn.close();
            } catch(Exception exe) {
               m_logger.debug("Exception closing JMX Connector to connector server: " + m_serviceURL);
            }
          }
        }
        if (m_jmxc == null) {
            // A connect failure propagates, and nothing is cached for that key.
            m_jmxc = JMXConnectorFactory.connect(url, env);
            m_logger.debug("Created JVMJMXConnector for serviceURL" + url);
            m_JMXConnectorCache.put(url.toString()+m_userName, m_jmxc);
        } else {
            m_logger.debug("returning JVMJMXConnector from cache for serviceURL" + url);
        }
   }
   // Called outside the lock, on this context's own connector field.
   m_server = m_jmxc.getMBeanServerConnection();
   m_logger.debug("Connected to " + m_server.toString());
   return m_server;
  }


/**
 * Splits a string on the separator; a separator preceded by '~' is kept as a literal.
 *
 * @param str string to split
 * @param separator separator pattern
 * @return the trimmed tokens
 */
public static String[] StringToStringArray(String str, String separator){

    // Tokenize the property into a String array.

    String unlikely = "!zz#zz@";
    // A separator escaped with "~" is first hidden behind a marker string and restored after the
    // split: "a~;b;c" split on ";" gives "a;b" and "c". Both separator forms act as regular
    // expressions, and str must not be null.
    String escaped = "~" + separator;
    str = str.replaceAll(escaped,unlikely);
    // split drops trailing empty tokens, so "a;b;" gives two entries.
    String[] arr = str.split(separator);
    for(int p = 0;p<arr.length;p++)
    {
      arr[p] = arr[p].replaceAll(unlikely, separator);
      arr[p] = arr[p].trim();
    }
    return arr;
 
  }

/**
 * Values stored in m_identityCol: none, keyed (the result for any non-null identityCol other than
 * none or canonical) and canonical.
 */
public static final int IDENTITY_NONE = 0;
public static final int IDENTITY_KEYED = 1;
public static final int IDENTITY_CANONICAL = 2;
/**
 * Shared by every context in the JVM; within this class, entries are added or removed only inside
 * connectJVM's synchronized block.
 */
public static HashMap m_JMXConnectorCache = new HashMap();


/**
 * Builds the argument XML for the metric-service operation. For queryTablesInOpenType it starts
 * with a String holding admlString in a CDATA section. It then adds the table name as a String
 * array, two long arguments of 0, the admlMap fragment copied verbatim, the topology node ids and
 * an options map.
 */
public String getMetricServiceArgumentString(String operationName, String dmsTable, String topologyNodeID, String admlMap, String admlString, boolean useCache){
  
    StringBuffer argString = new StringBuffer();
    argString.append("<arguments>");
    if(operationName.equals("queryTablesInOpenType")){
      argString.append("<argument type=\"java.lang.String\">");
      argString.append("<value>");
      if(admlString != null){
        argString.append("<![CDATA[");
        argString.append(admlString);
        argString.append("]]>");
      }
      argString.append("</value>");
      argString.append("</argument>");
    }
    
    argString.append("<argument type=\"[Ljava.lang.String;\"><value>");
    argString.append(dmsTable);
    argString.append("</value>");
    argString.append("</argument>");
    
    argString.append("<argument type=\"long\">");
    argString.append("<value>");
    argString.append("0");
    argString.append("</value>");
    argString.append("</argument>");
    
    argString.append("<argument type=\"long\">");
    argString.append("<value>");
    argString.append("0");
    argString.append("</value>");
    argString.append("</argument>");
    
    // admlMap must already be a complete argument element; the constructor's default is an empty
    // java.util.Map argument.
    argString.append(admlMap);
    
    argString.append("<argument type=\"[Ljava.lang.String;\">");
    // Comma-separated ids become one trimmed value each, so "s1, s2" gives s1 and s2;
    // topologyNodeID must not be null.
    String[] topoIds = topologyNodeID.split(","); 
    for (int p = 0;p<topoIds.length;p++) {
          argString.append("<value>"+topoIds[p].trim()+"</value>");
     }
    
    argString.append("</argument>");
    
    argString.append("<argument type=\"java.util.Map\"><value>");
    // The query type is always "all"; the usecache entry is added only when caching is off.
    argString.append("<item><key>oracle.dms.jmx.querytype</key><value type=\"java.lang.String\">all</value></item>");
    if(!useCache){
        argString.append("<item><key>oracle.dms.jmx.usecache</key><value type=\"java.lang.String\">false</value></item>");
    }
    argString.append("</value></argument>");
    
    
    argString.append("</arguments>");
    
    return argString.toString();
}

public boolean isMetricService(){
   return this.m_isMetricService;  
 }

}
