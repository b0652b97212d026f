package com.melsania.utils;

import static org.junit.Assert.*;

import com.melsania.xpath.MelsaNiaXPathAPI;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** MelsaNiaXPathAPI on parsed documents and on documents built with createElement, as HTTPPost builds its form. */
public class XPathTest
{
	private static final String XML = "<Form><Item code=\"a\">one</Item><Item code=\"b\">two<Note>!</Note></Item><Errors/></Form>";

	private static Document built() throws Exception
	{
		Document doc = DOMUtilities.newDocument();
		Element root = doc.createElement("Form");
		doc.appendChild(root);
		for(String[] item : new String[][]{{"a", "one"}, {"b", "two"}})
		{
			Element e = doc.createElement("Item");
			e.setAttribute("code", item[0]);
			e.appendChild(doc.createTextNode(item[1]));
			root.appendChild(e);
		}
		((Element) root.getLastChild()).appendChild(doc.createElement("Note")).appendChild(doc.createTextNode("!"));
		root.appendChild(doc.createElement("Errors"));
		return doc;
	}

	@Test
	public void selectsOnParsedAndBuiltDocuments() throws Exception
	{
		for(Document doc : new Document[]{DOMUtilities.parse(XML), built()})
		{
			Node first = MelsaNiaXPathAPI.selectSingleNode(doc, "/Form/Item");
			assertEquals("a", ((Element) first).getAttribute("code"));
			assertEquals("b", MelsaNiaXPathAPI.selectSingleNode(doc.getDocumentElement(), "Item[2]/@code").getNodeValue());
			assertNull(MelsaNiaXPathAPI.selectSingleNode(doc, "/Form/Missing"));
			assertEquals(2, MelsaNiaXPathAPI.selectNodeList(doc, "//Item").getLength());
			assertEquals(0, MelsaNiaXPathAPI.selectNodeList(doc, "//Missing").getLength());
			assertEquals("two!", MelsaNiaXPathAPI.getNodeValueAsString(MelsaNiaXPathAPI.selectSingleNode(doc, "//Item[@code='b']")));
		}
	}

	@Test
	public void deleteNodeRemovesEveryMatch() throws Exception
	{
		for(Document doc : new Document[]{DOMUtilities.parse(XML), built()})
		{
			Element root = doc.getDocumentElement();
			assertTrue(MelsaNiaXPathAPI.deleteNode(root, "Item/@code"));
			assertEquals(0, MelsaNiaXPathAPI.selectNodeList(root, "//@code").getLength());
			assertEquals(2, MelsaNiaXPathAPI.selectNodeList(root, "Item").getLength());
			assertTrue(MelsaNiaXPathAPI.deleteNode(root, "Item"));
			assertNull(MelsaNiaXPathAPI.selectSingleNode(root, "Item"));
			assertNotNull(MelsaNiaXPathAPI.selectSingleNode(root, "Errors"));
			assertFalse(MelsaNiaXPathAPI.deleteNode(root, "Item"));
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void invalidExpressionIsRejected() throws Exception
	{
		MelsaNiaXPathAPI.selectSingleNode(built(), "/Form[");
	}
}
