/*
 * Tests HTTPPost, which holds a request's parameters, errors, forwards, request URL and login flag
 * as an XML document under a root named after the form. A shared FakeRequest is filled with
 * parameters, request attributes, session attributes and cookies. A form is built from it, and
 * later requests are fed in through processRequest. The document is then read with XPath through
 * the values and count helpers. The request attributes xRezForwardsDocument, xRezErrorDocument and
 * xRezForwardType, and the session attribute xRezLoginStatus, drive the forward, error and
 * authentication parts.
 */
package com.melsania.struts;

import static org.junit.Assert.*;

import com.melsania.FakeRequest;
import com.melsania.utils.DOMUtilities;
import com.melsania.xpath.MelsaNiaXPathAPI;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.Test;

/** HTTPPost: a request as an XML form. */
public class HTTPPostTest
{
	/**
	 * JUnit makes one instance per test method, so every test starts with an empty fake request.
	 */
	private final FakeRequest fake = new FakeRequest();

	/**
	 * Joins the string value of each match with commas in document order; no match gives "".
	 */
	private static String values(HTTPPost form, String xpath)
	{
		org.w3c.dom.NodeList nodes = MelsaNiaXPathAPI.selectNodeList(form.getAsDocument(), xpath);
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < nodes.getLength(); i++)
			sb.append(i > 0 ? "," : "").append(MelsaNiaXPathAPI.getNodeValueAsString(nodes.item(i)));
		return sb.toString();
	}

	private static int count(HTTPPost form, String xpath)
	{
		return MelsaNiaXPathAPI.selectNodeList(form.getAsDocument(), xpath).getLength();
	}

	@Test
	public void eachRequestReplacesTheValuesOfItsParameters()
	{
		// The leading space in " BAG" does not appear in the result. Extra values appear under an
		// Extras element, the Pax/Name parameter becomes nested Pax/Name elements, and the
		// repeated ConversationID 42 is kept once with no ConversationIDs wrapper.
		fake.param("Extra", "MEAL", " BAG").param("Pax/Name", "Ann", "Bob", "Cy").param("ConversationID", "42", "42");
		HTTPPost form = new HTTPPost("Booking", fake.request());
		assertEquals("MEAL,BAG", values(form, "/Booking/Extras/Extra"));
		assertEquals("Ann,Bob,Cy", values(form, "/Booking/Pax/Name"));
		assertEquals("42", values(form, "/Booking/ConversationID"));
		assertEquals(0, count(form, "//ConversationIDs"));

		// This request changes Extra and Pax/Name but does not set ConversationID again.
		fake.param("Extra", "SEAT").param("Pax/Name", "Dan", "Eve");
		form.processRequest(fake.request());
		// //Extra searches the whole document, so exactly one Extra element may remain anywhere.
		assertEquals("SEAT", values(form, "//Extra"));
		assertEquals("Dan,Eve", values(form, "/Booking/Pax/Name"));
		assertEquals("42", values(form, "/Booking/ConversationID"));

		// Going back to two values rebuilds both elements.
		fake.param("Extra", "MEAL", "BAG");
		form.processRequest(fake.request());
		assertEquals("MEAL,BAG", values(form, "//Extra"));
	}

	@Test
	public void valuesInANamespaceAreFoundByTheirName()
	{
		HTTPPost form = new HTTPPost("Booking");
		form.setNamespace("Name", "urn:example:names");
		form.addValue("Name", "Ann");
		form.addValue("Name", "Bob");
		// With a namespace set for Name, the two addValue calls leave a single namespaced element
		// holding the last value, and getValue still finds it by its plain name.
		assertEquals("Bob", form.getValue("Name"));
		assertEquals(1, count(form, "/Booking/*[namespace-uri()='urn:example:names']"));
	}

	@Test
	public void resetFormLeavesAnEmptyErrorsElement()
	{
		HTTPPost form = new HTTPPost("Booking");
		form.addValue("Name", "Ann");
		form.addError("errors.other");
		form.resetForm();
		// Only one child may remain under the root, and it must be an empty Errors element; the
		// value and the error are gone.
		assertEquals(1, count(form, "/Booking/node()"));
		assertEquals(1, count(form, "/Booking/Errors[not(node())]"));
	}

	@Test
	public void forwardsOfTheCurrentRequestOnly() throws Exception
	{
		// The form copies this document under /Booking/Forwards and resolves forward names to
		// their paths from it.
		fake.attributes.put("xRezForwardsDocument", DOMUtilities.parse(
			"<Forwards><Forward name=\"success\" path=\"/ok.jsp\"/><Forward name=\"back\" path=\"/back.do\"/></Forwards>"));
		HTTPPost form = new HTTPPost("Booking", fake.request());
		assertEquals("/ok.jsp", form.getStrutsForward("success"));
		assertEquals("/back.do", values(form, "/Booking/Forwards/Forward[@name='back']/@path"));

		// A following request without the attribute drops the forwards from both the lookup and
		// the document.
		fake.attributes.remove("xRezForwardsDocument");
		form.processRequest(fake.request());
		assertNull(form.getStrutsForward("success"));
		assertEquals(0, count(form, "/Booking/Forwards"));
	}

	@Test
	public void strutsErrorsAddedAndClearedForInputForward() throws Exception
	{
		fake.attributes.put("xRezErrorDocument", DOMUtilities.parse(
			"<Errors><Error>errors.required<Param>Name</Param></Error></Errors>"));
		HTTPPost form = new HTTPPost("Booking", fake.request());
		assertEquals("Name", values(form, "/Booking/Errors/Error/Param"));
		// text() takes only the Error's own text node, leaving out the Param text.
		assertEquals("errors.required", values(form, "/Booking/Errors/Error/text()"));

		fake.attributes.put("xRezErrorDocument", DOMUtilities.parse("<Errors><Error>errors.date</Error></Errors>"));
		form.processRequest(fake.request());
		// On an ordinary request the new error is added after the earlier one, giving two.
		assertEquals(2, count(form, "/Booking/Errors/Error"));

		// With forward type "input", the errors already held are cleared before the new ones are
		// added, leaving only errors.card.
		fake.attributes.put("xRezForwardType", "input");
		fake.attributes.put("xRezErrorDocument", DOMUtilities.parse("<Errors><Error>errors.card</Error></Errors>"));
		form.processRequest(fake.request());
		assertEquals("errors.card", values(form, "/Booking/Errors/Error"));
	}

	@Test
	public void addCheckAndClearErrors()
	{
		HTTPPost form = new HTTPPost("Booking");
		// A new form reports no errors.
		assertFalse(form.checkIfErrors());
		form.addErrorWithParam("errors.range", "departDate", "30");
		form.addError("errors.other");
		assertTrue(form.checkIfErrors());
		// The two extra arguments become two Param children in order; plain addError adds none.
		assertEquals("departDate,30", values(form, "/Booking/Errors/Error[1]/Param"));
		assertEquals(0, count(form, "/Booking/Errors/Error[2]/Param"));
		form.clearErrors();
		assertFalse(form.checkIfErrors());
		// clearErrors keeps an empty Errors element, so it still counts as one.
		assertEquals(1, count(form, "/Booking/Errors"));
	}

	@Test
	public void requestUrlKeepsTheQueryAndTheFlagFollowsTheLogin()
	{
		fake.query = "a=1&b=2";
		fake.sessionAttributes.put("xRezLoginStatus", "complete");
		HTTPPost form = new HTTPPost("Booking", fake.request());
		// The URL is the fake request's default URL followed by "?" and the query string.
		assertEquals("http://localhost/app/page.do?a=1&b=2", form.getValue("RequestURL"));
		assertEquals(1, count(form, "/Booking/Authenticated"));

		// Any status other than "complete" removes the Authenticated element on the next request.
		fake.sessionAttributes.put("xRezLoginStatus", "in-progress");
		form.processRequest(fake.request());
		assertEquals(0, count(form, "/Booking/Authenticated"));
	}

	@Test
	public void cookieNeverOverridesTheRequestAndOnlyMappedNamesAreSent()
	{
		// Maps the form field Name to the cookie name PassengerName; no other name is mapped.
		Map<String, String> names = Collections.singletonMap("Name", "PassengerName");
		fake.param("Name", "Ann");
		fake.cookies.add(new Cookie("PassengerName", "Zoe"));
		HTTPPost form = new HTTPPost("Booking", fake.request());
		form.processCookies(fake.request(), names);
		// The request parameter Ann wins over the cookie value Zoe.
		assertEquals("Ann", form.getValue("Name"));

		// An unmapped name returns false and adds no response cookie.
		assertFalse(form.addCookie(fake.response(), names, "Unmapped", "x"));
		assertTrue(form.removeCookie(fake.response(), names, "Name"));
		assertEquals("", form.getValue("Name"));
		Cookie removed = fake.responseCookies.get(0);
		// The removal sends the mapped cookie name with an empty value and max age 0, which reads
		// as "PassengerName=/0".
		assertEquals("PassengerName=/0", removed.getName() + "=" + removed.getValue() + "/" + removed.getMaxAge());
		assertEquals(1, fake.responseCookies.size());
	}
}
