/*
 * Two self-signed RSA key pairs are made once for the class, along with a PKCS12 file holding the
 * signer's key and a DER file holding its certificate. The tests sign Certificates, round-trip
 * them through toString and DOMUtilities.parse, and check verify against arrays of trusted
 * certificates. The last test drives the same flow through a TestSecurityBean with a keystore
 * loaded into the session.
 */
package com.melsania.security;

import static org.junit.Assert.*;

import com.melsania.FakeRequest;
import com.melsania.utils.DOMUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Signed user certificates: XML round trip, tampering, trust, and the security bean's keystore and trust list. */
public class CertificateTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static X509CertificateGenerator signer, other;
	private static File p12, cer;

	private static X509CertificateGenerator generate(String dname) throws Exception
	{
		X509CertificateGenerator gen = new X509CertificateGenerator();
		gen.generate(dname, 12, "RSA", 1024);
		return gen;
	}

	@BeforeClass
	public static void keys() throws Exception
	{
		signer = generate("cn=Signer");
		other = generate("cn=Other");
		p12 = tmp.newFile("signer.p12");
		try(OutputStream out = new FileOutputStream(p12))
		{
			// the signer's key is the keystore's second entry
			KeyStore store = other.getKeyStore("PKCS12", "other", "admin");
			// The certificate created later must verify against the signer alone, so the bean has
			// to find this entry rather than take the first one.
			store.setKeyEntry("admin", signer.getPrivateKey(), "admin".toCharArray(), trust(signer));
			store.store(out, "admin".toCharArray());
		}
		cer = tmp.newFile("signer.cer");
		// getEncoded gives the DER bytes that the CERT keystore entry reads.
		Files.write(cer.toPath(), signer.getCertificate().getEncoded());
	}

	private static Certificate parse(String xml) throws Exception
	{
		return new Certificate(DOMUtilities.parse(xml).getDocumentElement());
	}

	private static X509Certificate[] trust(X509CertificateGenerator gen)
	{
		return new X509Certificate[]{gen.getCertificate()};
	}

	@Test
	public void signedCertificateSurvivesXmlAndDetectsChanges() throws Exception
	{
		Certificate cert = new Certificate("alice", new String[]{"users", "admins"});
		cert.sign(signer.getPrivateKey(), signer.getCertificate());
		String xml = cert.toString();

		Certificate back = parse(xml);
		assertEquals("alice", back.getUsername());
		assertArrayEquals(new String[]{"users", "admins"}, back.getGroups());
		assertTrue(back.verify(trust(signer)));
		assertFalse(parse(xml).verify(trust(other)));
		// Renaming the user, changing a group, and moving text between fields must each break the
		// signature.
		assertFalse(parse(xml.replace("\"alice\"", "\"mallory\"")).verify(trust(signer)));
		assertFalse(parse(xml.replace("\"users\"", "\"root\"")).verify(trust(signer)));
		// "alice" with "users" and "aliceusers" with "" join to the same text, so this passes only
		// when the fields are signed separately.
		assertFalse(parse(xml.replace("\"alice\"", "\"aliceusers\"").replace("\"users\"", "\"\"")).verify(trust(signer)));

		// A non-ASCII name with null groups; the swapped name has the same five characters and the
		// same UTF-8 length, so only the content differs.
		Certificate greek = new Certificate("Σοφία", null);
		greek.sign(signer.getPrivateKey(), signer.getCertificate());
		assertTrue(parse(greek.toString()).verify(trust(signer)));
		assertFalse(parse(greek.toString().replace("Σοφία", "Ζωήαα")).verify(trust(signer)));
	}

	@Test
	public void certificateSignedByAKeyIssuedByATrustedCertificateVerifies() throws Exception
	{
		X509CertificateGenerator ca = new X509CertificateGenerator();
		// Marks this certificate as a CA so it can issue the leaf below.
		ca.setBasicConstraints(true, 1, true);
		ca.generate("cn=CA", 12, "RSA", 1024);
		X509CertificateGenerator leaf = new X509CertificateGenerator(ca.getCertificate(), ca.getPrivateKey());
		leaf.generate("cn=Leaf", 12, "RSA", 1024);

		Certificate cert = new Certificate("bob", null);
		cert.sign(leaf.getPrivateKey(), leaf.getCertificate());
		// Trusting only the issuing CA must still accept a signature made with the leaf's key.
		assertTrue(parse(cert.toString()).verify(trust(ca)));
		assertFalse(parse(cert.toString()).verify(trust(other)));
	}

	@Test
	public void securityBeanSignsAndValidatesWithTheSessionKeystore() throws Exception
	{
		String keystores = "<Keystore Type=\"PKCS12\" File=\"ignored.p12\"/><Keystore Type=\"CERT\" File=\"" + cer.getAbsolutePath() + "\"/>";
		TestSecurityBean bean = TestSecurityBean.create(tmp.newFolder(), "", keystores);
		assertArrayEquals(trust(signer), bean.getTrustedCertificates());

		FakeRequest r = new FakeRequest();
		// The keys are loaded into this request's session; hasPrivateKey asks the same request.
		bean.loadKeystore(r.request(), p12);
		assertTrue(bean.hasPrivateKey(r.request()));
		// createCertificate takes its username and groups from these session attributes.
		r.sessionAttributes.put("xRezLoginUsername", "alice");
		r.sessionAttributes.put("xRezLoginGroups", new String[]{"admins"});
		Certificate cert = bean.createCertificate(r.request());
		assertEquals("alice", cert.getUsername());

		Certificate back = parse(cert.toString());
		assertTrue(bean.validate(r.request(), back));
		assertTrue(bean.authenticate(r.request(), back));
		assertTrue(back.verify(bean.getTrustedCertificates()));

		// A separate request whose session has no keystore: no certificate can be created, and a
		// validly signed one is rejected.
		FakeRequest stranger = new FakeRequest();
		stranger.sessionAttributes.put("xRezLoginUsername", "alice");
		assertNull(bean.createCertificate(stranger.request()));
		assertFalse(bean.validate(stranger.request(), back));
	}
}
