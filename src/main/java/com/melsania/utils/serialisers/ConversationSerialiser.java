/*
 * Serves as a SAX handler that prints the events of a transform straight to a writer as HTML. The
 * handler holds two flags between callbacks: one follows the escaping processing instructions, the
 * other marks that the current element is script or style. Namespace prefixes and xmlns attributes
 * are dropped, and void elements get no end tag.
 */
package com.melsania.utils.serialisers;

import java.io.IOException;
import java.io.Writer;

import javax.xml.transform.Result;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Writes the output of a transform as HTML and puts a hidden ConversationID field holding the
 * conversation's ID into every form, so that each form submits it.
 */
public class ConversationSerialiser extends DefaultHandler2
{
	/**
	 * Comma-delimited so that a lookup of ",name," matches whole names only: ",b," is not found
	 * although "br" is listed.
	 */
	private static final String EMPTY = ",area,base,br,col,hr,img,input,link,meta,param,";

	private final String id;
	private final Writer writer;
	private boolean escaping = true;
	private boolean script = false;

	public ConversationSerialiser(String id, Writer writer)
	{
		this.id = id;
		this.writer = writer;
	}

	private static String name(String local, String qname)
	{
		// With no local name, the qname's part after the colon is used; indexOf gives -1 without a
		// colon, so "form" stays "form" and "h:form" becomes "form".
		return local != null && local.length() > 0 ? local : qname.substring(qname.indexOf(':') + 1);
	}

	/**
	 * Ampersands are always escaped; angle brackets only in text and double quotes only in
	 * attribute values, since values are written inside double quotes.
	 */
	private void write(String text, boolean attribute) throws SAXException
	{
		try
		{
			for(int i = 0; i < text.length(); i++)
			{
				char c = text.charAt(i);
				if(c == '&')
					writer.write("&amp;");
				else if(c == '<' && !attribute)
					writer.write("&lt;");
				else if(c == '>' && !attribute)
					writer.write("&gt;");
				else if(c == '"' && attribute)
					writer.write("&quot;");
				else
					writer.write(c);
			}
		}
		catch(IOException e)
		{
			// SAX callbacks may throw only SAXException, so write failures are wrapped.
			throw new SAXException(e);
		}
	}

	private void raw(String text) throws SAXException
	{
		try
		{
			writer.write(text);
		}
		catch(IOException e)
		{
			throw new SAXException(e);
		}
	}

	public void startElement(String uri, String local, String qname, Attributes atts) throws SAXException
	{
		String name = name(local, qname);
		raw("<" + name);
		for(int i = 0; i < atts.getLength(); i++)
		{
			if(atts.getQName(i).startsWith("xmlns"))
				continue;
			raw(" " + name(atts.getLocalName(i), atts.getQName(i)) + "=\"");
			write(atts.getValue(i), true);
			raw("\"");
		}
		raw(">");
		// Set after the start tag, so only this element's text goes out raw.
		script = name.equalsIgnoreCase("script") || name.equalsIgnoreCase("style");
		if(name.equalsIgnoreCase("form") && id != null)
		{
			// Written right after the form's start tag, so the field is the form's first child;
			// with a null ID no field is added.
			raw("<input type=\"hidden\" name=\"ConversationID\" value=\"");
			write(id, true);
			raw("\">");
		}
	}

	public void endElement(String uri, String local, String qname) throws SAXException
	{
		String name = name(local, qname);
		script = false;
		// Example: "BR" lowercases to "br", ",br," is found and no end tag is written.
		if(EMPTY.indexOf("," + name.toLowerCase() + ",") < 0)
			raw("</" + name + ">");
	}

	public void characters(char[] ch, int start, int length) throws SAXException
	{
		String text = new String(ch, start, length);
		if(escaping && !script)
			write(text, false);
		else
			raw(text);
	}

	/**
	 * Routed through characters so whitespace follows the same escaping rules.
	 */
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
	{
		characters(ch, start, length);
	}

	/**
	 * Handles the instructions that switch output escaping off and on again.
	 */
	public void processingInstruction(String target, String data)
	{
		if(Result.PI_DISABLE_OUTPUT_ESCAPING.equals(target))
			escaping = false;
		else if(Result.PI_ENABLE_OUTPUT_ESCAPING.equals(target))
			escaping = true;
	}

	/**
	 * Comment text is written unchanged.
	 */
	public void comment(char[] ch, int start, int length) throws SAXException
	{
		raw("<!--" + new String(ch, start, length) + "-->");
	}

	public void endDocument() throws SAXException
	{
		try
		{
			// Flushed but not closed; the caller owns the writer.
			writer.flush();
		}
		catch(IOException e)
		{
			throw new SAXException(e);
		}
	}
}
