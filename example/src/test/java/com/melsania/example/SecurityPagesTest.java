/*
 * Logs in through /login.do with fresh browsers. It checks the error text, the protected pages,
 * and the user entries that the server writes back into the copied SecurityPolicy.xml. Failure
 * counts, lock-outs, last-login stamps and changed passwords persist in that file for the life of
 * the copy.
 */
package com.melsania.example;

import static com.melsania.example.ExampleServer.file;
import static com.melsania.example.ExampleServer.span;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsania.example.ExampleServer.Browser;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Login, password change, login handlers and authorisation in the running example.
 */
public class SecurityPagesTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		ExampleServer.start();
	}

	/**
	 * The user's element in the example's SecurityPolicy.xml.
	 */
	private static String user(String name) throws Exception
	{
		// Matches the user's self-closing element with Name anywhere among its attributes. The
		// name goes into the pattern unquoted, so it must hold no regex characters.
		Matcher m = Pattern.compile("<User [^>]*Name=\"" + name + "\"[^>]*/>")
			.matcher(new String(Files.readAllBytes(file("config/SecurityPolicy.xml")), "UTF-8"));
		assertTrue(m.find());
		return m.group();
	}

	private static String error(String page)
	{
		// Returns the text of the first element with class error, up to the next tag, or null when
		// the page shows no error.
		Matcher m = Pattern.compile("class=\"error\">([^<]*)").matcher(page);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * Returns a fresh browser that has already posted the credentials. The login response is
	 * discarded, so callers judge the outcome from a later page.
	 */
	private static Browser login(String name, String password) throws Exception
	{
		Browser browser = new Browser();
		browser.post("/login.do", "Username", name, "Password", password);
		return browser;
	}

	@Test
	public void passwordLoginCountsFailuresAndLocks() throws Exception
	{
		assertEquals("alice", span(login("alice", "secret").get("/protected.do"), "user"));
		assertTrue(user("alice").contains("LastLogin=\""));

		Browser browser = new Browser();
		// Each wrong password adds one to the Failures attribute, checked after every attempt: 1,
		// 2, then 3.
		for(int failures = 1; failures <= 3; failures++)
		{
			String page = browser.post("/login.do", "Username", "frank", "Password", "wrong");
			assertEquals("The supplied password for frank is incorrect!", error(page));
			assertTrue(user("frank").contains("Failures=\"" + failures + "\""));
		}
		// After three failures, even the right password is refused with the lock-out message.
		String page = browser.post("/login.do", "Username", "frank", "Password", "secret");
		assertTrue(error(page).startsWith("Maximum number of unsuccessful login"));

		// A disabled account gets its own message.
		page = new Browser().post("/login.do", "Username", "carol", "Password", "secret");
		assertEquals("Cannot login user carol because the account is disabled", error(page));
	}

	@Test
	public void expiredPasswordIsChanged() throws Exception
	{
		Browser browser = new Browser();
		String page = browser.post("/login.do", "Username", "dave", "Password", "secret");
		// An expired password answers with the change-password form and an error instead of
		// logging in.
		assertTrue(page.contains("<h1>Change password</h1>"));
		assertEquals("The password for dave has expired!", error(page));

		// Mismatched new and confirmation passwords keep the user on the change form.
		page = browser.post("/login.do", "Username", "dave", "Password", "secret", "NewPassword", "new1", "ConPassword", "new2");
		assertEquals("Error resetting password for dave. New passwords are not same.", error(page));
		assertTrue(page.contains("<h1>Change password</h1>"));

		String before = user("dave");
		// Matching passwords log the user in and rewrite the user's entry in the policy file.
		browser.post("/login.do", "Username", "dave", "Password", "secret", "NewPassword", "new1", "ConPassword", "new1");
		assertEquals("dave", span(browser.get("/protected.do"), "user"));
		assertFalse(user("dave").equals(before));
		assertFalse(user("dave").contains("Updated=\"2020"));

		// The old password no longer works, the new one does, and logging out ends access to the
		// protected page.
		assertEquals("The supplied password for dave is incorrect!", error(new Browser().post("/login.do", "Username", "dave", "Password", "secret")));
		Browser again = login("dave", "new1");
		assertEquals("dave", span(again.get("/protected.do"), "user"));
		again.get("/logout.jsp");
		assertFalse(again.get("/protected.do").contains("<h1>Protected page</h1>"));
	}

	@Test
	public void handlerComesFromTheContextParameter() throws Exception
	{
		Browser browser = new Browser();
		// The handler class comes from the authenticationHandler context parameter. The part after
		// the question mark supplies its logoutPath.
		assertEquals(ExampleAuthenticationHandler.class.getName(), span(browser.get("/login.do"), "handler"));
		browser.post("/login.do", "Username", "alice", "Password", "secret");
		// its logoutPath parameter names the page after logout
		browser.get("/logout.jsp");
		// The client follows redirects, so the last URI is where logout led.
		assertTrue(browser.last.uri().getPath().endsWith("/booking.do"));

		String handler = ExampleServer.context.getInitParameter("authenticationHandler");
		// An unknown class name makes the server fall back to DefaultAuthenticationHandler. After
		// logout it shows its own page, not the configured path.
		ExampleServer.context.setInitParameter("authenticationHandler", "com.melsania.example.NoSuchHandler?logoutPath=/booking.do");
		try
		{
			browser = new Browser();
			assertEquals("com.melsania.security.DefaultAuthenticationHandler", span(browser.get("/login.do"), "handler"));
			assertTrue(browser.get("/logout.jsp").contains("<h1>Logged out</h1>"));
		}
		finally
		{
			// The parameter is restored because the context is shared with the other tests.
			ExampleServer.context.setInitParameter("authenticationHandler", handler);
		}
	}

	@Test
	public void pagesAreAuthorisedByGroup() throws Exception
	{
		Browser bob = login("bob", "secret");
		// The page reports the group, operation, resource and edit right it found for this user.
		String page = bob.get("/protected.do");
		assertEquals("users", span(page, "group"));
		assertEquals("view", span(page, "operation"));
		assertEquals("/Example/Pages", span(page, "resource"));
		assertEquals("false", span(page, "edit"));
		// The region parameter extends the resource path. This user may view north but not south.
		assertEquals("/Example/Reports/north", span(bob.get("/report.do?region=north"), "resource"));
		assertTrue(bob.get("/report.do?region=south").contains("<h1>Not authorised</h1>"));

		// admins hold view and edit on the resource above
		page = login("alice", "secret").get("/protected.do");
		assertEquals("admins", span(page, "group"));
		assertEquals("true", span(page, "edit"));

		// A user without view on the pages resource is refused.
		assertTrue(login("erin", "secret").get("/protected.do").contains("<h1>Not authorised</h1>"));
	}
}
