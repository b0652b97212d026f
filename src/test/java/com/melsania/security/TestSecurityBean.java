package com.melsania.security;

import com.melsania.utils.DOMUtilities;
import com.melsania.utils.DateUtilities;
import com.melsania.utils.HexCoder;
import com.melsania.xpath.MelsaNiaXPathAPI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * A FileSecurityBean on a config folder written by {@link #create}: users alice (admins), bob
 * (users), carol (users, disabled), dave (users, password changed 91 days ago) and erin
 * (users, 89 days ago), all with the password "secret"; resources /App (admins view,edit), /App/Pages
 * (users view), /App/Reports/north (users view), /App/Reports/south.
 */
public class TestSecurityBean extends FileSecurityBean
{
	final File root;

	TestSecurityBean(File root)
	{
		this.root = root;
	}

	protected String getConfigRoot()
	{
		return root.getPath() + File.separator;
	}

	void loadKeystore(HttpServletRequest request, File p12) throws Exception
	{
		loadKeystore(request, "PKCS12", p12.getPath(), "admin", "admin".toCharArray());
	}

	static String digest(String user, String password) throws Exception
	{
		return HexCoder.encode(MessageDigest.getInstance("SHA-1").digest((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
	}

	private static String user(String name, String extra) throws Exception
	{
		return "<User Name=\"" + name + "\" Digest=\"" + digest(name, "secret") + "\" " + extra + "/>";
	}

	private static String daysAgo(int days)
	{
		return "Updated=\"" + DateUtilities.serializeDate(new Date(System.currentTimeMillis() - days * 86400000L)) + "\"";
	}

	/** Writes the config folder and returns an initialised bean on it. */
	static TestSecurityBean create(File dir, String usersAttributes, String keystores) throws Exception
	{
		write(dir, "SystemResources.xml", "<SystemResources>"
			+ "<Action URL=\"/pages.do\" Operation=\"view\" Resource=\"/App/Pages\"/>"
			+ "<Action URL=\"/edit.do\" Operation=\"edit\" Resource=\"/App/Pages\"/>"
			+ "<Action URL=\"/report.do\" Operation=\"view\" Resource=\"/App/Reports/{region}\"/></SystemResources>");
		write(dir, "SecurityPolicy.xml", "<SecurityPolicy><Resources><Resource Name=\"App\">"
			+ "<Access Group=\"admins\" Permission=\"view,edit\"/>"
			+ "<Resource Name=\"Pages\"><Access Group=\"users\" Permission=\"view\"/></Resource>"
			+ "<Resource Name=\"Reports\"><Resource Name=\"north\"><Access Group=\"users\" Permission=\"view\"/></Resource>"
			+ "<Resource Name=\"south\"/></Resource></Resource></Resources>"
			+ "<Users " + usersAttributes + ">" + user("alice", "") + user("bob", "") + user("carol", "Disabled=\"true\"")
			+ user("dave", daysAgo(91)) + user("erin", daysAgo(89)) + "</Users>"
			+ "<Groups><Group Name=\"admins\"><User Name=\"alice\"/></Group><Group Name=\"users\"><User Name=\"bob\"/>"
			+ "<User Name=\"carol\"/><User Name=\"dave\"/><User Name=\"erin\"/></Group></Groups>"
			+ "<Keystores>" + keystores + "</Keystores></SecurityPolicy>");
		return new TestSecurityBean(dir).reopen();
	}

	static void write(File dir, String name, String text) throws Exception
	{
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** A new bean reading the folder again. */
	TestSecurityBean reopen()
	{
		TestSecurityBean bean = new TestSecurityBean(root);
		bean.initialise("/app");
		return bean;
	}

	/** The user's element as SecurityPolicy.xml now holds it. */
	Element storedUser(String name) throws Exception
	{
		return (Element) MelsaNiaXPathAPI.selectSingleNode(DOMUtilities.parse(new File(root, "SecurityPolicy.xml")),
			"/SecurityPolicy/Users/User[@Name='" + name + "']");
	}
}
