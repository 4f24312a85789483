package oracle.sysman.emd.fetchlets.JMX.generic;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;

import oracle.sysman.util.logging.log4j.Log4jLogger;

/**
 * Holds one JMXColumn per column definition, filled from an attribute read or an operation's
 * return value, and iterates the columns as rows.
 */
public class JMXRowSet {
	private final JMXColumn[] m_cols;

	private JMXContext m_ctxt = null;

	private ObjectName m_mbean = null;

	private Object m_rawReturnObject = null;

	/**
	 * Resolved once to test whether operation arguments are Maps.
	 */
	private static Class m_mapClass = null;
	static {
		try {
			m_mapClass = Class.forName("java.util.Map");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private Log4jLogger m_logger = null;

	public Iterator iterator() {
		return new JMXRowSetIterator();
	}

	/**
	 * Iterates over the columns in parallel, returning a list of rows per step.
	 */
	private class JMXRowSetIterator implements Iterator {
		Iterator[] m_colIterators = new Iterator[m_cols.length];

		public JMXRowSetIterator() {
			for (int i = 0; i < m_cols.length; i++) {
				m_colIterators[i] = m_cols[i].iterator();
			}
		}

		/**
		 * True while any column has values left, so a shorter column does not end iteration.
		 */
		public boolean hasNext() {
			boolean b = false;
			for (int i = 0; i < m_colIterators.length && false == b; i++) {
				b = b || m_colIterators[i].hasNext();
			}
			return b;
		}

		/**
		 * Each non-null column value must be an Object[], otherwise the cast throws. The row count
		 * is the length of the longest column array, and cells beyond a shorter array are
		 * null. Returns null when every column is exhausted or empty. Example, flat view: A=[1,2],
		 * B=[x] give [1,x], [2,null].
		 */
		public Object next() {
			ArrayList list = null;

			boolean empty = true;
			int maxRows = 0;
			Object normObjArray[] = new Object[m_cols.length];

			for (int x = 0; x < m_cols.length; x++) {
				if (false == m_colIterators[x].hasNext()) {
					normObjArray[x] = null;
				} else {
					if (null != (normObjArray[x] = m_colIterators[x].next())) {
						if (0 < ((Object[]) normObjArray[x]).length) {
							maxRows = Math.max(maxRows, ((Object[]) normObjArray[x]).length);
							empty = false;
						}
					}
				}
			}

			if (false == empty) {
				if (false == m_ctxt.isNestedView()) {
					// Encoding JMX to row seq.
					list = new ArrayList();
					for (int y = 0; y < maxRows; y++) {
						Object[] row = new Object[m_cols.length];
						for (int x = 0; x < m_cols.length; x++) {
							Object[] objArray = (Object[]) normObjArray[x];
							if (null != objArray && objArray.length > y && null != objArray[y]) {
								row[x] = objArray[y];
							} else {
								row[x] = null;
							}
						}
						list.add(row);
					}
				} else if (0 < m_cols.length) {
					// Nested view: each value of a column is combined with the
					// rows built from the following columns.
					list = nested(normObjArray, 0);
				}
			}
			return (list);
		}

		/**
		 * Builds rows from column s onward as a cross product. Example: A=[1,2], B="x" give [1,x],
		 * [2,x], and A=[1,2], B=[x,y] give four rows. Null array elements are skipped. A null
		 * column ends the recursion there, leaving that column and later ones null.
		 */
		private ArrayList nested(Object[] o, int s) {
			ArrayList list = null;

			if (null != o && o.length > s && null != o[s]) {
				if (true == o[s].getClass().isArray()) {
					Object[] obj = (Object[]) o[s];
					list = new ArrayList();

					for (int i = 0; i < obj.length; i++) {
						if (null != obj[i]) {
							ArrayList rows = nested(o, s + 1);
							if (null == rows) {
								rows = new ArrayList();
								Object[] row = new Object[m_colIterators.length];
								for (int j = s + 1; j < m_colIterators.length; j++) {
									row[j] = null;
								}
								rows.add(row);
							}
							for (int j = 0; j < rows.size(); j++) {
								Object[] row = (Object[]) rows.get(j);
								row[s] = obj[i];
								list.add(row);
							}
						}
					}
				} else {
					list = nested(o, s + 1);
					if (null == list) {
						list = new ArrayList();
						Object[] row = new Object[m_colIterators.length];
						for (int j = s + 1; j < m_colIterators.length; j++) {
							row[j] = null;
						}
						list.add(row);
					}
					for (int j = 0; j < list.size(); j++) {
						Object[] row = (Object[]) list.get(j);
						row[s] = o[s];
					}
				}
				return (list);
			}

			return (null);
		}

		/**
		 * Removal has no effect.
		 */
		public void remove() {
		}

	}

	/**
	 * 
	 * The constructor will use the server associated with
	 * <code>JMXContext</code> to query a bean. <code>context</code> and
	 * <code>mbean</code> MUST BE valid.
	 * 
	 * @throws IOException
	 *                 Thrown if there is an error communicating with the target
	 *                 agent.
	 * @throws NullPointerException
	 * @throws InstanceNotFoundException
	 * @throws ReflectionException
	 * @throws MBeanException
	 * @throws ClassNotFoundException
	 */
	public JMXRowSet(JMXContext context, ObjectName mbean) throws NullPointerException,
			InstanceNotFoundException, ReflectionException, IOException, MBeanException,
			ClassNotFoundException {
		// Queries the server during construction. The context decides between invoking an
		// operation and reading attributes.
		m_ctxt = context;
		m_logger = m_ctxt.getLogger();
		m_cols = new JMXColumn[m_ctxt.getColumnDefs().length];
		m_mbean = mbean;
		if (true == m_ctxt.isOperation()) {
			getOperationRowSet();
		} else {
			getAttributeRowSet();
		}

	}

	/**
	 * Constructor when passed the rawObject do not call the getAttributes or
	 * getOperations on the MBeanConnection.
	 * 
	 * @param context
	 * @param mbean
	 * @param rawObject
	 */
	public JMXRowSet(JMXContext context, ObjectName mbean, Object rawObject) throws Exception {
		// Rebuilds the columns from a raw object obtained earlier, without contacting the server.
		// An AttributeList is matched by attribute name; any other object is given whole to every
		// column.
		m_ctxt = context;
		m_cols = new JMXColumn[m_ctxt.getColumnDefs().length];
		m_mbean = mbean;
		m_logger = m_ctxt.getLogger();

		JMXColumn[] colDefs = m_ctxt.getColumnDefs();

		if (rawObject instanceof AttributeList) {
			AttributeList al = (AttributeList) rawObject;
			initColsWithAttrList(al, colDefs);
		} else {
			initColsWithRawObject(rawObject, colDefs);
		}

	}

	public void getOperationRowSet() throws InstanceNotFoundException, MBeanException,
			ReflectionException, IOException, ClassNotFoundException {
		MBeanServerConnection server = m_ctxt.getServer();
		JMXColumn[] colDefs = m_ctxt.getColumnDefs();
		Object[] param = m_ctxt.getArguments();
		String[] signature = m_ctxt.getSignatures();
		if (param != null) {
			int numParams = param.length;
			Class paramClass = null;
			m_logger.debug("Invoking operation " + m_ctxt.getOperation() + " with " + numParams
					+ " params. ");
			for (int p = 0; p < numParams; p++) {
				m_logger.debug("Param at position " + p + " is " + param[p]);
				if (param[p] != null) {
					paramClass = param[p].getClass();
					m_logger.debug("Param type is " + paramClass);
					// For metric services, entries with null values are removed from Map arguments
					// before the invoke.
					if (m_ctxt.isMetricService()) {
						// Strip NULL key values ONLY for Metric
						// Services
						if (m_mapClass.isAssignableFrom(paramClass)) {
							m_logger
									.debug("Metric Service Param at "
											+ p
											+ " is a Map. Stripping off keys with NULL values.");
							stripKeysWithNullValuesFromMap((Map) param[p]);
							m_logger.debug("Metric Service Param at " + p
									+ " after stripping null values is " + param[p]);
						} else {
							m_logger.debug("Metric Service Param at " + p
									+ " is NOT of type MAP");
						}
					}
					if (paramClass.isArray()) {
						int arraySz = Array.getLength(param[p]);
						m_logger.debug("Param at position " + p + " is an array of size="
								+ arraySz);
						for (int q = 0; q < arraySz; q++) {
							m_logger.debug("Array element at position " + q + " is "
									+ Array.get(param[p], q));
						}
					}
				}
				// signature must have at least as many entries as param.
				m_logger.debug("Signature for arg at " + p + " is " + signature[p]);
			}
		}
		Object o = server.invoke(m_mbean, m_ctxt.getOperation(), param, signature);
		m_rawReturnObject = o;

		m_logger.debug("Invoked operation " + m_ctxt.getOperation());
		if (o != null) {
			m_logger.debug("Returned object is of class " + o.getClass());
			m_logger.debug("Returned object is  " + o);
			if (m_ctxt.isMetricService()) {
				// For metric services, the return value must be a non-empty CompositeData[].
				CompositeData[] cd = (CompositeData[]) o;
				m_logger.debug("Returned Metric Service Object is " + cd[0]);
			}
		} else {
			m_logger.debug("Returned object is NULL ");
		}
		// Every column receives the same whole return object.
		initColsWithRawObject(o, colDefs);
	}

	/**
	 * Utility method to init columns with RawObject
	 * 
	 * @param o
	 * @param colDefs
	 */
	private void initColsWithRawObject(Object o, JMXColumn[] colDefs) {
		o = toArrayClass(o);
		for (int i = 0; i < colDefs.length; i++) {
			m_cols[i] = new JMXColumn(colDefs[i], o);
		}
	}

	/**
	 * Utility method to strip keys with null values from a Map
	 * 
	 * @param keyValues
	 */
	private static void stripKeysWithNullValuesFromMap(Map keyValues) {
		// Removing through the values() iterator removes the whole entry from the map.
		Iterator iter = keyValues.values().iterator();
		Object thisVal = null;
		while (iter.hasNext()) {
			thisVal = iter.next();
			if (thisVal == null) {
				iter.remove();
			}
		}
	}

	public void getAttributeRowSet() throws NullPointerException, InstanceNotFoundException,
			ReflectionException, IOException {
		MBeanServerConnection server = m_ctxt.getServer();
		JMXColumn[] colDefs = m_ctxt.getColumnDefs();

		// Extract the names of the attributes from the given defs
		// to call the getAttributes(...)

		Map map = new HashMap();
		for (int i = 0; i < colDefs.length; i++) {
			// The map drops duplicate attribute names, so each is requested once. Request order
			// does not matter because results are matched by name.
			map.put(colDefs[i].getName(), null);
		}

		Set set = map.keySet();
		Object[] objs = set.toArray();
		String[] names = new String[objs.length];
		for (int i = 0; i < objs.length; i++) {
			names[i] = (String) objs[i];
		}

		// Attributes that cannot be read are left out of the returned list, and their columns get
		// null.
		AttributeList al = server.getAttributes(m_mbean, names);
		m_rawReturnObject = al;

		initColsWithAttrList(al, colDefs);
	}

	/**
	 * Util method to init cols with AttrList passed.
	 * 
	 * @param al
	 * @param colDefs
	 */
	private void initColsWithAttrList(AttributeList al, JMXColumn[] colDefs) {

		Map map = new HashMap();

		for (Iterator i = al.iterator(); i.hasNext();) {
			Attribute a = (Attribute) i.next();
			// Primitive arrays are boxed so the row iterator can cast them to Object[].
			map.put(a.getName(), toArrayClass(a.getValue()));
		}

		for (int colIdx = 0; colIdx < colDefs.length; colIdx++) {
			m_cols[colIdx] = new JMXColumn(colDefs[colIdx], map.get(colDefs[colIdx].getName()));
		}

	}

	/**
	 * Method converts primitive arrays to boxed Object[] arrays.
	 * 
	 * @param o
	 * @return o - if NOT a primitive array, otherwise a boxed copy of o.
	 */
	private Object toArrayClass(Object o) {
		// Non-arrays and object arrays are returned unchanged. Example: int[]{1,2} becomes
		// Integer[]{1,2}.
		Object obj = o;
		if (null == o) {
			return (null);
		}
		if (true == o.getClass().isArray()) {
			if (o instanceof boolean[]) {
				boolean[] b = (boolean[]) o;
				Boolean[] bc = new Boolean[b.length];
				for (int n = 0; n < bc.length; n++) {
					bc[n] = new Boolean(b[n]);
				}
				obj = bc;
			} else if (o instanceof byte[]) {

				byte[] b = (byte[]) o;
				Byte[] bc = new Byte[b.length];
				for (int n = 0; n < bc.length; n++) {
					bc[n] = new Byte(b[n]);
				}
				obj = bc;
			} else if (o instanceof char[]) {

				char[] c = (char[]) o;
				Character[] cc = new Character[c.length];
				for (int n = 0; n < cc.length; n++) {
					cc[n] = new Character(c[n]);
				}
				obj = cc;
			} else if (o instanceof double[]) {

				double[] d = (double[]) o;
				Double[] dc = new Double[d.length];
				for (int n = 0; n < dc.length; n++) {
					dc[n] = new Double(d[n]);
				}
				obj = dc;
			} else if (o instanceof float[]) {

				float[] f = (float[]) o;
				Float[] fc = new Float[f.length];
				for (int n = 0; n < fc.length; n++) {
					fc[n] = new Float(f[n]);
				}
				obj = fc;
			} else if (o instanceof int[]) {

				int[] i = (int[]) o;
				Integer[] ic = new Integer[i.length];
				for (int n = 0; n < ic.length; n++) {
					ic[n] = new Integer(i[n]);
				}
				obj = ic;
			} else if (o instanceof long[]) {

				long[] l = (long[]) o;
				Long[] lc = new Long[l.length];
				for (int n = 0; n < lc.length; n++) {
					lc[n] = new Long(l[n]);
				}
				obj = lc;
			} else if (o instanceof short[]) {

				short[] s = (short[]) o;
				Short[] sc = new Short[s.length];
				for (int n = 0; n < sc.length; n++) {
					sc[n] = new Short(s[n]);
				}
				obj = sc;
			}
		}

		return (obj);
	}

	public Object getRawReturnObject() {
		return m_rawReturnObject;
	}
}
