package com.melsania.xpath;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath 1.0 over DOM nodes. An expression that is not valid XPath throws
 * IllegalArgumentException.
 */
public class MelsaNiaXPathAPI
{
	private static final ThreadLocal xpaths = new ThreadLocal();

	private static Object evaluate(Node context, String expression, javax.xml.namespace.QName type)
	{
		XPath xpath = (XPath) xpaths.get();
		if(xpath == null)
		{
			xpath = XPathFactory.newInstance().newXPath();
			xpaths.set(xpath);
		}
		try
		{
			return xpath.evaluate(expression, context, type);
		}
		catch(XPathExpressionException e)
		{
			throw new IllegalArgumentException("Invalid XPath " + expression + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The first node the expression selects, or null.
	 */
	public static Node selectSingleNode(Node context, String expression)
	{
		return (Node) evaluate(context, expression, XPathConstants.NODE);
	}

	/**
	 * All nodes the expression selects, in document order.
	 */
	public static NodeList selectNodeList(Node context, String expression)
	{
		return (NodeList) evaluate(context, expression, XPathConstants.NODESET);
	}

	public static NodeList selectNodeSet(Node context, String expression)
	{
		return selectNodeList(context, expression);
	}

	/**
	 * Removes every node the expression selects; true when there was one.
	 */
	public static boolean deleteNode(Node context, String expression)
	{
		NodeList nodes = selectNodeList(context, expression);
		for(int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			if(node.getNodeType() == Node.ATTRIBUTE_NODE)
				((org.w3c.dom.Attr) node).getOwnerElement().removeAttributeNode((org.w3c.dom.Attr) node);
			else if(node.getParentNode() != null)
				node.getParentNode().removeChild(node);
		}
		return nodes.getLength() > 0;
	}

	/**
	 * The XPath string value of the node.
	 */
	public static String getNodeValueAsString(Node node)
	{
		return (String) evaluate(node, "string(.)", XPathConstants.STRING);
	}
}
