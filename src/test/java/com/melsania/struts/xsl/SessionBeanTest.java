package com.melsania.struts.xsl;

import static org.junit.Assert.*;

import com.melsania.FakeRequest;
import com.melsania.struts.HTTPPost;
import com.melsania.struts.XMLAction;
import com.melsania.utils.DOMUtilities;
import com.melsania.xpath.MelsaNiaXPathAPI;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** SessionBean: SourceDoc merge, conversations, rendering with the conversation ID, debug dump, login return. */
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
		write("page.xsl", "<xsl:include href=\"part.xsl\"/><xsl:template match=\"/SourceDoc\"><html><body>"
			+ "<form action=\"go.do\"><input name=\"Name\" value=\"{*/Name}\"/></form><xsl:call-template name=\"part\"/>"
			+ "</body></html></xsl:template>");
		write("part.xsl", "<xsl:template name=\"part\"><p>part</p></xsl:template>");
	}

	static void write(String name, String body) throws Exception
	{
		Files.write(new File(XSL.getRoot(), name).toPath(), TemplateRenderingTest.xsl(body).getBytes("UTF-8"));
	}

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
		XMLAction.setConversationID(null);
		SessionBean.setXMLDebug(false);
	}

	private static Document doc(String xml) throws Exception
	{
		return DOMUtilities.parse(xml);
	}

	private static String text(Document doc, String xpath)
	{
		return MelsaNiaXPathAPI.getNodeValueAsString(MelsaNiaXPathAPI.selectSingleNode(doc, xpath));
	}

	private String echo()
	{
		return bean.applyXSLString((Document) null, "echo.xsl", null);
	}

	@Test
	public void mergeBuildsSourceDoc() throws Exception
	{
		XMLAction.setConversationID("M1");
		Hashtable params = new Hashtable();
		params.put("step", "2");
		params.put("Extra", doc("<Wrap><Extra code=\"X\">Meal</Extra></Wrap>").getDocumentElement().getFirstChild());
		params.put("Airports", doc("<Airports><Airport/></Airports>"));
		Document merged = bean.merge(doc("<Booking><Name>Ann</Name></Booking>"), params);

		Element root = merged.getDocumentElement();
		assertEquals("SourceDoc", root.getNodeName());
		assertEquals("M1", root.getAttribute("ConversationID"));
		assertEquals("Ann", text(merged, "/SourceDoc/Booking/Name"));
		assertEquals("2", text(merged, "/SourceDoc/step"));
		assertEquals("X", text(merged, "/SourceDoc/Extra/@code"));
		assertNotNull(MelsaNiaXPathAPI.selectSingleNode(merged, "/SourceDoc/Airports/Airport"));
		assertNull(MelsaNiaXPathAPI.selectSingleNode(merged, "/SourceDoc/*[5]"));
	}

	@Test
	public void conversationsKeepTheirOwnObjectsAndForms()
	{
		XMLAction.setConversationID("A");
		bean.saveSessionObject("Note", "a-note");
		bean.getConversation().getXMLForm("Booking").addValue("Name", "Ann");
		XMLAction.setConversationID("B");
		bean.saveSessionObject("Note", "b-note");
		bean.getConversation().getXMLForm("Booking").addValue("Name", "Bob");

		XMLAction.setConversationID("A");
		assertEquals("a-note", bean.getSessionObject("Note"));
		assertEquals("Ann", bean.getConversation().getXMLForm("Booking").getValue("Name"));
		XMLAction.setConversationID("B");
		assertEquals("b-note", bean.getSessionObject("Note"));
		assertEquals("Bob", bean.getConversation().getXMLForm("Booking").getValue("Name"));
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
		assertTrue(out, out.contains("Visit=3;") && out.contains("Pform=Ann;"));
		assertFalse(out, out.contains("Temp") || out.contains("Other"));
		assertEquals(out, echo());

		bean.saveSessionObject("Visit", "4");
		assertFalse(echo().contains("Visit"));

		XMLAction.setConversationID("P2");
		assertEquals("", echo());
	}

	@Test
	public void callWithoutIdCopiesTheLastConversation() throws Exception
	{
		XMLAction.setConversationID("L1");
		Document data = doc("<Data>old</Data>");
		bean.saveSessionObject("Data", data, true);
		bean.getConversation().getXMLForm("Booking").addValue("Name", "Ann");

		XMLAction.setConversationID(null);
		Conversation copy = bean.getConversation();
		String id = XMLAction.getConversationID();
		assertNotNull(id);
		assertNotEquals("L1", id);
		assertEquals(id, copy.getConversationID());
		assertSame(copy, bean.getConversation());

		HTTPPost form = copy.getXMLForm("Booking");
		assertEquals("Ann", form.getValue("Name"));
		assertEquals(id, form.getValue("ConversationID"));
		Document copied = (Document) bean.getSessionObject("Data");
		assertTrue(echo().contains("Data=old;"));

		form.addValue("Name", "Carl");
		copied.getDocumentElement().setTextContent("new");
		XMLAction.setConversationID("L1");
		assertEquals("Ann", bean.getConversation().getXMLForm("Booking").getValue("Name"));
		assertEquals("old", text((Document) bean.getSessionObject("Data"), "/Data"));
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
		assertNull(bean.getSessionObject("Shared"));
	}

	@Test
	public void pageCarriesConversationIdAndDebugDumpFollowsIt() throws Exception
	{
		XMLAction.setConversationID("R1");
		StringWriter plain = new StringWriter();
		bean.applyXSLWriter(doc("<Booking><Name>Ann</Name></Booking>"), "page.xsl", null, plain);
		assertEquals("<html><body><form action=\"go.do\"><input type=\"hidden\" name=\"ConversationID\" value=\"R1\">"
			+ "<input name=\"Name\" value=\"Ann\"></form><p>part</p></body></html>", plain.toString());

		SessionBean.setXMLDebug(true);
		StringWriter debug = new StringWriter();
		bean.applyXSLWriter(doc("<Booking><Name>Ann</Name></Booking>"), "page.xsl", null, debug);
		String out = debug.toString();
		assertTrue(out, out.startsWith(plain.toString() + "<pre>"));
		assertTrue(out, out.endsWith("</pre>"));
		assertTrue(out, out.contains("SourceDoc") && out.contains("&lt;") && out.contains("Ann"));
	}

	@Test
	public void loginReturnPathOrLastPageRenderedAgain() throws Exception
	{
		XMLAction.setConversationID("R2");
		FakeRequest fake = new FakeRequest();
		StringWriter page = new StringWriter();
		bean.applyXSLWriter(doc("<Booking><Name>Ann</Name></Booking>"), "page.xsl", null, page);

		StringWriter again = new StringWriter();
		assertNull(bean.getLoginReturnPath(fake.request(), again));
		assertEquals(page.toString(), again.toString());
		assertEquals("complete", fake.sessionAttributes.get("xRezLoginStatus"));

		fake.sessionAttributes.put("xRezLoginReturnPath", "/app/protected.do");
		StringWriter none = new StringWriter();
		assertEquals("/app/protected.do", bean.getLoginReturnPath(fake.request(), none));
		assertEquals("", none.toString());
	}

	@Test
	public void rendersFromStylesheetDocumentWithIncludesFromTheFolder() throws Exception
	{
		XMLAction.setConversationID("D1");
		Document xsl = doc(TemplateRenderingTest.xsl("<xsl:include href=\"part.xsl\"/><xsl:template match=\"/SourceDoc\">"
			+ "<form><b><xsl:value-of select=\"Login/User\"/></b></form><xsl:call-template name=\"part\"/></xsl:template>"));
		StringWriter out = new StringWriter();
		bean.applyXSLWriter(doc("<Login><User>alice</User></Login>"), xsl, null, out);
		assertEquals("<form><input type=\"hidden\" name=\"ConversationID\" value=\"D1\"><b>alice</b></form><p>part</p>", out.toString());
	}
}
