package com.melsania.security;

import com.melsania.utils.DOMUtilities;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Default implementation of an authentication handler.
 * This handler authenticates users against the application's security bean.
 */
public class DefaultAuthenticationHandler extends AuthenticationHandlerBase
{
    /**
     * Log4j Logger for this class
     */
	private static Logger cat = Logger.getLogger(DefaultAuthenticationHandler.class);

	/**
	 * Set to true if debugging enabled.
	 */
	private static boolean debug = cat.isDebugEnabled();
	
	/**
     * Constructor to create a new instance of the DefaultAuthenticationHandler.
     */
	public DefaultAuthenticationHandler( )
	{
		
	} // DefaultAuthenticationHandler( )
	
	/**
	 * Stores the username associated with the current session.
	 */
	private String username = null;
	
	/**
	 * Returns a document containing the stylesheet used to render the panel used to enter 
	 * login information. Login usually consists of a username and password. This implementation
	 * returns the update password panel when a password reset is pending, else the default login panel.
	 *
	 * @param request the current request.
	 * @param configRoot the root folder of the configuration files.
	 */
	public Document getLoginPanelStylesheet(HttpServletRequest request, String configRoot)
	{
		// getSession() creates a session when none exists.
		cat.debug("Returning login panel XSL for session " + request.getSession().getId());
		
		try
		{
			HttpSession session = request.getSession();
			String resetPassword = (String)session.getAttribute("ResetPassword");
			StringBuffer buf = new StringBuffer();

			// For example, "/conf" gives "/conf/Login/DefaultLoginPanel.xsl" on a '/'-separator
			// system.
			buf.append(configRoot);
			buf.append(File.separator);
			buf.append("Login");
			buf.append(File.separator);
			
			// Only the exact string "true" selects the update password panel.
			if (resetPassword != null && resetPassword.equals("true"))
			{
				buf.append("UpdatePasswordPanel.xsl");
			}
			else
			{
				buf.append("DefaultLoginPanel.xsl");
			}
				
			return DOMUtilities.parse(new File(buf.toString()));
		}
		catch (Exception e)
		{
			cat.error("Error loading default login panel XSL: " + e.getMessage());
			if (debug) cat.debug(e);
			// Null is returned when the stylesheet can't be loaded or parsed.
			return null;
		}
		
	} // getLoginPanelStylesheet( )
	
	/**
	 * Authenticates the current user checking if the entered username and password exist in the security bean.
	 * 
	 * @param request the current request.
	 */
	public boolean authenticate(HttpServletRequest request) throws Exception
	{
		HttpSession session = request.getSession();
		ServletContext context = session.getServletContext();		
		// The bean must be an application-scope attribute named "securityBean".
		SecurityBeanBase securityBean = (SecurityBeanBase)context.getAttribute("securityBean");
		if(securityBean == null)
			throw new Exception("Application error: No security bean used for this application - it must be an application scope bean with the name 'securityBean'!");
		String resetPassword = (String)session.getAttribute("ResetPassword");

		// Cleared first so a failed attempt never leaves an earlier username in place.
		username = null;
		// If resetting password, use enter password fields to set new password.
		if (resetPassword != null && resetPassword.equals("true"))
		{
			String user = request.getParameter("Username");
			String oldpass = request.getParameter("Password");
			String newpass = request.getParameter("NewPassword");
			String conpass = request.getParameter("ConPassword");
			
			cat.debug("Resetting password for " + user);
			
			// Authenticate the user
			securityBean.authenticate(user, oldpass);
				
			// The old password is passed to the security bean before the new passwords are
			// compared or stored.
			if (!newpass.equals(conpass))
				throw new Exception("Error resetting password for " + user + ". New passwords are not same.");
			
			if (newpass.equals(oldpass))
				throw new Exception("Error resetting password for " + user + ". New password is same as new.");
				
			// The flag is removed only after the checks pass, so a failed reset keeps showing the
			// update panel.
			session.removeAttribute("ResetPassword");
			
			// Store the new password
			securityBean.addUser(user, newpass);

			// Keep username for session
			username = user;
				
			return true;
		}
		
		// A normal login clears any leftover reset flag.
		session.removeAttribute("ResetPassword");
			
		String user = request.getParameter("Username");
		String pass = request.getParameter("Password");
			
		// Authenticate the user
		securityBean.authenticate(user, pass);

		// Does the password need to be changed?
		if (!securityBean.validUser(user))
		{
			// The flag is set before throwing so the next login panel is the update password
			// panel.
			session.setAttribute("ResetPassword", "true");
			throw new SecurityException("The password for " + user + " has expired!"); 
		}
		
		// Keep username for session
		username = user;
		
		return true;
		
	} // authenticate( )

	/**
	 * Returns the username entered by the user.
	 */
	public String getUsername( )
	{
		return username;
	} // getUsername( )
	
	/**
	 * Not implemented.
	 */
	public String[] getGroups( )
	{
		// Callers get null, not an empty array.
		return null;
	} // getGroups( )
	
} // class DefaultAuthenticationHandler
