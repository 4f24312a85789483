package oracle.sysman.emd.fetchlets.JMX.generic;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import oracle.sysman.emSDK.emd.fetchlet.MissingParameterException;
import oracle.sysman.util.logging.log4j.Log4jLogger;

/** Simplies the process of decoding and accessing scalar/complex, tabular and nested columns.
 * 
 *
 */
public class JMXColumn
{
	private Log4jLogger m_logger;
	private Object      m_resultant = null;
	private String      m_canonicalName = null;
	private String  [] m_keys = null;
	
	/**
	 * constructor 
	 * 
	 * @param colDef - string reperesntation of column name
	 * @param logger - logger configured at the source
	 * @throws NullPointerException
	 * @throws MissingParameterException
	 * @throws ClassNotFoundException
	 */
	public JMXColumn( String colDef, Log4jLogger logger) 
		throws NullPointerException, MissingParameterException, ClassNotFoundException
	{
		// The definition is split on "/": "Attribute/Composite/Name" gives three keys, the
		// attribute name followed by one key per nested composite level.
		m_keys = JMXContext.StringToStringArray(colDef, "/");
		
		// A definition that yields no keys is rejected.
		if( 1 > m_keys.length)
			throw new MissingParameterException(); 
		
		m_canonicalName = colDef;
		m_logger = logger;
	}
	
	/**
	 * Creates a new column using the master "parent" column and a resulting Object from the parent. 
	 * 
	 * @param col - parent JMXColumn
	 * @param resultant - the resulting Object from the parent column access of the jmx column.
	 */
	public JMXColumn( JMXColumn col, Object resultant )
	{
		m_resultant = resultant;
		// The key array is shared with the parent column, not copied.
		m_keys = col.m_keys;
		m_canonicalName = col.m_canonicalName;
		m_logger = col.m_logger;
	}
	
	/**
	 * Gets the first (attribute) part of the column name. 
	 * @return name of column
	 */
	public String getName()
	{
		return m_keys[0];
	}
	
	/**
	 * Gets the canonical name of column. (e.g. Attribute/Composite/Composite/Name)
	 * @return canonical name of column
	 */
	public String getCanonicalName()
	{
		return m_canonicalName;
	}
	
	/**
	 * Iterator that enables easy iterating of a column
	 * @return iterator
	 */
	public Iterator iterator()
	{
		return new JMXColumnIterator();
	}
	
	/**
	 * done so that the base object is used for iterating rather than str[] _keys.
	 */
	private class JMXColumnIterator
		implements Iterator
	{
		int m_currentItem = 0;
		
		public boolean hasNext()
		{
			// An array result gives one step per element, any other non-null result exactly one
			// step, and null gives none.
			if (	null != m_resultant && true == m_resultant.getClass().isArray() && m_currentItem < Array.getLength(m_resultant) ||
				 	null != m_resultant && false == m_resultant.getClass().isArray() && m_currentItem == 0
			   )
				return true;
			
			return false;
		}

		public Object next()
		{	
			Object[] objArray = null;
			
			try
			{
				//If the item is an array, go through the list of objects.
	  		   	if (true == m_resultant.getClass().isArray())
	  		   	{	
	  		   		// A primitive array fails this cast; the catch below then returns null for
	  		   		// that step.
	  		   		Object[] resultArray = (Object[]) m_resultant;
	  		   		if (m_currentItem < resultArray.length)
	  		   		{
	  		   			// Key index starts at 1 because key 0, the attribute name, was already
	  		   			// used to fetch the resultant.
	  		   			objArray = getPhysicalRows(resultArray[m_currentItem], 1);
	  		   		}
	  		   	}
	  		   	else
	  		   	{
	  		   		if (0 == m_currentItem)
	  		   			objArray = getPhysicalRows(m_resultant, 1);
	  		   	}
			}
	  		   	catch (Exception e)
	  		   	{
	  		   		m_logger.error("Set null to the column result:", e);
	  		   		// A failure yields null for this element rather than ending the iteration.
	  		   		return objArray;
	  		   	}
  		   	finally
  		   	{ m_currentItem++; }

			return objArray;
    	}

	/** Utility function returns physical row (s) within table (array) structure(s);  
	 * an array or scalar object. An acceptable scalar type would be terminating simple
	 *  data types (String, Number, etc).  This function traverses tabular data until it finds
	 *  an end point (float, int, String, etc.).
	 */
	private Object[] getPhysicalRows(Object obj, int iKey)
		throws Exception
	{
		Object[] rows = null;
		
		if (obj == null)
		{
			// A null value still takes up one row, holding null.
			rows = new Object[1];
			rows[0] = null;
			return rows;
		}
		if (true == obj.getClass().isArray())
		{
			// An array for a complex type, or unknown. Process each sub-element.
			Object[] objArray = (Object[]) obj;
			ArrayList list = new ArrayList(); 
			// Nested arrays are flattened into one list, keeping element order.
			for(int i = 0; i < objArray.length; i++)
			{
				Object[] objList = getPhysicalRows(objArray[i], iKey);
				
				for(int j=0;objList != null && j<objList.length;j++)
				{
					list.add( objList[j] );
				}
			}
			rows = list.toArray();
		}
		else if( obj instanceof CompositeData || obj instanceof CompositeDataSupport )
		{
			
			CompositeDataSupport co = (CompositeDataSupport)obj;
			
			// The data has more composite levels than the definition has keys.
			if (iKey >= m_keys.length)
			{
				//don't continue if there is insufficient informatio
				String errMsg = "Column defintion doesn't match the resultant (" + m_canonicalName + ")";
				m_logger.error(errMsg);
				Exception e = new Exception(errMsg);
				throw e;
			}
			// Consumes the next key: with keys [Attr, Comp, Name], this level reads "Comp" at
			// index 1 and the recursion continues at index 2.
			rows = getPhysicalRows( co.get(m_keys[iKey++]), iKey);
		}
		else if( obj instanceof TabularType || obj instanceof TabularDataSupport )
		{
			TabularDataSupport to = (TabularDataSupport)obj;

			// An empty table yields null, not an empty array.
			if( true == to.isEmpty() )
				rows = null;
			else
			{
				Collection c = to.values();
				ArrayList list = new ArrayList();
				
				for(	Iterator i = c.iterator(); i.hasNext(); )
				{
					Object o = i.next();
					// Every table row is resolved with the same key index, so all rows follow the
					// same remaining path.
					Object[] oa = getPhysicalRows(o, iKey);
					for(int j = 0; oa != null && j < oa.length; j++)
					{
						list.add( oa[j] );
					}
				}
				rows = list.toArray();
			}
		}
		else
		{
			//consider the object to be a scalar value and use the object as is 
			rows = new Object[1];
			rows[0] = obj;

			if (
				obj instanceof CompositeData ||
				obj instanceof CompositeDataSupport ||
				obj instanceof TabularType ||
				obj instanceof TabularDataSupport 
				)
			{
				//Some warning
				String s = "Warning: '" + m_canonicalName +
										"' doesn't termninate as a primitive type.";
				m_logger.warn(s);
				System.out.println(s);
			}
		}
		
		return rows;
	}

		/**
		 * Removal is not supported and does nothing.
		 */
		public void remove()
		{
		}
	}

	public Object getRawObject()
    {
		return m_resultant;
    }
	
}
