/*
 * Posts to the example's Struts actions with fresh browsers and reads back the forward name, the
 * error list and the spans that the pages render. Dates are computed from today, so the relative
 * date rules keep holding whenever the tests run: future, past, days ahead and trip length.
 */
package com.melsania.example;

import static com.melsania.example.ExampleServer.span;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsania.example.ExampleServer.Browser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Struts request flow, the wildcard Struts configuration and the validators in the running
 * example.
 */
public class StrutsFlowTest
{
	/**
	 * Ten and fifteen days ahead: a departure more than 2 days away and a 5-day trip, inside the 2
	 * to 30 days the validators allow.
	 */
	private static final String GOOD_DEPARTURE = java.time.LocalDate.now().plusDays(10).toString();
	private static final String GOOD_RETURN = java.time.LocalDate.now().plusDays(15).toString();

	@BeforeClass
	public static void start() throws Exception
	{
		ExampleServer.start();
	}

	/**
	 * Collects the list items inside the errors list, in page order. It throws when the page has
	 * no such list.
	 */
	private static List<String> errors(String page)
	{
		List<String> errors = new ArrayList<String>();
		Matcher m = Pattern.compile("<li>([^<]*)</li>").matcher(page.split("<ul id=\"errors\">")[1].split("</ul>")[0]);
		while(m.find())
			errors.add(m.group(1));
		return errors;
	}

	private static String book(Browser browser, String... values) throws Exception
	{
		return browser.post("/book.do", "cardNumber", values[0], "departDate", values[1], "returnDate", values[2], "birthDate", values[3]);
	}

	@Test
	public void timeoutLoginReturnAndDefaultForward() throws Exception
	{
		Browser browser = new Browser();
		// A new browser's first request only starts a session, and the next page reports that the
		// session expired and started again.
		assertTrue(browser.get("/protected.do?item=42").contains("<h1>Session started</h1>"));
		assertEquals(List.of("Your session had expired; it has started again."), errors(browser.get("/booking.do")));
		// The protected page now asks for a login, and that login returns to it with its query
		// string kept.
		assertTrue(browser.get("/protected.do?item=42").contains("<h1>Login</h1>"));
		String page = browser.post("/login.do", "Username", "grace", "Password", "secret");
		assertEquals("grace", span(page, "user"));
		assertEquals("item=42", span(page, "query"));

		// Valid values take the default forward and give an empty error list.
		page = book(browser, "4111111111111111", GOOD_DEPARTURE, GOOD_RETURN, "1990-01-01");
		assertEquals("default", span(page, "forward"));
		assertEquals(new ArrayList<String>(), errors(page));

		// the mapping's parameter ISO-8859-1 is the form's request encoding
		page = browser.postBody("/book.do", "Name=Z%FCrich");
		assertTrue(page.contains("name=\"Name\" value=\"Zürich\""));
	}

	@Test
	public void mappingsOfTheSecondConfigFileAnswer() throws Exception
	{
		Browser browser = new Browser();
		assertTrue(browser.get("/booking.do").contains("<h1>Book a flight</h1>"));
		assertEquals(200, browser.last.statusCode());
		// A GET of /book.do with no fields goes to the input forward.
		assertEquals("input", span(browser.get("/book.do"), "forward"));
	}

	@Test
	public void validatorsGiveTheirErrors() throws Exception
	{
		Browser browser = new Browser();
		// Every field is bad at once, and the errors come in field order. The card number differs
		// from the accepted one only in its last digit.
		String page = book(browser, "4111111111111112", "2020-01-01", "2020-13-01", "2030-01-01");
		assertEquals("input", span(page, "forward"));
		assertEquals(List.of("Card number is not a valid card number.", "Departure date must be in the future.",
			"Return date is not a date (yyyy-MM-dd).", "Date of birth must be in the past."), errors(page));

		String soon = java.time.LocalDate.now().plusDays(1).toString();
		// Each later booking breaks exactly one rule: departure one day ahead, departure years
		// ahead, dates swapped, and a one-day trip.
		assertEquals(List.of("Departure date must be more than 2 days from now."),
			errors(book(browser, "4111111111111111", soon, GOOD_RETURN, "1990-01-01")));
		assertEquals(List.of("Departure date must be less than 365 days from now."),
			errors(book(browser, "4111111111111111", "2099-01-01", "2099-01-05", "1990-01-01")));
		assertEquals(List.of("Departure date must be before Return date."),
			errors(book(browser, "4111111111111111", GOOD_RETURN, GOOD_DEPARTURE, "1990-01-01")));
		// Eleven days against a departure of ten gives a one-day trip, below the minimum of 2.
		String nextDay = java.time.LocalDate.now().plusDays(11).toString();
		assertEquals(List.of("The trip must last from 2 to 30 days."),
			errors(book(browser, "4111111111111111", GOOD_DEPARTURE, nextDay, "1990-01-01")));
	}
}
