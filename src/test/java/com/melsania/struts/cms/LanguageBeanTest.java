/*
 * Checks LanguageBean against one English file in a temporary folder: a text item asked for in a
 * language with no file falls back to English, and an LLP item fills its stars from parts of the
 * requested name.
 */
package com.melsania.struts.cms;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** LanguageBean over a temp folder: the English fallback and LLP items. */
public class LanguageBeanTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void load() throws Exception
	{
		write("en.xml", "<IBE_Items Language=\"en\"><TextItem Name=\"Title\">Book a flight</TextItem>"
			+ "<TextItem Name=\"Flight_Route_x_x\">From * to *</TextItem></IBE_Items>");
		// The tests call static getters, so they read what this reload loaded from the overridden
		// root folder.
		new LanguageBean() { protected String getRootFolder() { return folder.getRoot().getPath(); } }.reload();
	}

	private void write(String name, String xml) throws Exception
	{
		Files.write(new File(folder.getRoot(), name).toPath(), xml.getBytes("UTF-8"));
	}

	@Test
	public void textItemOfAnotherLanguageFallsBackToEnglish()
	{
		assertEquals("Book a flight", LanguageBean.getTextItem("de", "Title"));
	}

	@Test
	public void llpItemPutsTheNamePartsIntoTheText()
	{
		// DUB and CDG stand where the x parts of Flight_Route_x_x are, and they fill the two stars
		// in order.
		assertEquals("From DUB to CDG", LanguageBean.getTextItemLLP("en", "Flight_Route_DUB_CDG"));
	}
}
