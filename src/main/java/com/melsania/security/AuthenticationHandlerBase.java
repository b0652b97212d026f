package com.melsania.security;

import java.net.URLDecoder;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Base implementation of the <code>AuthenticationHandler</code> interface.
 */
public abstract class AuthenticationHandlerBase implements AuthenticationHandler
{
    /**
     * Log4j Logger for this class
     */
	private static Logger cat = Logger.getLogger(AuthenticationHandlerBase.class);

	/**
	 * Set to true if debugging enabled.
	 */
	private static boolean debug = cat.isDebugEnabled();
	
	/**
     * Constructor to create a new instance of the AuthenticationHandlerBase.
     */
	protected AuthenticationHandlerBase()
	{
	
	} // AuthenticationHandlerBase( )
	
	/**
	 * Returns an instance of an authentication handler
	 * specified by the URL string.
	 * 
	 * @param urlString the URL string used to lookup the handler class. The part before
	 * any '?' is the fully qualified class name; the URL parameters after it are passed
	 * to the handler as configuration parameters. If the string is empty or the handler
	 * can't be created, the default authentication handler is used.
	 */
	public static AuthenticationHandler getHandler(String urlString)
	{
		// A null or empty URL string is not an error; it selects the default handler.
		if (urlString == null || urlString.length( ) == 0)
		{
			return new DefaultAuthenticationHandler( );
		}

		try
		{
			String className = getHandlerClass(urlString);
			// The class name is everything before the first '?', and the class needs a public
			// no-argument constructor for newInstance to succeed.
			Class cls = Class.forName(className);
			Object obj = cls.newInstance( );
			// A class that does not implement AuthenticationHandler fails this cast and, like any
			// other failure here, falls back to the default handler.
			AuthenticationHandler handler = (AuthenticationHandler) obj;
			
			// Only subclasses of this base receive the URL parameters; other implementations get
			// none.
			if (handler instanceof AuthenticationHandlerBase)
			{
				AuthenticationHandlerBase abh = (AuthenticationHandlerBase)handler;
				abh.setParameters(urlString);
			}
			
			return handler;
		}
		catch (Throwable e)
		{
			// Throwable is caught so that linkage errors from loading the class also fall back to
			// the default handler.
			cat.error("Unable to create authentication handler " + "from URL " + urlString + ", Error: " + e.getMessage( ), e);
			return new DefaultAuthenticationHandler( );
		}
	} // getHandler( )
	
	/**
	 * Performs any necessary operations required to logout
	 * the current user.
	 *
     * The default implementation just invalidates the current session.
	 */
	public String logout(HttpServletRequest request)
	{
		if (request != null)
		{
			// getSession(false) avoids creating a session just to invalidate it.
			HttpSession session = request.getSession(false);
			if (session != null)
			{
				session.invalidate( );
			}
		}
		// Null tells the caller to stay on the current page.
		return null;
	} // logout( )

	/**
	 * Storage for authentication handler parameters (extracted from the URL string).
	 */
	public HashMap parameters = new HashMap( );


	/**
	 * Returns the class to be used to instantiate the
	 * configured authentication handler.
	 */
	private static String getHandlerClass(String urlString)
	{
		// For example, "com.x.MyHandler?a=1" gives "com.x.MyHandler", and a string without '?' is
		// returned whole.
		int ix = urlString.indexOf('?');
		if (ix == -1)
		{
			return urlString;
		}
		
		return urlString.substring(0, ix);
	} // getHandlerClass( )


	/**
	 * Extracts the parameters from the URL string and stores
	 * them in a HashMap (using the key=value pair as a name/value pair).
	 */
	private void setParameters(String urlString)
	{
		int ix = urlString.indexOf('?');
		if (ix == -1)
		{
            if (debug)
	        {
                cat.debug("No configuration parameters found for authentication handler " + getClass( ).getName( ));
	        }
			return;
		}
		
		try
		{
			// For example, "a=1&b=x%20y" stores a="1" and b="x y", and a later duplicate name
			// overwrites an earlier one.
			String parms = urlString.substring(urlString.indexOf('?') + 1);
			String[] args = parms.split("&");
			String parm = null;
			
			for (int i=0; i<args.length; i++)
			{
				parm = args[i];
				
				try
				{
					// A pair without a value, such as "a" or "a=", has no second element, so it is
					// logged and skipped. Any other pairs are still read. In "a=b=c" only "b" is
					// kept as the value.
					String[] param = parm.split("=");
					String pn = URLDecoder.decode(param[0], "UTF-8");
					String pv = URLDecoder.decode(param[1], "UTF-8");
					parameters.put(pn, pv);
				}
				catch (Throwable e)
				{
					cat.error("Unable to parse configuration parameter" + " for authentication handler " + getClass( ).getName( ) + ": " + parm);
				}
			}
		}
		catch (Throwable e)
		{
			cat.error("Unable to parse configuration parameters for authentication handler " + getClass( ).getName( ) + ": " + e.getMessage( ));
		}
	} // setParameters( )
	
	/**
	 * Gets the value of the parameter at the URL string with the
	 * specified name.
	 */
	protected String getParameter(String name)
	{
		// Returns null when the name was not configured.
		return (String)parameters.get(name);
	} // getParameter( )
   	
	/**
	 * Returns a document containing the stylesheet used to render the panel used to enter 
	 * login information. Login usually consists of a username and password.
	 * 	
	 * @param request the current request.
	 * @param configRoot the root folder of the configuration files.
	 */
	public abstract Document getLoginPanelStylesheet(HttpServletRequest request, String configRoot);
	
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
	public abstract boolean authenticate(HttpServletRequest request) throws Exception;

	/**
	 * Returns true if the request is a member of an authenticated session. 
     * This default implementation always returns true.
     * 
	 * @param request the current request.
	 */
    public boolean isAuthenticated(HttpServletRequest request)
    {
    	// Subclasses that track sessions must override this.
    	return true;
    }
    
	/**
	 * Gets the list of group to which this user belongs.
	 */
	public abstract String[] getGroups( );

	/**
	 * Gets the username associated with this session.
	 */
	public abstract String getUsername( );

} // class AuthenticationHandlerBase
