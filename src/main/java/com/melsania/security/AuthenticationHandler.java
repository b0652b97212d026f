package com.melsania.security;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;

/**
 * Interface to be implemented by all authentication handlers. An authentication handler is responsible
 * for authenticating a user. 
 */
public interface AuthenticationHandler
{
	/**
	 * Returns a document containing the stylesheet used to render the panel used to enter 
	 * login information. Login usually consists of a username and password.
	 * 	
	 * @param request the current request.
	 * @param configRoot the root folder of the configuration files.
	 */
	public Document getLoginPanelStylesheet(
		HttpServletRequest request, String configRoot);
	
	/**
	 * Authenticates the current user. The method returns true if, and only
	 * if, the user is authenticated. The method can expect to be called more than
	 * once for a session. The method should check to see if the user is already
	 * authenticated and return true if so. If the user is not authenticated
	 * then it should try to obtain authentication credentials (i.e. username and 
	 * password).
	 * 
	 * @param request the current request.
	 */
	public boolean authenticate(HttpServletRequest request) throws Exception;
	
	/**
	 * Returns true if the request is a member of an authenticated session. 
     * When the client's session is authenticated, the implementation would
     * normally return true, else false.
     * 
	 * @param request the current request.
	 */
	public boolean isAuthenticated(HttpServletRequest request);

	/**
	 * Gets the username associated with this session.
	 */
	public String getUsername();

	/**
	 * Gets the list of group to which this user belongs.
	 */
	public String[] getGroups();
	
	/**
	 * Performs any necessary operations required to logout
	 * the current user.
     * 
	 * @param request the current request.
     *
     * @return  A redirect URL to call following a 
     * successful logout or null to stay on the current page.
	 */
	public String logout(HttpServletRequest request);

} // interface AuthenticationHandler
