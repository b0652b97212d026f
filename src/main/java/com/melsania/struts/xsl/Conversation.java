/*
 * Holds the state of one conversation: named forms keyed by form name, named objects with a subset
 * marked persistent, a current form and a URL. Forms that are asked for but not yet held are
 * created through the owning SessionBean's createXMLForm and kept. getPersistentData gathers the
 * persistent forms, each as a DOM document, together with the persistent objects, so SessionBean
 * can merge them into XSLT input. The copy constructor builds a new conversation under the current
 * request's ID, copying forms first so that copied HTTPPost objects can reuse those form copies.
 */
package com.melsania.struts.xsl;

import com.melsania.struts.HTTPPost;
import com.melsania.struts.XMLAction;
import com.melsania.utils.DOMUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Conversation
{
    private String id;
    private HTTPPost form = null;
    /**
     * Keyed by HTTPPost.getFormName(); the synchronized wrapper guards single calls only, so loops
     * here iterate over a snapshot of the keys.
     */
    private Map forms = Collections.synchronizedMap(new HashMap());
    private Map objects = Collections.synchronizedMap(new HashMap());
    /**
     * Names of objects that getPersistentData includes; a name's membership follows the persist
     * flag of its latest saveObject call.
     */
    private Set persistent = Collections.synchronizedSet(new HashSet());
	private String url = null;
	private SessionBean session;

	public Conversation(SessionBean session)
	{
		// The ID is read from XMLAction, so the request's conversation ID must already be set when
		// this runs, as SessionBean.getConversation does.
		this.id = XMLAction.getConversationID();
		this.session = session;
	}

	public Conversation(Conversation orig)
	{
		// Copy the guts of orig to create a new Conversation
		this.id = XMLAction.getConversationID();
		this.session = orig.session;

		//copy forms; each collection is iterated over a copy taken under its lock
		Iterator i = new ArrayList(orig.forms.keySet()).iterator();
		while(i.hasNext())
		{
			String name = (String)i.next();
			HTTPPost form = (HTTPPost)orig.forms.get(name);
			// Each copied form is given a ConversationID value naming the new conversation rather
			// than the old one.
			HTTPPost clone = (HTTPPost)form.clone();
			clone.addValue("ConversationID", this.id);
			setXMLForm(clone);
		}

		//copy objects
		i = new ArrayList(orig.objects.keySet()).iterator();
		while(i.hasNext())
		{
			String name = (String)i.next();
			Object obj = orig.objects.get(name);
			// An object is carried over only when clone() returns non-null.
			Object clone = clone(obj);
			if(clone != null)
				this.saveObject(name, clone);
		}

		//copy persistent set
		i = new ArrayList(orig.persistent).iterator();
		while(i.hasNext())
		{
			String name = (String)i.next();
			this.persistent.add(name);
		}

		//copy current form
		HTTPPost form = orig.getForm();
		if(form != null)
			setForm(getXMLForm(form.getFormName()));

		//copy url
		this.url = orig.url;
	}

	private Object clone(Object obj)
	{
		try
		{
			if(obj instanceof Document)
			{
				return DOMUtilities.clone((Document)obj);
			}
			else if(obj instanceof Element)
			{
				Document doc = DOMUtilities.newDocument();
				Element root =
					(Element)doc.importNode((Node)obj, true);
				doc.appendChild(root);
				return doc;
			}
			else if(obj instanceof NodeList)
			{
				// NodeLists are shared, not cloned
				return obj;
			}
			else if(obj instanceof HTTPPost)
			{
				HTTPPost orig = (HTTPPost)obj;
				String name = orig.getFormName();
				// Because forms are copied before objects, a saved HTTPPost resolves to the copied
				// form of the same name instead of a second clone.
				HTTPPost have = getXMLForm(name);
				if(have != null)
					return have;
				else
					return (HTTPPost)orig.clone();
			}
			else if(obj instanceof String)
			{
				// A distinct String instance with the same characters.
				return new String((String)obj);
			}
			else
			{
				return obj;
			}
		}
		catch(Throwable t)
		{
			// objects that cannot be copied are dropped
		}
		// Reached only when copying threw.
		return null;
	}

    public String getConversationID()
    {
        return id;
    }

	public synchronized void setURL(String url)
	{
		this.url = url;
	}

 	public synchronized String getURL()
	{
		return this.url;
	}

    public void saveObject(String name, Object object)
    {
        saveObject(name, object, false);
    }

    /**
     * Saving with persist false also drops any earlier persistent flag for the name, so a later
     * plain save stops an object being merged into XSLT input.
     */
    public void saveObject(String name, Object object, boolean persist)
    {
        objects.put(name, object);
        if (persist)
        {
            persistent.add(name);
        }
        else
        {
            persistent.remove(name);
        }
    }

    public Object getObject(String name)
    {
        return objects.get(name);
    }

    public void removeObject(String name)
    {
        this.objects.remove(name);
        this.persistent.remove(name);
    }

    public void clearObjects()
    {
        // Both collections are replaced with new empty ones rather than cleared in place.
        this.objects = Collections.synchronizedMap(new HashMap());
        this.persistent = Collections.synchronizedSet(new HashSet());
    }

    protected Map getPersistentData()
    {
        Map values = new HashMap();
		
		//Need to return org.w3c.dom.Document objects for
		//the forms - these can be included in XSLT
		Iterator i = new ArrayList(forms.keySet()).iterator();
		while(i.hasNext())
		{
			String key = (String)i.next();
			HTTPPost form = (HTTPPost)forms.get(key);
			// Only forms whose getPersist() is true are included, under the form name, as
			// Documents so they can be imported into XSLT input.
			if(form.getPersist())
			{
				values.put(key, form.getAsDocument());
			}
		}
        i = new ArrayList(persistent).iterator();
        while(i.hasNext())
        {
            String key = (String)i.next();
			// Persistent names whose object is absent are skipped; a persistent object with the
			// same name as a form overwrites the form's entry because it is put later.
			if(key != null)
			{
	            Object obj = getObject(key);
				if(obj != null)
		            values.put(key, obj);
			}
        }
        return values;
    }

    public void setForm(HTTPPost form)
    {
        this.form = form;
    }

    public HTTPPost getForm()
    {
        return this.form;
    }

    public void setXMLForm(HTTPPost form)
    {
        forms.put(form.getFormName(), form);
    }

	public HTTPPost getXMLForm(String name)
	{

		HTTPPost form = (HTTPPost)forms.get(name);
		if(form == null)
		{
			// A form not held yet is created by the session bean and stored under the requested
			// name.
			forms.put(name, (form = session.createXMLForm(name)));
		}
		// Every lookup also makes the returned form the current one, so getForm() changes as a
		// side effect.
		setForm(form);
		return form;
	}

    public void removeXMLForm(String name)
    {
        this.forms.remove(name);
    }

    public void clearForms()
    {
        this.forms = Collections.synchronizedMap(new HashMap());
    }
}
