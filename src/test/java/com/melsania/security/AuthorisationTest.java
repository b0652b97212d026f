/*
 * Each test builds a TestSecurityBean in a fresh temporary folder and asks it whether users,
 * groups or requests may reach page URLs or perform operations on resource paths. The assertions
 * spell out the expected grants: group users may view /App/Pages and its children but not edit
 * them, admins may edit /App/Reports/south, and paths outside /App are denied.
 */
package com.melsania.security;

import static org.junit.Assert.*;

import com.melsania.FakeRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Access to URLs, operations and resources by group, as the policy's resource tree grants it. */
public class AuthorisationTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private TestSecurityBean bean;

	@Before
	public void setUp() throws Exception
	{
		// Created per test, so grants and session state never carry over between tests.
		bean = TestSecurityBean.create(tmp.getRoot(), "", "");
	}

	private FakeRequest request(String page)
	{
		FakeRequest r = new FakeRequest();
		// Placed under FakeRequest's default context path /app, so the bean sees the page as
		// /page.
		r.uri = "/app/" + page;
		return r;
	}

	/**
	 * Asks as user "someone"; the region parameter is added only when one is given.
	 */
	private boolean url(String page, String region, String... groups)
	{
		FakeRequest r = request(page);
		if(region != null)
			r.param("region", region);
		return bean.authorise("someone", groups, r.request());
	}

	@Test
	public void urlsWithoutAnActionAreOpenAndParameterValuesStayLiterals() throws Exception
	{
		assertTrue(url("other.do", null, "guests"));
		// The quoted value must be matched as a plain region name, so it matches nothing and
		// access is denied.
		assertFalse(url("report.do", "x' or '1'='1", "users"));
	}

	@Test
	public void withoutGroupsTheUsersPolicyGroupsCount() throws Exception
	{
		assertTrue(bean.authorise("bob", (String[]) null, request("pages.do").request()));
		assertFalse(bean.authorise("bob", (String[]) null, request("edit.do").request()));
		assertTrue(bean.authorise("alice", new String[0], request("edit.do").request()));
	}

	@Test
	public void nobodyLoggedInAndUsersOutsideThePolicyAreDenied() throws Exception
	{
		FakeRequest anonymous = request("pages.do");
		assertFalse(bean.authorise("/pages.do", anonymous.request()));
		assertFalse(bean.authorise("view", "/App/Pages", anonymous.request()));
		// A session reporting a completed login is not enough when the user is unknown to the
		// policy.
		anonymous.sessionAttributes.put("xRezLoginStatus", "complete");
		anonymous.sessionAttributes.put("xRezLoginUsername", "zed");
		assertFalse(bean.authorise("/pages.do", anonymous.request()));
		assertFalse(bean.authorise("zed", null, "view", "/App/Pages"));
	}

	@Test
	public void operationOnResource() throws Exception
	{
		String[] users = {"users"};
		assertTrue(bean.authorise("x", users, "view", "/App/Pages"));
		assertFalse(bean.authorise("x", users, "edit", "/App/Pages"));
		// A child path not named in the policy takes the grant of its parent.
		assertTrue(bean.authorise("x", users, "view", "/App/Pages/Unlisted"));
		assertFalse(bean.authorise("x", users, "view", "/App/Reports/south"));
		assertTrue(bean.authorise("x", new String[]{"admins"}, "edit", "/App/Reports/south"));
		assertFalse(bean.authorise("x", users, "view", "/Other"));
		assertTrue(bean.authorise("erin", null, "view", "/App/Reports/north"));
		// This overload takes the resource before the operation.
		assertTrue(bean.authorise(new Certificate("x", users), "/App/Pages", "view"));
	}

	@Test
	public void staticAuthoriseFillsResourceParametersFromTheBoundRequest() throws Exception
	{
		FakeRequest r = request("page.do").param("region", "north");
		r.contextAttributes.put("securityBean", bean);
		r.sessionAttributes.put("xRezLoginStatus", "complete");
		r.sessionAttributes.put("xRezLoginUsername", "bob");
		r.sessionAttributes.put("xRezLoginGroups", new String[]{"users"});
		// Binding lets the static authorise read the session and parameters; the finally unbinds
		// it so later tests start without a request.
		SecurityBeanBase.bindRequest(r.request());
		try
		{
			assertTrue(SecurityBeanBase.authorise("view", "/App/Reports/{region}"));
			// The proxy reads the live parameter map, so {region} now resolves to south and the
			// grant is lost.
			r.param("region", "south");
			assertFalse(SecurityBeanBase.authorise("view", "/App/Reports/{region}"));
		}
		finally
		{
			SecurityBeanBase.bindRequest(null);
		}
	}
}
