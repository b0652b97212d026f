package com.melsania.security;

import com.melsania.utils.DOMUtilities;
import com.melsania.utils.serialisers.IndentSerialiser;
import com.melsania.xpath.MelsaNiaXPathAPI;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Security bean that reads and writes its security policy and system resources
 * as XML files located in the configuration root of the web application.
 * @see SecurityBeanBase
 */ 
public
abstract class FileSecurityBean extends SecurityBeanBase
{
    /**
     * Log4j Logger
     */
	private static Logger cat = Logger.getLogger(FileSecurityBean.class);
	
	/**
	 * Set to true if debugging enabled.
	 */
	private static boolean debug = cat.isDebugEnabled();

	/**
	 * Security policy file.
	 */
	private static final String SECURITY_POLICY_XML = "SecurityPolicy.xml";
	
	/**
	 * System resources file
	 */
	private static final String SYSTEM_RESOURCES_XML = "SystemResources.xml";
	
	/**
	 * Constructor.
	 */
	public
	FileSecurityBean()
	{
		super();
	}

	/**
	 * Returns the file name for the security policy file.
	 * @return {String}
	 */
	protected String getPolicyFileName() {
		return SECURITY_POLICY_XML;
	}
	
	/**
	 * Returns the file name for the system resources file.
	 * @return {String}
	 */
	protected String getSystemResourcesFileName() {
		return SYSTEM_RESOURCES_XML;
	}

	/**
	 * Reads the policy file 
	 */
	protected Document readPolicyDocument() throws Exception {
		String root = getConfigRoot();
		// The root is joined without a separator, so getConfigRoot must end with one, for example
		// "/app/conf/" + "SecurityPolicy.xml".
		String file = root + getPolicyFileName();
		
		return DOMUtilities.parse(new File(file));
	}

	/**
	 * Writes the security policy to disk
	 */
	protected void writePolicyDocument(Document policy) throws Exception {
		String root = getConfigRoot();
		String file = root + getPolicyFileName();
		OutputStream ostr = null;
		
		try {
			// The policy file is overwritten in place.
			ostr = new FileOutputStream(file);
			ostr = new BufferedOutputStream(ostr);
			
			// Serialise and write the policy
			(new IndentSerialiser()).serialise(policy, ostr);
			ostr.flush();
			
		} finally {
			try {
				// Close errors are ignored so they don't replace an exception from serialising.
				if (ostr != null) ostr.close();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Reads the system resources.
	 */
	protected Document readSystemResources() throws Exception {
		// getSecurityPolicyFile resolves the system resources file, not the policy file.
		File systemResourcesFile = getSecurityPolicyFile();

		return DOMUtilities.parse(systemResourcesFile);
	}


	/**
	 * Returns the system resources file object.
	 * @return {File}
	 */
	protected File getSecurityPolicyFile() {
		String root = getConfigRoot();
		String file = root + getSystemResourcesFileName();
		File systemResourcesFile = new File(file);
		return systemResourcesFile;
	}

	/**
	 * Reads the keystores and loads up the required certificates.
	 * Only certificates are loaded, not private keys.
	 */
	protected X509Certificate[] readKeystore() throws Exception
	{
		Document policy = getSecurityPolicy(null);
		NodeList keystores = MelsaNiaXPathAPI.selectNodeList(policy, "/SecurityPolicy/Keystores/Keystore");
		
		if (keystores == null || keystores.getLength( ) == 0)
		{
			// Null, not an empty array, means no Keystore elements are configured.
			return null;
		}

		Element keystore = null;
		String type = null;
		String file = null;
		Throwable cause = null;
		ArrayList certs = new ArrayList( );
		
		for (int i=0; i<keystores.getLength( ); i++)
		{
			keystore = (Element)keystores.item(i);
			type = keystore.getAttribute("Type");
			
			if (type == null || type.length( ) == 0)
			{
				// A missing Type aborts the whole read.
				throw new Exception("Keystore type must be set to 'JKS', 'PKCS12' or 'CERT'");
			}
			
			// Only CERT entries are loaded here, and other types are passed over.
			if (type.equals("CERT"))
			{
				file = keystore.getAttribute("File");
				
				if (file != null && file.length( ) > 0)
				{
					try
					{
						// Add X.509 certificate to list
						X509Certificate[] x = loadCertificate(file);
						
						if (x != null && x.length > 0)
						{
							// Only the first certificate from each file is kept.
							certs.add(x[0]);
						}
					}
					catch (Throwable t)
					{
						// A failing file is logged and the remaining keystores are still read.
						cause = t;
						cat.error(cause.getMessage( ));
						
						if (debug)
                        {
							cat.debug(cause.getMessage( ), cause);
                        }
					}
				}
			}
		}

		X509Certificate[] x = new X509Certificate[certs.size( )];
		
		for (int i=0; i<x.length; i++)
		{
			x[i] = (X509Certificate)certs.get(i);
		}

		return x;
	}

	/**
	 * Returns the root of the Web App configuration files.
	 * @return {String}
	 */
	protected abstract String getConfigRoot();
	
}
