package com.melsania.struts.xsl;

import static org.junit.Assert.*;

import com.melsania.utils.TemplateCache;
import com.melsania.utils.serialisers.ConversationSerialiser;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;

import javax.xml.transform.Result;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** TemplateCache over a stylesheet folder, and ConversationSerialiser as the output of a transform. */
public class TemplateRenderingTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static String xsl(String body)
	{
		return "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">" + body + "</xsl:stylesheet>";
	}

	private void write(String name, String text) throws Exception
	{
		Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes("UTF-8"));
	}

	private String render(TemplateCache cache, String xsl, Result result, StringWriter out) throws Exception
	{
		cache.transform(new StreamSource(new StringReader("<Page><Text>a&lt;b &amp; c</Text></Page>")), result, xsl);
		return out.toString();
	}

	private String render(TemplateCache cache, String xsl) throws Exception
	{
		StringWriter out = new StringWriter();
		return render(cache, xsl, new StreamResult(out), out);
	}

	@Test
	public void includedStylesheetFromTheFolderIsUsed() throws Exception
	{
		write("part.xsl", xsl("<xsl:template name=\"part\">from part</xsl:template>"));
		write("main.xsl", xsl("<xsl:output method=\"text\"/><xsl:include href=\"part.xsl\"/>"
			+ "<xsl:template match=\"/\">main+<xsl:call-template name=\"part\"/></xsl:template>"));
		assertEquals("main+from part", render(new TemplateCache(folder.getRoot().getPath()), "main.xsl"));
	}

	@Test
	public void editedStylesheetIsReadAgainOnlyWithTheCacheOff() throws Exception
	{
		TemplateCache cache = new TemplateCache(folder.getRoot().getPath());
		write("edit.xsl", xsl("<xsl:output method=\"text\"/><xsl:template match=\"/\">v1</xsl:template>"));
		assertEquals("v1", render(cache, "edit.xsl"));
		write("edit.xsl", xsl("<xsl:output method=\"text\"/><xsl:template match=\"/\">v2</xsl:template>"));
		assertEquals("v1", render(cache, "edit.xsl"));
		cache.disableCache();
		assertEquals("v2", render(cache, "edit.xsl"));
		write("edit.xsl", xsl("<xsl:output method=\"text\"/><xsl:template match=\"/\">v3</xsl:template>"));
		assertEquals("v3", render(cache, "edit.xsl"));
	}

	@Test
	public void conversationSerialiserWritesHtmlWithTheIdInEveryForm() throws Exception
	{
		write("page.xsl", xsl("<xsl:template match=\"/\"><html><body>"
			+ "<form action=\"a.do\"><input name=\"x\" value=\"1\"/><br/></form>"
			+ "<p/><form action=\"b.do\"><img src=\"i.png\"/></form>"
			+ "<div><xsl:value-of select=\"Page/Text\"/></div>"
			+ "<div><xsl:value-of disable-output-escaping=\"yes\" select=\"'&lt;b&gt;bold&lt;/b&gt;'\"/></div>"
			+ "<div><xsl:value-of select=\"'x&lt;y'\"/></div>"
			+ "</body></html></xsl:template>"));
		StringWriter out = new StringWriter();
		ConversationSerialiser serialiser = new ConversationSerialiser("C\"7", out);
		SAXResult result = new SAXResult(serialiser);
		result.setLexicalHandler(serialiser);
		String html = render(new TemplateCache(folder.getRoot().getPath()), "page.xsl", result, out);

		String hidden = "<input type=\"hidden\" name=\"ConversationID\" value=\"C&quot;7\">";
		assertEquals("<html><body><form action=\"a.do\">" + hidden + "<input name=\"x\" value=\"1\"><br></form><p></p>"
			+ "<form action=\"b.do\">" + hidden + "<img src=\"i.png\"></form><div>a&lt;b &amp; c</div><div><b>bold</b></div>"
			+ "<div>x&lt;y</div></body></html>", html);
	}
}
