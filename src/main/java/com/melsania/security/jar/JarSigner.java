/*
 * Signs a jar by rebuilding it. JarDigester prepares the manifest, digestManifest walks the
 * entries, and this class's digestManifestEntry records a SHA1 and an MD5 digest for each signable
 * entry. SignatureFile then turns that manifest into the signature file and its PKCS7 block, and
 * sign writes the new archive and closes the input JarFile. The sha1 and md5 digests inherited
 * from JarDigester are shared state, so calls to sign on one instance must not overlap.
 */
package com.melsania.security.jar;

import com.melsania.security.X509CertificateParser;
import com.melsania.utils.Base64;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class JarSigner 
extends JarDigester {

  private PrivateKey key;
  /**
   * SignatureFile.Block takes chain[0] as the signing certificate, so the array must hold at least
   * one certificate.
   */
  private X509Certificate chain[];
  /**
   * sign upper-cases the alias to name the META-INF signature files; for example, alias dev gives
   * META-INF/DEV.SF.
   */
  private String alias;

  public JarSigner(PrivateKey key, X509Certificate chain[], String alias)
  throws NoSuchAlgorithmException {
    super();
    this.key = key;
    this.chain = chain;
    this.alias = alias;
  }

  protected boolean digestManifestEntry(Manifest manifest, JarFile jarfile, JarEntry entry, Map attrs) 
  throws IOException {
    // The superclass returns true only after feeding a non-META-INF, non-directory entry through
    // both digests. The digest() calls below finish and reset each digest, so the next entry
    // starts from an empty state.
    if (super.digestManifestEntry(manifest, jarfile, entry, attrs)) {
      String name = entry.getName();
      Attributes attr = manifest.getAttributes(name);
      // attrs is the manifest's own entries map, so a section added here is later visible through
      // manifest.getAttributes. An existing section keeps its other attributes and has its digest
      // values overwritten.
      if (attr==null) {
	attr = new Attributes();
	attrs.put(name, attr);
      }
      attr.putValue("SHA1-Digest", Base64.encode(sha1.digest()));
      attr.putValue("MD5-Digest", Base64.encode(md5.digest()));
      return true;
    }
    return false;
  }

  private void copyJarEntry(JarEntry entry, JarFile jarfile, JarOutputStream jostr) 
  throws IOException {
    jostr.putNextEntry(entry);
    byte[] buff = new byte[2048];
    int c = 0;
    InputStream istr = jarfile.getInputStream(entry);
    while ((c=istr.read(buff))>0) jostr.write(buff, 0, c);
    istr.close();
    jostr.closeEntry();
  }


  public void sign(JarFile jarfile, OutputStream ostr) 
  throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, IOException, CertificateException {

    Manifest manifest = getManifest(jarfile);
    Map attrs = initManifest(manifest, jarfile);

    digestManifest(manifest, jarfile, attrs);
    // This runs after every entry has been digested, so sha1 has just been reset and can be reused
    // here. The constructor also rewrites manifest in place into the signature file content.
    SignatureFile sigfile = new SignatureFile(sha1, manifest, alias.toUpperCase());
    SignatureFile.Block sigblock = sigfile.generateBlock(key, chain);

    JarOutputStream jar = new JarOutputStream(ostr);
    // The manifest is written first, from the bytes SignatureFile serialised before it changed the
    // manifest, because readers such as JarInputStream expect it at the start of the archive.
    JarEntry jarentry = new JarEntry("META-INF/MANIFEST.MF");
    jar.putNextEntry(jarentry);
    jar.write(sigfile.getSerialisedManifest());
    jar.closeEntry();

    jar.putNextEntry(new JarEntry(sigfile.getMetaName()));
    sigfile.write(jar);
    jar.closeEntry();

    jar.putNextEntry(new JarEntry(sigblock.getMetaName()));
    sigblock.write(jar);
    jar.closeEntry();

    // Add all the other meta entries...
    Enumeration entries = jarfile.entries();
    while (entries.hasMoreElements()) {
      JarEntry entry = (JarEntry)entries.nextElement();
      String name = entry.getName();
      // The original manifest and any signature files with the new names are skipped, since the
      // entries written above replace them.
      if (name.startsWith("META-INF") &&
          !name.equalsIgnoreCase("META-INF/MANIFEST.MF") &&
          !name.equalsIgnoreCase(sigfile.getMetaName()) &&
          !name.equalsIgnoreCase(sigblock.getMetaName()))
      copyJarEntry(entry, jarfile, jar);
    }

    entries = jarfile.entries();
    while (entries.hasMoreElements()) {
      JarEntry entry = (JarEntry)entries.nextElement();
      String name = entry.getName();

      // Every remaining entry, directories included, is copied byte for byte after the META-INF
      // entries.
      if (name.startsWith("META-INF")) continue;
      copyJarEntry(entry, jarfile, jar);
    }
    jar.flush();
    jar.finish();
    jarfile.close();
  }


  /**
   * The arguments are a credential file, user name, password, input jar and output jar. The user
   * name also becomes the signature alias, and any failure is only printed.
   */
  public static void main(String args[]) {
    try {
      String filename = args[0];
      String username = args[1];
      String password = args[2];
      X509CertificateParser parser = new X509CertificateParser(filename, username, password);

      X509Certificate chain[] = parser.getCertificateChain();
      PrivateKey key = parser.getPrivateKey();	

      JarSigner signer = new JarSigner(key, chain, username);
	
      JarFile jar = new JarFile(args[3]);
      FileOutputStream ostr = new FileOutputStream(args[4]);
      try {
        signer.sign(jar, ostr);
      }
      finally {ostr.close(); jar.close();}
    }
    catch (Throwable t) {t.printStackTrace();}
  }
}
