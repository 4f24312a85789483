/*
 * Stand-in for the agent SDK's ArgumentParser: reads the arguments XML of a JMX operation,
 *   <arguments><argument type="T"><value>V</value></argument>...</arguments>
 * into the operation's signature and typed argument values, and writes a typed value back.
 */
package oracle.sysman.emSDK.emd.fetchlet.jmx;

import java.io.StringReader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ArgumentParser
{
  private static final Map<String, Class<?>> PRIMITIVES = Map.of("boolean", Boolean.class,
      "byte", Byte.class, "short", Short.class, "int", Integer.class, "long", Long.class,
      "float", Float.class, "double", Double.class);

  private final String[] m_signatures;
  private final Object[] m_arguments;

  public ArgumentParser(String argumentXml) throws ArgumentParserException
  {
    try
    {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new InputSource(new StringReader(argumentXml))).getDocumentElement();
      List<Element> arguments = children(root, "argument");
      m_signatures = new String[arguments.size()];
      m_arguments = new Object[arguments.size()];
      for (int i = 0; i < arguments.size(); i++)
      {
        Element argument = arguments.get(i);
        m_signatures[i] = argument.getAttribute("type");
        // An array's values stand in the argument itself, any other type's in its one <value>.
        m_arguments[i] = value(m_signatures[i], m_signatures[i].startsWith("[") ? argument
                               : children(argument, "value").get(0));
      }
    }
    catch (Exception e)
    {
      throw new ArgumentParserException(e);
    }
  }

  public String[] getSignatures()
  {
    return m_signatures;
  }

  public Object[] getArguments()
  {
    return m_arguments;
  }

  /**
   * The value element holds as type: an array's elements are its <value> children (a lone
   * empty one gives an empty array), a Map's entries its <item> children, and any other value
   * is its text given to the type's String constructor.
   */
  private static Object value(String type, Element element) throws Exception
  {
    if (type.startsWith("["))
    {
      List<Element> values = children(element, "value");
      if (values.size() == 1 && !values.get(0).hasAttribute("type") && values.get(0).getTextContent().isEmpty())
      {
        values.clear();
      }
      Class<?> component = Class.forName(type).getComponentType();
      Object array = Array.newInstance(component, values.size());
      for (int i = 0; i < values.size(); i++)
      {
        Array.set(array, i, value(typeOf(values.get(i), component.getName()), values.get(i)));
      }
      return array;
    }
    if (type.equals("java.util.Map"))
    {
      Map<String, Object> map = new HashMap<String, Object>();
      for (Element item : children(element, "item"))
      {
        Element value = children(item, "value").get(0);
        map.put(children(item, "key").get(0).getTextContent(),
                value(typeOf(value, "java.lang.String"), value));
      }
      return map;
    }
    Class<?> c = PRIMITIVES.containsKey(type) ? PRIMITIVES.get(type) : Class.forName(type);
    return c.getConstructor(String.class).newInstance(element.getTextContent());
  }

  private static String typeOf(Element value, String defaultType)
  {
    return value.hasAttribute("type") ? value.getAttribute("type") : defaultType;
  }

  private static List<Element> children(Element parent, String tag)
  {
    List<Element> list = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element && tag.equals(n.getNodeName()))
      {
        list.add((Element) n);
      }
    }
    return list;
  }

  /**
   * Writes value as a <value type="signature"> element that an [Ljava.lang.Object; argument
   * reads back as the same typed value.
   */
  public static String printArgumentValueString(String signature, Object value)
  {
    StringBuilder sb = new StringBuilder("<value type=\"").append(escape(signature)).append("\">");
    if (value instanceof Map)
    {
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
      {
        sb.append("<item><key>").append(escape(String.valueOf(entry.getKey()))).append("</key>")
          .append(printArgumentValueString(entry.getValue().getClass().getName(), entry.getValue()))
          .append("</item>");
      }
    }
    else if (value != null && value.getClass().isArray())
    {
      for (int i = 0; i < Array.getLength(value); i++)
      {
        sb.append(printArgumentValueString(Array.get(value, i).getClass().getName(), Array.get(value, i)));
      }
    }
    else if (value != null)
    {
      sb.append(escape(value.toString()));
    }
    return sb.append("</value>").toString();
  }

  private static String escape(String s)
  {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
