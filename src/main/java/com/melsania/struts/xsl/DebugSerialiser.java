package com.melsania.struts.xsl;

import com.melsania.utils.DOMUtilities;
import com.melsania.utils.serialisers.IndentSerialiser;

import java.io.IOException;

/**
 * Writes the DOM as indented XML inside HTML font tags, with markup written as entities so a
 * browser shows the source. SessionBean wraps the output in <pre>.
 */
public class DebugSerialiser extends IndentSerialiser
{
	public DebugSerialiser()
	{
		super();
	}

	/**
	 * last is true while the parent's start tag is still open, with its closing &gt; not yet
	 * written. Returning true tells the caller that this child produced output.
	 */
	protected boolean output(org.w3c.dom.Element element, boolean last)
	throws IOException
	{
		if(last)
		{
			// Started a new child, close off the last one
			writer.write("<font color=\"blue\">&gt;</font>");
		}

		namespaces.down();
		String prefix = element.getPrefix();
		if(prefix == null)
			prefix = "";
		String local = DOMUtilities.getLocalName(element);
		String namespace = element.getNamespaceURI();

		namespaces.push(prefix, namespace);

		indent(depth);
		depth++;

		// <FOO
		writer.write("<font color=\"blue\">&lt;</font>");
		writer.write("<font color=\"brown\">");
		if(prefix.length() > 0)
		{
			writer.write(prefix);
			writer.write(':');
		}
		writer.write(local);
		writer.write("</font>");

		org.w3c.dom.NamedNodeMap attributes = element.getAttributes();

		for(int i = 0; i < attributes.getLength(); i++)
		{
			// <FOO ATTR="x" xmlns='p1:u1'
			org.w3c.dom.Attr attr = (org.w3c.dom.Attr)attributes.item(i);
			if(attr != null)
			{
				String pre = attr.getPrefix();
				String uri = attr.getNamespaceURI();
				boolean isNS =
						uri != null
						&& uri.equals("http://www.w3.org/2000/xmlns/");
				// Declarations are not written as plain attributes. The loop below writes every
				// prefix that namespaces reports for this level, including those pushed from this
				// element and its prefixed attributes.
				if(!isNS) // namespace declarations are written after the attributes
				{
					output(attr);
					if(pre != null && pre.length() > 0)
					{
						namespaces.push(pre, attr.getNamespaceURI());
					}
				}
			}
		}

		String[] prefixes = namespaces.getCurrentPrefixes();
		for(int i = 0; i < prefixes.length; i++)
		{
			String pre = prefixes[i];
			if(pre == null)
				pre = "";
			String uri = namespaces.peek(pre);
			writer.write("<font color='red'>");
			writer.write(" xmlns");
			if(pre != null && pre.length() > 0)
			{
				writer.write(':');
				writer.write(pre);
			}
			writer.write("</font><font color='blue'>=\"</font><font color=\"black\">");
			writer.write(uri);
			writer.write("</font><font color=\"blue\">\"</font>");
		}

		// Any child element counts as a last
		last = true;
		org.w3c.dom.NodeList children = element.getChildNodes();
		for(int i = 0; i < children.getLength(); i++)
		{
			// Only take the last if the last child was not omitted
			if(output(children.item(i), last))
				last = false;
		}
		depth--;
		if(last)
		{
			// End as <FOO .../>
			writer.write("<font color=\"blue\">/&gt;</font>");
		}
		else
		{
			if(lastWasElement)
			{
				// Something after the last child, print it on a new line
				indent(depth);
			}
			// </FOO>
			writer.write("<font color=\"blue\">&lt;/</font><font color=\"brown\">");
			if(prefix.length() > 0)
			{
				writer.write(prefix);
				writer.write(':');
			}
			writer.write(local);
			writer.write("</font><font color=\"blue\">&gt;</font>");
		}
		namespaces.up();
		return true;
	}

	protected boolean output(org.w3c.dom.Text text, boolean last)
	throws IOException
	{
		// Text is trimmed. Whitespace-only text, such as "  \n ", has length 0, so nothing is
		// written and the parent's start tag is left open.
		String value = text.getNodeValue().trim();
		char[] chars = value.toCharArray();
		int length = chars.length;
		if(length == 0)
		{
			return false;
		}
		if(last)
		{
			// Started a new child, need to end the last one
			writer.write("<font color=\"blue\">&gt;</font>");
		}
		writer.write("<font color=\"black\">");
		for(int i = 0; i < length; i++)
		{
			// Only \r, double quote, & and < are replaced. Everything else is written unchanged.
			switch(chars[i])
			{
			 case '\r':
				writer.write("&#xD;");
				break;
			 case '"':
				writer.write("&quot;");
				break;
			 case '&':
				writer.write("&amp;");
				break;
			 case '<':
				writer.write("&lt;");
				break;
			default:
				writer.write(chars[i]);
			}
		}
		writer.write("</font>");
		return true;
	}

	protected void output(org.w3c.dom.Attr attr)
	throws IOException
	{
		String prefix = attr.getPrefix();
		if(prefix == null)
			prefix = "";
		String local = attr.getLocalName();
		if(local == null)
			local = attr.getName();

		writer.write(" <font color=\"red\">");
		if(prefix.length() > 0)
		{
			writer.write(prefix);
			writer.write(':');
		}
		writer.write(local);
		writer.write("</font><font color=\"blue\">=\"</font><font color=\"black\">");
		//escape the value for xml
		escapeAttributeValue(attr.getValue());
		writer.write("</font><font color=\"blue\">\"</font>");
	}
}
