package com.melsania.security;

import com.melsania.utils.Base64;
import com.melsania.utils.DOMUtilities;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents a proprietary security certificate used to authenticate user groups.
 * The certificate contains the following information:
 * <ul>
 * <li>User ID: This is the user whom this certificate represents.</li>
 * <li>Groups: This is the list of groups to which this user belongs.</li>
 * <li>Timestamp: This is the time at which this certificate was issued.</li>
 * <li>Digest: An SHA-1 digest of the user ID, groups and timestamp.</li>
 * <li>Signature: This is a digital signature of the digest.</li>
 * <li>X.509 Certificate: The certificate of the signer.</li> 
 * </ul>
 * 
 * <p>
 * The following is an example of the certificate XML:
 * <pre>
 * &lt;Cert:Certificate xmlns:Cert="http://www.openjawtech.com/security"&gt;
 *   &lt;Cert:User Name="user1"/&gt;
 *   &lt;Cert:Groups&gt;
 *     &lt;Cert:Group Name="Users"/&gt;
 *     &lt;Cert:Group Name="Administrators"/&gt;
 *   &lt;/Cert:Groups&gt;
 *   &lt;Cert:Timestamp&gt;2000-01-01T00:00:00 +0000&lt;/Cert:Timestamp&gt;
 *   &lt;Cert:Digest&gt;...&lt;/Cert:Digest&gt;
 *   &lt;Cert:Signature&gt;...&lt;/Cert:Signature&gt;
 *   &lt;Cert:X509Certificate&gt;...&lt;/Cert:X509Certificate&gt;
 * &lt;/Cert:Certificate&gt;
 * </pre>
 *
 * <p>
 * A certificate is only accepted when its timestamp is within ten minutes of the
 * current time, its digest and signature are valid and its X.509 certificate is
 * trusted or signed by a trusted certificate.
 */
public class Certificate
{
    /**
     * Log4j Logger for this class
     */
	private static Logger cat = Logger.getLogger(Certificate.class);
	
	/**
	 * Set to true if debugging enabled.
	 */
	private static boolean debug = cat.isDebugEnabled();
	
	/**
	 * digest, signature and cert hold Base64 text. They are set by sign() or read from XML.
	 */
	private String username;
	private String[] groups;
	private Date timestamp;
	private String digest;
	private String signature;
	private String cert;
	private String subjectDN = null;
	private String issuerDN = null;

    /**
     * Namespace for certificate elements
     */
	private static String CERTIFICATE_NAMESPACE = 
	    "http://www.openjawtech.com/security";
	
	/**
     * Constructor which creates a new instance of the Certificate
     * class.
	 */
	public Certificate(String username, String[] groups)
	{
		this.username = username;
		this.groups = groups;
		
		// Null groups are replaced by an empty array
		if( groups == null )
			this.groups = new String[0];
		
		// The creation time is what sign() digests, so verify() only accepts the certificate
		// within ten minutes of this moment.
		timestamp = Calendar.getInstance( ).getTime( );
	} // Certificate( )
	
