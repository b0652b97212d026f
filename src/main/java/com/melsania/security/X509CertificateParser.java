package com.melsania.security;

import com.melsania.utils.Base64;
import com.melsania.utils.DOMUtilities;
import com.melsania.utils.HexCoder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Writer;
import java.security.Key;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class X509CertificateParser {
    /**
     * Set by every loader; a loader that fails before assigning it leaves it null.
     */
    private X509Certificate[] chain;
    /**
     * Stays null for a plain certificate file, a trusted-certificate entry or an entry with no
     * key.
     */
    private PrivateKey key;

    /**
     * The extension test is case-sensitive, so "store.P12" is not treated as PKCS12 and takes the
     * JKS-then-certificate path instead.
     */
    public X509CertificateParser(String filename, String username, String password) throws Exception {
        String ext = this.getExtension(filename);
        if(!ext.equals("p12") && !ext.equals("pfx")) {
            if(ext.equals("cer")) {
                this.parseX509(filename);
            } else {
                // unknown extension: try as a JKS keystore, then as a certificate file
                try {
                    this.parseKeystore(filename, "JKS", username, password);
                } catch (Throwable e) {
                    try {
                        this.parseX509(filename);
                    } catch (Throwable x) {
                        // The message carries both failures, so one can tell whether the file
                        // failed as a keystore, as a certificate, or as both.
                        StringBuffer buf = new StringBuffer();
                        buf.append("Unable to parse keystore or certificate stored as ");
                        buf.append(filename);
                        buf.append(" Error parsing as keystore: ");
                        buf.append(e.getMessage());
                        buf.append(", Error parsing as certificate: ");
                        buf.append(x.getMessage());
                        throw new Exception(buf.toString());
                    }
                }
            }
        } else {
            this.parseKeystore(filename, "PKCS12", username, password);
        }

    }

    /**
     * Reads one named entry, using the same password for the key.
     */
    public X509CertificateParser(KeyStore store, String alias, String password) throws Exception {
        this.parseKeystoreEntry(store, alias, password);
    }

    public X509CertificateParser(X509Certificate[] chain) {
        this.chain = chain;
    }

    public X509Certificate[] getCertificateChain() {
        return this.chain;
    }

    public PrivateKey getPrivateKey() {
        return this.key;
    }

    /**
     * Writes each certificate as its own PEM block, in chain order; a null chain writes nothing.
     */
    public void writeChain(Writer ostr) throws CertificateEncodingException, IOException {
        if(this.chain != null) {
            for(int i = 0; i < this.chain.length; ++i) {
                this.writeCert(this.chain[i], ostr);
            }

        }
    }

    private void writeCert(X509Certificate cert, Writer ostr) throws CertificateEncodingException, IOException {
        ostr.write("-----BEGIN CERTIFICATE-----\n");
        byte[] der = cert.getEncoded();
        String data = Base64.encode(der);
        int len = data.length();

        // PEM body in lines of 72 characters
        for(int pos = 0; pos < len; pos += 72) {
            int end = pos + 72;
            if(end > len) {
                end = len;
            }

            ostr.write(data.substring(pos, end));
            ostr.write('\n');
        }

        ostr.write("-----END CERTIFICATE-----\n");
    }

    /**
     * The file password also unlocks each key entry, since parseKeystoreEntry is passed the same
     * string.
     */
    private void parseKeystore(String filename, String type, String name, String password) throws Exception {
        if(password != null && password.length() != 0) {
            FileInputStream fis = null;

            try {
                fis = new FileInputStream(filename);
                KeyStore store = KeyStore.getInstance(type);
                store.load(fis, password.toCharArray());
                // Without a matching alias, every entry is read in turn; each one replaces the
                // chain, so the last alias listed decides it, while a key read from one entry
                // stays if a later entry has none.
                if(name != null && name.length() > 0 && store.containsAlias(name)) {
                    this.parseKeystoreEntry(store, name, password);
                } else {
                    Enumeration aliases = store.aliases();

                    while(aliases.hasMoreElements()) {
                        String alias = (String)aliases.nextElement();
                        this.parseKeystoreEntry(store, alias, password);
                    }
                }
            } finally {
                try {
                    if(fis != null) {
                        fis.close();
                    }
                } catch (Throwable e) {
                }

            }

        } else {
            // A null or empty password is refused before the file is opened.
            throw new Exception("Cannot open a " + type + " keystore without a password!");
        }
    }

    private void parseKeystoreEntry(KeyStore store, String alias, String password) throws Exception {
        if(!store.containsAlias(alias)) {
            throw new Exception("Keystore does not contain an entry called " + alias);
        } else {
            java.security.cert.Certificate[] chain = store.getCertificateChain(alias);
            // A trusted-certificate entry has no chain, only its certificate.
            if(chain == null) {
                chain = new java.security.cert.Certificate[]{store.getCertificate(alias)};
            }

            // Any non-X.509 entry throws partway, leaving this array partly filled with nulls.
            this.chain = new X509Certificate[chain.length];

            for(int i = 0; i < chain.length; ++i) {
                if(!(chain[i] instanceof X509Certificate)) {
                    throw new Exception("Certificate is not an X.509 certificate!");
                }

                this.chain[i] = (X509Certificate)chain[i];
            }

            // getKey returns null when the alias holds no key, and then the chain alone is kept.
            Key key = store.getKey(alias, password.toCharArray());
            if(key == null) {
                return;
            }

            if(key instanceof PrivateKey) {
                this.key = (PrivateKey)key;
            } else {
                // A secret key under the alias is rejected, since only private keys are kept.
                throw new Exception("Key is not a private key!");
            }
        }
    }

    private void parseX509(String filename) throws Exception {
        FileInputStream fis = null;
        ArrayList chain = new ArrayList();

        try {
            fis = new FileInputStream(filename);
            // generateCertificates reads every certificate in the stream, so a file holding
            // several DER or PEM certificates yields a chain in file order.
            CertificateFactory fact = CertificateFactory.getInstance("X509");
            Collection certs = fact.generateCertificates(fis);
            Iterator list = certs.iterator();

            while(list.hasNext()) {
                Object cert = list.next();
                if(cert instanceof X509Certificate) {
                    chain.add(cert);
                }
            }

            // Entries of other certificate types are dropped, and a file with no X.509 entry is
            // rejected here.
            if(chain.size() == 0) {
                throw new Exception("Certificate is not an X.509 certificate.");
            }

            this.chain = (X509Certificate[])chain.toArray(new X509Certificate[chain.size()]);
        } finally {
            try {
                if(fis != null) {
                    fis.close();
                }
            } catch (Throwable e) {
            }

        }

    }

    private String getExtension(String filename) {
        // With no dot, lastIndexOf gives -1 and substring(0) returns the whole name, e.g. "store"
        // yields "store".
        int pos = filename.lastIndexOf('.');
        return pos < -1?"":filename.substring(pos + 1);
    }

    /**
     * Certificates come first in chain order and the key element last; the chain must be set,
     * since its length is read without a null check.
     */
    public Document toDocument() throws Exception {
        Document doc = DOMUtilities.newDocument();
        Element root = doc.createElement("Keystore");
        doc.appendChild(root);

        for(int i = 0; i < this.chain.length; ++i) {
            Element cert = this.createCertificate(doc, this.chain[i]);
            root.appendChild(cert);
        }

        if(this.key != null) {
            Element key = this.createKey(doc, this.key);
            root.appendChild(key);
        }

        return doc;
    }

    /**
     * Size is the bit length of the RSA modulus or of the DSA private value x; keys of other
     * algorithms get only the Algorithm attribute.
     */
    private Element createKey(Document doc, PrivateKey key) {
        Element root = doc.createElement("PrivateKey");
        root.setAttribute("Algorithm", key.getAlgorithm());
        if(key instanceof DSAPrivateKey) {
            DSAPrivateKey dkey = (DSAPrivateKey)key;
            root.setAttribute("Size", Integer.toString(dkey.getX().bitLength()));
        } else if(key instanceof RSAPrivateKey) {
            RSAPrivateKey rkey = (RSAPrivateKey)key;
            root.setAttribute("Size", Integer.toString(rkey.getModulus().bitLength()));
        }

        return root;
    }

    /**
     * Builds Subject, Issuer, Valid and BasicConstraints children, with the raw basic constraints
     * extension bytes as hex text.
     */
    private Element createCertificate(Document doc, X509Certificate cert) {
        Element certificate = doc.createElement("Certificate");
        certificate.setAttribute("Type", "X.509");
        Element subject = doc.createElement("Subject");
        subject.setAttribute("Name", cert.getSubjectDN().getName());
        this.createPrincipal(subject, cert.getSubjectDN());
        certificate.appendChild(subject);
        Element issuer = doc.createElement("Issuer");
        issuer.setAttribute("Name", cert.getIssuerDN().getName());
        this.createPrincipal(issuer, cert.getIssuerDN());
        certificate.appendChild(issuer);
        Element valid = doc.createElement("Valid");
        valid.setAttribute("From", Certificate.serialiseTimestamp(cert.getNotBefore()));
        valid.setAttribute("To", Certificate.serialiseTimestamp(cert.getNotAfter()));
        certificate.appendChild(valid);
        Element cons = doc.createElement("BasicConstraints");
        // -1 means not a CA; any other value is the allowed path length, written as ChainLength.
        int c = cert.getBasicConstraints();
        if(c < 0) {
            cons.setAttribute("CA", "false");
        } else {
            cons.setAttribute("CA", "true");
            cons.setAttribute("ChainLength", Integer.toString(c));
        }

        cons.setAttribute("Critical", "false");
        // getExtensionValue returns the DER octet string wrapping the extension, not the bare
        // BasicConstraints value.
        byte[] der = cert.getExtensionValue("2.5.29.19");
        String data = HexCoder.encode(der);
        cons.appendChild(doc.createTextNode(data));
        // The Critical attribute starts as false and turns true only when basic constraints is
        // listed among the critical extensions.
        Set set = cert.getCriticalExtensionOIDs();
        if(set != null) {
            Iterator oids = set.iterator();

            while(oids.hasNext()) {
                String oid = (String)oids.next();
                if(oid.equals("2.5.29.19")) {
                    cons.setAttribute("Critical", "true");
                }
            }
        }

        certificate.appendChild(cons);
        return certificate;
    }

    /**
     * Only these six attributes are written, in this fixed order, and each only when the name
     * holds it; others such as an email attribute are left out.
     */
    private void createPrincipal(Element root, Principal principal) {
        Document doc = root.getOwnerDocument();
        X509CertificateParser.DNameTokenizer values = new X509CertificateParser.DNameTokenizer(principal);
        Element dname = doc.createElement("DistinguishedName");
        root.appendChild(dname);
        this.createName(dname, values, "CN", "CommonName");
        this.createName(dname, values, "O", "Organization");
        this.createName(dname, values, "OU", "OrganizationUnit");
        this.createName(dname, values, "L", "Location");
        this.createName(dname, values, "ST", "State");
        this.createName(dname, values, "C", "Country");
    }

    /**
     * Keys are looked up in upper case, matching how DNameTokenizer stores them.
     */
    private void createName(Element root, X509CertificateParser.DNameTokenizer values, String name, String display) {
        String value = values.getToken(name);
        if(value != null) {
            Document doc = root.getOwnerDocument();
            Element element = doc.createElement(display);
            Text text = doc.createTextNode(value);
            element.appendChild(text);
            root.appendChild(element);
        }
    }

    public static void main(String[] args) {
        String file = args[0];
        // With two arguments the second is the password and there is no user; with three, the user
        // is second and the password third.
        String user = args.length == 2?null:args[1];
        String pass = args.length == 2?args[1]:args[2];

        try {
            X509CertificateParser parser = new X509CertificateParser(file, user, pass);
            Document doc = parser.toDocument();
            System.err.println(DOMUtilities.serialise(doc));
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps each attribute of a distinguished name, keyed in upper case, to its value; when an
     * attribute repeats, the last value wins.
     */
    private class DNameTokenizer {
        private HashMap tokens;

        public DNameTokenizer(Principal subject) {
            this.tokens = new HashMap();
            String last = null;
            String dname = subject.getName();
            // Splitting on every comma also splits values that contain one, which the branch
            // without an '=' rejoins.
            StringTokenizer pairs = new StringTokenizer(dname, ",");

            while(pairs.hasMoreElements()) {
                String pair = pairs.nextToken().trim();
                int pos = pair.indexOf('=');
                if(pos > -1) {
                    String name = pair.substring(0, pos).trim();
                    last = name;
                    String value = pair.substring(pos + 1).trim();
                    // For example "cn=Sales" is stored under "CN" with the value "Sales".
                    this.tokens.put(name.toUpperCase(), value);
                } else if(last != null) {
                    // no '=': the comma was part of the previous value
                    String value = (String)this.tokens.get(last);
                    // For example "CN=Sales, Dublin, O=Org" splits into "CN=Sales", "Dublin" and
                    // "O=Org", giving CN the value "Sales,Dublin", since the pieces are trimmed.
                    this.tokens.put(last, value + "," + pair);
                }
            }

        }

        /**
         * Returns null for an attribute the name does not hold; the match is exact, so callers
         * pass upper-case keys.
         */
        public String getToken(String token) {
            return (String)this.tokens.get(token);
        }
    }
}
