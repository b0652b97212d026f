package com.melsania.security;

import static org.junit.Assert.*;

import com.melsania.utils.DateUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/** Password login against the policy file: failures, lock-out, disabled accounts, expiry, new passwords. */
public class FileSecurityBeanTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private TestSecurityBean bean(String usersAttributes) throws Exception
	{
		return TestSecurityBean.create(tmp.getRoot(), usersAttributes, "");
	}

	private static boolean refused(SecurityBeanBase bean, String user, String password)
	{
		try
		{
			bean.authenticate(user, password);
			return false;
		}
		catch(SecurityException e)
		{
			return true;
		}
	}

	@Test
	public void failuresAndLastLoginAreWrittenToThePolicyFile() throws Exception
	{
		TestSecurityBean bean = bean("LoginFailLimit=\"3\"");
		assertTrue(refused(bean, "bob", "wrong"));
		assertEquals("1", bean.storedUser("bob").getAttribute("Failures"));
		assertTrue(refused(bean.reopen(), "bob", "wrong"));
		assertEquals("2", bean.storedUser("bob").getAttribute("Failures"));

		assertTrue(bean.reopen().authenticate("bob", "secret"));
		Element bob = bean.storedUser("bob");
		assertFalse(bob.hasAttribute("Failures"));
		assertNotNull(DateUtilities.parseOTADate(bob.getAttribute("LastLogin")));
		assertEquals(TestSecurityBean.digest("bob", "secret"), bob.getAttribute("Digest"));
	}

	@Test
	public void reachingLoginFailLimitLocksTheAccount() throws Exception
	{
		TestSecurityBean bean = bean("LoginFailLimit=\"2\"");
		assertTrue(refused(bean, "bob", "wrong"));
		assertTrue(refused(bean, "bob", "wrong"));
		assertTrue(refused(bean, "bob", "secret"));
		assertTrue(refused(bean.reopen(), "bob", "secret"));
		assertTrue(bean.authenticate("alice", "secret"));
	}

	@Test
	public void disableLockingKeepsTheAccountOpen() throws Exception
	{
		TestSecurityBean bean = bean("LoginFailLimit=\"1\" DisableLocking=\"true\"");
		assertTrue(refused(bean, "bob", "wrong"));
		assertTrue(refused(bean, "bob", "wrong"));
		assertTrue(bean.authenticate("bob", "secret"));
		assertFalse(bean.storedUser("bob").hasAttribute("Failures"));
	}

	@Test
	public void disabledAndUnknownUsersAreRefused() throws Exception
	{
		TestSecurityBean bean = bean("");
		assertTrue(refused(bean, "carol", "secret"));
		assertTrue(refused(bean, "nobody", "secret"));
		assertTrue(refused(bean, "it's", "secret"));
	}

	@Test
	public void passwordsOlderThanNinetyDaysExpire() throws Exception
	{
		TestSecurityBean bean = bean("");
		assertFalse(bean.validUser("dave"));
		assertTrue(bean.validUser("erin"));
		assertTrue(bean.validUser("bob"));
	}

	@Test
	public void addUserStoresThePassword() throws Exception
	{
		TestSecurityBean bean = bean("");
		bean.addUser("dave", "changed");
		Element dave = bean.storedUser("dave");
		assertEquals(TestSecurityBean.digest("dave", "changed"), dave.getAttribute("Digest"));
		assertTrue(bean.validUser("dave"));

		TestSecurityBean fresh = bean.reopen();
		assertTrue(fresh.validUser("dave"));
		assertTrue(refused(fresh, "dave", "secret"));
		assertTrue(fresh.authenticate("dave", "changed"));

		// a new user is stored beside the others and can log in
		fresh.addUser("zed", "pw");
		assertTrue(fresh.reopen().authenticate("zed", "pw"));
	}
}
