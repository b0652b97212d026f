/*
 * Tests DataListBean, which loads XML files from a root folder into lists that are fetched with
 * static getDataList calls by an id such as Cities or Airports. A list can be narrowed by language
 * and by an XPath. load makes a bean rooted at the temporary folder and reloads it, and reload
 * with a path re-reads one file. Because lookups are static, a test reads whatever the latest
 * reload stored.
 */
package com.melsania.struts.cms;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** DataListBean over a temp folder: an unknown list, single-file reload, an XPath that matches nothing. */
public class DataListBeanTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The two CDG entries differ only by xml:lang, and DUB has no language at all.
	 */
	static final String AIRPORTS = "<Airports><Airport Code=\"CDG\" xml:lang=\"en\">Paris Charles de Gaulle</Airport>"
		+ "<Airport Code=\"CDG\" xml:lang=\"fr\">Paris-Charles-de-Gaulle</Airport><Airport Code=\"DUB\">Dublin</Airport></Airports>";

	File write(String name, String xml) throws Exception
	{
		File file = new File(folder.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), xml.getBytes("UTF-8"));
		return file;
	}

	DataListBean load() throws Exception
	{
		// An anonymous subclass points the bean at the temporary folder instead of its usual root.
		DataListBean bean = new DataListBean() { protected String getRootFolder() { return folder.getRoot().getPath(); } };
		bean.reload();
		return bean;
	}

	/** "code:text" of each child element, in order. */
	static String airports(Node list)
	{
		StringBuilder sb = new StringBuilder();
		// Text and other non-element children are skipped. Each element adds "code:text", for
		// example "NCE:Nice".
		for(Node n = list.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if(!(n instanceof Element))
				continue;
			Element e = (Element) n;
			sb.append(sb.length() > 0 ? "," : "").append(e.getAttribute("Code")).append(':').append(e.getTextContent());
		}
		return sb.toString();
	}

	/**
	 * Any exception type passes the test.
	 */
	@Test(expected = Exception.class)
	public void unknownIdThrows() throws Exception
	{
		write("airports.xml", AIRPORTS);
		load();
		DataListBean.getDataList("Nothing", "en");
	}

	@Test
	public void reloadOfOneFileReplacesItsList() throws Exception
	{
		File file = write("cities.xml", "<Cities><City Code=\"ORK\" xml:lang=\"fr\">Cork</City></Cities>");
		write("airports.xml", AIRPORTS);
		DataListBean bean = load();
		write("cities.xml", "<Cities><City Code=\"NCE\">Nice</City><City Code=\"LYS\">Lyon</City></Cities>");
		// Only cities.xml is read again, and its new content replaces the old list in full,
		// including the fr-only ORK entry.
		bean.reload(file.getPath());
		assertEquals("NCE:Nice,LYS:Lyon", airports(DataListBean.getDataList("Cities")));
		// Entries without xml:lang also appear for a lookup in fr.
		assertEquals("NCE:Nice,LYS:Lyon", airports(DataListBean.getDataList("Cities", "fr")));
		// An XPath that matches nothing yields null rather than an empty node.
		assertNull(DataListBean.getDataList("Cities", "de", "City[@Code='ORK']"));
		// Without a language only DUB, which has no xml:lang, is returned; both language-tagged
		// CDG entries are left out.
		assertEquals("DUB:Dublin", airports(DataListBean.getDataList("Airports")));
	}
}
