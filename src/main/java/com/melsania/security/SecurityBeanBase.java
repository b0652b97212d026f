/*
 * Loads an XML security policy and a table of URL-bound actions, then authenticates users by
 * password digest or signed certificate and decides access by walking a tree of Resource elements.
 * Concrete subclasses supply storage through the four abstract read and write methods, and
 * initialise must run before the lookup and authorisation methods, because it fills the actions
 * table, the policy document, the resource root, the user-to-groups map and the trusted
 * certificates. Login state lives in session attributes written by authenticated and read by
 * getUsername and getGroups, while the static helpers find the current request through a
 * per-thread binding set by bindRequest. The inner Action class parses a slash-separated resource
 * path with {param} segments, resolves it against the policy tree and checks Access children for a
 * group's permission. Reads and edits of the policy DOM lock on the policy document itself.
 */
package com.melsania.security;

import com.melsania.utils.DOMUtilities;
import com.melsania.utils.DateUtilities;
import com.melsania.utils.HexCoder;
import com.melsania.xpath.MelsaNiaXPathAPI;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class SecurityBeanBase{
  private static Logger cat = Logger.getLogger(SecurityBeanBase.class);
  /**
   * Captured once when the class loads, so raising the logger to debug later does not switch on
   * the debug output guarded by this flag.
   */
  private static boolean debug = cat.isDebugEnabled();

  /**
   * parsePolicy resets the limit to this value before reading LoginFailLimit, so a policy without
   * the attribute always falls back to 3.
   */
  public static final int DEFAULT_LOGIN_FAILURE_LIMIT = 3;

  /**
   * Request attribute holding the operation used to authorise a request by the securityBean.
   */
  public static final String GRANT_OPERATION = "SecurityBean.Operation";

  /**
   * Request attribute holding the resource used to authorise a request by the securityBean.
   */
  public static final String GRANT_RESOURCE = "SecurityBean.Resource";

  /**
   * Request attribute holding the group used to authorise a request by the securityBean.
   */
  public static final String GRANT_GROUP = "SecurityBean.Group";

  /**
   * Namespace given to User elements created by addUser.
   */
  public static final String NAMESPACE = "http://www.openjawtech.com/xDistributor/security";

  /**
   * The policy's Resources element: the starting point for Action.getResource and the node at
   * which Action.authorise stops climbing.
   */
  private Element resourceRoot = null;
  /**
   * Live policy document; besides holding the data it is the monitor that serialises DOM reads and
   * writes across this class and Action.
   */
  private Document policy = null;
  /**
   * Maps the URL attribute of each Action element, a context-relative path, to its parsed Action;
   * a later element with the same URL replaces an earlier one.
   */
  private Hashtable actions = null;
  /**
   * Maps each user name declared in the policy to an ArrayList of the names of groups listing that
   * user.
   */
  private Hashtable users = null;
  protected boolean disableAccountLocking=false;
  protected int loginFailureLimit=DEFAULT_LOGIN_FAILURE_LIMIT;
  /**
   * Prefix removed from the request URI before the actions lookup; when null or empty the
   * request's own context path is used instead.
   */
  private String baseURL = null;
  /**
   * Stays null when readKeystore fails, since initialise only logs that failure.
   */
  private X509Certificate[] trusted;
  /**
   * Static, so the binding is shared by every bean instance; a thread keeps its last bound request
   * until bindRequest is called again.
   */
  private static ThreadLocal requests = new ThreadLocal();

  /**
   * The mapper used to substitute action parameters by their values.
   */
  protected ActionParameterMapper mapper =
      new DefaultActionParameterMapper();

  /**
   * The default mapper. Never modifies the supplied value.
   */
  private class DefaultActionParameterMapper implements ActionParameterMapper{
    public String map(String parameter, String value) {
      return value;
    }
  }

  /**
   * Checked before and again inside the lock; it is set even when loading failed, so a failed
   * initialisation is never retried.
   */
  private boolean initialised=false;
  /**
   * Call this method at startup to allow the security bean to initialise itself. It may be called at startup or by the
   * admin tool's using servlet.
   *
   * @param baseURL The context path for this application in the servlet engine. If the value
   * provided differs from the request.getContext(), then this must be called prior to any calls to getResource(HttpServletRequest).
   */
  public void initialise(String baseURL){
    // Unlocked fast path; the repeat check under the lock stops two first callers from both
    // loading the documents.
    if(initialised){
      return;
    }
    synchronized(this){
      if(initialised){
        return;
      }

      this.baseURL = baseURL;
      // Resources are parsed before the policy, so if the system resources document cannot be read
      // the policy and keystore are not loaded either; the exception is logged, not thrown.
      try{
        //read actions document
        parseResources(readSystemResources());

        //read policy document
        policy = readPolicyDocument();
        parsePolicy(policy);

        //read keystore
        try{
          trusted = readKeystore();
        }catch(Throwable x){
          cat.error("Unable to initialise keystore",x);
        }
      }catch(Exception e){
        cat.error("Failed to initialise security bean", e);
      }
      // From here on, every call returns at once, even when the bean holds only part of its state.
      initialised=true;
    }//end synchronized(this)
  }

  /**
   * Session attribute names under which loadKeystore stores the signing key and certificate chain.
   */
  private static final String PRIVATE_KEY="xDistributorPrivateKey";
  private static final String CERT_CHAIN="xDistributorCertificateChain";

  /**
   * Null when no key was loaded into this session; request.getSession() creates a session if none
   * exists.
   */
  public PrivateKey getPrivateKey(HttpServletRequest request){
    return (PrivateKey) request.getSession().getAttribute(PRIVATE_KEY);
  }

  public X509Certificate[] getCertificateChain(HttpServletRequest request){
    return (X509Certificate[]) request.getSession().getAttribute(CERT_CHAIN);
  }

  public X509Certificate[] getTrustedCertificates(){
    return trusted;
  }

  /**
   * Read the policy document from whatever storage is used by the concrete implementation.
   */
  protected abstract Document readPolicyDocument()throws Exception;

  /**
   * Write the policy document to whatever storage is used by the concrete implementation.
   *
   * @param policy The policy document to be written.
   */
  protected abstract void writePolicyDocument(Document policy)throws Exception;

  /**
   * Read the system resources document from whatever storage is used by the concrete implementation.
   */
  protected abstract Document readSystemResources()throws Exception;

  /**
   * Read the keystore containing trusted CA certificates.
   */
  protected abstract X509Certificate[] readKeystore()throws Exception;

  /**
   * Only direct children of the document element whose local name is Action count; text, comments
   * and other elements are skipped. A null document throws, which makes initialise abort before
   * reading the policy.
   */
  private void parseResources(Document resources)throws Exception{
    if(resources==null){
      throw new Exception("Unable to read system resources document.");
    }
    actions = new Hashtable();
    Element root=resources.getDocumentElement();
    // This local NodeList hides the field of the same name, which is why the entries below are
    // stored through this.actions.
    NodeList actions=root.getChildNodes();

    if(debug)
      cat.debug("Reading "+actions.getLength()+" actions from system resources document.");

    for(int i=0;i<actions.getLength();i++){
      Node node=actions.item(i);
      if(node.getNodeType()==Node.ELEMENT_NODE){
        Element action=(Element) node;
        String name=DOMUtilities.getLocalName(action);

        if(debug)
          cat.debug("Parsing "+name+" element in system resources document.");

        if(name!=null && name.equals("Action")){
          // DOM getAttribute yields an empty string for a missing attribute, so an Action without
          // URL is stored under the empty key.
          String url=action.getAttribute("URL");
          String operation=action.getAttribute("Operation");
          String resource=action.getAttribute("Resource");
          this.actions.put(url,new Action(url, operation, resource));

          if(debug)
            cat.debug("Adding action for URL "+url);
        }
      }
    }
  }

  /**
   * Requires Resources, Users and Groups children under the document element. It reads the locking
   * settings, gives every User an empty group list, then appends each Group's name to the lists of
   * its members. Called by initialise and setSecurityPolicy.
   */
  protected void parsePolicy(Document policy){
    Element root=policy.getDocumentElement();
    resourceRoot=(Element) DOMUtilities.getChildNode(root,"Resources");

    this.users = new Hashtable();
    Element users=(Element)DOMUtilities.getChildNode(root, "Users");
    // Only the value true, in any letter case, disables locking; an absent or other value leaves
    // locking on.
    disableAccountLocking = "true".equalsIgnoreCase(users.getAttribute("DisableLocking"));
    loginFailureLimit = DEFAULT_LOGIN_FAILURE_LIMIT;
    String loginFailLimitAttribute = users.getAttribute("LoginFailLimit");
    // An empty string means the attribute is absent. A value such as LoginFailLimit="5" allows
    // five wrong passwords before lockout, while a non-numeric value is only logged and leaves the
    // default 3.
    if(loginFailLimitAttribute.length() > 0){
      try{
        loginFailureLimit = Integer.parseInt(loginFailLimitAttribute);
      }catch(NumberFormatException e){
        cat.warn("Invalid number specified in the LoginFailLimit attribute");
      }
    }

    NodeList usernodes=users.getChildNodes();
    for(int i=0;i<usernodes.getLength();i++){
      Node node=usernodes.item(i);
      if(node.getNodeType()==Node.ELEMENT_NODE){
        Element user=(Element) node;
        String userLocal=DOMUtilities.getLocalName(user);
        if(userLocal!=null && userLocal.equals("User")){
          String username=user.getAttribute("Name");
          // A repeated user name just maps to a fresh list before any group is added, so the name
          // still ends up with one list.
          this.users.put(username,new ArrayList());
        }
      }
    }

    // Groups are read only after all users, so membership resolves whatever the order of the Users
    // and Groups sections.
    Element groups=(Element)DOMUtilities.getChildNode(root, "Groups");
    NodeList groupnodes = groups.getChildNodes();
    for(int i=0;i<groupnodes.getLength();i++){
      Node groupNode = groupnodes.item(i);
      if(groupNode.getNodeType()==Node.ELEMENT_NODE){
        Element group=(Element) groupNode;
        String groupLocal=DOMUtilities.getLocalName(group);
        if(groupLocal!=null && groupLocal.equals("Group")){
          String groupname = group.getAttribute("Name");
          NodeList groupusers = group.getChildNodes();
          for(int j=0;j<groupusers.getLength();j++){
            Node userNode=groupusers.item(j);
            if(userNode.getNodeType()==Node.ELEMENT_NODE){
              Element user=(Element) userNode;
              String memberLocal=DOMUtilities.getLocalName(user);
              if(memberLocal != null && memberLocal.equals("User")){
                String username=user.getAttribute("Name");
                ArrayList list = (ArrayList)this.users.get(username);
                // Members not declared under Users are skipped, so a group entry alone gives no
                // groups to an undeclared name.
                if(list == null){
                  if(debug)
                    cat.debug("User "+username+" in group "+groupname+" is not known!");
                }else{
                  list.add(groupname);
                  if(debug)
                    cat.debug("Adding user "+username+" to group "+groupname);
                }
              }
            }
          }
        }
      }
    }

    if(debug)
      cat.debug("User groups: "+this.users);
  }

  /**
   * Retrieves the current security policy document. If this is the first call to this method,
   * then it will call initialise(baseURL).
   */
  public Document getSecurityPolicy(String baseURL){
    if(policy==null){
      synchronized(this){
        if(policy==null){
          cat.debug("Initialising security bean.");
          initialise(baseURL);
        }
      }
    }
    // Cloning holds the same lock as the DOM reads and writes elsewhere, so the copy is not taken
    // while another thread edits the document.
    synchronized(policy){
      try{
        return DOMUtilities.clone(policy);
      }catch(ParserConfigurationException e){
        cat.error("Java XML extension APIs are not configured correctly!");
        return null;
      }
    }
  }

  /**
   * Saves the supplied policy document and parses this.
   *
   * @see #parsePolicy(org.w3c.dom.Document)
   */
  public void setSecurityPolicy(Document policy){
    setSecurityPolicy(policy, true);
  }

  /**
   * Saves the supplied policy document and parses this.
   *
   * @throws SecurityException if the document can't be written or parsed.
   * @see #parsePolicy(org.w3c.dom.Document)
   */
  public synchronized void setSecurityPolicy(Document policy,boolean persist){
    try{
      if(persist){
        writePolicyDocument(policy);
      }
      this.policy = policy;
      parsePolicy(policy);
    }catch(Throwable e){
      cat.error("Error writing policy document",e);
      throw new SecurityException("Error writing policy document: "+e.getMessage(),e);
    }
  }

  /**
   * Digest algorithm to use for storing passwords.
   */
  public String getDigest(String username,String password){
    try{
      StringBuffer buf=new StringBuffer();
      buf.append(username);
      buf.append(':');
      buf.append(password);

      //calculate the digest with the given algorithm
      byte[] binary;
      binary=buf.toString().getBytes("UTF-8");
      MessageDigest algorithm=MessageDigest.getInstance("SHA-1");
      binary=algorithm.digest(binary);

      return HexCoder.encode(binary);
    }catch(Throwable e){
      cat.warn("Unexpected error",e);
      return null;
    }
  }

  /**
   * Quotes a value as an XPath string literal, whatever quote characters it contains.
   */
  private static String xpathLiteral(String value){
    if(value==null) return "'null'";
    if(value.indexOf('\'')<0) return "'"+value+"'";
    if(value.indexOf('"')<0) return "\""+value+"\"";
    return "concat('"+value.replace("'", "',\"'\",'")+"')";
  }

  /**
   * Creates the User element when absent and otherwise updates it. Setting a new digest also drops
   * Failures, so resetting a password unlocks the account, and Updated restarts the password age
   * that validUser checks. The users map is not touched, so a new user has no groups until the
   * policy is parsed again.
   */
  public synchronized void addUser(String username,String password){
    String xpath="/SecurityPolicy/Users/User[@Name = "+xpathLiteral(username)+"]";
    Element user=null;
    synchronized(policy){
      user=(Element) MelsaNiaXPathAPI.selectSingleNode(policy,xpath);
    }
    if(user==null){
      xpath="/SecurityPolicy/Users";
      synchronized(policy){
        Element users=(Element) MelsaNiaXPathAPI.selectSingleNode(policy,xpath);
        user=policy.createElementNS(NAMESPACE,"User");
        // Requires a Users element under the document element.
        users.appendChild(user);
      }
    }
    user.setAttribute("Name",username);
    user.setAttribute("Digest",getDigest(username,password));
    user.setAttribute("Updated",DateUtilities.serializeDate(new Date()));
    user.removeAttribute("Failures");

    // The whole document is written; if this fails the in-memory changes remain even though
    // SecurityException is thrown.
    try{
      synchronized(policy){
        writePolicyDocument(policy);
      }
    }catch(Exception e){
      cat.debug(e.getMessage(),e);
      cat.error("Error saving policy document: "+e.getMessage());
      throw new SecurityException("Error saving policy document: "+e.getMessage(),e);
    }
  }

  /**
   * Tests password age: true when Updated lies within the last 90 days. Unknown users, a missing
   * or blank Updated, a date that parses to null and any parsing error all give true.
   */
  public synchronized boolean validUser(String username){
    String xpath="/SecurityPolicy/Users/User[@Name = "+xpathLiteral(username)+"]";
    Element user;
    synchronized(policy){
      user=(Element) MelsaNiaXPathAPI.selectSingleNode(policy,xpath);
    }
    if(user==null){
      return true;
    }else{
      String updated=user.getAttribute("Updated");
      if(updated==null || updated.trim().length()==0){
        return true;
      }else{
        try{
          Calendar cal=DateUtilities.parseOTADate(updated);
          if(cal==null){
            return true;
          }else{
            long timestamp=cal.getTime().getTime();
            long now=new Date().getTime();
            // 24*60*60 is computed as an int and then widened by 1000L, giving 7,776,000,000 ms;
            // that exceeds the int range, so the long literal is needed.
            long diff=24*60*60*1000L*90;//90 days
            return timestamp>(now-diff);
          }
        }catch(Throwable e){
          cat.warn("Error validating user account: "+username,e);
          return true;
        }
      }
    }
  }

  /**
   * Authenticates the user with the given username and password.
   *
   * @throws SecurityException If the user does not exist or the password does not match.
   * @return true if the user could be authenticated.
   */
  public synchronized boolean authenticate(String username,String password)throws SecurityException{
    String xpath="/SecurityPolicy/Users/User[@Name = "+xpathLiteral(username)+"]";
    Element user;
    synchronized(policy){
      user=(Element) MelsaNiaXPathAPI.selectSingleNode(policy,xpath);
    }
    if(user==null){
      throw new SecurityException("Cannot authenticate unknown user "+username);
    }
    if("true".equalsIgnoreCase(user.getAttribute("Disabled"))){
      throw new SecurityException("Cannot login user "+username+" because the account is disabled");
    }
    String stored=user.getAttribute("Digest");
    if(stored==null || stored.length()==0){
      throw new SecurityException("No password set for user "+username);
    }
    String digest=getDigest(username,password);

    final boolean passwordOk = digest.equals(stored);
    if(passwordOk){
      user.setAttribute("LastLogin",DateUtilities.currentDate());
    }
    // The counter is checked before this attempt is recorded. With the limit of 3, wrong passwords
    // raise Failures to 1, 2 and 3; the fourth attempt sees 3 >= 3 and is refused, even with the
    // right password.
    if(!disableAccountLocking){
      int failures = getLoginFailures(user);
      if(failures>=loginFailureLimit){
        throw new SecurityException("Maximum number of unsuccessful login attemts exceeded by user "+username);
      }
      if(passwordOk){
        if(user.getAttribute("Failures").length() > 0){
          user.removeAttribute("Failures");
        }
      }else{
        user.setAttribute("Failures", Integer.toString(failures+1));
      }
    }

    try{
      // Writes after a success, to persist LastLogin, or whenever locking is on, to persist the
      // counter; a wrong password with locking off changes nothing, so nothing is written. A
      // failed write is only logged.
      if(passwordOk || !disableAccountLocking){
        synchronized(policy){
          writePolicyDocument(policy);
        }
      }
    }catch(Exception e){
      cat.error("Error saving policy document",e);
    }

    if(passwordOk){
      return true;
    }else{
      throw new SecurityException("The supplied password for "+username+" is incorrect!");
    }
  }

  /**
   * A missing attribute gives an empty string, which fails to parse, so an absent or unparsable
   * counter counts as 0.
   */
  private int getLoginFailures(Element user){
    try{
      return Integer.parseInt(user.getAttribute("Failures"));
    }catch(Throwable e){
    }
    return 0;
  }

  /**
   * Certificate here is this package's own class, not java.security.cert.Certificate. It is
   * verified against the chain that loadKeystore stored in this session, and any exception counts
   * as failure.
   */
  public boolean authenticate(HttpServletRequest request,Certificate cert){
    X509Certificate[] chain=getCertificateChain(request);
    if(debug){
      // Errors from toString are swallowed so that debug logging cannot change the outcome.
      try{
        cat.debug("Validating certificate: "+cert.toString());
      }catch(Exception e){}
    }
    try{
      if(cert.verify(chain)){
        return true;
      }else{
        cat.error("Certificate authentication failed.");
        return false;
      }
    }catch(Exception e){
      cat.error("Certificate authentication failed",e);
      return false;
    }
  }

  /**
   * Marks the session as logged in; the status value complete is what getUsername and getGroups
   * require. Groups passed in take precedence; otherwise the user's groups come from the policy,
   * and with no username or no entry the groups attribute is removed. No credentials are checked
   * here.
   */
  public void authenticated(HttpServletRequest request,String username,String[] groups){
    final HttpSession session = request.getSession();
    session.setAttribute("xRezLoginStatus","complete");
    if(username!=null){
      session.setAttribute("xRezLoginUsername",username);
    }else{
      session.removeAttribute("xRezLoginUsername");
    }
    if(groups!=null){
      session.setAttribute("xRezLoginGroups",groups);
    }else{
      ArrayList list=username==null?null:(ArrayList) users.get(username);
      if(list==null){
        session.removeAttribute("xRezLoginGroups");
      }else{
        // Stored as String[] because getGroups casts the attribute to that type.
        groups=(String[]) list.toArray(new String[list.size()]);
        session.setAttribute("xRezLoginGroups",groups);
      }
    }
  }

  /**
   * Needs bindRequest on this thread first; otherwise getCurrentRequest throws
   * IllegalStateException.
   */
  public static String getUsername(){
    return getUsername(getCurrentRequest());
  }

  /**
   * Returns null unless the session status is exactly complete, even if a username attribute is
   * present.
   */
  public static String getUsername(HttpServletRequest request){
    final HttpSession session = request.getSession();
    final String status = (String) session.getAttribute("xRezLoginStatus");
    if(status!=null && status.equals("complete")){
      return (String) session.getAttribute("xRezLoginUsername");
    }else{
      return null;
    }
  }

  public static String[] getGroups(){
    return getGroups(getCurrentRequest());
  }

  public static String[] getGroups(HttpServletRequest request){
    final HttpSession session = request.getSession();
    final String status = (String) session.getAttribute("xRezLoginStatus");
    if(status!=null && status.equals("complete")){
      return (String[]) session.getAttribute("xRezLoginGroups");
    }else{
      return null;
    }
  }

  /**
   * Returns an expression to be used with the MelsaNia XPathAPI to identify the XML security resource
   * node corresponding to the current HTTP request.
   */
  public String getResource(HttpServletRequest request){
    String uri=request.getRequestURI();
    String root = baseURL;
    if(root == null || root.length() == 0){
      root =request.getContextPath();
    }
    String url=uri.substring(root.length());
    final Action action = (Action) actions.get(url);
    if(action == null){
      return null;
    }
    return action.getResourceXPath(request);
  }

  /**
   * Must be called on the handling thread before the static getUsername, getGroups or authorise;
   * no method here clears the binding.
   */
  public static void bindRequest(HttpServletRequest request){
    requests.set(request);
  }

  public static HttpServletRequest getCurrentRequest(){
    HttpServletRequest request = (HttpServletRequest) requests.get();
    if(request==null){
      throw new IllegalStateException("No request has not been bound to this thread. Use bindRequest()");
    }
    return request;
  }

  /**
   * Finds the bean under the servlet context attribute securityBean; a thread with no bound
   * request is denied, not thrown out.
   */
  public static boolean authorise(String action, String resource){
    HttpServletRequest request = null;
    try{
      request = getCurrentRequest();
    }catch(IllegalStateException e){
      cat.error("Unable to check authorisation",e);
      return false;
    }

    HttpSession session = request.getSession();
    ServletContext context = session.getServletContext();
    SecurityBeanBase bean = (SecurityBeanBase) context.getAttribute("securityBean");

    return bean.authorise(action, resource, request);
  }

  /**
   * Here action is the operation and resource a path pattern; a temporary Action is built from
   * them and resolved with the request parameters. Groups held in the session are tried first; the
   * policy's groups for the user are used only when the session holds none.
   */
  public boolean authorise(String action, String resource, HttpServletRequest request){
    String username=getUsername(request);
    String[] groups=getGroups(request);
    String url=request.getRequestURL().toString();
    Action a = new Action(url,action,resource);

    Element node = a.getResource(resourceRoot, request);

    if(node==null){
      if(debug) cat.debug("No resource found for URL "+url+" - denying access.");
    }else if(groups!=null && groups.length > 0){
      for(int j=0;j<groups.length;j++){
        final String groupname=groups[j];
        if(a.authorise(groupname,node)){
          if(debug) cat.debug("User "+username+" authenticated to "+url+" through group "+groupname);
          return true;
        }
      }
    }else if(username!=null && users.containsKey(username)){
      ArrayList _groups = (ArrayList)users.get(username);
      for(int j=0;j<_groups.size();j++){
        final String groupname = (String)_groups.get(j);
        if(a.authorise(groupname,node)){
          if(debug) cat.debug("User "+username+" authenticated to "+url+" through group "+groupname);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The url must be a key of the actions table. An unregistered URL is granted, while a registered
   * one is denied unless one of the caller's groups holds the operation on the resolved resource.
   */
  public boolean authorise(String url,HttpServletRequest request){
    String username = getUsername(request);
    String[] groups = getGroups(request);
    final Action action = (Action) actions.get(url);

    if(action == null){
      if(debug)
        cat.debug("No action specified for URL "+url+" - granting access.");
      return true;
    }
    Element resource = action.getResource(resourceRoot, request);

    if(resource == null){
      if(debug) cat.debug("No resource found for URL "+url+" - denying access.");
      return false;
    }
    if(groups!=null && groups.length > 0){
      for(int i=0;i<groups.length;i++){
        final String groupname=groups[i];
        if(action.authorise(groupname,resource)){
          if(debug) cat.debug("User "+username+" authenticated to "+url+" through group "+groupname);
          return true;
        }
      }
    }else if(username!=null && users.containsKey(username)){
      ArrayList _groups = (ArrayList)users.get(username);
      for(int i=0;i<_groups.size();i++){
        final String groupname = (String)_groups.get(i);
        if(action.authorise(groupname,resource)){
          if(debug) cat.debug("User "+username+" authenticated to "+url+" through group "+groupname);
          return true;
        }
      }
    }
    if(debug) cat.debug("User "+username+" not authorised to access "+url);
    return false;
  }

  /**
   * Derives the action key from the request URI as getResource does, but takes username and groups
   * from the arguments rather than the session. On success grant records which group, operation
   * and resource allowed the request.
   */
  public boolean authorise(String username,String[] groups,HttpServletRequest request){
    String uri=request.getRequestURI();
    String root = baseURL;
    if(root == null || root.length() == 0){
      root =request.getContextPath();
    }
    String url=uri.substring(root.length());
    final Action action = (Action) actions.get(url);

    if(action == null){
      if(debug)
        cat.debug("No action specified for URL "+url+" - granting access.");
      return true;
    }
    Element resource = action.getResource(resourceRoot, request);

    if(resource == null){
      if(debug) cat.debug("No resource found for URL "+url+" - denying access.");
      return false;
    }
    if(groups!=null && groups.length > 0){
      for(int i=0;i<groups.length;i++){
        final String groupname=groups[i];
        if(action.authorise(groupname,resource)){
          if(debug) cat.debug("User "+username+" authenticated to "+url+" through group "+groupname);
          grant(groupname, action, request);
          return true;
        }
      }
    }else if(username!=null && users.containsKey(username)){
      ArrayList _groups = (ArrayList)users.get(username);
      for(int i=0;i<_groups.size();i++){
        final String groupname = (String)_groups.get(i);
        if(action.authorise(groupname,resource)){
          if(debug) cat.debug("User "+username+" authenticated to "+url+" through group "+groupname);
          grant(groupname, action, request);
          return true;
        }
      }
    }
    if(debug) cat.debug("User "+username+" not authorised to access "+url);
    return false;
  }

  /**
   * Stores the grant on the request attributes named by the GRANT_ constants; the resource is
   * stored in slash form, such as /orders/42.
   */
  private void grant(String group,Action action, HttpServletRequest request){
    request.setAttribute(GRANT_GROUP, group);
    request.setAttribute(GRANT_OPERATION, action.getOperation());
    request.setAttribute(GRANT_RESOURCE, action.getResourceShort(request));
  }

  /**
   * Returns those of the supplied values that the user may access, each value being
   * substituted for the named resource parameter in turn.
   */
  public String[] authorise(String username,String[] groups,String url,HashMap resources,String name,String[] values)throws Exception{
    final Action action = (Action) actions.get(url);

    if(action == null){
      if(debug)
        cat.debug("No action specified for URL "+url+" - granting access.");
      return values;
    }
    ArrayList list=new ArrayList();

    for(int i=0;i<values.length;i++){
      resources.put(name,values[i]);
      Element resource = action.getResource(resourceRoot, resources);

      if(resource == null){
        if(debug) cat.debug("No resource found for URL "+url+" - denying access.");
      }else if(groups!=null && groups.length > 0){
        for(int j=0;j<groups.length;j++){
          final String groupname=groups[j];
          if(action.authorise(groupname,resource)){
            if(debug) cat.debug("User "+username+" authenticated to "+url+" through group "+groupname);
            list.add(values[i]);
            // Setting the index to the length ends the group loop after the first match, so each
            // value is added at most once.
            j=groups.length;
          }
        }
      }else if(username!=null && users.containsKey(username)){
        ArrayList _groups = (ArrayList)users.get(username);
        for(int j=0;j<_groups.size();j++){
          final String groupname = (String)_groups.get(j);
          if(action.authorise(groupname,resource)){
            if(debug) cat.debug("User "+username+" authenticated to "+url+" through group "+groupname);
            list.add(values[i]);
            j=_groups.size();
          }
        }
      }
    }
    return (String[]) list.toArray(new String[list.size()]);
  }

  /**
   * Verifies that the user is authorised to perform the action registered for the given URL.
   *
   * @throws Exception if anything goes wrong.
   */
  public boolean authorise(String username,String[] groups,String url)throws Exception{
    final Action action = (Action) actions.get(url);

    if(action == null){
      if(debug)
        cat.debug("No action specified for URL "+url+" - granting access.");
      return true;
    }
    // With no parameter map, a {param} segment is matched by its null name, that is against a
    // Resource named null, and otherwise falls back to a child named *.
    Element resource = action.getResource(resourceRoot, (HashMap) null);

    if(resource == null){
      if(debug) {
        cat.debug("No resource found for URL "+url+" - denying access.");
      }
    }else if(groups!=null && groups.length > 0){
      for(int j=0;j<groups.length;j++){
        final String groupname=groups[j];
        if(action.authorise(groupname,resource)){
          if(debug) {
            cat.debug("User "+username+" authenticated to "+url+" through group "+groupname);
          }
          return true;
        }
      }
    }else if(username!=null && users.containsKey(username)){
      ArrayList _groups = (ArrayList)users.get(username);
      for(int j=0;j<_groups.size();j++){
        final String groupname = (String)_groups.get(j);
        if(action.authorise(groupname,resource)){
          if(debug) {
            cat.debug("User "+username+" authenticated to "+url+" through group "+groupname);
          }
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Takes username and groups as carried by the certificate; the signature is checked by validate
   * or authenticate(request, cert), not here.
   */
  public boolean authorise(Certificate cert,String resource,String operation){
    String[] groups=cert.getGroups();
    String username=cert.getUsername();
    return authorise(username,groups,operation,resource);
  }

  /**
   * The empty map makes every {param} segment look for a Resource whose Name is empty before
   * falling back to *.
   */
  public boolean authorise(String username,String[] groups,String operation,String resource){
    //find the resource
    Action action = new Action(null, operation, resource);
    Element res = action.getResource(resourceRoot, new HashMap());

    if(res == null){
      if(debug) cat.debug("No resource found for "+resource+":"+operation+" - denying access.");
      return false;
    }
    if(groups!=null && groups.length > 0){
      for(int i=0;i<groups.length;i++){
        final String groupname=groups[i];
        if(action.authorise(groupname,res)){
          if(debug) cat.debug("User "+username+" authenticated to perform "+operation+" on "+resource+
              " through group "+groupname);
          return true;
        }
      }
    }else if(username!=null && users.containsKey(username)){
      ArrayList _groups = (ArrayList)users.get(username);
      for(int i=0;i<_groups.size();i++){
        final String groupname = (String)_groups.get(i);
        if(action.authorise(groupname,res)){
          if(debug) cat.debug("User "+username+" authenticated to perform "+operation+" on "+resource+
              " through group "+groupname);
          return true;
        }
      }
    }
    if(debug) cat.debug("User "+username+" not authorised to access "+resource+":"+operation);
    return false;
  }

  /**
   * Clears the previous key and chain first, so a parser that supplies only one of them leaves no
   * stale value; a null parser just clears both.
   */
  public void loadKeystore(HttpServletRequest request,X509CertificateParser parser){
    final HttpSession session = request.getSession();
    session.removeAttribute(PRIVATE_KEY);
    session.removeAttribute(CERT_CHAIN);

    if(parser!=null){
      PrivateKey key=parser.getPrivateKey();
      if(key!=null)session.setAttribute(PRIVATE_KEY,key);
      X509Certificate[] chain = parser.getCertificateChain();
      if(chain!=null)session.setAttribute(CERT_CHAIN,chain);
    }
  }

  /**
   * Uses the given alias, or the first alias the keystore lists when none is given; the same
   * password opens the store and the key. Session values are replaced only after everything was
   * read, so a failed load keeps the previous ones, and any failure is rethrown with the file
   * name.
   */
  protected void loadKeystore(HttpServletRequest request,
      String type,
      String filename,
      String alias,
      char[] password)throws Exception{
    try{
      KeyStore kstore = KeyStore.getInstance(type);
      InputStream istr = new FileInputStream(filename);
      try{
        kstore.load(istr, password);
      }finally{
        istr.close();
      }
      Enumeration aliases=kstore.aliases();
      if(!aliases.hasMoreElements()){
        if(alias==null || alias.length()==0){
          throw new Exception("Keystore "+filename+" contains no entries!");
        }else{
          throw new Exception("Alias "+alias+" not found in keystore "+filename);
        }
      }
      String name=(String) aliases.nextElement();
      if(alias!=null && alias.length()!=0){
        if(!kstore.containsAlias(alias)){
          throw new Exception("Alias "+alias+" not found in keystore "+filename);
        }
        name=alias;
      }
      java.security.cert.Certificate[] chain = kstore.getCertificateChain(name);
      X509Certificate[] x509=new X509Certificate[chain.length];
      for(int i=0;i<chain.length;i++){
        x509[i]=(X509Certificate) chain[i];
      }
      PrivateKey key=(PrivateKey) kstore.getKey(name, password);
      final HttpSession session = request.getSession();
      session.removeAttribute(PRIVATE_KEY);
      session.removeAttribute(CERT_CHAIN);
      if(key!=null)session.setAttribute(PRIVATE_KEY,key);
      if(x509!=null)session.setAttribute(CERT_CHAIN,x509);
    }catch(Throwable e){
      throw new Exception("Unable to read keystore "+filename+" : "+e.getMessage(),e);
    }
  }

  /**
   * Returns every X.509 certificate in the file, in file order; the stream is closed in all cases
   * and errors while closing are ignored.
   */
  protected X509Certificate[] loadCertificate(String filename)throws Exception{
    InputStream istr = null;
    try{
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      istr = new FileInputStream(filename);
      Object[] chain= factory.generateCertificates(istr).toArray();
      X509Certificate[] certificates = new X509Certificate[chain.length];
      for(int i=0;i<chain.length;i++){
        certificates[i] = (X509Certificate) chain[i];
      }
      return certificates;
    }catch(Throwable e){
      throw new Exception("Unable to read certificate "+filename+" : "+e.getMessage(),e);
    }finally{
      try{if(istr!=null)istr.close();}catch(Throwable e){}
    }
  }

  public boolean hasPrivateKey(HttpServletRequest request){
    PrivateKey key = getPrivateKey(request);
    return key!=null;
  }

  /**
   * Signs a package Certificate holding the session's username and groups with the session key and
   * the first certificate of the session chain. These attributes are read without the login-status
   * check that getUsername applies. Returns null when no key is loaded or signing fails.
   */
  public Certificate createCertificate(HttpServletRequest request){
    PrivateKey privateKey = getPrivateKey(request);
    X509Certificate[] chain = getCertificateChain(request);
    if(privateKey==null){
      cat.error("Attempt to sign certificate, but no private key is loaded.");
      return null;
    }
    final HttpSession session = request.getSession();
    final String username = (String) session.getAttribute("xRezLoginUsername");
    final String[] groups = (String[]) session.getAttribute("xRezLoginGroups");
    try{
      Certificate cert = new Certificate(username,groups);
      cert.sign(privateKey,chain[0]);
      return cert;
    }catch(Throwable e){
      cat.error("Unable to create signed certificate: "+e.getMessage());
      if(debug) e.printStackTrace();
      return null;
    }
  }

  /**
   * Checks the password first, so a bad login throws SecurityException before anything is signed;
   * groups come from the policy rather than the session.
   */
  protected Certificate createCertificate(HttpServletRequest request,String username,String password)throws Exception{
    PrivateKey privateKey = getPrivateKey(request);
    X509Certificate[] chain = getCertificateChain(request);
    if(privateKey==null){
      throw new Exception("Attempt to sign certificate, but no private key is loaded.");
    }
    authenticate(username, password);
    final ArrayList _groups = (ArrayList) users.get(username);
    final String[] groups = new String[_groups.size()];
    for(int i=0;i<_groups.size();i++) groups[i] = (String) _groups.get(i);
    try{
      Certificate cert = new Certificate(username,groups);
      cert.sign(privateKey,chain[0]);
      return cert;
    }catch(Throwable e){
      throw new Exception("Unable to create signed certificate: "+e.getMessage(),e);
    }
  }

  /**
   * Same check as authenticate(request, cert), with different logging.
   */
  public boolean validate(HttpServletRequest request,Certificate cert){
    X509Certificate[] chain = getCertificateChain(request);
    try{
      return cert.verify(chain);
    }catch(Exception e){
      cat.error("Error validating certificate signature: "+e.getMessage());
      if(debug) e.printStackTrace();
      return false;
    }
  }

  public int getLoginFailureLimit(){
    return loginFailureLimit;
  }

  public boolean isAccountBlockingDisabled(){
    return disableAccountLocking;
  }

  /**
   * Holds the operation and two parallel arrays with one entry per path segment, exactly one of
   * them set per index: /Orders/{id}/Items gives names [Orders, null, Items] and params [null, id,
   * null].
   */
  public class Action{
    private String operation;
    private String[] names;
    private String[] params;

    public Action(String url,String operation,String resource){
      this.operation=operation;
      ArrayList names=new ArrayList();
      ArrayList params=new ArrayList();
      StringTokenizer tokens=new StringTokenizer(resource,"/",false);
      while(tokens.hasMoreTokens()){
        String token=tokens.nextToken();
        int length=token.length();
        // A segment is a parameter only when it both starts and ends with a brace; {id stays a
        // literal name. StringTokenizer drops empty segments, so charAt(0) always has a character.
        if(token.charAt(0)=='{' && token.charAt(length-1)=='}'){
          String parameter=token.substring(1, length-1);
          params.add(parameter);
          names.add(null);
        }else{
          params.add(null);
          names.add(token);
        }
      }
      this.names=toStringArray(names);
      this.params=toStringArray(params);
    }

    private String[] toStringArray(ArrayList list){
      final int length=list.size();
      String[] array=new String[length];
      for(int i=0;i<length;i++){
        array[i]=(String) list.get(i);
      }
      return array;
    }

    public String getResourceXPath(HttpServletRequest request){
      StringBuffer xpath=new StringBuffer();
      for(int i=0;i<names.length;i++){
        final String name=names[i];
        final String param=params[i];
        xpath.append("/Resource[@Name = ");
        if(param!=null && request!=null){
          final String value = request.getParameter(param);
          xpath.append(xpathLiteral(mapper.map(param, value)));
        }else{
          xpath.append(xpathLiteral(name));
        }
        xpath.append("]");
      }
      return xpath.toString();
    }

    /**
     * Same walk without XPath quoting, giving /Orders/42; a missing parameter appears as the text
     * null.
     */
    public String getResourceShort(HttpServletRequest request){
      StringBuffer xpath=new StringBuffer();
      for(int i=0;i<names.length;i++){
        final String name=names[i];
        final String param=params[i];
        xpath.append('/');
        if(param!=null && request!=null){
          xpath.append(mapper.map(param, request.getParameter(param)));
        }else{
          xpath.append(name);
        }
      }
      return xpath.toString();
    }

    /**
     * The servlet parameter map holds String[] values, and the first value of each is used.
     */
    public Element getResource(Element resource,HttpServletRequest request){
      return getResource(resource, request.getParameterMap());
    }

    /**
     * Descends one level per segment: first a child Resource with the matching Name, else a child
     * named *, else it stops and returns the deepest element reached. For Orders/{id} with id=42
     * under a tree Orders holding only *, the result is that * element. If even the first segment
     * fails, the starting element comes back unchanged. Values that are neither String nor
     * String[] skip the mapper, and an absent parameter matches the empty name.
     */
    public Element getResource(Element resource,Map map){
      for(int i=0;i<names.length;i++){
        final String name=names[i];
        final String param=params[i];
        StringBuffer xpath=new StringBuffer();
        xpath.append("Resource[@Name = ");
        String value;
        if(param!=null && map!=null){
          final Object obj = map.get(param);
          value="";
          if(obj!=null){
            if(obj instanceof String[]){
              final String[] strings = (String[]) obj;
              value=mapper.map(param, strings[0]);
            }else if(obj instanceof String){
              value=mapper.map(param, (String) obj);
            }else{
              value=obj.toString();
            }
          }
        }else{
          value=name;
        }
        xpath.append(xpathLiteral(value));
        xpath.append("]");
        if(debug) cat.debug("Scanning for resource under "+DOMUtilities.getLocalName(resource)+"[@Name = '"+resource.getAttribute("Name")+"'] using XPath "+xpath.toString());

        // Locked because addUser and authenticate edit the same document under this monitor.
        synchronized(policy){
          Element node=(Element) MelsaNiaXPathAPI.selectSingleNode(resource,xpath.toString());
          if(node!=null){
            resource=node;
          }else{
            node=(Element) MelsaNiaXPathAPI.selectSingleNode(resource,"Resource[@Name = '*']");
            if(node!=null){
              resource=node;
            }else{
              return resource;
            }
          }
        }
      }
      return resource;
    }

    /**
     * Uses the policy's Resources element as the point where the upward search stops.
     */
    public boolean authorise(String groupname, Node resource){
      return authorise(groupname,resource,resourceRoot);
    }

    /**
     * Only Access elements before the first other child element are read, so they must come before
     * nested Resource children. The first Access for the group decides, by whether Permission
     * contains the operation text. Without one the search moves to the parent, so permissions are
     * inherited: a group allowed read on Orders is allowed read on Orders/42 unless 42 has its own
     * Access for that group. Reaching root gives false, so the root's own Access entries are never
     * consulted.
     */
    public boolean authorise(String groupname, Node resource, Node root){
      if(resource==root) return false;

      synchronized(policy){
        NodeList nodes=resource.getChildNodes();
        for(int i=0;i<nodes.getLength();i++){
          Node node=nodes.item(i);
          if(node.getNodeType()==Node.ELEMENT_NODE){
            Element element=(Element)node;
            final String local = DOMUtilities.getLocalName(element);
            if(local!=null && local.equals("Access")){
              final String group=element.getAttribute("Group");
              if(group!=null && group.equals(groupname)){
                final String permission=element.getAttribute("Permission");
                return permission.indexOf(operation) > -1;
              }
            }else{
              break;
            }
          }
        }
      }
      return authorise(groupname,resource.getParentNode(),root);
    }

    public String getOperation(){
      return operation;
    }
  }//Action

}
