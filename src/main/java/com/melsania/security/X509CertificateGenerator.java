/*
 * Creates X.509 v3 certificates, each with a freshly generated key pair, either self-signed or
 * signed by an issuer key, and packs the result into a key store. A constructor sets the issuer
 * and an optional chain and registers the BouncyCastle provider, after which setBasicConstraints
 * and overrideIssuerValidation adjust how later certificates are built. generate checks the
 * issuer, creates the subject key pair and certificate, and keeps both in fields that
 * getCertificate, getPrivateKey and getKeyStore read, so generate must run before those. A
 * generate call that passes the issuer check clears both fields before building new ones.
 */
package com.melsania.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509KeyUsage;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class X509CertificateGenerator {
    /**
     * The logger is shared by all instances and is used only for debug tracing of the issuer
     * checks.
     */
    private static Logger cat = Logger.getLogger(X509CertificateGenerator.class);
    /**
     * Read once when the class loads, so turning on debug logging later does not produce the
     * issuer-check messages.
     */
    private static boolean debug = cat.isDebugEnabled();
    /**
     * Its subject becomes the issuer name of each generated certificate; null means the
     * certificate names itself as issuer.
     */
    private X509Certificate issuer;
    /**
     * Ordered from the issuer upward: validateIssuer reads position i as the CA depth above the
     * new certificate, and getKeyStore appends the whole array after the new certificate.
     */
    private X509Certificate[] chain;
    /**
     * When set, it signs the new certificate; when null, the new subject key signs it instead.
     */
    private PrivateKey issuerKey;
    private X509Certificate certificate;
    private PrivateKey subjectKey;
    /**
     * The flag, the path length and the criticality set by setBasicConstraints; a chainLength of
     * -1 means no basic constraints extension and no keyCertSign bit.
     */
    private boolean ca = false;
    private int chainLength = -1;
    /**
     * One flag marks both the basic constraints and the key usage extensions as critical.
     */
    private boolean critical = false;
    private boolean overrideIssuerValidation = false;

    /**
     * The array must have at least one entry, since its first entry is taken as the issuer.
     */
    public X509CertificateGenerator(X509Certificate[] chain, PrivateKey key) {
        addProvider();
        this.chain = chain;
        this.issuer = chain[0];
        this.issuerKey = key;
    }

    /**
     * With no chain, getKeyStore stores a two-entry chain of the new certificate and this issuer.
     */
    public X509CertificateGenerator(X509Certificate issuer, PrivateKey key) {
        addProvider();
        this.issuer = issuer;
        this.issuerKey = key;
        this.chain = null;
    }

    /**
     * With no issuer and no key, generate produces a self-signed certificate.
     */
    public X509CertificateGenerator() {
        addProvider();
        this.issuer = null;
        this.issuerKey = null;
        this.chain = null;
    }

    /**
     * Stays on for every later generate call; nothing clears it.
     */
    public void overrideIssuerValidation() {
        this.overrideIssuerValidation = true;
    }

    /**
     * Runs only when both issuer and key are set, and throws CertificateException for an issuer
     * whose critical extensions forbid signing or for a chain entry whose path length is too
     * short.
     */
    private void validateIssuer() throws CertificateException {
        if(this.issuer != null && this.issuerKey != null) {
            Set criticalExtensions = this.issuer.getCriticalExtensionOIDs();
            StringBuffer buf;
            if(criticalExtensions != null) {
                // 2.5.29.19 = basic constraints
                if(criticalExtensions.contains("2.5.29.19")) {
                    // getBasicConstraints gives -1 for a certificate that is not a CA, so a
                    // critical basic constraints extension marking it as an end entity rejects the
                    // issuer.
                    int max = this.issuer.getBasicConstraints();
                    if(max < 0) {
                        buf = new StringBuffer();
                        buf.append("Issuer certificate [");
                        buf.append(this.issuer.getSubjectDN().toString());
                        buf.append("] has basic constraints prevents it from being used to sign new certificates!");
                        throw new CertificateException(buf.toString());
                    }

                    if(debug) {
                        cat.debug("Certificate [" + this.issuer.getSubjectDN() + "] chain depth=0, max=" + max);
                    }
                } else if(debug) {
                    cat.debug("Certificate [" + this.issuer.getSubjectDN() + "] does not have critical basic constraints!");
                }

                // 2.5.29.15 = key usage, 2.5.29.37 = extended key usage
                if(criticalExtensions.contains("2.5.29.15") && criticalExtensions.contains("2.5.29.37")) {
                    boolean[] usage = this.issuer.getKeyUsage();
                    if(usage != null) {
                        // index 5 = keyCertSign
                        if(usage.length < 6 || !usage[5]) {
                            buf = new StringBuffer();
                            buf.append("Issuer certificate ");
                            buf.append(this.issuer.getSubjectDN().toString());
                            buf.append("] is not allowed to use its key to sign certificates.");
                            throw new CertificateException(buf.toString());
                        }
                    } else if(debug) {
                        cat.debug("Certificate [" + this.issuer.getSubjectDN().toString() + "] has no key constraints.");
                    }
                } else if(debug) {
                    cat.debug("Certificate [" + this.issuer.getSubjectDN().toString() + "] has no critical key constraints.");
                }
            }

            // The loop starts at position 0, so the issuer's path length is checked again here
            // against zero.
            if(this.chain != null) {
                for(int i = 0; i < this.chain.length; ++i) {
                    criticalExtensions = this.chain[i].getCriticalExtensionOIDs();
                    if(criticalExtensions != null) {
                        if(criticalExtensions.contains("2.5.29.19")) {
                            int max = this.chain[i].getBasicConstraints();
                            // For example a certificate at position 2 with a path length of 1
                            // allows only one CA below it, so 1 < 2 rejects the chain.
                            if(max < i) {
                                buf = new StringBuffer();
                                buf.append("Certificate chain is too deep! Certificate [");
                                buf.append(this.chain[i].getSubjectDN().toString());
                                buf.append("] in position ");
                                buf.append(i);
                                buf.append(" in certificate chain has a maximum chain depth of ");
                                buf.append(max);
                                throw new CertificateException(buf.toString());
                            }

                            if(debug) {
                                cat.debug("Certificate [" + this.chain[i].getSubjectDN() + "] chain depth=" + i + ", max=" + max);
                            }
                        } else if(debug) {
                            cat.debug("Certificate [" + this.chain[i].getSubjectDN() + "] does not have critical basic constraints!");
                        }
                    }
                }
            }

        }
    }

    /**
     * Checks by provider name so that creating many generators registers BouncyCastle only once in
     * the JVM; addProvider appends it after the providers already installed.
     */
    private static void addProvider() throws SecurityException {
        BouncyCastleProvider provider = new BouncyCastleProvider();
        String name = provider.getName();
        if(Security.getProvider(name) == null) {
            Security.addProvider(provider);
        }

    }

    /**
     * A fresh SecureRandom seeds each pair; size is the key length, e.g. 2048 bits for RSA.
     */
    public static KeyPair getKeyPair(String algorithm, int size) throws NoSuchAlgorithmException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance(algorithm);
        gen.initialize(size, new SecureRandom());
        return gen.generateKeyPair();
    }

    /**
     * For example (true, 0, true) adds a critical basic constraints extension with path length 0
     * and the keyCertSign bit, while (false, 5, true) discards the 5 and adds neither.
     */
    public void setBasicConstraints(boolean ca, int chainLength, boolean critical) {
        if(!ca) {
            chainLength = -1;
        }

        this.ca = ca;
        this.chainLength = chainLength;
        this.critical = critical;
    }

    /**
     * months sets the validity from now. algorithm names both the key pair type and the signature,
     * e.g. "RSA" gives "SHA256withRSA". Issuer checks run first unless overrideIssuerValidation was
     * called, so a rejected issuer generates no key.
     */
    public void generate(String dname, int months, String algorithm, int size) throws Exception {
        // The check runs before the result fields are cleared, so a rejected issuer leaves any
        // earlier certificate and key in place.
        if(!this.overrideIssuerValidation) {
            this.validateIssuer();
        }

        this.certificate = null;
        this.subjectKey = null;
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        // The serial is the current time in milliseconds.
        gen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        gen.setSubjectDN(new X509Name(dname));
        if(this.issuer != null) {
            // Copying the issuer's own subject principal makes the new issuer name match the
            // issuer certificate's subject as encoded there.
            gen.setIssuerDN(PrincipalUtil.getSubjectX509Principal(this.issuer));
        } else {
            // no issuer: self-signed
            gen.setIssuerDN(new X509Name(dname));
        }

        // The signature algorithm follows the subject key type, so when an issuer key signs, that
        // key must also suit SHA256with plus the given algorithm.
        gen.setSignatureAlgorithm("SHA256with" + algorithm);
        KeyPair pair = getKeyPair(algorithm, size);
        this.subjectKey = pair.getPrivate();
        gen.setPublicKey(pair.getPublic());
        // For example, a start of 31 January plus 1 month gives an end of 28 or 29 February, since
        // Calendar clamps the day to the month's length.
        Calendar date = Calendar.getInstance();
        gen.setNotBefore(date.getTime());
        date.add(Calendar.MONTH, months);
        gen.setNotAfter(date.getTime());
        // Every certificate gets these five usages; keyCertSign is added only for a CA.
        int usage = 0;
        usage |= X509KeyUsage.digitalSignature;
        usage |= X509KeyUsage.nonRepudiation;
        usage |= X509KeyUsage.dataEncipherment;
        usage |= X509KeyUsage.keyEncipherment;
        usage |= X509KeyUsage.keyAgreement;
        // Stays -1 unless setBasicConstraints was called with ca true, so by default no basic
        // constraints extension is written.
        if(this.chainLength > -1) {
            gen.addExtension(X509Extensions.BasicConstraints, this.critical, new BasicConstraints(this.chainLength));
            usage |= X509KeyUsage.keyCertSign;
        }

        gen.addExtension(X509Extensions.KeyUsage, this.critical, new X509KeyUsage(usage));
        // Signing with the issuer key makes the certificate chain to the issuer; otherwise the new
        // key signs its own certificate.
        if(this.issuerKey != null) {
            this.certificate = gen.generateX509Certificate(this.issuerKey);
        } else {
            this.certificate = gen.generateX509Certificate(this.subjectKey);
        }

    }

    /**
     * Re-encodes the BouncyCastle object to DER and parses it with the default X.509 factory, so
     * the result is whichever provider's certificate class comes first in the provider list.
     */
    private X509Certificate convert(X509CertificateObject bcCert) throws CertificateException {
        byte[] certder = bcCert.getEncoded();
        ByteArrayInputStream certstr = new ByteArrayInputStream(certder);
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return (X509Certificate)factory.generateCertificate(certstr);
    }

    /**
     * DER-encodes the to-be-signed structure and returns the raw signature bytes. The digest is
     * always SHA-256, combined with the key's own algorithm.
     */
    private byte[] sign(TBSCertificateStructure tbs, PrivateKey signKey) throws Exception {
        ByteArrayOutputStream ostr = new ByteArrayOutputStream();
        DEROutputStream derstr = new DEROutputStream(ostr);
        derstr.writeObject(tbs);
        // Flushing before toByteArray makes sure every DER byte written is in the buffer that gets
        // signed.
        derstr.flush();
        Signature sig = Signature.getInstance("SHA256with" + signKey.getAlgorithm());
        sig.initSign(signKey, new SecureRandom());
        sig.update(ostr.toByteArray());
        return sig.sign();
    }

    public X509Certificate getCertificate() {
        return this.certificate;
    }

    public PrivateKey getPrivateKey() {
        return this.subjectKey;
    }

    /**
     * Requires a prior generate call, since the entry uses the certificate and subject key that it
     * stores.
     */
    public KeyStore getKeyStore(String type, String alias, String password) throws Exception {
        KeyStore store = KeyStore.getInstance(type);
        // Loading with null creates an empty store, which KeyStore requires before any entry can
        // be set.
        store.load(null, null);
        X509Certificate[] chain;
        // The new certificate comes first and the supplied chain follows in its own order, so
        // chain[0], the issuer, ends up at position 1.
        if(this.chain != null) {
            chain = new X509Certificate[this.chain.length + 1];
            chain[0] = this.certificate;

            for(int i = 0; i < this.chain.length; ++i) {
                chain[i + 1] = this.chain[i];
            }
        } else if(this.issuer != null) {
            chain = new X509Certificate[2];
            chain[0] = this.certificate;
            chain[1] = this.issuer;
            store.setKeyEntry(alias, this.subjectKey, password.toCharArray(), chain);
        } else {
            chain = new X509Certificate[1];
            chain[0] = this.certificate;
        }

        // This password protects the key entry only; the store's own password is given later, when
        // it is written.
        store.setKeyEntry(alias, this.subjectKey, password.toCharArray(), chain);
        return store;
    }

    /**
     * Writes a self-signed RSA 2048 certificate valid for 24 months, with its key, to a PKCS12
     * file, using the same password for the entry and the file.
     */
    public static void main(String[] args) {
        try {
            X509CertificateGenerator gen = new X509CertificateGenerator();
            gen.generate("cn=xDistributor,o=Example Organisation,c=IE", 24, "RSA", 2048);
            KeyStore store = gen.getKeyStore("PKCS12", "admin", "admin");
            FileOutputStream out = new FileOutputStream("xdistributor.p12");
            try {
                store.store(out, "admin".toCharArray());
            } finally {
                out.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }
}
