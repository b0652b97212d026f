/*
 * Drives the running example's booking page over HTTP and checks the HTML that comes back.
 * ExampleServer.start in the @BeforeClass method brings the web application up once, and each test
 * makes its own Browser, so every test starts with no cookies and no session. Some tests flip
 * process-wide SessionBean switches or rewrite the copied stylesheet. They restore these in
 * finally blocks because every test shares the same server and static state.
 */
package com.melsania.example;

import static com.melsania.example.ExampleServer.file;
import static com.melsania.example.ExampleServer.span;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsania.example.ExampleServer.Browser;
import com.melsania.struts.cms.DataListBean;
import com.melsania.struts.xsl.SessionBean;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The booking page of the running example: its XML form, XSLT rendering, conversations, data
 * lists, item lists and text items.
 */
public class BookingPageTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		ExampleServer.start();
	}

	/**
	 * Takes the numeric ID from the first hidden ConversationID field and fails the test when the
	 * page has none.
	 */
	private static String conversation(String page)
	{
		Matcher m = Pattern.compile("name=\"ConversationID\" value=\"(\\d+)\"").matcher(page);
		assertTrue(m.find());
		return m.group(1);
	}

	/**
	 * Counts occurrences by splitting. The limit -1 keeps trailing empty pieces, so text at the
	 * very end still counts: "a<form b<form" splits into "a", " b" and "", giving 3 - 1 = 2.
	 */
	private static int count(String page, String text)
	{
		return page.split(Pattern.quote(text), -1).length - 1;
	}

	@Test
	public void requestBecomesTheForm() throws Exception
	{
		Browser browser = new Browser();
		// Extra is posted twice and both values must come back selected while the unposted SEAT
		// option stays plain, so repeated parameters become repeated values.
		String page = browser.post("/booking.do", "Name", "Ann", "Contact/Email", "ann@example.com", "Country", "IE", "Extra", "MEAL", "Extra", "BAG");
		assertTrue(page.contains("<input name=\"Name\" value=\"Ann\">"));
		assertTrue(page.contains("<input name=\"Contact/Email\" value=\"ann@example.com\">"));
		assertTrue(page.contains("<option value=\"MEAL\" selected=\"selected\" >"));
		assertTrue(page.contains("<option value=\"BAG\" selected=\"selected\" >"));
		assertTrue(page.contains("<option value=\"SEAT\">"));
		assertTrue(page.matches("(?s).*<p id=\"request\">http://localhost:\\d+/example/WEB-INF/pages/booking.jsp, en</p>.*"));

		// the country goes out in a cookie and comes back into a new session's form
		assertTrue(browser.last.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("PassengerCountry=IE")));
		// Removing only the session cookie gives the next request a new session while the country
		// cookie survives, so the selected country can only come from that cookie.
		CookieManager cookies = (CookieManager) browser.client.cookieHandler().get();
		for(HttpCookie cookie : cookies.getCookieStore().getCookies())
			if(cookie.getName().equals("JSESSIONID"))
				cookies.getCookieStore().remove(null, cookie);
		assertTrue(browser.get("/booking.do").contains("<option value=\"IE\" selected=\"selected\" >Ireland</option>"));

		// After a login, the request line on the page gains the authenticated marker.
		browser.post("/login.do", "Username", "grace", "Password", "secret");
		assertTrue(browser.get("/booking.do").contains(", en, authenticated</p>"));
	}

	@Test
	public void pageIsRenderedThroughTheStylesheets() throws Exception
	{
		Browser browser = new Browser();
		String page = browser.get("/booking.do");
		// the label template of the included common.xsl
		assertTrue(page.contains("<label>Passenger name</label>"));
		// The page has exactly one form and exactly one hidden field carrying the page's own
		// conversation ID, so the ID is injected once per form.
		assertEquals(1, count(page, "<form"));
		assertEquals(1, count(page, "<input type=\"hidden\" name=\"ConversationID\" value=\"" + conversation(page) + "\">"));
		String panel = browser.get("/login.do");
		// The login panel may hold several forms, and each must carry its own ConversationID
		// field.
		assertEquals(count(panel, "<form"), count(panel, "name=\"ConversationID\""));

		// XML debug is a static switch seen by every request, so it is turned off again in
		// finally.
		SessionBean.setXMLDebug(true);
		try
		{
			page = browser.get("/booking.do");
			// The debug dump is written after the rendered HTML, so its pre block follows the
			// closing html tag.
			assertTrue(page.indexOf("<pre>") > page.indexOf("</html>"));
			assertTrue(page.contains("<font color=\"brown\">SourceDoc</font>"));
		}
		finally
		{
			SessionBean.setXMLDebug(false);
		}

		// The stylesheet lives in the copied web application under target. The original bytes are
		// kept so the file can be restored after the edit.
		Path stylesheet = ExampleServer.file("xsl/booking.xsl");
		byte[] original = Files.readAllBytes(stylesheet);
		// With the cache off, the next request must show the edited stylesheet.
		SessionBean.setUseCache(false);
		try
		{
			Files.write(stylesheet, new String(original, "UTF-8").replace("<h1>", "<h1 class=\"edited\">").getBytes("UTF-8"));
			assertTrue(browser.get("/booking.do").contains("<h1 class=\"edited\">"));
		}
		finally
		{
			Files.write(stylesheet, original);
			SessionBean.setUseCache(true);
		}

		// a login without a saved return path renders the last page again
		browser.post("/booking.do", "Name", "Last page");
		page = browser.post("/login.do", "Username", "grace", "Password", "secret");
		assertTrue(page.contains("<input name=\"Name\" value=\"Last page\">"));
	}

	@Test
	public void conversationsKeepTheirOwnForms() throws Exception
	{
		Browser browser = new Browser();
		String first = conversation(browser.get("/booking.do"));
		// The first GET was visit 1 of this conversation, so posting with its ID makes visit 2.
		assertEquals("2", span(browser.post("/booking.do", "ConversationID", first, "Name", "Ann"), "visit"));

		// a request without an ID starts a new conversation, copied from the last one
		String page = browser.get("/booking.do");
		String second = conversation(page);
		assertFalse(first.equals(second));
		assertTrue(page.contains("<input name=\"Name\" value=\"Ann\">"));
		// The copied conversation carries the visit counter along, so it continues at 3 instead of
		// starting at 1.
		assertEquals("3", span(page, "visit"));
		browser.post("/booking.do", "ConversationID", second, "Name", "Bob");

		// This post takes the first conversation from 2 to 3. Its Name is still its own, untouched
		// by the second conversation's post.
		page = browser.post("/booking.do", "ConversationID", first);
		assertTrue(page.contains("<input name=\"Name\" value=\"Ann\">"));
		assertEquals("3", span(page, "visit"));
		assertTrue(browser.post("/booking.do", "ConversationID", second).contains("<input name=\"Name\" value=\"Bob\">"));
	}

	@Test
	public void dataListsByLanguage() throws Exception
	{
		Browser browser = new Browser();
		// Airports come back as code and name, in the order of the English list.
		assertEquals("<li>CDG: Paris Charles de Gaulle</li><li>DUB: Dublin</li>", airports(browser.get("/booking.do")));
		browser.language = "fr";
		assertEquals("<li>CDG: Paris-Charles-de-Gaulle</li><li>DUB: Dublin</li>", airports(browser.get("/booking.do")));
		// no Arabic copy: the common one, merged from both files
		browser.language = "ar";
		String common = airports(browser.get("/booking.do"));
		assertTrue(common.contains("<li>DUB: Dublin</li>") && common.contains("<li>LHR: London Heathrow</li>"));
		assertFalse(common.contains("CDG"));

		// The static lookup with an empty language reaches the common list directly, outside any
		// request.
		assertEquals("London Heathrow", DataListBean.getDataList("Airports", "", "/Airports/Airport[@Code='LHR']").getTextContent());
	}

	private static String airports(String page)
	{
		// Returns the text between the airports list's opening tag and the next closing ul. It
		// throws when the page has no such list.
		return page.split("<ul id=\"airports\">")[1].split("</ul>")[0];
	}

	@Test
	public void itemListsMakeTheSelectBoxes() throws Exception
	{
		Browser browser = new Browser();
		String page = browser.post("/booking.do", "Country", "IE", "City", "ORK");
		assertTrue(page.contains("<option value=\"IE\" selected=\"selected\" >Ireland</option>"));
		assertEquals("Ireland", span(page, "country"));
		String cities = page.split("<select name=\"City\">")[1].split("</select>")[0];
		// The city box holds only the chosen country's cities, with the posted City selected. The
		// newline after each option is part of the expected text.
		assertEquals("<option value=\"DUB\">Dublin</option>\n<option value=\"ORK\" selected=\"selected\" >Cork</option>\n", cities);
		// Each country also yields a script array named after its code, holding its cities as
		// Option objects.
		assertTrue(page.contains("var IE_Cities = new Array(new Option( 'Dublin', 'DUB'), new Option( 'Cork', 'ORK'));"));

		// French has countries, but the cities only in the default language
		browser.language = "fr";
		page = browser.get("/booking.do");
		assertTrue(page.contains(">Irlande</option>"));
		assertTrue(page.contains(">Cork</option>"));
	}

	@Test
	public void textItemsFollowTheLanguage() throws Exception
	{
		Browser browser = new Browser();
		browser.language = "fr";
		// The name is posted UTF-8 encoded, and the ticket span expects the transliterated
		// spelling shown below.
		String page = browser.post("/booking.do", "Name", "Müller");
		assertTrue(page.contains("<label>Nom du passager</label>"));
		// A text item with no French copy shows as its name wrapped in hyphens.
		assertTrue(page.contains("<label>-Remarks-</label>"));
		assertEquals("Mueller", span(page, "ticket"));
		// Validation messages from /book.do follow the browser's language too.
		assertTrue(browser.get("/book.do").contains("<li>Numéro de carte est obligatoire.</li>"));

		browser.language = "ar";
		page = browser.get("/booking.do");
		// Arabic switches the page to right-to-left and uses the Arabic heading text.
		assertTrue(page.contains("<html dir=\"rtl\" lang=\"ar\">"));
		assertTrue(page.contains("<h1>احجز رحلة</h1>"));
	}
}
