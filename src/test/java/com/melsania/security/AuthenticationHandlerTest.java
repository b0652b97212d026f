/*
 * Checks that an empty handler URL makes getHandler fall back to DefaultAuthenticationHandler.
 */
package com.melsania.security;

import static org.junit.Assert.*;

import org.junit.Test;

/** Choosing the login handler. */
public class AuthenticationHandlerTest
{
	@Test
	public void emptyHandlerUrlGivesTheDefaultHandler()
	{
		assertEquals(DefaultAuthenticationHandler.class, AuthenticationHandlerBase.getHandler("").getClass());
	}
}
