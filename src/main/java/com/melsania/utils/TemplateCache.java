package com.melsania.utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * Compiles the XSLT stylesheets of one folder and keeps them while the cache is on. Stylesheets,
 * and what they include or import, are found under that folder.
 */
public class TemplateCache implements URIResolver
{
	private final String stylesheetPath;
	private final Map templates = new HashMap();
	private boolean enabled = true;

	public TemplateCache(String stylesheetPath)
	{
		this.stylesheetPath = stylesheetPath;
	}

	public synchronized void enableCache()
	{
		enabled = true;
	}

	/**
	 * Drops the compiled stylesheets; each transform compiles its stylesheet again.
	 */
	public synchronized void disableCache()
	{
		enabled = false;
		templates.clear();
	}

	public Source resolve(String href, String base)
	{
		return new StreamSource(new File(stylesheetPath, href));
	}

	private synchronized Templates getTemplates(String xsl) throws TransformerException
	{
		Templates compiled = (Templates) templates.get(xsl);
		if(compiled == null)
		{
			TransformerFactory factory = TransformerFactory.newInstance();
			factory.setURIResolver(this);
			compiled = factory.newTemplates(resolve(xsl, null));
			if(enabled)
				templates.put(xsl, compiled);
		}
		return compiled;
	}

	/**
	 * Transforms the source with the named stylesheet of the folder.
	 */
	public void transform(Source source, Result result, String xsl) throws TransformerException
	{
		Transformer transformer = getTemplates(xsl).newTransformer();
		transformer.setURIResolver(this);
		transformer.transform(source, result);
	}
}
