/*
 * Keeps a user's conversations keyed by conversation ID and renders XML through XSLT. Each
 * transform first merges the input node, the caller's parameters and the current conversation's
 * persistent data into a new document rooted at SourceDoc, then runs it through a TemplateCache
 * shared by all instances, or through a stylesheet Document compiled on the spot. Subclasses
 * supply the stylesheet path, form creation, whether saved objects live in the current
 * conversation or in one session-wide Conversation, and whether HTML output goes through
 * ConversationSerialiser. getConversation reads the ID from XMLAction, assigning a new one and
 * copying the previously used conversation when the request has none.
 */
package com.melsania.struts.xsl;

import com.melsania.struts.HTTPPost;
import com.melsania.struts.XMLAction;
import com.melsania.utils.DOMUtilities;
import com.melsania.utils.TemplateCache;
import com.melsania.utils.serialisers.ConversationSerialiser;
import com.melsania.utils.serialisers.IndentSerialiser;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This is the class for maintaining the session data.
*/
public abstract class SessionBean
{
    private static Logger cat = Logger.getLogger(SessionBean.class);
    /**
     * Read once when the class loads; changing the logger level later does not change which stack
     * traces are logged.
     */
    private static boolean debug =
        cat.isDebugEnabled();
    private static boolean xmldebug = false;
    /**
     * Built by the first constructed instance from that subclass's stylesheet path and shared
     * afterwards by every instance.
     */
    private static TemplateCache cache;
    /**
     * These three hold the last rendering made with record true, so getLoginReturnPath can replay
     * it.
     */
    private String lastStylesheet = null;
    private Node lastDocument = null;
    private Hashtable lastParams = null;
    private String lastConversation = null;
    private long lastConversationTime = 0;
    private Map conversations = Collections.synchronizedMap(new HashMap());
    /**
     * Used for saved objects when forceConversationScope() is false; it is not stored in
     * conversations, so it is never copied and is shared across all of them.
     */
    private Conversation sessiondata;

	/**
	 * Subclasses return the concrete stylesheet path
	*/
    protected abstract String getStylesheetPath();
    protected abstract boolean forceConversationScope();
    protected abstract boolean injectConversationScript();

    public SessionBean()
    {
        // Double-checked creation so concurrent first constructions build only one cache.
        if(cache == null)
        {
            synchronized(SessionBean.class)
            {
                if(cache == null)
                {
                    cache = new TemplateCache(this.getStylesheetPath());
                }
            }
        }
        this.sessiondata = new Conversation(this);
    }

	public static void setUseCache(boolean cacheon)
	{
        // cache exists only after the first SessionBean has been constructed.
        if(cacheon)
            cache.enableCache();
        else
		    cache.disableCache();
	}

	public static void setXMLDebug(boolean dbgon)
	{
        xmldebug = dbgon;
	}

    private synchronized void setLastConversation(String id)
    {
        this.lastConversation = id;
    }

    private String getLastConversation()
    {
        return this.lastConversation;
    }

	/**
	 * A request without an ID gets one from the current time in milliseconds, or one more than the
	 * last such ID when that is not earlier, so no two share one. When an earlier
	 * conversation was used, the new one starts as a copy of its forms, objects and URL.
	 */
	public Conversation getConversation()
	{
        String id = XMLAction.getConversationID();
        if(id == null || id.length() == 0)
        {
            synchronized(this)
            {
                // Example: with lastConversationTime 1000 and the clock at 1000 the ID is 1001; a
                // second call within the same millisecond gets 1002.
                lastConversationTime = Math.max(lastConversationTime + 1, System.currentTimeMillis());
                id = "" + lastConversationTime;
            }
            // Set before the copy below, so the copy constructor reads and uses the new ID.
            XMLAction.setConversationID(id);
            String last = this.getLastConversation();
            if(last != null && last.length() > 0)
            {
                Conversation conv = (Conversation)this.conversations.get(last);
                Conversation clone = new Conversation(conv);
                this.conversations.put(id, clone);
            }
        }
        // Recorded on every call, so the next request without an ID copies whichever conversation
        // was used most recently.
        this.setLastConversation(id);
        Conversation conversation = (Conversation)conversations.get(id);
        if(conversation == null)
        {
            // Checked again under the lock so two threads with the same new ID share one
            // Conversation.
            synchronized(this)
            {
                conversation = (Conversation)conversations.get(id);
                if(conversation == null)
                {
                    conversation = new Conversation(this);
                    conversations.put(id, conversation);
                }
            }
        }
        return conversation;
	}

