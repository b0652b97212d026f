package com.melsania.utils;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Helpers for creating, reading, writing and walking DOM documents. Documents are parsed
 * namespace aware.
 */
public class DOMUtilities
{
	private static DocumentBuilder newBuilder() throws ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder();
	}

	public static Document newDocument() throws ParserConfigurationException
	{
		return newBuilder().newDocument();
	}

	public static Document parse(File file) throws Exception
	{
		return newBuilder().parse(file);
	}

	/**
	 * Parses XML text.
	 */
	public static Document parse(String xml) throws Exception
	{
		return newBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Parses a stream; the resolver finds the DTDs it names.
	 */
	public static Document parse(InputStream istr, EntityResolver resolver) throws Exception
	{
		try
		{
			DocumentBuilder builder = newBuilder();
			builder.setEntityResolver(resolver);
			return builder.parse(istr);
		}
		finally
		{
			istr.close();
		}
	}

	/**
	 * Writes the node as XML text.
	 */
	public static String serialise(Node node) throws TransformerException
	{
		StringWriter writer = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}

	/**
	 * Returns a deep copy of the document.
	 */
	public static Document clone(Document doc) throws ParserConfigurationException
	{
		Document copy = newDocument();
		if(doc.getDocumentElement() != null)
			copy.appendChild(copy.importNode(doc.getDocumentElement(), true));
		return copy;
	}

	/**
	 * Returns a new document rooted at a copy of the element.
	 */
	public static Document toDocument(Element element) throws ParserConfigurationException
	{
		Document doc = newDocument();
		doc.appendChild(doc.importNode(element, true));
		return doc;
	}

	/**
	 * The name of an element or attribute without its prefix, also for nodes created without
	 * namespaces; null for other nodes.
	 */
	public static String getLocalName(Node node)
	{
		if(node == null || (node.getNodeType() != Node.ELEMENT_NODE && node.getNodeType() != Node.ATTRIBUTE_NODE))
			return null;
		if(node.getLocalName() != null)
			return node.getLocalName();
		String name = node.getNodeName();
		return name.substring(name.indexOf(':') + 1);
	}

	/**
	 * The first child element with the local name, or null.
	 */
	public static Node getChildNode(Node parent, String name)
	{
		Element[] children = getChildElements(parent, name);
		return children.length == 0 ? null : children[0];
	}

	/**
	 * The child elements with the local name, in document order.
	 */
	public static Element[] getChildElements(Node parent, String name)
	{
		List list = children(parent, name);
		return (Element[]) list.toArray(new Element[list.size()]);
	}

	/**
	 * The child elements with the local name as a node list.
	 */
	public static NodeList getChildElementsByTagName(Node parent, String name)
	{
		final List list = children(parent, name);
		return new NodeList()
		{
			public Node item(int index)
			{
				return index < list.size() ? (Node) list.get(index) : null;
			}

			public int getLength()
			{
				return list.size();
			}
		};
	}

	private static List children(Node parent, String name)
	{
		List list = new ArrayList();
		for(Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if(child.getNodeType() == Node.ELEMENT_NODE && name.equals(getLocalName(child)))
				list.add(child);
		}
		return list;
	}

	/**
	 * The text directly inside an element or document (not that of child elements), or the value
	 * of any other node.
	 */
	public static String getTextContent(Node node)
	{
		if(node == null)
			return null;
		if(node.getNodeType() != Node.ELEMENT_NODE && node.getNodeType() != Node.DOCUMENT_NODE)
			return node.getNodeValue();
		StringBuffer buf = new StringBuffer();
		for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if(child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
				buf.append(child.getNodeValue());
		}
		return buf.toString();
	}

	/**
	 * True for a request parameter name that is a path, such as Passenger/Name or Item[2]/@code,
	 * rather than a plain element name.
	 */
	public static boolean isxPathExpression(String name)
	{
		return name != null && (name.indexOf('/') >= 0 || name.indexOf('[') >= 0 || name.indexOf('@') >= 0);
	}

	/**
	 * Sets the value at the path below root, creating the elements that are missing. A step may
	 * carry a position, as in Item[2], and the last step may be an attribute, as in @code. A path
	 * ending in $i$ puts the value in the (i+1)th element of its last element step. Elements take
	 * the namespace the map gives for their name.
	 */
	public static void addNode(Element root, String path, String value, Map namespaces)
	{
		int index = -1;
		if(path.endsWith("$"))
		{
			int start = path.lastIndexOf('$', path.length() - 2);
			index = Integer.parseInt(path.substring(start + 1, path.length() - 1));
			path = path.substring(0, start);
		}
		String[] steps = path.split("/");
		int last = steps.length - 1;
		String attribute = null;
		if(steps[last].startsWith("@"))
		{
			attribute = steps[last].substring(1);
			last--;
		}
		Element current = root;
		for(int i = 0; i <= last; i++)
		{
			String step = steps[i];
			if(step.length() == 0)
				continue;
			int position = 1;
			int bracket = step.indexOf('[');
			if(bracket > 0)
			{
				position = Integer.parseInt(step.substring(bracket + 1, step.indexOf(']')).trim());
				step = step.substring(0, bracket);
			}
			if(i == last && index >= 0)
				position = index + 1;
			List list = children(current, step);
			Document doc = root.getOwnerDocument();
			for(int n = list.size(); n < position; n++)
			{
				Element created = doc.createElementNS((String) namespaces.get(step), step);
				current.appendChild(created);
				list.add(created);
			}
			current = (Element) list.get(position - 1);
		}
		if(attribute != null)
		{
			current.setAttribute(attribute, value);
			return;
		}
		while(current.getFirstChild() != null)
			current.removeChild(current.getFirstChild());
		current.appendChild(current.getOwnerDocument().createTextNode(value));
	}
}
