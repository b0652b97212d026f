package com.melsania.utils;

import static org.junit.Assert.*;

import com.melsania.xpath.MelsaNiaXPathAPI;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Building form XML from parameter paths, and reading names and text. */
public class DOMUtilitiesTest
{
	private Element root;
	private final Map<String, String> namespaces = new HashMap<String, String>();

	@Before
	public void setUp() throws Exception
	{
		Document doc = DOMUtilities.newDocument();
		root = doc.createElement("Form");
		doc.appendChild(root);
	}

	private String at(String xpath)
	{
		return MelsaNiaXPathAPI.getNodeValueAsString(MelsaNiaXPathAPI.selectSingleNode(root, xpath));
	}

	@Test
	public void addNodeCreatesThePathAndReplacesValues() throws Exception
	{
		DOMUtilities.addNode(root, "Passenger/Name/First", "Ann", namespaces);
		DOMUtilities.addNode(root, "Passenger/Name/Last", "Lee", namespaces);
		DOMUtilities.addNode(root, "Passenger/Name/First", "Anne", namespaces);
		assertEquals(1, MelsaNiaXPathAPI.selectNodeList(root, "Passenger/Name").getLength());
		assertEquals("Anne", at("Passenger/Name/First"));
		assertEquals("Lee", at("Passenger/Name/Last"));

		DOMUtilities.addNode(root, "Item[3]/@code", "c", namespaces);
		DOMUtilities.addNode(root, "Item[1]/@code", "a", namespaces);
		assertEquals(3, MelsaNiaXPathAPI.selectNodeList(root, "Item").getLength());
		assertEquals("a", at("Item[1]/@code"));
		assertEquals("", at("Item[2]"));
		assertEquals("c", at("Item[3]/@code"));
	}

	@Test
	public void indexedValuesGoInTheirOwnElementsInOrder() throws Exception
	{
		for(int i = 0; i < 3; i++)
			DOMUtilities.addNode(root, "Seats/Seat$" + i + "$", "s" + i, namespaces);
		assertEquals(1, MelsaNiaXPathAPI.selectNodeList(root, "Seats").getLength());
		assertEquals(3, MelsaNiaXPathAPI.selectNodeList(root, "Seats/Seat").getLength());
		for(int i = 0; i < 3; i++)
			assertEquals("s" + i, at("Seats/Seat[" + (i + 1) + "]"));
	}

	@Test
	public void elementsTakeTheirNamespaceFromTheMap() throws Exception
	{
		namespaces.put("Card", "urn:card");
		DOMUtilities.addNode(root, "Payment/Card/@type", "visa", namespaces);
		Element payment = DOMUtilities.getChildNode(root, "Payment");
		Element card = DOMUtilities.getChildNode(payment, "Card");
		assertNull(payment.getNamespaceURI());
		assertEquals("urn:card", card.getNamespaceURI());
		assertEquals("visa", card.getAttribute("type"));
	}

	@Test
	public void pathNamesAreRecognised()
	{
		assertFalse(DOMUtilities.isxPathExpression("Surname"));
		assertTrue(DOMUtilities.isxPathExpression("Passenger/Surname"));
		assertTrue(DOMUtilities.isxPathExpression("Item[2]"));
		assertTrue(DOMUtilities.isxPathExpression("@code"));
	}

	@Test
	public void textAndLocalNames() throws Exception
	{
		Document doc = DOMUtilities.parse("<p:A xmlns:p=\"urn:p\">x<B>inner</B>y<C/></p:A>");
		Element a = doc.getDocumentElement();
		assertEquals("xy", DOMUtilities.getTextContent(a));
		assertEquals("A", DOMUtilities.getLocalName(a));
		assertEquals("B", DOMUtilities.getLocalName(a.getChildNodes().item(1)));
		assertNull(DOMUtilities.getLocalName(a.getFirstChild()));
		assertEquals("Form", DOMUtilities.getLocalName(root));
		Element built = root.getOwnerDocument().createElement("q:Name");
		assertEquals("Name", DOMUtilities.getLocalName(built));
	}
}
