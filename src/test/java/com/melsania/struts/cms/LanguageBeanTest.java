package com.melsania.struts.cms;

import static org.junit.Assert.*;

import com.melsania.utils.DOMUtilities;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/** LanguageBean over a temp folder: text items, parameters, LLP items, direction, character mapping. */
public class LanguageBeanTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void load() throws Exception
	{
		write("en.xml", "<IBE_Items Language=\"en\"><TextItem Name=\"Title\">Book a flight</TextItem>"
			+ "<TextItem Name=\"departDate\">Departure date</TextItem><TextItem Name=\"Flight_Route_x_x\">From * to *</TextItem>"
			+ "<TextItem Name=\"errors.leadtime\">{0} must be more than {1} days from now.</TextItem></IBE_Items>");
		write("fr.xml", "<IBE_Items Language=\" FR \"><TextItem Name=\"Title\">Réserver un vol</TextItem>"
			+ "<TextItem Name=\"departDate\">Date de départ</TextItem>"
			+ "<TextItem Name=\"errors.leadtime\">{0} doit être dans plus de {1} jours.</TextItem></IBE_Items>");
		write("ar.xml", "<IBE_Items Language=\"ar\" Direction=\"RTL\"><TextItem Name=\"Title\">احجز رحلة</TextItem></IBE_Items>");
		write("mapping.xml", "<ForeignAsciiMapping><ForeignAscii ForeignChar=\"ü\" EnglishChar=\"ue\"/>"
			+ "<ForeignAscii ForeignChar=\"ß\" EnglishChar=\" ss \"/></ForeignAsciiMapping>");
		new LanguageBean() { protected String getRootFolder() { return folder.getRoot().getPath(); } }.reload();
	}

	private void write(String name, String xml) throws Exception
	{
		Files.write(new File(folder.getRoot(), name).toPath(), xml.getBytes("UTF-8"));
	}

	@Test
	public void textItemInTheLanguageOrEnglish()
	{
		assertEquals("Réserver un vol", LanguageBean.getTextItem("fr", "Title"));
		assertEquals("Book a flight", LanguageBean.getTextItem("de", "Title"));
		assertEquals("-Nope-", LanguageBean.getTextItem("fr", "Nope"));
	}

	@Test
	public void textItemWithTranslatedParameters() throws Exception
	{
		Document error = DOMUtilities.parse("<Error>errors.leadtime<Param>departDate</Param><Param/><Param>2</Param></Error>");
		assertEquals("Date de départ doit être dans plus de 2 jours.",
			LanguageBean.getTextItem("fr", error.getChildNodes()));
		Document plain = DOMUtilities.parse("<Error>Title</Error>");
		assertEquals("Book a flight", LanguageBean.getTextItem("en", plain.getChildNodes()));
	}

	@Test
	public void llpItemPutsTheNamePartsIntoTheText()
	{
		assertEquals("From DUB to CDG", LanguageBean.getTextItemLLP("en", "Flight_Route_DUB_CDG"));
	}

	@Test
	public void languageDirection()
	{
		assertEquals("rtl", LanguageBean.getLanguageDirection(" AR"));
		assertEquals("ltr", LanguageBean.getLanguageDirection("en"));
		assertEquals("ltr", LanguageBean.getLanguageDirection("de"));
	}

	@Test
	public void foreignCharactersAreReplaced()
	{
		assertEquals("Mueller Strasse", LanguageBean.filterForeignAscii("Müller Straße"));
	}
}
