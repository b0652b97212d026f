package com.melsania.xpath;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath 1.0 over DOM nodes. An expression that is not valid XPath throws
 * IllegalArgumentException. An element name without a prefix matches the
 * element's local name in any namespace or none.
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
			return xpath.evaluate(localNames(expression), context, type);
		}
		catch(XPathExpressionException e)
		{
			throw new IllegalArgumentException("Invalid XPath " + expression + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The expression with each element name test that has no prefix written as
	 * *[local-name()='N'], by the lexical rules of XPath 1.0: a name after an
	 * operand is an operator, one followed by ( a function or node type, one
	 * followed by :: an axis; names of attribute and namespace steps stay.
	 */
	private static String localNames(String expression)
	{
		StringBuffer out = new StringBuffer();
		boolean operand = false;
		boolean attribute = false;
		int length = expression.length();
		int i = 0;
		while(i < length)
		{
			int start = i;
			char c = expression.charAt(i++);
			if(c == '\'' || c == '"')
			{
				int end = expression.indexOf(c, i);
				i = end < 0 ? length : end + 1;
				operand = true;
			}
			else if(c == '$')
			{
				i = nameEnd(expression, i);
				if(i + 1 < length && expression.charAt(i) == ':')
					i = nameEnd(expression, i + 1);
				operand = true;
			}
			else if(Character.isDigit(c) || (c == '.' && i < length && Character.isDigit(expression.charAt(i))))
			{
				while(i < length && (Character.isDigit(expression.charAt(i)) || expression.charAt(i) == '.'))
					i++;
				operand = true;
			}
			else if(Character.isLetter(c) || c == '_')
			{
				i = nameEnd(expression, i);
				boolean prefixed = i + 1 < length && expression.charAt(i) == ':' && expression.charAt(i + 1) != ':';
				if(prefixed)
					i = expression.charAt(i + 1) == '*' ? i + 2 : nameEnd(expression, i + 1);
				String name = expression.substring(start, i);
				int next = i;
				while(next < length && Character.isWhitespace(expression.charAt(next)))
					next++;
				if(operand || (next < length && expression.charAt(next) == '('))
					operand = false;
				else if(expression.startsWith("::", next))
					attribute = name.equals("attribute") || name.equals("namespace");
				else
				{
					if(!prefixed && !attribute)
					{
						out.append("*[local-name()='").append(name).append("']");
						start = i;
					}
					operand = true;
					attribute = false;
				}
			}
			else if(c == '*' && !operand)
			{
				operand = true;
				attribute = false;
			}
			else if(c == '@')
			{
				operand = false;
				attribute = true;
			}
			else if(!Character.isWhitespace(c))
				operand = c == ')' || c == ']' || c == '.';
			out.append(expression, start, i);
		}
		return out.toString();
	}

	private static int nameEnd(String expression, int i)
	{
		while(i < expression.length())
		{
			char c = expression.charAt(i);
			if(!Character.isLetterOrDigit(c) && c != '.' && c != '-' && c != '_')
				break;
			i++;
		}
		return i;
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
