package com.melsania.struts;

import static org.junit.Assert.*;

import com.melsania.FakeRequest;
import com.melsania.utils.DOMUtilities;
import com.melsania.xpath.MelsaNiaXPathAPI;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.Test;

/** HTTPPost: a request as an XML form (J13). */
public class HTTPPostTest
{
	private final FakeRequest fake = new FakeRequest();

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
	public void plainAndPathNamedParameters()
	{
		fake.param("Name", " Ann ").param("Contact/Email", "a@b.ie").param("Item[2]/@code", "X");
		HTTPPost form = new HTTPPost("Booking", fake.request());
		assertEquals("Ann", values(form, "/Booking/Name"));
		assertEquals("a@b.ie", values(form, "/Booking/Contact/Email"));
		assertEquals(2, count(form, "/Booking/Item"));
		assertEquals("X", values(form, "/Booking/Item[2]/@code"));
		assertEquals("", values(form, "/Booking/Item[1]/@code"));
	}

	@Test
	public void multiValuedParametersAndConversationId()
	{
		fake.param("Extra", "MEAL", " BAG", "SEAT").param("Pax/Name", "Ann", "Bob").param("ConversationID", "42", "42");
		HTTPPost form = new HTTPPost("Booking", fake.request());
		assertEquals("MEAL,BAG,SEAT", values(form, "/Booking/Extras/Extra"));
		assertEquals("Ann,Bob", values(form, "/Booking/Pax/Name"));
		assertEquals("42", values(form, "/Booking/ConversationID"));
		assertEquals(0, count(form, "//ConversationIDs"));

		fake.param("Extra", "BAG", "MEAL").param("Pax/Name", "Cy", "Dan");
		form.processRequest(fake.request());
		assertEquals("BAG,MEAL", values(form, "/Booking/Extras/Extra"));
		assertEquals(1, count(form, "/Booking/Extras"));
		assertEquals("Cy,Dan", values(form, "/Booking/Pax/Name"));
		assertEquals("42", values(form, "/Booking/ConversationID"));
	}

	@Test
	public void forwardsOfTheCurrentRequestOnly() throws Exception
	{
		fake.attributes.put("xRezForwardsDocument", DOMUtilities.parse(
			"<Forwards><Forward name=\"success\" path=\"/ok.jsp\"/><Forward name=\"back\" path=\"/back.do\"/></Forwards>"));
		HTTPPost form = new HTTPPost("Booking", fake.request());
		assertEquals("/ok.jsp", form.getStrutsForward("success"));
		assertEquals("/back.do", values(form, "/Booking/Forwards/Forward[@name='back']/@path"));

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
		assertEquals("errors.required", values(form, "/Booking/Errors/Error/text()"));

		fake.attributes.put("xRezErrorDocument", DOMUtilities.parse("<Errors><Error>errors.date</Error></Errors>"));
		form.processRequest(fake.request());
		assertEquals(2, count(form, "/Booking/Errors/Error"));

		fake.attributes.put("xRezForwardType", "input");
		fake.attributes.put("xRezErrorDocument", DOMUtilities.parse("<Errors><Error>errors.card</Error></Errors>"));
		form.processRequest(fake.request());
		assertEquals("errors.card", values(form, "/Booking/Errors/Error"));
	}

	@Test
	public void addCheckAndClearErrors()
	{
		HTTPPost form = new HTTPPost("Booking");
		assertFalse(form.checkIfErrors());
		form.addErrorWithParam("errors.range", "departDate", "30");
		form.addError("errors.other");
		assertTrue(form.checkIfErrors());
		assertEquals("departDate,30", values(form, "/Booking/Errors/Error[1]/Param"));
		assertEquals(0, count(form, "/Booking/Errors/Error[2]/Param"));
		form.clearErrors();
		assertFalse(form.checkIfErrors());
		assertEquals(1, count(form, "/Booking/Errors"));
	}

	@Test
	public void requestUrlLanguageAndAuthenticatedFlag()
	{
		fake.query = "a=1&b=2";
		fake.locale = Locale.FRANCE;
		fake.sessionAttributes.put("xRezLoginStatus", "complete");
		HTTPPost form = new HTTPPost("Booking", fake.request());
		assertEquals("http://localhost/app/page.do?a=1&b=2", form.getValue("RequestURL"));
		assertEquals("fr", form.getValue("ClientLanguage"));
		assertEquals(1, count(form, "/Booking/Authenticated"));

		fake.query = null;
		fake.sessionAttributes.put("xRezLoginStatus", "in-progress");
		form.processRequest(fake.request());
		assertEquals("http://localhost/app/page.do", form.getValue("RequestURL"));
		assertEquals(0, count(form, "/Booking/Authenticated"));
	}

	@Test
	public void cookiesFillMissingValuesAndAreWrittenThroughTheNameMap()
	{
		Map<String, String> names = new HashMap<String, String>();
		names.put("Name", "PassengerName");
		names.put("Email", "PassengerEmail");
		fake.param("Name", "Ann");
		fake.cookies.add(new Cookie("PassengerName", "Zoe"));
		fake.cookies.add(new Cookie("PassengerEmail", " z@x.ie "));
		HTTPPost form = new HTTPPost("Booking", fake.request());
		form.processCookies(fake.request(), names);
		assertEquals("Ann", form.getValue("Name"));
		assertEquals("z@x.ie", form.getValue("Email"));

		assertTrue(form.addCookie(fake.response(), names, "Name", "Bob"));
		assertFalse(form.addCookie(fake.response(), names, "Unmapped", "x"));
		assertEquals("Bob", form.getValue("Name"));
		assertTrue(form.removeCookie(fake.response(), names, "Email"));
		assertEquals("", form.getValue("Email"));

		StringBuilder sent = new StringBuilder();
		for(Cookie c : fake.responseCookies)
			sent.append(c.getName()).append('=').append(c.getValue()).append('/').append(c.getMaxAge()).append(';');
		assertEquals("PassengerName=Bob/315360000;PassengerEmail=/0;", sent.toString());
	}
}
