/*
 * Tests the JarSigner and JarVerifier tools and classes against the keystore that X509ToolsTest
 * creates. Class setup zips an unsigned in.jar holding a directory entry and two text entries,
 * then signs it once into out.jar with the command-line signer. Tests read out.jar directly and
 * run the command-line verifier on the signed, unsigned and tampered jars. Other tests sign
 * in-process with a DSA key and with a signer certificate the keystore key never signed. Console
 * output is captured through X509ToolsTest.run, and an empty string means the tool succeeded.
 */
package com.melsania.security;

import static org.junit.Assert.*;

import com.melsania.security.jar.JarSigner;
import com.melsania.security.jar.JarVerifier;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import sun.security.pkcs.PKCS7;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The JAR signer and verifier tools on the generator's keystore. */
public class JarToolsTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * These are static because sign runs once for the class: in is the unsigned jar and out its
	 * signed copy.
	 */
	private static File in, out;

	/**
	 * Arguments alternate between entry name and content. The pair "dir/", "" makes a directory
	 * entry, and an odd count would fail on the last name.
	 */
	private static void zip(File file, String... namesAndTexts) throws Exception
	{
		try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file)))
		{
			for(int i = 0; i < namesAndTexts.length; i += 2)
			{
				zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
			}
		}
	}

	/**
	 * The arguments are keystore path, alias "admin", password "admin", then the files. For
	 * example, tool(true, "in.jar", "out.jar") calls JarSigner.main with [p12, admin, admin,
	 * in.jar, out.jar].
	 */
	private static String tool(boolean sign, String... files)
	{
		String[] args = new String[3 + files.length];
		args[0] = X509ToolsTest.P12.getPath();
		args[1] = args[2] = "admin";
		System.arraycopy(files, 0, args, 3, files.length);
		return X509ToolsTest.run(() -> {
			if(sign)
				JarSigner.main(args);
			else
				JarVerifier.main(args);
		});
	}

	@BeforeClass
	public static void sign() throws Exception
	{
		// Called directly because X509ToolsTest's @BeforeClass runs only for that class. It
		// recreates the keystore file before anything is signed.
		X509ToolsTest.generate();
		in = tmp.newFile("in.jar");
		out = tmp.newFile("out.jar");
		zip(in, "dir/", "", "a.txt", "alpha", "dir/b.txt", "beta");
		// An empty capture means the signer printed nothing, neither output nor a stack trace.
		assertEquals("", tool(true, in.getPath(), out.getPath()));
	}

	@Test
	public void signerAddsSignatureFilesAndDigests() throws Exception
	{
		try(JarFile jar = new JarFile(out))
		{
			// The signature files are named after the alias in upper case.
			assertNotNull(jar.getEntry("META-INF/ADMIN.SF"));
			assertNotNull(jar.getEntry("META-INF/ADMIN.RSA"));
			PKCS7 block = new PKCS7(jar.getInputStream(jar.getEntry("META-INF/ADMIN.RSA")).readAllBytes());
			// The PKCS#7 block is checked for a SHA-256 digest, while the manifest checks below
			// expect SHA-1 digests per entry.
			assertEquals("SHA-256", block.getSignerInfos()[0].getDigestAlgorithmId().getName());
			Manifest manifest = jar.getManifest();
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			// Each manifest entry's value is the Base64 of the SHA-1 of the entry's raw bytes,
			// here the bytes of "alpha".
			assertEquals(Base64.getEncoder().encodeToString(sha1.digest("alpha".getBytes("UTF-8"))),
				manifest.getAttributes("a.txt").getValue("SHA1-Digest"));
			assertEquals(Base64.getEncoder().encodeToString(sha1.digest("beta".getBytes("UTF-8"))),
				manifest.getAttributes("dir/b.txt").getValue("SHA1-Digest"));
		}
	}

	@Test
	public void verifierAcceptsOnlyIntactSignedJars() throws Exception
	{
		assertEquals("", tool(false, out.getPath()));

		String unsigned = tool(false, in.getPath());
		// The unsigned jar's message names a.txt, the first file entry written.
		assertTrue(unsigned, unsigned.contains("JAR entry a.txt is not signed!"));

		File changed = tmp.newFile("changed.jar");
		// Every entry of the signed jar is copied byte for byte except a.txt, which becomes
		// "omega". The manifest and signature files therefore still describe the old content.
		try(ZipFile signed = new ZipFile(out); ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(changed)))
		{
			for(Enumeration<? extends ZipEntry> e = signed.entries(); e.hasMoreElements();)
			{
				String name = e.nextElement().getName();
				zip.putNextEntry(new ZipEntry(name));
				zip.write(name.equals("a.txt") ? "omega".getBytes("UTF-8") : signed.getInputStream(signed.getEntry(name)).readAllBytes());
			}
		}
		String error = tool(false, changed.getPath());
		// The verifier's output must name both the exception type and the changed entry.
		assertTrue(error, error.contains("SecurityException") && error.contains("a.txt"));
	}

	@Test
	public void dsaKeysSignToo() throws Exception
	{
		X509CertificateGenerator dsa = new X509CertificateGenerator();
		// Makes a self-signed DSA 2048 certificate that serves as a one-element chain.
		dsa.generate("cn=Dsa", 12, "DSA", 2048);
		X509Certificate[] chain = {dsa.getCertificate()};
		File signed = tmp.newFile("dsa.jar");
		// as in the tools, without the generator's provider, which signs with any digest
		Security.removeProvider("BC");
		try(JarFile source = new JarFile(in); FileOutputStream target = new FileOutputStream(signed))
		{
			new JarSigner(dsa.getPrivateKey(), chain, "dsa").sign(source, target);
		}
		try(JarFile jar = new JarFile(signed))
		{
			// The test has no assertion here, so it passes only if verify returns without
			// throwing.
			new JarVerifier(chain).verify(jar);
		}
	}

	@Test
	public void verifierRefusesASignerThatTheTrustedCertificateDidNotSign() throws Exception
	{
		// a certificate naming the keystore's certificate as its issuer, signed with another key
		X509Certificate admin = new X509CertificateParser(X509ToolsTest.P12.getPath(), "admin", "admin").getCertificateChain()[0];
		X509CertificateGenerator otherKey = new X509CertificateGenerator();
		// This key is unrelated to the admin certificate's key.
		otherKey.generate("cn=Other", 12, "RSA", 1024);
		// The signer certificate names the admin certificate as issuer but is signed with the
		// other key. Its signature therefore cannot be checked with the admin public key.
		X509CertificateGenerator signer = new X509CertificateGenerator(admin, otherKey.getPrivateKey());
		signer.generate("cn=Signer", 12, "RSA", 1024);
		File signed = tmp.newFile("signer.jar");
		try(JarFile source = new JarFile(in); FileOutputStream target = new FileOutputStream(signed))
		{
			// Admin follows the signer in the chain, so the chain looks complete by issuer name
			// alone.
			new JarSigner(signer.getPrivateKey(), new X509Certificate[]{signer.getCertificate(), admin}, "signer").sign(source, target);
		}
		String error = tool(false, signed.getPath());
		// The expected refusal names the first signed entry.
		assertTrue(error, error.contains("No valid signature for a.txt"));
	}
}
