package com.melsania.security.jar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

public class JarDigester {
  protected MessageDigest sha1, md5;

  public JarDigester() throws NoSuchAlgorithmException {
    sha1 = MessageDigest.getInstance("SHA1");
    md5 = MessageDigest.getInstance("MD5");
  }

  /** Load the Manifest from the jar file. */
  protected Manifest getManifest(JarFile jarfile) 
  throws IOException {
    JarEntry manifest = jarfile.getJarEntry("META-INF/MANIFEST.MF");
    if (manifest==null) {
      Enumeration entries = jarfile.entries();
      while (entries.hasMoreElements()) {
	manifest = (JarEntry)entries.nextElement();
	if ("META-INF/MANIFEST.MF".equalsIgnoreCase(manifest.getName())) break;
	manifest = null;
      }
    }

    Manifest m = new Manifest();
    if (manifest!=null)
      m.read(jarfile.getInputStream(manifest));
    return m;
  }

  protected byte[] serialise(JarFile jarfile, ZipEntry entry)
  throws IOException {
    int size = (int)entry.getSize();
    byte[] data = new byte[size];
    InputStream istr = jarfile.getInputStream(entry);
    int off = 0;
    while (off<size) off += istr.read(data, off, size-off);
    return data;
  }

  /** This function reads the manifest file as a byte array (as opposed to a Manifest object).
   * This is required in order to verify the digest of the manifest file entirely as a sequence
   * of bytes. */
  protected byte[] getSerialisedManifest(JarFile jarfile)
  throws IOException {
    JarEntry manifest = jarfile.getJarEntry("META-INF/MANIFEST.MF");
    if (manifest==null) return null;
    return serialise(jarfile, manifest);
  }

  /** Clean up the manifest to ensure it is consistant with the contents of the jar file.  Any entries in the manifest
    that do not represent files within the jar file are removed. */
  protected Map cleanManifest(Manifest m, JarFile jarfile)
  throws IOException {
    Map attrs = m.getEntries();
    Iterator keys = attrs.keySet().iterator();
    while (keys.hasNext()) {
      String name = (String)keys.next();
      if (jarfile.getEntry(name)==null)
	keys.remove();
    }
    return attrs;
  }

  protected Map initManifest(Manifest manifest, JarFile jarfile)
  throws IOException {
    Map attrs;
    if (manifest.getEntries().size()>0) attrs = cleanManifest(manifest, jarfile);
    else {
      Attributes mainattrs = manifest.getMainAttributes();
      mainattrs.putValue(Attributes.Name.MANIFEST_VERSION.toString(), "1.0");
      mainattrs.putValue("Created-By", "MelsaNia Technologies ltd.");
      attrs = manifest.getEntries();
    }
    return attrs;
  }

  /** Write the manifest out as a byte array. */
  protected byte[] serialiseManifest(Manifest manifest) throws IOException {
    ByteArrayOutputStream ostr = new ByteArrayOutputStream();
    manifest.write(ostr);
    ostr.flush();
    ostr.close();
    return ostr.toByteArray();
  }



  /** Update the message digest with data from an InputStream */
  protected void digest(InputStream istr) throws IOException {
    byte[] buff = new byte[2048];
    int x = 0;
    while ((x=istr.read(buff))>0) {
      sha1.update(buff, 0, x);
      md5.update(buff, 0, x);
    }
    istr.close();
  }


  /** Pass each entry in the jar file to digestManifestEntry. */
  protected void digestManifest(Manifest manifest, JarFile jarfile, Map attrs) throws IOException {
    Enumeration entries = jarfile.entries();
    while (entries.hasMoreElements()) {
      JarEntry entry = (JarEntry)entries.nextElement();
      digestManifestEntry(manifest, jarfile, entry, attrs);
    }
  }

  /** Return true, and process the manifest entry, if required.  Return false to skip. */
  protected boolean digestManifestEntry(Manifest manifest, JarFile jarfile, JarEntry entry, Map attrs) throws IOException {
    String name = entry.getName();
    if (name.toUpperCase().startsWith("META-INF")) return false;
    if (entry.isDirectory()) return false;
    digest(jarfile.getInputStream(entry));
    return true;
  }
}
