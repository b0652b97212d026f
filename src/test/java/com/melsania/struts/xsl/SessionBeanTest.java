/*
 * Renders conversation state through stylesheets written to a shared temporary folder. A test
 * subclass points SessionBean at that folder and lets one flag switch between conversation and
 * session scope. With no source document, only session objects and forms saved as persistent in
 * the current conversation reach the SourceDoc. A stylesheet passed as a DOM document can still
 * include files from the folder, and the conversation ID is injected into each form. The static
 * conversation ID is cleared after every test.
 */
package com.melsania.struts.xsl;

import static org.junit.Assert.*;

import com.melsania.struts.HTTPPost;
import com.melsania.struts.XMLAction;
import com.melsania.utils.DOMUtilities;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/** SessionBean: what a conversation renders, session scope, a stylesheet document with includes. */
public class SessionBeanTest
{
	/** The template cache is static and keeps the folder of the first bean, so all tests share one folder. */
	@ClassRule
	public static final TemporaryFolder XSL = new TemporaryFolder();

	@BeforeClass
	public static void stylesheets() throws Exception
	{
		// names the SourceDoc children and their text
		write("echo.xsl", "<xsl:output method=\"text\"/><xsl:template match=\"/SourceDoc\">"
			+ "<xsl:for-each select=\"*\"><xsl:value-of select=\"name()\"/>=<xsl:value-of select=\".\"/>;</xsl:for-each>"
			+ "</xsl:template>");
		write("part.xsl", "<xsl:template name=\"part\"><p>part</p></xsl:template>");
	}

	static String xsl(String body)
	{
		return "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">" + body + "</xsl:stylesheet>";
	}

	static void write(String name, String body) throws Exception
	{
		Files.write(new File(XSL.getRoot(), name).toPath(), xsl(body).getBytes("UTF-8"));
	}

	/**
	 * forceConversationScope reads the scoped flag at each call, so a test can switch scope
	 * partway through. Injecting the conversation script is what puts the hidden ConversationID
	 * input into rendered forms.
	 */
	public static class Bean extends SessionBean
	{
		boolean scoped = true;

		protected String getStylesheetPath() { return XSL.getRoot().getPath(); }

		protected boolean forceConversationScope() { return scoped; }

		protected boolean injectConversationScript() { return true; }

		protected HTTPPost createXMLForm(String name) { return new HTTPPost(name); }
	}

	private final Bean bean = new Bean();

	@After
	public void reset()
	{
		// The conversation ID is set through a static call, so without this reset it would carry
		// into the next test.
		XMLAction.setConversationID(null);
	}

	private static Document doc(String xml) throws Exception
	{
		return DOMUtilities.parse(xml);
	}

	private String echo()
	{
		// The null source leaves the SourceDoc with only what the bean adds from the current
		// conversation.
		return bean.applyXSLString((Document) null, "echo.xsl", null);
	}

	@Test
	public void onlyPersistentObjectsOfTheConversationAreRendered()
	{
		XMLAction.setConversationID("P1");
		bean.saveSessionObject("Visit", "3", true);
		bean.saveSessionObject("Temp", "t");
		HTTPPost form = bean.getConversation().getXMLForm("Pform");
		form.addValue("Name", "Ann");
		form.setPersist(true);
		bean.getConversation().getXMLForm("Other");
		String out = echo();
		// A persisted form renders as its name with its value text, here Pform=Ann, while a form
		// that was only fetched and never persisted does not render.
		assertTrue(out, out.contains("Visit=3;") && out.contains("Pform=Ann;"));
		assertFalse(out, out.contains("Temp") || out.contains("Other"));
		// Rendering a second time gives the same text, so rendering neither consumes nor repeats
		// the saved objects.
		assertEquals(out, echo());

		bean.saveSessionObject("Visit", "4");
		// Saving again without the flag replaces the earlier persistent entry, so Visit drops out
		// of the output.
		assertFalse(echo().contains("Visit"));

		XMLAction.setConversationID("P2");
		// Nothing saved under P1 is visible in P2, so the output is empty.
		assertEquals("", echo());
	}

	@Test
	public void sessionScopeSharesObjectsAcrossConversations()
	{
		bean.scoped = false;
		XMLAction.setConversationID("S1");
		bean.saveSessionObject("Shared", "s", true);
		XMLAction.setConversationID("S2");
		assertEquals("s", bean.getSessionObject("Shared"));
		bean.scoped = true;
		// With conversation scope back on, the lookup runs against S2, where nothing was saved.
		assertNull(bean.getSessionObject("Shared"));
	}

	@Test
	public void rendersFromStylesheetDocumentWithIncludesFromTheFolder() throws Exception
	{
		XMLAction.setConversationID("D1");
		Document xsl = doc(xsl("<xsl:include href=\"part.xsl\"/><xsl:template match=\"/SourceDoc\">"
			+ "<form><b><xsl:value-of select=\"Login/User\"/></b></form><xsl:call-template name=\"part\"/></xsl:template>"));
		StringWriter out = new StringWriter();
		// The include has no base path from the in-memory document, so part.xsl must resolve
		// against the stylesheet folder for the part template to be found.
		bean.applyXSLWriter(doc("<Login><User>alice</User></Login>"), xsl, null, out);
		assertEquals("<form><input type=\"hidden\" name=\"ConversationID\" value=\"D1\"><b>alice</b></form><p>part</p>", out.toString());
	}
}