	public String getLoginReturnPath(HttpServletRequest request, Writer out)
	{
		HttpSession session = request.getSession();

		session.setAttribute(XMLAction.LOGIN_STATUS, XMLAction.LOGIN_COMPLETE);
		String path = (String)session.getAttribute(XMLAction.LOGIN_RETURN);
		if(path != null)
		{
			return path;
		}
		else
		{
			// With no stored return path, the last recorded page is rendered again to out; merge
			// runs again, so it picks up the conversation data as it is now.
			applyXSLWriter(this.lastDocument,
				this.lastStylesheet,
				this.lastParams,
				out,
				true);
			return null;
		}
	}
	/**
	 * Apply XSLT transform to the XML document using the
	 * xsl stylesheet.
	 * Returns a String containing the results.
	 * @param xml String containing the input XML
	 * @param xsl String path to the stylesheet
	 * @param params Hashtable of parameters to pass to the stylesheet
	*/
	public String applyXSLString(String xml, String xsl, Hashtable params)
	{
		try
		{
            Document doc = DOMUtilities.parse(xml);
            // The parsed document is wrapped under SourceDoc together with the parameters and
            // persistent data before transforming.
            doc = merge(doc, params);
			DOMSource source = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
            cache.transform(source, result, xsl);
			return writer.toString();
		}
		catch(Exception e)
		{
            StringBuffer buf = new StringBuffer();
            buf.append("applyXSLString(): Error applying stylesheet '");
            buf.append(xsl);
            buf.append(": ");
            buf.append(e.getMessage());
			cat.error(buf.toString());
			cat.debug(e);
		}
		// Reached after any parse, merge or transform error, which is logged only.
		return null;
	}

	public void applyXSLWriter(
		Node doc,
		String xsl,
		Hashtable params,
		Writer writer)
	{
		// This overload always records the rendering for later replay.
		applyXSLWriter(doc, xsl, params, writer, true);
    }
    
    private void dumpDebug(Document doc, Writer writer)
    throws IOException
    {
        // Only when enabled by setXMLDebug(true); it appends the merged source document, not the
        // transform output, as coloured markup inside pre.
        if(!xmldebug)
            return;
        writer.write("<pre>");
        IndentSerialiser serialiser = new DebugSerialiser();
        serialiser.serialise(doc, writer);
        writer.write("</pre>");
    }

	private Result getHTMLSerialiser(final Writer writer)
	{
		if(injectConversationScript())
		{
			// getConversation may assign a new conversation ID as a side effect if the request has
			// none.
			String id = getConversation().getConversationID();
			ConversationSerialiser serialiser = new ConversationSerialiser(id, writer);
			SAXResult result = new SAXResult(serialiser);
			// Registering the serialiser as lexical handler also passes it comments and CDATA
			// boundaries, not only content events.
			result.setLexicalHandler(serialiser);

			return result;
		}
		else
		{
			return new StreamResult(writer);
		}
	}

	/**
	 * When record is true, the unmerged doc, stylesheet and params are kept for
	 * getLoginReturnPath.
	 */
	public void applyXSLWriter(
		Node doc,
		String xsl,
		Hashtable params,
		Writer writer,
		boolean record)
	{
		if(record)
		{
			synchronized(this)
			{
				this.lastStylesheet = xsl;
				// The unmerged document is stored, so a replay merges the parameters and
				// persistent data afresh.
				this.lastDocument = doc;
				this.lastParams = params;
			}
            cat.debug("Set last used stylesheet to: " + xsl);
		}
		try
		{
			doc = merge(doc, params);
			DOMSource source = new DOMSource(doc);
			Result result = getHTMLSerialiser(writer);
            applyXSL(source, xsl, result);
			// merge always returns a Document or null, so the cast holds for its result.
			dumpDebug((Document)doc, writer);
		}
		catch(Exception e)
		{
            StringBuffer buf = new StringBuffer();
            buf.append("applyXSLString(): Error applying stylesheet '");
            buf.append(xsl);
            buf.append(": ");
            buf.append(e.getMessage());
			cat.error(buf.toString());
			// The stack trace is logged only when debug logging was on at class load.
			if(debug)
				cat.debug(e.getMessage(), e);
		}
	}