	/**
	 * Constructor which creates a new certificate from an XML document.
	 */
	public Certificate(Element e) throws Exception
	{
		// The local name is compared, so any namespace prefix is accepted.
		String tagName = DOMUtilities.getLocalName(e);
		if ( ! tagName.equals("Certificate") )
        {
			throw new Exception("Invalid certificate format.");
        }
				
		// Extract username
		Element user = (Element)DOMUtilities.getChildNode(e, "User");
		if ( user == null ) 
        {
			throw new Exception("Invalid certificate format.");
        }
		username = user.getAttribute("Name");
		
		// Extract groups
		Element groups = (Element)DOMUtilities.getChildNode(e, "Groups");
		if ( groups == null )
        {
			throw new Exception("Invalid certificate format.");
        }
		
		ArrayList list = new ArrayList( );
		Element group = null;
		NodeList grouplist = DOMUtilities.getChildElementsByTagName(groups, "Group");
		String name = null;
		
		for (int i=0; i<grouplist.getLength( ); i++)
		{
			group = (Element)grouplist.item(i);
			name = group.getAttribute("Name");
			
			if (name == null)
			{
				throw new Exception("Invalid certificate format.");
			}
			
			list.add(name);
		}
		
		// Group order from the document is kept, and it matters because digest() hashes groups in
		// array order.
		this.groups = new String[list.size( )];
		
		for (int i=0; i<list.size( ); i++)
		{
			this.groups[i] = (String)list.get(i);
		}
		
		// Extract timestamp
		Element ts = (Element)DOMUtilities.getChildNode(e, "Timestamp");
		if (ts == null)
        {
			throw new Exception("Invalid certificate format");
        }
		
		String tsTmp = DOMUtilities.getTextContent(ts);
		// An unparseable timestamp yields null here rather than an exception.
		timestamp = parseTimestamp(tsTmp);
		
		// Extract digest
		Element dg = (Element)DOMUtilities.getChildNode(e, "Digest");
		if (dg == null)
        {
			throw new Exception("Invalid certificate format");
        }
		digest = DOMUtilities.getTextContent(dg);
		
		// Extract signature
		Element sx = (Element)DOMUtilities.getChildNode(e, "Signature");
		if (sx == null)
        {
			throw new Exception("Invalid certificate format");
        }
		signature = DOMUtilities.getTextContent(sx);
		
		// Extract X.509 certificate
		Element cx = (Element)DOMUtilities.getChildNode(e, "X509Certificate");
		if (cx == null)
        {
			throw new Exception("Invalid certificate format");
        }
		cert = DOMUtilities.getTextContent(cx);
	} // Certificate( )
	
	/**
	 * Gets the username associated with this certificate. 
	 * @return {String} The username that this certificate was issued to.
	 */
	public String getUsername( )
	{
		return username;
	} // getUsername( )
	
	/**
	 * Gets the subject distinguished name of the X.509 certificate used to sign or verify this object.
	 * Note: This value is only set after method sign() or verify() has been called. 
	 * 
	 * @return {String}
	 */
	public String getSubjectDN ()
	{
		return subjectDN;
	}
	
	/**
	 * Gets the issuer distinguished name of the X.509 certificate used to sign or verify this object.
	 * Note: This value is only set after method sign() or verify() has been called. 
	 * 
	 * @return {String}
	 */
	public String getIssuerDN ()
	{
		return issuerDN;
	}
	/**
	 * Gets the groups associated with this certificate.
	 * @return {String[]} The groups associated with this certificate, or an empty array if no groups exist.
	 */
	public String[] getGroups( )
	{
		return groups;
	} // getGroups( )
	
	/**
	 * Gets the time at which this certificate was issued.
	 * @return {Date} The time at which this certificate was issued.
	 */
	public Date getTimestamp( )
	{
		return timestamp;
	} // getTimestamp( )
	
	/**
	 * Converts a timestamp to a string.
	 * @param ts {Date} The timestamp to convert.
	 * @return {String} The string representation of the timestamp.
	 */
	public static String serialiseTimestamp(Date ts)
	{
		// GMT and second precision make the same instant always serialise to the same text, for
		// example "2000-01-01T00:00:00 +0000". digest() hashes this text, so the pattern must
		// match parseTimestamp.
		SimpleTimeZone tz = new SimpleTimeZone(0, "GMT+0");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z");
		sdf.setTimeZone(tz);
		return sdf.format(ts);
	} // serialiseTimestamp( )
	
	/**
	 * Converts a String to a timestamp
	 * @param ts {String} The string timestamp to convert.
	 * @return {Date} The converted time stamp, or NULL if it can't be converted.
	 */
	public static Date parseTimestamp(String ts)
	{
		try
		{
			SimpleTimeZone tz = new SimpleTimeZone(0, "GMT+0");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z");
			sdf.setTimeZone(tz);
			// The 'Z' pattern letter expects an RFC 822 offset such as "+0000".
			return sdf.parse(ts);
		}
		catch (Throwable e)
		{
			// Failures go to standard error rather than the logger, and the caller gets null.
			System.err.println("Unable to parse timestamp: " + ts);
			return null;
		}
	} // parseTimestamp( )
	
