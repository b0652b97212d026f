package com.melsania.utils.serialisers;

import com.melsania.utils.DOMUtilities;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Writes a DOM as indented XML, one element a line. Text that is only white space is left out,
 * other text is written as it is.
 */
public class IndentSerialiser
{
	protected Writer writer;
	protected Namespaces namespaces;
	protected int depth;
	/**
	 * True when the last child written was an element, so that the end tag goes on a new line.
	 */
	protected boolean lastWasElement;

	/**
	 * Writes the document as UTF-8, with an XML declaration.
	 */
	public void serialise(Node doc, OutputStream ostr) throws IOException
	{
		Writer out = new OutputStreamWriter(ostr, "UTF-8");
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		serialise(doc, out);
		out.write('\n');
		out.flush();
	}

	public void serialise(Node doc, Writer out) throws IOException
	{
		writer = out;
		namespaces = new Namespaces();
		depth = 0;
		lastWasElement = false;
		output(doc, false);
		writer.flush();
	}

	protected void indent(int depth) throws IOException
	{
		writer.write('\n');
		for(int i = 0; i < depth; i++)
			writer.write("  ");
	}

	/**
	 * Writes the node; last is true while the parent's start tag is still open. Returns true when
	 * the node produced output.
	 */
	protected boolean output(Node node, boolean last) throws IOException
	{
		switch(node.getNodeType())
		{
		case Node.DOCUMENT_NODE:
			for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
				output(child, false);
			return true;
		case Node.ELEMENT_NODE:
			output((Element) node, last);
			lastWasElement = true;
			return true;
		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE:
			if(!output((Text) node, last))
				return false;
			lastWasElement = false;
			return true;
		default:
			return false;
		}
	}

	protected boolean output(Element element, boolean last) throws IOException
	{
		if(last)
			writer.write('>');
		namespaces.down();
		String prefix = element.getPrefix() == null ? "" : element.getPrefix();
		String name = (prefix.length() > 0 ? prefix + ':' : "") + DOMUtilities.getLocalName(element);
		namespaces.push(prefix, element.getNamespaceURI());
		indent(depth);
		depth++;
		writer.write('<');
		writer.write(name);
		NamedNodeMap attributes = element.getAttributes();
		for(int i = 0; i < attributes.getLength(); i++)
		{
			Attr attr = (Attr) attributes.item(i);
			if(!"http://www.w3.org/2000/xmlns/".equals(attr.getNamespaceURI()))
			{
				output(attr);
				if(attr.getPrefix() != null && attr.getPrefix().length() > 0)
					namespaces.push(attr.getPrefix(), attr.getNamespaceURI());
			}
		}
		String[] prefixes = namespaces.getCurrentPrefixes();
		for(int i = 0; i < prefixes.length; i++)
		{
			writer.write(prefixes[i].length() > 0 ? " xmlns:" + prefixes[i] + "=\"" : " xmlns=\"");
			escapeAttributeValue(namespaces.peek(prefixes[i]));
			writer.write('"');
		}
		last = true;
		for(Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if(output(child, last))
				last = false;
		}
		depth--;
		if(last)
		{
			writer.write("/>");
		}
		else
		{
			if(lastWasElement)
				indent(depth);
			writer.write("</" + name + ">");
		}
		namespaces.up();
		return true;
	}

	protected boolean output(Text text, boolean last) throws IOException
	{
		String value = text.getNodeValue();
		if(value.trim().length() == 0)
			return false;
		if(last)
			writer.write('>');
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			writer.write(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : String.valueOf(c));
		}
		return true;
	}

	protected void output(Attr attr) throws IOException
	{
		writer.write(' ');
		writer.write(attr.getName());
		writer.write("=\"");
		escapeAttributeValue(attr.getValue());
		writer.write('"');
	}

	/**
	 * Writes the value escaped for a double quoted attribute.
	 */
	protected void escapeAttributeValue(String value) throws IOException
	{
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch(c)
			{
			case '&': writer.write("&amp;"); break;
			case '<': writer.write("&lt;"); break;
			case '"': writer.write("&quot;"); break;
			case '\n': writer.write("&#10;"); break;
			case '\r': writer.write("&#13;"); break;
			case '\t': writer.write("&#9;"); break;
			default: writer.write(c);
			}
		}
	}

	/**
	 * The prefix to namespace bindings in scope, one level an element. A binding pushed at a level
	 * is declared there only when it differs from the one in scope.
	 */
	protected static class Namespaces
	{
		private final ArrayList levels = new ArrayList();

		public Namespaces()
		{
			Map top = new HashMap();
			top.put("", "");
			levels.add(top);
		}

		public void down()
		{
			levels.add(new HashMap());
		}

		public void up()
		{
			levels.remove(levels.size() - 1);
		}

		public void push(String prefix, String uri)
		{
			if(uri == null)
			{
				if(prefix.length() > 0)
					return;
				uri = "";
			}
			if(!uri.equals(peek(prefix)))
				((Map) levels.get(levels.size() - 1)).put(prefix, uri);
		}

		/**
		 * The namespace bound to the prefix, or null.
		 */
		public String peek(String prefix)
		{
			for(int i = levels.size() - 1; i >= 0; i--)
			{
				String uri = (String) ((Map) levels.get(i)).get(prefix);
				if(uri != null)
					return uri;
			}
			return null;
		}

		/**
		 * The prefixes declared at the current level.
		 */
		public String[] getCurrentPrefixes()
		{
			Map level = (Map) levels.get(levels.size() - 1);
			return (String[]) level.keySet().toArray(new String[level.size()]);
		}
	}
}