	public void applyXSLWriter(
		Node doc,
		Document xslDoc,
		Hashtable params,
		Writer writer)
	{
		try
		{
			doc = merge(doc, params);
			DOMSource docsrc = new DOMSource(doc);
			Result result = getHTMLSerialiser(writer);

            javax.xml.transform.TransformerFactory factory =
                javax.xml.transform.TransformerFactory.newInstance();
            // The stylesheet Document is compiled on every call without caching; the cache serves
            // as URIResolver for includes, imports and document() lookups, both while compiling
            // and while transforming.
            factory.setURIResolver(cache);
			DOMSource xslsrc = new DOMSource(xslDoc);
            Templates templates = factory.newTemplates(xslsrc);
            Transformer transformer = templates.newTransformer();
            transformer.setURIResolver(cache);
			transformer.transform(docsrc, result);
			dumpDebug((Document)doc, writer);
		}
		catch(Exception e)
		{
            StringBuffer buf = new StringBuffer();
            buf.append("Unable to render page using XSLT stylesheet ");
            buf.append(xslDoc);
            buf.append(": ");
            buf.append(e.getMessage());
			cat.error(buf.toString());
			if(debug)
				cat.debug(e.getMessage(), e);
		}
	}

	/**
	 * Apply XSLT transform to the XML document using the
	 * xsl stylesheet.
	 * Returns a String containing the results.
	 * @param doc Node document to transform
	*/
	public String applyXSLString(
		Node doc,
		String xsl,
		Hashtable params)
	{
		try
		{
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			// Node input goes through merge, so the transform always sees a SourceDoc document,
			// never the caller's node.
			doc = merge(doc, params);
			DOMSource docsrc = new DOMSource(doc);
            applyXSL(docsrc, xsl, result);
			return writer.toString();
		}
		catch(Exception e)
		{
			cat.error("applyXSLString(): Error: " + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Apply XSLT transform to the XML document using the
	 * xsl stylesheet.
	 * Returns a String containing the results.
	 * @param doc Document to transform
	*/
	public String applyXSLString(
		Document doc,
		String xsl,
		Hashtable params)
	{
		try
		{
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			// Identical to the Node overload; Java picks it when the argument's static type is
			// Document.
			doc = merge(doc, params);
			DOMSource docsrc = new DOMSource(doc);
            applyXSL(docsrc, xsl, result);
			return writer.toString();
		}
		catch(Exception e)
		{
			cat.error("applyXSLString(): Error: " + e.getMessage(), e);
		}
		return null;
	}

	public Document applyXSLDoc(
		String xml,
		String xsl,
		Hashtable params)
	{
		try
		{
			// The output goes into a fresh namespace-aware Document that the DOMResult fills.
			DocumentBuilderFactory factory =
				DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document outdoc = builder.newDocument();
			DOMResult result = new DOMResult(outdoc);
			Document doc = DOMUtilities.parse(xml);
			// As with every transform, a null return means the failure was logged.
			doc = merge(doc, params);
			DOMSource source = new DOMSource(doc);
            applyXSL(source, xsl, result);
			return outdoc;
		}
		catch(Exception e)
		{
			cat.error("applyXSLDoc(): Error: " + e.getMessage(), e);
		}
		return null;
	}

	public Document applyXSLDoc(
		Document doc,
		String xsl,
		Hashtable params)
	{
		try
		{
			DocumentBuilderFactory factory =
				DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document outdoc = builder.newDocument();
			DOMResult result = new DOMResult(outdoc);
			doc = merge(doc, params);
			DOMSource source = new DOMSource(doc);
            applyXSL(source, xsl, result);
			return outdoc;
		}
		catch(Exception e)
		{
			cat.error("applyXSLDoc(): Error: " + e.getMessage(), e);
		}
		return null;
	}

	public Document applyXSLDoc(
		Node doc,
		String xsl,
		Hashtable params)
	{
		try
		{
			DocumentBuilderFactory factory =
				DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document outdoc = builder.newDocument();
			DOMResult result = new DOMResult(outdoc);
			doc = merge(doc, params);
			DOMSource source = new DOMSource(doc);
            applyXSL(source, xsl, result);
			return outdoc;
		}
		catch(Exception e)
		{
			cat.error("applyXSLDoc(): Error: " + e.getMessage(), e);
		}
		return null;
	}

    private void applyXSL(
        Source source,
        String xsl,
        Result result)
    throws Exception
    {
        cache.transform(source, result, xsl);
    }

	public Document merge(Node input, Hashtable params)
	{
		try
		{
			DocumentBuilderFactory factory =
				DocumentBuilderFactory.newInstance();
            // we want NS aware
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.newDocument();
			// Example: input root R, params {title: "Hi"} and ID 1001 give <SourceDoc
			// ConversationID="1001"><R .../><title>Hi</title>...persistent entries...</SourceDoc>.
			Element root = doc.createElement("SourceDoc");
			doc.appendChild(root);
            root.setAttribute(
				"ConversationID", XMLAction.getConversationID());

			if(input != null)
				addValue(root, "doc", input);

			if(params != null)
			{
				// Hashtable enumeration order is unspecified, so the order of parameter elements
				// is not fixed.
				Enumeration keys = params.keys();
				while(keys.hasMoreElements())
				{
					String key = (String)keys.nextElement();
					Object value = params.get(key);
					addValue(root, key, value);
				}
			}
			// adds saved conversation objects
			Map values = getConversation().getPersistentData();
			Iterator keys = values.keySet().iterator();
			while(keys.hasNext())
			{
				String key = (String)keys.next();
				Object value = values.get(key);
				addValue(root, key, value);
			}
			return doc;
		}
		catch(Exception e)
		{
            cat.error("Exception: ", e);
		}
		return null;
	}

	protected void addValue(Element root, String key, Object value)
	{
		Document doc = root.getOwnerDocument();
		if(value instanceof Document)
		{
			// The import holds the source document's monitor, the same lock taken for Node and
			// NodeList values below.
			synchronized(value)
			{
				Document idoc = (Document)value;
				Element iroot = idoc.getDocumentElement();
				root.appendChild(doc.importNode(iroot, true));
			}
		}
		else if(value instanceof Node)
		{
			// Document must be tested before Node, because a Document is a Node whose
			// getOwnerDocument() is null and cannot be locked.
			Node inode = (Node)value;

			synchronized(inode.getOwnerDocument())
			{
				root.appendChild(doc.importNode(inode, true));
			}
		}
		else if(value instanceof NodeList)
		{
			NodeList nodes = (NodeList)value;
			// All nodes are assumed to share the first node's document
			if(nodes.getLength() == 0)
				return;

			Document owner = nodes.item(0).getOwnerDocument();
			synchronized(owner)
			{
				// List members are copied under one element named by the key, keeping their order.
				Element wrapper = doc.createElement(key);
				root.appendChild(wrapper);
				for(int i = 0; i < nodes.getLength(); i++)
				{
					Node inode = nodes.item(i);
					wrapper.appendChild(doc.importNode(inode, true));
				}
			}
		}
		else if(value instanceof String)
		{
			// Strings become a key-named element holding a single text node.
			Element wrapper = doc.createElement(key);
			Text text = doc.createTextNode((String)value);
			wrapper.appendChild(text);
			root.appendChild(wrapper);
		}
		else
		{
			//cannot add objects unless you provide the conversion
			cat.warn(
				"Cannot include object "
				+ value
				+ " ("
				+ value.getClass().getName()
				+ ") in XSLT transform!");
		}
	}

	protected abstract com.melsania.struts.HTTPPost createXMLForm(String name);

    public void setForm(HTTPPost form)
    {
        // Forms always go to the current conversation, whatever forceConversationScope() returns.
        getConversation().setForm(form);
    }

    public void setXMLForm(HTTPPost form)
    {
        getConversation().setXMLForm(form);
    }

	public void saveSessionObject(String name, Object object)
	{
		// forceConversationScope() picks the store for this and every object method below, so
		// saves and reads agree only while it keeps returning the same value.
		if(forceConversationScope())
		{
			getConversation().saveObject(name, object);
		}
		else
		{
			sessiondata.saveObject(name, object);
		}
	}

	public void saveSessionObject(String name, Object object, boolean persist)
	{
		if(forceConversationScope())
		{
			getConversation().saveObject(name, object, persist);
		}
		else
		{
			sessiondata.saveObject(name, object, persist);
		}
	}

	public java.lang.Object getSessionObject(String name)
	{
		if(forceConversationScope())
		{
			return getConversation().getObject(name);
		}
		else
		{
			return sessiondata.getObject(name);
		}
	}

	public void removeSessionObject(String name)
	{
		if(forceConversationScope())
		{
			getConversation().removeObject(name);
		}
		else
		{
			sessiondata.removeObject(name);
		}
	}

	public void clearSessionObjects()
	{
		if(forceConversationScope())
		{
			// Only the chosen store is emptied; forms are not affected.
			getConversation().clearObjects();
		}
		else
		{
			sessiondata.clearObjects();
		}
	}
}
