/*
 * Tests X509CertificateGenerator and X509CertificateParser, both through their main methods with
 * console output captured and by direct calls. generate deletes xdistributor.p12 in the working
 * directory and recreates it with the generator. It runs once for this class and is also called by
 * JarToolsTest, which shares P12 and run. Tests check the generated key and self-signed
 * certificate, the path-length check when issuing under a CA chain, and the parser's XML-style
 * output for a keystore, a DER certificate, a keystore with two entries and a wrong password.
 */
package com.melsania.security;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The certificate generator and parser tools, and issuing under a CA chain. */
public class X509ToolsTest
{
	/**
	 * Resolved against the JVM's working directory when the class loads.
	 */
	static final File P12 = new File("xdistributor.p12").getAbsoluteFile();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the tool; returns what it wrote to System.out and System.err, without log4j's notes. */
	static String run(Runnable tool)
	{
		// Keeping the real streams lets the finally block restore them even when the tool throws.
		// Otherwise later test output would keep going into the buffer.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// One auto-flushing stream serves both out and err, so their text lands in the buffer in
		// the order written.
		PrintStream capture = new PrintStream(buf, true);
		System.setOut(capture);
		System.setErr(capture);
		try
		{
			tool.run();
		}
		finally
		{
			System.setOut(out);
			System.setErr(err);
		}
		// (?m) lets ^ match at each line start, and \R? also removes a last line that has no line
		// break. For example, "log4j:WARN x\nok\n" becomes "ok\n".
		return buf.toString().replaceAll("(?m)^log4j:.*\\R?", "");
	}

	@BeforeClass
	public static void generate()
	{
		// Deleting first means the tests check the file this run wrote. The empty-output assertion
		// means the generator printed nothing.
		P12.delete();
		assertEquals("", run(() -> X509CertificateGenerator.main(new String[0])));
	}

	@Test
	public void generatorWritesASelfSignedAdminKeystore() throws Exception
	{
		KeyStore store = KeyStore.getInstance("PKCS12");
		try(InputStream in = new FileInputStream(P12))
		{
			store.load(in, "admin".toCharArray());
		}
		// Both the key alias and the key password are "admin".
		RSAPrivateKey key = (RSAPrivateKey) store.getKey("admin", "admin".toCharArray());
		assertEquals(2048, key.getModulus().bitLength());
		X509Certificate cert = (X509Certificate) store.getCertificate("admin");
		// getName returns comma-separated RFC 2253 parts, one of which must be CN=xDistributor.
		assertTrue(Arrays.asList(cert.getSubjectX500Principal().getName().split(",")).contains("CN=xDistributor"));
		assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
		assertEquals("SHA256withRSA", cert.getSigAlgName());
		// verify throws if the certificate was not signed by its own key, which proves it is
		// self-signed along with the issuer check above.
		cert.verify(cert.getPublicKey());
	}

	@Test
	public void caChainIsCheckedWhenIssuing() throws Exception
	{
		X509CertificateGenerator root = new X509CertificateGenerator();
		// Root and CA get the same constraints; the value 0 read back from the CA below shows the
		// resulting path length.
		root.setBasicConstraints(true, 0, true);
		root.generate("cn=Root", 12, "RSA", 1024);
		X509CertificateGenerator ca = new X509CertificateGenerator(root.getCertificate(), root.getPrivateKey());
		ca.setBasicConstraints(true, 0, true);
		ca.generate("cn=CA", 12, "RSA", 1024);
		X509Certificate caCert = ca.getCertificate();
		// verify throws unless the root's key signed the CA certificate.
		caCert.verify(root.getCertificate().getPublicKey());
		assertEquals(root.getCertificate().getSubjectX500Principal(), caCert.getIssuerX500Principal());
		assertEquals(0, caCert.getBasicConstraints());

		// Under the root's path length of 0, no CA may sit below the root. caCert is a CA, so
		// issuing a leaf through it must fail.
		X509CertificateGenerator leaf = new X509CertificateGenerator(new X509Certificate[]{caCert, root.getCertificate()}, ca.getPrivateKey());
		try
		{
			leaf.generate("cn=Leaf", 12, "RSA", 1024);
			fail("root with path length 0 allowed a second CA below it");
		}
		catch(CertificateException e)
		{
			// Only the message prefix is fixed, so the text after it may change.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Certificate chain is too deep"));
		}
		// A failed generate leaves no certificate behind.
		assertNull(leaf.getCertificate());
	}

	@Test
	public void parserDescribesKeystoresAndCertificates() throws Exception
	{
		// Three arguments: keystore path, alias and password.
		String p12 = run(() -> X509CertificateParser.main(new String[]{P12.getPath(), "admin", "admin"}));
		assertTrue(p12, p12.contains("<CommonName>xDistributor</CommonName>"));
		assertTrue(p12, p12.contains("<PrivateKey Algorithm=\"RSA\" Size=\"2048\"/>"));

		File cer = tmp.newFile("admin.cer");
		KeyStore store = KeyStore.getInstance("PKCS12");
		try(InputStream in = new FileInputStream(P12))
		{
			store.load(in, "admin".toCharArray());
		}
		// The admin certificate is written as raw DER bytes to a .cer file.
		Files.write(cer.toPath(), store.getCertificate("admin").getEncoded());
		// For a certificate file the parser gets two arguments. Its output must show CA="false"
		// and no private key.
		String cert = run(() -> X509CertificateParser.main(new String[]{cer.getPath(), "admin"}));
		assertTrue(cert, cert.contains("<CommonName>xDistributor</CommonName>"));
		assertTrue(cert, cert.contains("<BasicConstraints CA=\"false\""));
		assertFalse(cert, cert.contains("PrivateKey"));

		// with no alias every entry is read, the trusted certificate's entry last
		X509CertificateGenerator trusted = new X509CertificateGenerator();
		trusted.generate("cn=Trusted", 12, "RSA", 1024);
		// A trusted-certificate entry is added next to the admin key entry, and the store is saved
		// under the same password.
		store.setCertificateEntry("trusted", trusted.getCertificate());
		File both = tmp.newFile("both.p12");
		try(OutputStream out = new FileOutputStream(both))
		{
			store.store(out, "admin".toCharArray());
		}
		String all = run(() -> X509CertificateParser.main(new String[]{both.getPath(), "admin"}));
		assertTrue(all, all.contains("<CommonName>Trusted</CommonName>"));

		// A wrong password must print the exception with its stack frames (tab-prefixed "at "
		// lines) and no Keystore output at all.
		String wrong = run(() -> X509CertificateParser.main(new String[]{P12.getPath(), "admin", "wrong"}));
		assertTrue(wrong, wrong.contains("Exception") && wrong.contains("\tat "));
		assertFalse(wrong, wrong.contains("<Keystore"));
	}
}
