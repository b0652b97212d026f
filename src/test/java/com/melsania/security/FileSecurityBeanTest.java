/*
 * Tests password login and policy saving in FileSecurityBean through TestSecurityBean. Each test
 * writes a new policy folder in a temporary directory, with the given attributes placed in the
 * Users element, and then calls authenticate, validUser, setSecurityPolicy or addUser. It checks
 * the result, the exception, or SecurityPolicy.xml as read back from disk through storedUser. A
 * helper turns a SecurityException into true, so a refused login can be asserted in one line.
 */
package com.melsania.security;

import static org.junit.Assert.*;

import com.melsania.utils.DOMUtilities;
import com.melsania.xpath.MelsaNiaXPathAPI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Password login against the policy file: failures cleared, DisableLocking, unknown users, expiry, a namespaced policy. */
public class FileSecurityBeanTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The text is placed as it stands inside the <Users> start tag, for example
	 * LoginFailLimit="3". The empty third argument leaves the Keystores element with no children.
	 */
	private TestSecurityBean bean(String usersAttributes) throws Exception
	{
		return TestSecurityBean.create(tmp.getRoot(), usersAttributes, "");
	}

	/**
	 * A normal return counts as not refused, whether authenticate answers true or false. Any
	 * exception other than SecurityException propagates and fails the test.
	 */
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
	public void loginBelowTheLimitClearsTheFailures() throws Exception
	{
		TestSecurityBean bean = bean("LoginFailLimit=\"3\"");
		assertTrue(refused(bean, "bob", "wrong"));
		// One wrong password out of a limit of 3 is stored on the user element as Failures="1".
		assertEquals("1", bean.storedUser("bob").getAttribute("Failures"));
		assertTrue(bean.authenticate("bob", "secret"));
		// The correct login removes the attribute altogether rather than writing zero.
		assertFalse(bean.storedUser("bob").hasAttribute("Failures"));
	}

	@Test
	public void disableLockingKeepsTheAccountOpen() throws Exception
	{
		// With a limit of 1 the second failure would reach the limit, but DisableLocking still
		// lets the third, correct attempt succeed.
		TestSecurityBean bean = bean("LoginFailLimit=\"1\" DisableLocking=\"true\"");
		assertTrue(refused(bean, "bob", "wrong"));
		assertTrue(refused(bean, "bob", "wrong"));
		assertTrue(bean.authenticate("bob", "secret"));
		assertFalse(bean.storedUser("bob").hasAttribute("Failures"));
	}

	@Test
	public void unknownUsersAreRefused() throws Exception
	{
		TestSecurityBean bean = bean("");
		assertTrue(refused(bean, "nobody", "secret"));
		// The name contains an apostrophe, the same quote character storedUser uses around names
		// in its XPath. The login must still end in a SecurityException.
		assertTrue(refused(bean, "it's", "secret"));
	}

	@Test
	public void passwordsOlderThanNinetyDaysExpire() throws Exception
	{
		TestSecurityBean bean = bean("");
		// dave's Updated date is 91 days back and erin's is 89. bob has no Updated attribute and
		// stays valid.
		assertFalse(bean.validUser("dave"));
		assertTrue(bean.validUser("erin"));
		assertTrue(bean.validUser("bob"));
	}

	@Test
	public void policyThatCannotBeWrittenIsReported() throws Exception
	{
		TestSecurityBean bean = bean("");
		File policy = new File(bean.root, "SecurityPolicy.xml");
		// Replacing the file with a directory of the same name makes every write to that path
		// fail.
		policy.delete();
		policy.mkdir();
		try
		{
			// Both the policy save and addUser's password save must report the write failure as
			// SecurityException. The empty catch blocks are the passing path.
			bean.setSecurityPolicy(bean.getSecurityPolicy("/app"));
			fail("policy not written, but no error");
		}
		catch(SecurityException e)
		{
		}
		try
		{
			bean.addUser("bob", "changed");
			fail("password not written, but no error");
		}
		catch(SecurityException e)
		{
		}
	}

	@Test
	public void policyInTheSecurityNamespaceLogsInAndAddsUsers() throws Exception
	{
		TestSecurityBean bean = bean("");
		File policy = new File(bean.root, "SecurityPolicy.xml");
		String xml = new String(Files.readAllBytes(policy.toPath()), StandardCharsets.UTF_8);
		// Declaring a default namespace on the root moves every element of the file into
		// SecurityBeanBase.NAMESPACE. reopen then reads the file with a new bean.
		TestSecurityBean.write(bean.root, policy.getName(),
			xml.replace("<SecurityPolicy>", "<SecurityPolicy xmlns=\"" + SecurityBeanBase.NAMESPACE + "\">"));
		bean = bean.reopen();
		assertTrue(bean.authenticate("bob", "secret"));

		bean.addUser("zed", "pw");
		assertTrue(bean.reopen().authenticate("zed", "pw"));
		// The check confirms that a fresh bean can log the new user in and that the file holds
		// exactly one User element named zed.
		assertEquals(1, MelsaNiaXPathAPI.selectNodeList(DOMUtilities.parse(policy), "//User[@Name='zed']").getLength());
	}
}
