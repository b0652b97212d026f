/*
 * Checks that every non-META-INF file entry in a jar is signed by a signer whose certificates
 * reach one of the configured trusted certificates. verify first reads every entry so that JarFile
 * attaches its code signers. For each entry it then keeps the signer certificates that form an
 * unbroken signing path, and accepts the entry if any of them equals, or is signed by, a trusted
 * certificate. The first entry that fails ends verification with an exception.
 */
package com.melsania.security.jar;

import com.melsania.security.X509CertificateParser;

import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

public class JarVerifier {
  private X509Certificate[] trusted;

  private final Logger cat = Logger.getLogger(JarVerifier.class); 
  /**
   * The debug flag is read once at construction, so a later change to the log level does not
   * switch these debug messages on or off.
   */
  private final boolean debug = cat.isDebugEnabled();

  public JarVerifier(X509Certificate trusted[]) {
    this.trusted = trusted;
  }


  public void verify(JarFile jarfile) 
  throws Exception {
    if (trusted==null||trusted.length==0) 
      throw new Exception("No trusted certificates configured.");

    // Read every entry fully so that its certificates become available
    Enumeration entries = jarfile.entries();
    while (entries.hasMoreElements()) {
      JarEntry entry = (JarEntry)entries.nextElement();
      InputStream istr = jarfile.getInputStream(entry);
      byte[] buff = new byte[1024];
      while (istr.read(buff,0,buff.length)>0);
      istr.close();
    }

    entries = jarfile.entries();
    while (entries.hasMoreElements()) {
      JarEntry entry = (JarEntry)entries.nextElement();
      String name = entry.getName();
      if (name.toUpperCase().startsWith("META-INF") || entry.isDirectory()) continue;
      
      CodeSigner[] signers = entry.getCodeSigners();
      if (signers==null)
	throw new Exception("JAR entry "+name+" is not signed!");

      // Only each signer's certificate and the certificates that sign it in turn count, so a
      // trusted certificate merely carried in the signature block proves nothing.
      List chained = new ArrayList();
      for (int s=0; s<signers.length; s++) {
	// For a path of leaf, intermediate and root where the intermediate's key does not verify the
	// leaf, only the leaf is kept, and the leaf must itself match or be signed by a trusted
	// certificate.
	List path = signers[s].getSignerCertPath().getCertificates();
	chained.add(path.get(0));
	for (int i=1; i<path.size(); i++) {
	  try {((Certificate)path.get(i-1)).verify(((Certificate)path.get(i)).getPublicKey());}
	  catch (Throwable t) {break;}
	  chained.add(path.get(i));
	}
      }
      Certificate[] certs = (Certificate[])chained.toArray(new Certificate[chained.size()]);

      boolean verified = false;
      verify: for (int i=0; i<certs.length; i++) {
	for (int a=0; a<trusted.length; a++) {
	  // An entry passes on an exact match with a trusted certificate or on a certificate signed
	  // directly by a trusted key. A failed verify just moves on to the next trusted certificate.
	  if (certs[i].equals(trusted[a])) {verified=true; break verify;}
	  try {
	    certs[i].verify(trusted[a].getPublicKey());
	    verified = true;
	    break verify;
	  }
	  catch (Throwable t){if (debug) cat.debug("Unable to verify JAR file using certificate "+trusted[a].getSubjectDN().getName());}
	}
      }
      if (!verified)
	throw new Exception("No valid signature for "+name);
    }
  }


  /**
   * Trusts the certificate chain loaded from the credential file named by the first three
   * arguments, and verifies the jar named by the fourth.
   */
  public static void main(String args[]) {
    try {
      String filename = args[0];
      String username = args[1];
      String password = args[2];
      X509CertificateParser parser = new X509CertificateParser(filename, username, password);
      X509Certificate chain[] = parser.getCertificateChain();

      JarVerifier verifier = new JarVerifier(chain);
	
      JarFile jar = new JarFile(args[3]);
      try {
        verifier.verify(jar);
      }
      finally {jar.close();}
    }
    catch (Throwable t) {t.printStackTrace();}
  }

}
