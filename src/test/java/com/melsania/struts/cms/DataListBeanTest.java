package com.melsania.struts.cms;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** DataListBean over a temp folder: language copies, merge, DTDs, xpath, single-file reload. */
public class DataListBeanTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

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
		DataListBean bean = new DataListBean() { protected String getRootFolder() { return folder.getRoot().getPath(); } };
		bean.reload();
		return bean;
	}

	/** "code:text" of each child element, in order; "@lang" marks a kept xml:lang. */
	static String airports(Node list)
	{
		StringBuilder sb = new StringBuilder();
		for(Node n = list.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if(!(n instanceof Element))
				continue;
			Element e = (Element) n;
			sb.append(sb.length() > 0 ? "," : "").append(e.getAttribute("Code")).append(':').append(e.getTextContent());
			if(e.hasAttributeNS("http://www.w3.org/XML/1998/namespace", "lang"))
				sb.append("@lang");
		}
		return sb.toString();
	}

	@Test
	public void languageCopiesHoldCommonPlusTheirOwnParts() throws Exception
	{
		write("airports.xml", AIRPORTS);
		load();
		assertEquals("CDG:Paris Charles de Gaulle,DUB:Dublin", airports(DataListBean.getDataList("Airports", "en")));
		assertEquals("CDG:Paris-Charles-de-Gaulle,DUB:Dublin", airports(DataListBean.getDataList("Airports", "fr")));
		assertEquals("DUB:Dublin", airports(DataListBean.getDataList("Airports", "de")));
		assertEquals("DUB:Dublin", airports(DataListBean.getDataList("Airports")));
	}

	@Test
	public void filesWithTheSameRootAreMergedOnFullLoad() throws Exception
	{
		write("airports.xml", AIRPORTS);
		write("more/airports-uk.xml", "<Airports><Airport Code=\"LHR\">Heathrow</Airport>"
			+ "<Airport Code=\"LGW\" xml:lang=\"en\">Gatwick</Airport></Airports>");
		load();
		// the order of the files depends on the folder listing
		assertEquals(new HashSet<String>(Arrays.asList("DUB:Dublin", "LHR:Heathrow")),
			new HashSet<String>(Arrays.asList(airports(DataListBean.getDataList("Airports")).split(","))));
		assertTrue(airports(DataListBean.getDataList("Airports", "en")).contains("LGW:Gatwick"));
		assertFalse(airports(DataListBean.getDataList("Airports", "fr")).contains("LGW"));
	}

	@Test
	public void dtdIsFoundInASubfolderOfTheRoot() throws Exception
	{
		write("dtd/terminals.dtd", "<!ELEMENT Terminals (Airport*)><!ELEMENT Airport (#PCDATA)>"
			+ "<!ATTLIST Airport Code CDATA #REQUIRED><!ENTITY heathrow \"London Heathrow\">");
		write("terminals.xml", "<?xml version=\"1.0\"?><!DOCTYPE Terminals SYSTEM \"terminals.dtd\">"
			+ "<Terminals><Airport Code=\"LHR\">&heathrow;</Airport></Terminals>");
		load();
		assertEquals("LHR:London Heathrow", airports(DataListBean.getDataList("Terminals")));
	}

	@Test
	public void xpathNarrowsToTheFirstMatch() throws Exception
	{
		write("airports.xml", AIRPORTS);
		load();
		Node node = DataListBean.getDataList("Airports", "fr", "/Airports/Airport[@Code='CDG']");
		assertEquals("Airport", node.getNodeName());
		assertEquals("Paris-Charles-de-Gaulle", node.getTextContent());
		assertEquals("Dublin", DataListBean.getDataList("Airports", "de", "//Airport").getTextContent());
		assertNull(DataListBean.getDataList("Airports", "en", "/Airports/Airport[@Code='NCE']"));
	}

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
		File file = write("cities.xml", "<Cities><City Code=\"ORK\">Cork</City></Cities>");
		write("airports.xml", AIRPORTS);
		DataListBean bean = load();
		write("cities.xml", "<Cities><City Code=\"NCE\">Nice</City><City Code=\"LYS\">Lyon</City></Cities>");
		bean.reload(file.getPath());
		assertEquals("NCE:Nice,LYS:Lyon", airports(DataListBean.getDataList("Cities")));
		assertEquals("DUB:Dublin", airports(DataListBean.getDataList("Airports")));
	}
}