	/**
	 * Serialises this certificate to an XML document.
	 * @throws Exception if the certificate can't be serialised.
	 */
	public Document toDocument( ) throws Exception
	{
		String ns = CERTIFICATE_NAMESPACE;
		Document doc = DOMUtilities.newDocument( );
		
		// Create Certificate element
		Element cert = doc.createElementNS(ns, "Certificate");
		doc.appendChild(cert);
		
		// Create User element
		Element user = doc.createElementNS(ns, "User");
		user.setAttribute("Name", username);
		cert.appendChild(user);
		
		// Create Groups
		Element groups = doc.createElementNS(ns, "Groups");
		cert.appendChild(groups);
		
		for (int i=0; i<this.groups.length; i++)
		{
			Element group = doc.createElementNS(ns, "Group");
			group.setAttribute("Name", this.groups[i]);
			groups.appendChild(group);
		}
		
		// Create Timestamp
		Element ts = doc.createElementNS(ns, "Timestamp");
		ts.appendChild(doc.createTextNode(serialiseTimestamp(this.timestamp)));
		cert.appendChild(ts);
		
		// Create digest
		Element dg = doc.createElementNS(ns, "Digest");
		dg.appendChild(doc.createTextNode(this.digest));
		cert.appendChild(dg);
		
		// Create signature
		Element sx = doc.createElementNS(ns, "Signature");
		sx.appendChild(doc.createTextNode(this.signature));
		cert.appendChild(sx);
		
		// Create X509Certificate
		Element cx = doc.createElementNS(ns, "X509Certificate");
		cx.appendChild(doc.createTextNode(this.cert));
		cert.appendChild(cx);
		
		return doc;
	} // toDocument( )
	
	/**
	 * Serialises this certificate to an XML string.
	 * @return {String} The XML string representation of this object.
	 */
	public String toString( )
	{
		try
		{
			Document doc = toDocument( );
			return DOMUtilities.serialise(doc);
		}
		catch (Exception e)
		{
			cat.error("Unable to serialise certificate: " + e.getMessage( ));
			if (debug) e.printStackTrace( );
			// An empty string, not an exception, signals a serialisation failure.
			return "";
		}
		
	} // toString( );
	
	/**
	 * Creates an SHA-1 digest of this certificate's contents.
	 * @return {byte[]} The SHA-1 digest byte array.
	 */
	private byte[] digest( ) throws Exception
	{
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		
		// Update digest with username. Each name ends with a zero byte, which XML text can't hold,
		// so the same characters split differently between user and groups digest differently.
		digest.update(username.getBytes("UTF-8"));
		digest.update((byte)0);
		if (debug) cat.debug("Updating digest with: " + username);
		
		// Update digest with groups
		for (int i=0; i<groups.length; i++)
		{
			digest.update(groups[i].getBytes("UTF-8"));
			digest.update((byte)0);
			if (debug) cat.debug("Updating digest with: " + groups[i]);
		}
		
		// Update digest with timestamp
		String ts = serialiseTimestamp(timestamp);
		digest.update(ts.getBytes("iso-8859-1"));
		if (debug) cat.debug("Updating digest with: " + ts);
		
		return digest.digest( );
	} // digest( )
	
	/**
	 * Signs this certificate.
	 * @param ka {PrivateKey} The private key used to sign the certificate.
	 * @param cert {X509Certificate} The X.509 certificate associated with the private key.
	 */
	public void sign(PrivateKey ka, X509Certificate cert) throws Exception
	{
		// Cache
		issuerDN = cert.getIssuerDN().getName(); 
		// Both DNs are cached for getIssuerDN and getSubjectDN.
		subjectDN = cert.getSubjectDN().getName();
		
	    String algor = ka.getAlgorithm( );
	    // The algorithm name comes from the key, so an RSA key gives "SHA1withRSA" and a DSA key
	    // gives "SHA1withDSA".
	    Signature sig = Signature.getInstance("SHA1with" + algor);
	    sig.initSign(ka);
	    
	    // Digest the contents of this certificate
	    byte[] digest = digest( );
	    this.digest = Base64.encode(digest);
	    
	    // Sign the digest of this certificate's contents
	    sig.update(digest);
	    byte[] signature = sig.sign( );
	    
	    // Encode and cache the signature
	    this.signature = Base64.encode(signature);
		
		// Encode and cache the X.509 certificate
		this.cert = Base64.encode(cert.getEncoded( ));
	} // sign( )
	
