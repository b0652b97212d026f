/*
 * Builds the two files that sign a jar from a manifest that already holds per-entry digests. The
 * constructor serialises that manifest as the bytes to store as MANIFEST.MF. It then rewrites the
 * same Manifest object into signature file content: a digest of the whole manifest in the main
 * attributes and, for each section, a digest of that section's bytes. Block signs the bytes
 * produced by write and wraps the signature and the certificate chain in a PKCS7 structure. The
 * caller's manifest is changed in place.
 */
package com.melsania.security.jar;

import com.melsania.utils.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;
import sun.security.util.ManifestDigester;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertInfo;

public class SignatureFile {

  public static class Block {
    private PKCS7 block;
    private String filename;
	public Block(SignatureFile signaturefile, PrivateKey key, X509Certificate[] chain) 
	throws NoSuchAlgorithmException, InvalidKeyException, IOException, SignatureException, CertificateException {
	  // An RSA key gives SHA256withRSA and a file named META-INF/base.RSA, a DSA key gives
	  // SHA256withDSA and .DSA, and any other key type throws.
	  String signalg = getSignatureAlgorithm(key);
	  String hashalg = getDigestAlgorithm(key);
	  String algorithm = (hashalg+"with"+signalg);

	  // generate the signature block file name
	  filename = "META-INF/"+signaturefile.getBaseName()+"."+signalg;

	  Signature signer = Signature.getInstance(algorithm);
	  signer.initSign(key);
	  ByteArrayOutputStream bostr = new ByteArrayOutputStream();
	  // The signed bytes come from a fresh write of the signature file, so the manifest must not
	  // change between building this block and writing the .SF entry, or the stored file will no
	  // longer match the signature.
	  signaturefile.write(bostr);
	  signer.update(bostr.toByteArray());

	  byte[] signature = signer.sign();

	  // chain[0] must be the certificate of the signing key. Its issuer name and serial number
	  // identify the signer, and the whole chain is embedded in the block.
	  X509Certificate cert = chain[0];
	  X500Name principal = getPrincipal(cert);
	  SignerInfo info = new SignerInfo(principal, cert.getSerialNumber(), AlgorithmId.get(hashalg), AlgorithmId.get(signalg), signature);
	 
	  AlgorithmId[] algids = new AlgorithmId[]{AlgorithmId.get(hashalg)};
	  SignerInfo[] infos = new SignerInfo[] {info};
	  // The content is null, so the block carries a detached signature over the .SF file rather
	  // than the file itself.
	  ContentInfo contentinfo = new ContentInfo(ContentInfo.DATA_OID, null);
	  block = new PKCS7(algids, contentinfo, chain, infos);
	}

	private X500Name getPrincipal(X509Certificate cert)
	throws CertificateException, IOException {
	  Principal principal = cert.getIssuerDN();
      // An issuer principal that is not already an X500Name is rebuilt from the encoded
      // to-be-signed part of the certificate.
      if (principal instanceof X500Name) return (X500Name)principal;
      else { // take the issuer name from the encoded certificate
		X509CertInfo tbsCert = new X509CertInfo(cert.getTBSCertificate());
		return (X500Name)tbsCert.get("issuer.dname");
	  }
	}

	private String getSignatureAlgorithm(PrivateKey key) 
	throws NoSuchAlgorithmException {
	  if (key instanceof RSAPrivateKey) return "RSA";
	  if (key instanceof DSAPrivateKey) return "DSA";
	  throw new NoSuchAlgorithmException("Private key must be either RSA or DSA!");
	}

	private String getDigestAlgorithm(PrivateKey key)
	throws NoSuchAlgorithmException {
	  if (key instanceof RSAPrivateKey) return "SHA256";
	  if (key instanceof DSAPrivateKey) return "SHA256";
	  throw new NoSuchAlgorithmException("Private key must be either RSA or DSA!");
	}

	public void write(OutputStream ostr) 
	throws IOException {
	  block.encodeSignedData(ostr);
	}

	public String getMetaName() {return filename;}

  }


  private Manifest manifest;
  private byte[] serialised;
  private String filename;

  public SignatureFile(MessageDigest digest, Manifest manifest, String filename) 
  throws IOException, NoSuchAlgorithmException {
    this.manifest = manifest;
	this.filename = filename;
    // The manifest is serialised before any attribute below is added, so the stored bytes exclude
    // the signature attributes and are exactly the bytes digested next.
    this.serialised = serialiseManifest(manifest);

    ManifestDigester manfDigest = new ManifestDigester(serialised);
    Attributes mainattrs = manifest.getMainAttributes();

    mainattrs.putValue(Attributes.Name.SIGNATURE_VERSION.toString(), "1.0");
    mainattrs.putValue("Created-By", "MelsaNia Technologies ltd.");

    {
      // With the digest that JarDigester creates as SHA1, this attribute is named
      // SHA1-Digest-Manifest.
      String mname = digest.getAlgorithm()+"-Digest-Manifest";
      byte[] digestval = manfDigest.manifestDigest(digest);
      String value = Base64.encode(digestval);
      mainattrs.putValue(mname, value);
    }

    Map attrs = manifest.getEntries();
    Iterator keys = manifest.getEntries().entrySet().iterator();
    while (keys.hasNext()) {
      Map.Entry mapentry = (Map.Entry)keys.next();
      String name = (String)mapentry.getKey();
      // Sections not found in the serialised bytes keep their original digest attributes in the
      // signature file.
      ManifestDigester.Entry entry = manfDigest.get(name, true);
      if (entry==null) continue;
      Attributes attr = new Attributes();
	  String aname = digest.getAlgorithm()+"-Digest";
	  byte[] adigest = entry.digest(digest);
	  String avalue = Base64.encode(adigest);
	  attr.putValue(aname, avalue);
	  // put only replaces the value of a key already in the map, so the entry-set iteration stays
	  // valid.
	  attrs.put(name, attr);	  
    }
  }

  private byte[] serialiseManifest(Manifest manifest) throws IOException {
    ByteArrayOutputStream ostr = new ByteArrayOutputStream();
    manifest.write(ostr);
    ostr.flush();
    ostr.close();
    return ostr.toByteArray();
  }

  public byte[] getSerialisedManifest() {return serialised;}

  public void write(OutputStream ostr)
  throws IOException {
    manifest.write(ostr);
  }

  public String getBaseName() {return filename;}
  /**
   * getBaseName also names the block file, so base X gives META-INF/X.SF beside META-INF/X.RSA or
   * X.DSA.
   */
  public String getMetaName() {return "META-INF/"+filename+".SF";}

  public Block generateBlock(PrivateKey key, X509Certificate[] chain)
  throws NoSuchAlgorithmException, InvalidKeyException, IOException, SignatureException, CertificateException {
    return new Block(this, key, chain);
  }
}
