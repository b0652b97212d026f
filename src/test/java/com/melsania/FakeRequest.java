/*
 * Builds java.lang.reflect.Proxy instances whose handlers read and write this object's public
 * fields, so a test prepares state by filling the fields and checks effects by reading them. Each
 * call to context, session or request returns a new proxy over the same maps, so changes made
 * after a proxy was handed out are still visible through it.
 */
package com.melsania;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet request, session and response for tests: parameters, attributes, cookies and a session
 * in a context, kept in maps. Other methods return null, false or 0.
 */
public class FakeRequest
{
	/**
	 * Insertion order is kept, so getParameterNames enumerates names in the order param added
	 * them.
	 */
	public final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
	public final Map<String, Object> attributes = new HashMap<String, Object>();
	public final Map<String, Object> sessionAttributes = new HashMap<String, Object>();
	public final Map<String, Object> contextAttributes = new HashMap<String, Object>();
	public final List<Cookie> cookies = new ArrayList<Cookie>();
	/** Cookies added to the response. */
	public final List<Cookie> responseCookies = new ArrayList<Cookie>();
	public String contextPath = "/app";
	public String uri = "/app/page.do";
	public String query = null;
	public Locale locale = Locale.ENGLISH;

	/**
	 * Replaces any earlier values for the name and returns this, so calls can be chained.
	 */
	public FakeRequest param(String name, String... values)
	{
		parameters.put(name, values);
		return this;
	}

	/**
	 * A proxy handler cannot return null for a primitive return type, so boolean, int and long get
	 * false or zero.
	 */
	private static Object none(java.lang.reflect.Method method)
	{
		Class<?> type = method.getReturnType();
		if(type == boolean.class)
			return Boolean.FALSE;
		if(type == int.class)
			return Integer.valueOf(0);
		if(type == long.class)
			return Long.valueOf(0);
		return null;
	}

	private Object proxy(Class<?> type, java.lang.reflect.InvocationHandler handler)
	{
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, handler);
	}

	public ServletContext context()
	{
		return (ServletContext) proxy(ServletContext.class, (p, m, a) -> {
			switch(m.getName())
			{
			case "getAttribute": return contextAttributes.get(a[0]);
			case "setAttribute": return contextAttributes.put((String) a[0], a[1]);
			default: return none(m);
			}
		});
	}

	public HttpSession session()
	{
		return (HttpSession) proxy(HttpSession.class, (p, m, a) -> {
			switch(m.getName())
			{
			case "getAttribute": return sessionAttributes.get(a[0]);
			// A null value removes the attribute, as the servlet rules require of setAttribute.
			case "setAttribute": return a[1] == null ? sessionAttributes.remove(a[0]) : sessionAttributes.put((String) a[0], a[1]);
			case "removeAttribute": return sessionAttributes.remove(a[0]);
			// Gives a fresh context proxy over the shared contextAttributes map.
			case "getServletContext": return context();
			case "getId": return "session";
			case "isNew": return false;
			// Only clears the attributes; the session proxy keeps answering afterwards.
			case "invalidate": sessionAttributes.clear(); return null;
			default: return none(m);
			}
		});
	}

	public HttpServletRequest request()
	{
		return (HttpServletRequest) proxy(HttpServletRequest.class, (p, m, a) -> {
			switch(m.getName())
			{
			// Gives the first value, or null when the name was never set.
			case "getParameter": return parameters.containsKey(a[0]) ? parameters.get(a[0])[0] : null;
			case "getParameterValues": return parameters.get(a[0]);
			case "getParameterNames": return Collections.enumeration(parameters.keySet());
			// The live map is returned, so later param calls show through it.
			case "getParameterMap": return parameters;
			case "getAttribute": return attributes.get(a[0]);
			case "setAttribute": return attributes.put((String) a[0], a[1]);
			case "removeAttribute": return attributes.remove(a[0]);
			// Returns a session whatever the create argument is, so it is never null.
			case "getSession": return session();
			case "getCookies": return cookies.toArray(new Cookie[cookies.size()]);
			case "getContextPath": return contextPath;
			case "getRequestURI": return uri;
			// Built from a fixed host and the URI; the query string is not part of it.
			case "getRequestURL": return new StringBuffer("http://localhost" + uri);
			case "getQueryString": return query;
			case "getLocale": return locale;
			default: return none(m);
			}
		});
	}

	public HttpServletResponse response()
	{
		return (HttpServletResponse) proxy(HttpServletResponse.class, (p, m, a) -> {
			// Only addCookie is recorded; every call still returns the default from none.
			if(m.getName().equals("addCookie"))
				responseCookies.add((Cookie) a[0]);
			return none(m);
		});
	}
}
