package com.melsania.security;

import static org.junit.Assert.*;

import com.melsania.FakeRequest;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Choosing the login handler, and password login with expiry and reset through the default handler. */
public class AuthenticationHandlerTest
{
	public static class Handler extends DefaultAuthenticationHandler
	{
		public String getParameter(String name)
		{
			return super.getParameter(name);
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private TestSecurityBean bean;
	private FakeRequest r = new FakeRequest();
	private DefaultAuthenticationHandler handler = new DefaultAuthenticationHandler();

	@Before
	public void setUp() throws Exception
	{
		bean = TestSecurityBean.create(tmp.getRoot(), "", "");
		r.contextAttributes.put("securityBean", bean);
		String xsl = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" id=\"";
		TestSecurityBean.write(tmp.getRoot(), "Login/DefaultLoginPanel.xsl", xsl + "default\"/>");
		TestSecurityBean.write(tmp.getRoot(), "Login/UpdatePasswordPanel.xsl", xsl + "update\"/>");
	}

	private String panel()
	{
		return handler.getLoginPanelStylesheet(r.request(), tmp.getRoot().getPath()).getDocumentElement().getAttribute("id");
	}

	private Exception loginFails()
	{
		try
		{
			handler.authenticate(r.request());
			return null;
		}
		catch(Exception e)
		{
			return e;
		}
	}

	@Test
	public void handlerClassAndParametersComeFromTheUrl()
	{
		AuthenticationHandler h = AuthenticationHandlerBase.getHandler(Handler.class.getName() + "?a=1&b=x%20y");
		assertEquals(Handler.class, h.getClass());
		assertEquals("1", ((Handler) h).getParameter("a"));
		assertEquals("x y", ((Handler) h).getParameter("b"));

		assertEquals(DefaultAuthenticationHandler.class, AuthenticationHandlerBase.getHandler("no.such.Handler?a=1").getClass());
		assertEquals(DefaultAuthenticationHandler.class, AuthenticationHandlerBase.getHandler("").getClass());
		assertEquals(DefaultAuthenticationHandler.class, AuthenticationHandlerBase.getHandler("java.lang.String").getClass());
	}

	@Test
	public void loginAgainstTheSecurityBean() throws Exception
	{
		r.param("Username", "bob").param("Password", "secret");
		assertTrue(handler.authenticate(r.request()));
		assertEquals("bob", handler.getUsername());
		assertEquals("default", panel());

		r.param("Password", "wrong");
		assertTrue(loginFails() instanceof SecurityException);
		assertNull(handler.getUsername());
	}

	@Test
	public void expiredPasswordMustBeReset() throws Exception
	{
		r.param("Username", "dave").param("Password", "secret");
		assertTrue(loginFails() instanceof SecurityException);
		assertEquals("true", r.sessionAttributes.get("ResetPassword"));
		assertEquals("update", panel());

		r.param("NewPassword", "first").param("ConPassword", "second");
		assertNotNull(loginFails());
		assertEquals("true", r.sessionAttributes.get("ResetPassword"));

		r.param("ConPassword", "first");
		assertTrue(handler.authenticate(r.request()));
		assertEquals("dave", handler.getUsername());
		assertNull(r.sessionAttributes.get("ResetPassword"));
		assertEquals("default", panel());

		TestSecurityBean fresh = bean.reopen();
		assertTrue(fresh.authenticate("dave", "first"));
		assertTrue(fresh.validUser("dave"));
	}
}