	/**
	 * Verifies the authenticity of this certificate.
	 * @param trcerts {X509Certificate[]} An array of trusted certificates.
	 * @return {boolean} true if trusted, else false.
	 */
	public boolean verify(X509Certificate[] trcerts) throws Exception
	{
		// Check timestamp (10 minute grace period)
		Date ts = Calendar.getInstance( ).getTime( );
		long now = ts.getTime( );
		long thn = this.timestamp.getTime( );
		
		// 1000 * 60 * 10 = 600000 ms. Timestamps up to ten minutes in the past or future pass.
		if (thn  < now - (1000 * 60 * 10) ||
			thn  > now + (1000 * 60 * 10))
		{
			if (debug) 
			{
				cat.debug("Certificate is out of date. Certificate timestamp=" + 
					serialiseTimestamp(this.timestamp) + ", Now=" + 
					serialiseTimestamp(ts));
			}
			
			return false;
		}
		
		// Re-digest the contents of this certificate and compare to the
		// cached value to make sure it hasn't been tampered with.
		byte[] digest = digest( );
		String cachedDigest = Base64.encode(digest);
		// Changed user, group or timestamp values are rejected here, before any key is used.
		if (!cachedDigest.equals(this.digest))
		{
			if (debug)
                cat.debug("Certificate digests do not match. Certificate digest=" + this.digest + ", Our digest=" + cachedDigest);
			return false;
		}
		
		// Get public key
		byte[] buffer = Base64.decode(this.cert); 
		InputStream bis = new ByteArrayInputStream(buffer);
		CertificateFactory cf = CertificateFactory.getInstance("X509");
	    X509Certificate cert = (X509Certificate) cf.generateCertificate(bis);
	    
	    // Check the validity period of the signer's X.509 certificate
	    try
	    {
	    	// Validity is checked against the current time.
	    	cert.checkValidity( );
	    }
	    catch (CertificateException e)
	    {
	    	if (debug)
                cat.debug("Signer's X.509 certificate is not within its validity period: " + e.getMessage( ));
	    	return false;
	    }
	    
	    PublicKey key = cert.getPublicKey( );
	    
	    // Cache
	    issuerDN = cert.getIssuerDN().getName();
	    subjectDN = cert.getSubjectDN().getName();
	      
		// Get signature
		byte[] signature = Base64.decode(this.signature);
		
		// Verify the signature against the recomputed digest
		String algor = key.getAlgorithm( );
	    Signature sig = Signature.getInstance("SHA1with" + algor);
	    sig.initVerify(key);
	    // The recomputed digest is verified, which equals the stored one by this point.
	    sig.update(digest);
	    
	    if (!sig.verify(signature))
	    {
	    	if (debug)
                cat.debug("Certificate's signature is invalid!");
	    	return false;
	    }
	    

		// Check against our list of trusted certificates
		if (debug)
            cat.debug("Checkinging " + cert.getSubjectDN().toString() + " against " + trcerts.length + " trusted certificates.");
	    // A certificate is trusted when it equals a trusted certificate or is signed directly by
	    // one; chains longer than one step are not followed. An empty array always gives false.
	    for (int i=0; i<trcerts.length; i++)
	    {
	    	X509Certificate trcert = trcerts[i];
	    	if (debug)
	              cat.debug("Checking if " + cert.getSubjectDN().toString() + " was signed by " + trcert.getSubjectDN());
	    	// Check if both certificates are the same
	    	if (trcert.equals(cert))
	    	{
				if (debug)
					cat.debug("Certificate was signed by trusted X.509 certificate: " + trcert.getSubjectDN( ));
				return true;
	    	}
			// But also check if the trusted certificate
			// signed the certificate
			try
			{
				// verify throws on a mismatch; the exception is ignored so the next trusted
				// certificate is tried.
				cert.verify(trcert.getPublicKey( ));
				if (debug)
                    cat.debug("Certificate was signed by X.509 certificate issued by: " + trcert.getSubjectDN());
				return true;
			}
			catch (Throwable e)
			{
			}
	    }
	    
		return false;	
	} // verify( )
	
} // class Certificate
