package com.melsania.example;

import com.melsania.security.DefaultAuthenticationHandler;

import javax.servlet.http.HttpServletRequest;

/**
 * The default login handler, which after logout sends the user to the page that its logoutPath
 * parameter names.
 */
public class ExampleAuthenticationHandler extends DefaultAuthenticationHandler
{
	public String logout(HttpServletRequest request)
	{
		super.logout(request);
		return getParameter("logoutPath");
	}
}
