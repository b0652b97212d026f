package com.melsania.struts;

import com.melsania.statistics.StatisticsCentral;
import com.melsania.statistics.StatisticsComponent;
import com.melsania.utils.DOMUtilities;
import com.melsania.xpath.MelsaNiaXPathAPI;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Represents the form that is being filled in.
 * Contains the information from the HTTP POST request.
 */
public class HTTPPost {

  private final static Logger cat = Logger.getLogger(HTTPPost.class);
  private final static boolean debug = cat.isDebugEnabled();

  private boolean initialised = false;
  private String formName;
  protected Document document;
  private Hashtable forwards = new Hashtable();
  private Hashtable namespaces = new Hashtable();
  private String strutsInputPath = null;
  private boolean persist = false;
  private String URI = "";
  private static StatisticsComponent statsComponent = StatisticsCentral
        .getInstance("xRez")
        .getComponent("XREZ");
  
  public HTTPPost(String name) {
    try {
      document = DOMUtilities.newDocument();
    } catch (Exception ex) {}
    initialise(name);
  }

  public HTTPPost(String name, HttpServletRequest request) {
    try {
      document = DOMUtilities.newDocument();
    } catch (Exception ex) {}
    
    initialise(name);
    processRequest(request);
  }

  public HTTPPost(String name, Document doc) {
    document = doc;
    formName = name;
  }

  /**
   * Copy constructor.
   */
  public HTTPPost(HTTPPost orig) {
    initialised = orig.initialised;
    formName    = orig.formName;
    try {
      document = DOMUtilities.clone(orig.document);
    } catch (Throwable e) {
      document = null;
    }
                 
    namespaces  = (Hashtable)orig.namespaces.clone();
    forwards    = (Hashtable)orig.forwards.clone();
    strutsInputPath = orig.strutsInputPath;
    persist     = orig.persist;
    URI         = orig.URI;
  }
  
  public Object clone() {
    return new HTTPPost(this);
  }
  
  private void initialise(String name) {
    formName = name;
    Element root = document.createElement(name);
    document.appendChild(root);
    
    // Add errors element.
    Element error = document.createElement("Errors");
    root.appendChild(error);
  }

  public boolean getInitialised() {
    return initialised;
  }

  public String getFormName() {
    return formName;
  }

  /**
   * Sets the namespace used for the elements created for
   * parameters with the given name.
   * @param name the parameter name.
   * @param namespace the namespace of the parameter.
   */
  public void setNamespace(String name, String namespace) {
    if (
      name == null ||
      name.equals("") ||
      namespace == null ||
      namespace.equals("")
    ) {
      return;
    }
    namespaces.put(name, namespace);
  }

  /**
   * Returns the namespace for a parameter name.
   * @param name the parameter name.
   * @return the namespace of the parameter.
   * @see #setNamespace
   */
  public String getNamespace(String name) {
    return (String)namespaces.get(name);
  }
  
  /**
   * Load values from request into form. Values are all added into
   * XML Tree.
   * @param req The HTTP request being processed.
   * @return True if successful, false if processing failed.
   */
  public boolean processRequest(HttpServletRequest req) {
    
    // Get the current JSP page. Is used by the error logger.
    URI = req.getRequestURI();
    URI = URI.substring(URI.lastIndexOf('/')+1);
    
    Enumeration e = req.getParameterNames();

    // Add all the parameters.

    while (e.hasMoreElements()) {
      String name = (String) e.nextElement();

      clearTree(name+"s");
      removeParam(name);

      String[] values = req.getParameterValues(name);
      if (values.length == 1){
      
        if(DOMUtilities.isxPathExpression(name)){
          addNode(name, values[0].trim());
        }else{
          addValue(name, values[0].trim());
        }
      }else {
        
        // we have a multivalued parameter so we need
        // to generate a tree for it and add a value 
        // to the tree for each one in the multit value list
        
        if (debug){
          cat.debug("Found a multi valued parameter so we cleared it's tree : "+ name+"s");
        }
                        
        if(DOMUtilities.isxPathExpression(name)){
          for( int i=0; i < values.length; i++) {
            String value = values[i].trim();
            addNode( name + "$" + i + "$", value);
            
            if (debug){
              cat.debug("adding : "+value+" to multi param : " + name + "$" + i + "$");
            }
          }
        } else if ("ConversationID".equals(name) && values.length > 0) {
          addValue(name, values[0].trim());
        } else {

        	for( int i=0; i < values.length; i++) {
	          String value = values[i].trim();
	          addValue(name+"s", name, value, false);
	          
	          if (debug){
	            cat.debug("adding : "+value+" to multi param : "+name);
	          }
          }
        }        
      }
    }

    // add the struts forwards to the form
    addStrutsForwards(req);

    // Add any errors reported by Struts
    addStrutsErrors(req);
    
    // Get the language.
    addRequestLanguage(req);

    // Add the request URL
    addRequestURL(req);
    
    // Add fixed parameter for authentication token if available
    setAuthenticationToken(req);
    
    initialised = true;
    return true;
  }

  /**
   * Load values from request into form. Values are all added into
   * XML Tree.
   * Parameter values are re-decoded with the given charset, for use
   * whenever the incoming parameter encoding cannot be guaranteed to
   * be what the application expects.
   * @param req The HTTP request being processed.
   * @param charset The charset used to decode the parameter values.
   * @return True if successful, false if processing failed.
   */
  public boolean processRequest(HttpServletRequest req, String charset) {
    
    // Get the current JSP page. Is used by the error logger.
    URI = req.getRequestURI();
    URI = URI.substring(URI.lastIndexOf('/')+1);
    
    try {

      Enumeration e = req.getParameterNames();

      // Add all the parameters.

      while (e.hasMoreElements()) {
        String name = (String) e.nextElement();

        clearTree(name+"s");
        removeParam(name);
        
        String[] values = req.getParameterValues(name);
        String value = null;
        
        if (values.length == 1){
          value = values[0];
          
          // Get bytes store in ISO-8859-1 byte.
          byte[] binary = value.getBytes("ISO-8859-1");

          // Decode the bytes again using the given charset.
          value = new String(binary, charset);
          
          addValue(name, value.trim());
        }else {
          
          // we have a multivalued parameter so we need
          // to generate a tree for it and add a value 
          // to the tree for each one in the multit value list
          
          if (debug){
            cat.debug("Found a multi valued parameter so we cleared it's tree : "+ name+"s");
          }
                          
          if("ConversationID".equals(name) && (values.length > 0)){
            addValue(name, values[0].trim());
          }
          else{

            for( int i=0; i < values.length; i++) {
              value = values[i].trim();
              // Get bytes store in ISO-8859-1 byte.
              byte[] binary = value.getBytes("ISO-8859-1");

              // Decode the bytes again using the given charset.
              value = new String(binary, charset);
              addValue(name+"s", name, value, false);
            }
          }
        }
      }

      // add the struts forwards to the form
      addStrutsForwards(req);

      // Add any errors reported by Struts
      addStrutsErrors(req);
      
      // Get the language.
      addRequestLanguage(req);

      // Add the request URL
      addRequestURL(req);
    
      // Add fixed parameter for authentication token if available
      setAuthenticationToken(req);
    
      initialised = true;
      return true;
    } catch (Exception e) {
      cat.error("Exception in xRezXMLForm:processRequest() for form:"+formName+e.getMessage());
      return false;
    }
  }
  
  /**
   * Adds the Authenticated parameter if the session login is complete,
   * otherwise removes it.
   */
  private void setAuthenticationToken(HttpServletRequest request) {
    HttpSession session = request.getSession();
    String status = (String)session.getAttribute(XMLAction.LOGIN_STATUS);
    
    if(status != null && status.equals(XMLAction.LOGIN_COMPLETE)){
      addValue("Authenticated", "");
    }else {
      removeParam("Authenticated");
    }
  }
  
  public void removeAuthenticationToken(HttpServletRequest request) {
    HttpSession session = request.getSession();
    session.setAttribute(XMLAction.LOGIN_STATUS, null);
  }
  
  /**
   * Add ServerURL, SecureServerURL and BaseURL parameters into the form
   * if they are not already there.
   */
  public void addServerURL(HttpServletRequest request) {
    String http = getValue("ServerURL");
    
    if(http == null || http.length() == 0){
      String url = request.getRequestURL().toString();
      int end = url.lastIndexOf('/');
      http = url.substring(0, end);
      
      addValue("ServerURL", http);
    }
    
    String https = getValue("SecureServerURL");
    
    if(https == null || https.length() == 0){
      
      if(http.startsWith("https")) {
        https = http;
      } else {
        https = "https" + http.substring(4);
      }
      addValue("SecureServerURL", https);
    }
    
    String base = getValue("BaseURL");
    if (base == null || base.length() == 0) {
        String url = request.getRequestURL().toString();                
        int last = 11 + url.substring(10).indexOf('/');
        base = url.substring(0,last);
        addValue("BaseURL", base);
    }
  }
  
  /**
   * Add RequestURL parameter into the form, replacing any previous value.
   */
  public void addRequestURL(HttpServletRequest request) {
    if (debug) {
      cat.debug("**** addRequestURL(HttpServletRequest request) *** ");
    }
    String requestURL = request.getRequestURL().toString();
    if (debug) {
      cat.debug("**** requestURL: " + requestURL);
    }
    
    // if there is a query string stored in the request then it needs to be added to the request URL
    String queryString = request.getQueryString();
    
    // Store the page of the request URL as the URI, as processRequest does for the error logger.
    setURI(requestURL.substring(requestURL.lastIndexOf('/')+1));
    
    if(queryString != null && queryString.length() > 0) {
      requestURL = requestURL + '?' + queryString;
    }
    
    addValue("RequestURL", requestURL);
  }
  
  /**
   * Load values from cookies into form. Values are added into specified names.
   * @param req The HTTP request being processed.
   * @param cookies Map with following key-value pairs
   *   client library name of the cookie  - name of the cookie in servers cookiestore
   * @return True if successful, false if processing failed.
   */
  public boolean processCookies(HttpServletRequest req, Map cookies) {
    Cookie[] c = req.getCookies();
    if (debug) {
      cat.debug("Processing cookies");
    }

    // Check each requested cookie name
    Iterator names = cookies.keySet().iterator();        
    while(names.hasNext()) {
      String name = (String)names.next();
      // Process only if the cookie is not allready set
      if(getValue(name).length() == 0) {
        String value = (String)cookies.get(name);
      
        for(int i = 0; c!=null && i<c.length; i++) {
          if(c[i].getName().equals(value)) {
            if (debug) {
              cat.debug("Cookie found and processed: "+name);
            }
            addValue(name, c[i].getValue().trim());
          }
        }
      }
    }
    
    initialised = true;
    return true;
  }
    
  /**
   * Adds cookie to the response
   */
  public void addCookie(HttpServletResponse res, Cookie cookie){    
    res.addCookie(cookie);
  }

  /**
   * Add a cookie to browser and cookie store. If the same cookie already exists,
   * they will be replaced.
   * 
   * @param res The HTTP response
   * @param name name of the cookie
   * @param value value of the cookie
   */
  public boolean addCookie(HttpServletResponse res, String name, String value) {
    return addCookie(res, name, value, null);
  }
  
  
  /**
   * Add a cookie to browser and cookie store. If the same cookie already exists,
   * they will be replaced. Cookie lives for ten years.
   * 
   * @param res The HTTP response
   * @param name name of the cookie
   * @param value value of the cookie
   * @param path path of the cookie
   */
  public boolean addCookie(HttpServletResponse res, String name, String value, String path) {
    try {
      Cookie cookie = new Cookie(name, value);
      if(path != null && path.length() > 0) {
        cookie.setPath(path);
      }
      cookie.setMaxAge(315360000);
      res.addCookie(cookie);
      return true;
    } catch (Exception ex){
      if (debug) {
        ex.printStackTrace();
      }
      cat.error("Error adding cookie: " + name + " = " + value +
        ", path=" + path + ": " + ex.getMessage());
      return false;
    }
  }


  /**
   * Add a cookie to browser and cookie store. Cookie name is looked from the map.
   * If the same cookie already exists, they will be replaced.
   * 
   * @param res      The HTTP response
   * @param cookies  Map from form parameter names to cookie names
   * @param name     Name of the form parameter
   * @param value    Value of the cookie
   */
  public boolean addCookie(
    HttpServletResponse res, 
    Map cookies, 
    String name, 
    String value
  ) {
    return addCookie(res, cookies, name, value, null);
  }


  /**
   * Add a cookie to browser and cookie store. Cookie name is looked from the map.
   * If the same cookie already exists, they will be replaced.
   * 
   * @param res      The HTTP response
   * @param cookies  Map from form parameter names to cookie names
   * @param name     Name of the form parameter
   * @param value    Value of the cookie
   * @param path     Path of the cookie
   */
  public boolean addCookie(
    HttpServletResponse res, 
    Map cookies, 
    String name, 
    String value, 
    String path
  ) {
    String mapName = (String)cookies.get(name);
    if(mapName != null && mapName.length() > 0) {

      // Store the value of the cookie
      addValue(name, value);
    
      // Add the cookie
      return addCookie(res, mapName, value, path);
    }
    return false;
  }


  /**
   * Remove a cookie from browser and from cookie store.
   * 
   * @param res        The HTTP response
   * @param name       name of the cookie
   */
  public boolean removeCookie(HttpServletResponse res, String name) {
    return removeCookie(res, name, null);
  }


  /**
   * Remove a cookie from browser and from cookie store.
   * 
   * @param res        The HTTP response
   * @param name       name of the cookie
   * @param path       path of the cookie
   */
  public boolean removeCookie(HttpServletResponse res, String name, String path) {

    // Remove the cookie
    try {
      Cookie cookie = new Cookie(name, "");
      cookie.setMaxAge(0);
      if(path != null && path.length() > 0) {
        cookie.setPath(path);
      }
      res.addCookie(cookie);
      return true;
    } catch (Exception ex){
      if (debug) {
        ex.printStackTrace();
      }
      cat.error(
        "Error removing cookie " + name +
        ", path=" + path + ": " + ex.getMessage()
      );
      return false;
    }
  }


  /**
   * Remove a cookie from browser and cookie store. Cookie name is looked from the map.
   * 
   * @param res      The HTTP response
   * @param cookies  Map from form parameter names to cookie names
   * @param name     Name of the form parameter
   */
  public boolean removeCookie(HttpServletResponse res, Map cookies, String name) {
    return removeCookie(res, cookies, name, null);
  }
  
  /**
   * Remove a cookie from browser and cookie store. Cookie name is looked from the map.
   * 
   * @param res      The HTTP response
   * @param cookies  Map from form parameter names to cookie names
   * @param name     Name of the form parameter
   * @param path     Path of the cookie
   */
  public boolean removeCookie(
    HttpServletResponse res, 
    Map cookies, 
    String name, 
    String path
  ) {
    String mapName = (String)cookies.get(name);
    if(mapName != null && mapName.length() != 0) {

      // Clear the stored value of the cookie
      addValue(name, "");
    
      // Remove the cookie
      return removeCookie(res, mapName, path);
    }
    return false;
  }


  /**
   * Load language into Form.
   * @param req The HTTP request being processed.
   */
  public void addRequestLanguage(HttpServletRequest req) {
    // Get the language.
    String language = req.getLocale().getLanguage().trim();
    addValue("ClientLanguage", language);
  }

  /**
   * Gets the root node of the Errors element.
   * Creates it if it doesn't exist.
   * @return the root node of the Errors element.
   */
  private Node getErrorsRoot() {
    Element root = document.getDocumentElement();
    
    NodeList children = root.getChildNodes();
    boolean foundIt = false;
    int foundItAt = 0;
    
    for (int i = 0; !foundIt && i < children.getLength(); i++) {
      Node node = children.item(i);
      String name = DOMUtilities.getLocalName(node);
      
      if (name != null && name.equals("Errors")){
        foundIt = true;
        foundItAt = i;
      }
    }

    if (foundIt){
      return children.item(foundItAt);
    }

    Element error = document.createElement("Errors");
    root.appendChild(error);
    return error;
  }


  /**
   * If there are errors in the request then they are added to the form.
   * @param req The HTTP request being processed.
   */
  private void addStrutsErrors(HttpServletRequest req) {

    try {

    // if we are to forward to the struts input page then remove any
    // old errors.
    String forwardType = (String)req.getAttribute(XMLAction.LAST_FORWARD_TYPE);
    if (forwardType != null && forwardType.equals("input")) {
      clearErrors();
    }
    // if we are to forward to the error page then remove any
    // old errors.
    String errorForward = getStrutsForward("ERROR");
    if (errorForward != null && errorForward.length() > 0) {
      clearErrors();
    }
    
    Document errdoc = (Document)req.getAttribute(XMLAction.DOCUMENT_KEY);
    if (errdoc == null) {
      return;
    }
    
    Element errors = (Element)getErrorsRoot();
    
    Element root = errdoc.getDocumentElement();
    NodeList nodes = root.getChildNodes();
    
    String error ="";
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = document.importNode(nodes.item(i), true);
      errors.appendChild(node);
      
      error = DOMUtilities.getTextContent(node);
      reportError(URI, error);
      // increase the error count
      statsComponent.increment(URI+"|StrutsError|"+error);
    }

    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  public void reportError(String uri, String error) {
    //uri or error not used at the moment
  }

  /**
   * Retrieves the strutsForwards out of request object and
   * stores them in a local table "forwards".
   * @param req The HTTP request being processed.
   */
  public void addStrutsForwards(HttpServletRequest req) {

    strutsInputPath = (String)req.getAttribute(XMLAction.INPUTPATH_KEY);
    // always remove the old ForwardsElement (if it exists)
    // note, we need to do this prior to the next check since it is
    // possible that the struts framework may not send any forwards document
    // down this request.
    Element root = document.getDocumentElement();
    NodeList children = root.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node node = children.item(i);
	    String name = DOMUtilities.getLocalName(node);
      if (name != null && name.equals("Forwards")){
        root.removeChild(node);
        i--;
      }
    }
    // reset the forwards so that only the forwards from the current request are listed
    forwards = new Hashtable();
    
    Document doc = (Document)req.getAttribute(XMLAction.FORWARDS_KEY);
    if (doc == null) {
      return;
    }
    
    // add the element to the form
    addSessionDocument(doc);
    
    // populate the local table.
    Element forwards = doc.getDocumentElement();
    NodeList nodes = forwards.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node instanceof Element) {
        Element forward = (Element) node;
        String name = forward.getAttribute("name");
        String path = forward.getAttribute("path");
        this.forwards.put(name, path);
      }
    }
  }

  /**
   * Gets the path associated with a Struts forward name.
   * @param name the key name of the forward (i.e. SuccessForward)
   * @return the path associated with the forward name (i.e. /template.jsp)
   */
  public String getStrutsForward(String name) {
    return (String) forwards.get(name);
  }
  
  public String getStrutsInput() {
    return strutsInputPath;
  }

  /**
   * Appends a document to the form's document.
   * This is used to allow the form to contain extra data.
   */
  public void addSessionDocument(Document doc) {
    if (doc == null)
      return;
    Element root = doc.getDocumentElement();
    Element clone = (Element) document.importNode(root, true);
    document.getDocumentElement().appendChild(clone);
  }

  /**
   * Process a single request parameter and load it into form. Values are all
   * added into XML Tree.
   * @param req The HTTP request being processed.
   * @return True if successful, false if parameter does not exist.
   */
  public boolean processRequestParam(HttpServletRequest req, String param) {
    String value = req.getParameter(param);
    
    if (value != null){
      addValue(param, value.trim());
      return true;
    }

    return false;
  }

  /**
   * Removes a parameter from form represented by a single XPath expression
   * @param name The name of the value to be removed.
   */
  public boolean removeParam(String name) {
    try {
      return MelsaNiaXPathAPI.deleteNode(document.getDocumentElement(), name);
    } catch (Exception e) {
      cat.error("Exception in xRezXMLForm:removeValue() for form:" +
                formName + " parameter:" + name+" " + e.getMessage());
      if (debug) {
        e.printStackTrace();
      }
      return false;
    }
  }

  /**
   * Add a string to the document as a child of the root element.
   * @param name The name of the value to be added.
   * @param value the string value to be added.
   */
  public boolean addValue(String name, String value) {

    if (name == null || name.trim().length() == 0){
      return false;
    }

    if (value == null){
      value = "";
    }

    try {
      // Replace any existing value.
      Node nodeValue = MelsaNiaXPathAPI.selectSingleNode(document.getDocumentElement(), name);
      if(nodeValue != null) {
        removeParam(name);
      }
      if(DOMUtilities.isxPathExpression(name)){
        return addNode(name,value);
      }

      String namespace = getNamespace(name);
      Element item = document.createElementNS(namespace, name);
      item.appendChild(document.createTextNode(value));
      Element root = document.getDocumentElement();
      root.appendChild(item);
    } catch (Exception e) {
      cat.error("Exception in xRezXMLForm:addValue() for form:" +
                formName + " parameter:" + name + " value:[" +
                value + "] "+e.getMessage());
      return false;
    }

    return true;
  }
  
  
  /**
   * Add an int to the document as a child of the root element.
   * @param name The name of the value to be added.
   * @param value the int value to be added.
   */
  public boolean addValue(String name, int value) {
    return addValue(name, Integer.toString(value));
  }

  /**
   * Get a string value from the XML doc.
   * @param name The name of the value to be got.
   * @returns the string value of the parameter.
   */
  public String getValue(String name) {
    return getValue(name,"");
  }

  /**
   * Get a string value from the XML doc.
   * @param name The name of the value to be got.
   * @returns the string value of the parameter.
   */
  public String getValue(String name, String defaultValue) {
    Node nodeValue = MelsaNiaXPathAPI.selectSingleNode(document.getDocumentElement(), name);
    if(nodeValue == null) {
      return defaultValue;
    }        
    return DOMUtilities.getTextContent(nodeValue);
  }
  
  /**
   * Get an int value from the XML doc.
   * @param name The name of the value to be got.
   * @returns the int value of the parameter.
   */
  public int getValueAsInt(String name) {
    return getValueAsInt(name, 0);
  }
  
  /**
   * Get an int value from the XML doc.
   * @param name The name of the value to be got.
   * @param defaultValue default value.
   * @returns the int value of the parameter.
   */
  public int getValueAsInt(String name, int defaultValue) {
    Node nodeValue = MelsaNiaXPathAPI.selectSingleNode(document.getDocumentElement(), name);
    if (nodeValue != null) {
	    try {
	      return Integer.parseInt(DOMUtilities.getTextContent(nodeValue));
	    } catch (Exception e) {
	      return defaultValue;
	    }
    }
    return defaultValue;
  }

 
  /**
   * Get a boolean value from the XML doc.
   * @param name The name of the value to be got.
   * @returns the boolean value of the parameter.
   */
  public boolean getValueAsBoolean(String name) {
    try {
      Node nodeValue = MelsaNiaXPathAPI.selectSingleNode(document.getDocumentElement(), name);
      return new Boolean(DOMUtilities.getTextContent(nodeValue)).booleanValue();
    } catch (Exception e) {
      return false;
    }

  }

  /**
   * Get the names of the children of the root element, skipping the
   * first child (normally the Errors element).
   * @returns An enumeration of the names.
   */
  public Enumeration getValueNames() {
    Vector v = new Vector();
    try {
      NodeList childNodes = document.getDocumentElement().getChildNodes();
      for (int i = 1; i< childNodes.getLength();i++) {
        v.add(childNodes.item(i).getNodeName());
      }
      return v.elements();
    } catch (Exception e) {
      cat.error("Exception in xRezXMLForm:getValueNames():"+e.getMessage());
      return null;
    }
  }

  /**
   * Serialises the form to an XML String.
   */
  public String getAsXMLString() {

    try {
      return DOMUtilities.serialise(document);
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Get all the data in the form as a document.
   */
  public Document getAsDocument() {
    return document;
  }

  /**
   * Returns the internal document object as a NodeList.
   */
  public NodeList getAsNodeList() {
    return document.getChildNodes();
  }

  /**
   * Add a value into a repeating XML tree. If the value exists then it is replaced.
   * @param treeName The name of the tree to be added to. If the tree does not
   * exist then it is created.
   * @param paramName The name of the value to be added.
   * @param paramValue The value to be added.
   */
  public void addValue(String treeName, String paramName, String paramValue) {
    addValue(treeName, paramName, paramValue, null, null, true);
  }

  /**
   * Add a value into a repeating XML tree. Replace is optional.
   * @param treeName The name of the tree to be added to. If the tree does not
   * exist then it is created.
   * @param paramName The name of the value to be added.
   * @param paramValue The value to be added.
   * @param replace If true and the value already exists it is replaced.
   */
  public void addValue(String treeName, String paramName, String paramValue, boolean replace) {
    addValue(treeName, paramName, paramValue, null, null, replace);
  }

  /**
   * Add a value into a repeating XML tree. Replace is optional. Also allows
   * attributes.
   * @param treeName The name of the tree to be added to. If the tree does not
   * exist then it is created.
   * @param paramName The name of the value to be added.
   * @param paramValue The value to be added.
   * @param attName The name of the attribute.
   * @param attValue The value of the attribute.
   * @param replace If true and the value already exists it is replaced.
   */
  public void addValue(
    String treeName,
    String paramName,
    String paramValue,
    String attName,
    String attValue,
    boolean replace
  ) {
	String namespace = null;

    // check to see if tree of given name already exists in form document
	Node treeNode = MelsaNiaXPathAPI.selectSingleNode(document.getDocumentElement(), treeName);
    if (treeNode == null) {
      // If tree not found create tree element and add to document. Check to
      // make sure namespace is included
      namespace = getNamespace(treeName);
      try {
    	  treeNode = document.createElementNS(namespace, treeName);
      } catch (DOMException ex) {
        cat.error("Invalid element name  <"+treeName+"/>: "+ex.getMessage());
        return;
      }
      document.getDocumentElement().appendChild(treeNode);
    }

    // add leaf to tree with paramName as tag and paramValue as the value
    // create the element and text node to be added to the XML doc
    Element item = null;
    
    // add nodes with namespace
    namespace = getNamespace(paramName);
    try {
      item = document.createElementNS(namespace, paramName);
    } catch (DOMException ex) {
      cat.error("Invalid element name  <"+paramName+"/>: "+ex.getMessage());
      return;
    }
    
    item.appendChild( document.createTextNode(paramValue) );

    NodeList childNodes = treeNode.getChildNodes();
    Node replaceNode = null;
    if (replace) {
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            String nodeName = DOMUtilities.getLocalName(node);
            if (nodeName != null && nodeName.equals(paramName)) {
                replaceNode = node;
                break;
            }
        }
    }

    // add the new node to the XML doc tree
    // if there is already a paramName node, replace it
    if(replaceNode != null){
      treeNode.replaceChild(item, replaceNode);
    }else{
      treeNode.appendChild(item);
    }

    // if an attribute exists, add it
    if (attName!=null && attName.length() > 0) {
      item.setAttribute(attName, attValue);           
    }
  }

  /**
   * Removes the first element with the given local name from the form.
   * @param treeName The local name of the tree to be removed.
   */

  public void removeTree(String treeName) {
	Element element = (Element) document.getElementsByTagNameNS( "*", treeName ).item(0);
    if (element != null) {
      element.getParentNode().removeChild(element);
      document.normalize();
    }
  }
  
  /**
   * Removes all elements in the form and adds an empty
   * Errors element.
   */
  public void resetForm() {
  	clearTree("/*");
    // Reset the errors element.
    Element root = document.getDocumentElement();
    Element error = document.createElement("Errors");
    root.appendChild( error );
  }
  
  /**
   * Removes all children of a tree NodeList from form.
   * @param treeName The name of the tree to be cleared.
   */
  public void clearTree(String treeName) {

    Node treeNode = null;

    treeNode = MelsaNiaXPathAPI.selectSingleNode(document.getDocumentElement(), treeName);
  
    if (treeNode == null) {
      return;
    }

    NodeList childNodes = treeNode.getChildNodes();
    
    if (childNodes.getLength() > 0) {
      for (int i =childNodes.getLength()-1; i>=0; i--){
        treeNode.removeChild(childNodes.item(i));
      }
    }
  }

  /**
   * Add an Error to the form.
   * @param errorName Error name.
   */
  public void addError(String errorName) {
    addErrorWithParam(errorName, null);
  }

  /**
   * Add an Error to the form with a single parameter.
   * @param errorName Error name.
   */
  public void addErrorWithParam(String errorName, String param1) {
    addErrorWithParam(errorName, param1, null);
  }
  
  /**
   * Add an Error to the form with two single parameters.
   * @param errorName Error name.
   */
  public void addErrorWithParam(String errorName, String param1, String param2) {
    Node errorRoot = getErrorsRoot();
    Element item = document.createElement("Error");

    if (errorName != null){
      Node text = document.createTextNode(errorName);
      item.appendChild(text);
    }

    if (param1 != null) {
      Node param1Node = document.createElement("Param");
      item.appendChild(param1Node);
      Node param1Text = document.createTextNode(param1);
      param1Node.appendChild(param1Text);
    }
    
    if (param2 != null) {
      Node param2Node = document.createElement("Param");
      item.appendChild(param2Node);
      Node param2Text = document.createTextNode(param2);
      param2Node.appendChild(param2Text);
    }
    
    errorRoot.appendChild(item);
    //increase the error count    
    statsComponent.increment(new StringBuffer().append(URI)
                                               .append("|JSPError|")
                                               .append(errorName)
                                               .toString());
  }
  
  /**
   * Returns true if there are any errors.
   */
  public boolean checkIfErrors() {
    Element root = (Element) getErrorsRoot();
    NodeList children = root.getChildNodes();

    if (children != null && children.getLength() > 0) {
      return true;
    }
    return false;
  }


  /**
   * Removes all errors, if any.
   */
  public void clearErrors() {
    if (checkIfErrors() == true) {
        Node errorRoot = getErrorsRoot();
        if (errorRoot != null) {
          NodeList childNodes = errorRoot.getChildNodes();
          for (int i = childNodes.getLength()-1; i>=0; i--){
            errorRoot.removeChild(childNodes.item(i));
          }
        }
    }
  }
  
  public void setPersist(boolean persist) {
    this.persist = persist;
  }

  public boolean getPersist() {
    return persist;
  }
  
  /**
   * Add an empty XML entity into the document.
   * @param name The tag name of the entity to add in the document.
   */
  public void addMultiple(String name) {
    addMultiple(name, null);
  }

  /**
   * Add a string value into an XML entity into the document.
   * @param name The tag name of the entity to add in the document.
   */
  public void addMultiple(String name, String value) {
    Element root = document.getDocumentElement();

    // Add nodes with namespace
    String namespace = getNamespace(name);
    Element item = document.createElementNS(namespace, name);

    if(value != null) {
      Text text = document.createTextNode(value);
      item.appendChild( text );
    }

    root.appendChild( item );
  }

  /**
   * Removes all entities with the tag name "name" in the document.
   * @param name The tag name of the entity to clear.
   */
  public void clearMultiples(String name) {
    Node root = document.getDocumentElement();

    NodeList childNodes = root.getChildNodes();
    for (int i = childNodes.getLength()-1; i >= 0; i--) {
      Node node = childNodes.item(i);
      String nodeName = DOMUtilities.getLocalName(node);
      if (nodeName != null && nodeName.equals(name)) {
	      root.removeChild(node);
      }
    }
  }
  
  /**
   * Removes all of the top level tags that begin with the specified name
   * @param name The string at start of the tag name of the entity to clear.
   */
  public void clearTagsStartingWith(String name) {
    Node root = document.getDocumentElement();

    NodeList childNodes = root.getChildNodes();
    for (int i = childNodes.getLength()-1; i >= 0; i--) {
      Node node = childNodes.item(i);
      String nodeName = DOMUtilities.getLocalName(node);
      if (nodeName != null && nodeName.startsWith(name)) {
      
        if (debug){
          cat.debug("About to remove : "+nodeName);
       }
        
	root.removeChild(childNodes.item(i));
      }
    }
  }

  public String getURI()
  {
	  return this.URI;
  }
  
  public void setURI( String uri  )
  {
	  this.URI= uri;
  }

  public boolean addNode(String xPath, String value){
    try{

      Element root= document.getDocumentElement();    
      DOMUtilities.addNode( root, xPath, value, Collections.unmodifiableMap(namespaces) );
      return true;

    } catch(Exception e){

      cat.error( "Exception in xRezXMLForm:addNode() for form:" +
            formName+ " parameter:" +
            xPath   + " value:[" +
            value   + "] "+e.getMessage() );
    }
    return false;
  }
  public void addNodeListItems(NodeList paramsList){
    //for each second node in passed nodelist, starting at index 1, add a parameter
    for (int i = 1; i < paramsList.getLength(); i+=2){
      Node thisChild = paramsList.item(i);
      
      String childName = DOMUtilities.getLocalName(thisChild);
      String childValue = MelsaNiaXPathAPI.getNodeValueAsString(thisChild);

      addValue(childName, childValue);
    }
  }

  public boolean addNode(Node XMLTreeNode) {
    try {
    	String treeName = DOMUtilities.getLocalName(XMLTreeNode);
        removeTree(treeName);
        Node importedTree = document.importNode(XMLTreeNode, true);
     
        if (importedTree == null){
          if(debug){
            cat.debug("importedTree is null");
          }
          return false;
        }
        document.getDocumentElement().appendChild(importedTree);
        return true;
    } catch (Exception e) {
        cat.error("Exception in xRezXMLForm:addNode() for form: " + formName + e.getMessage());
    }
    return false;
  }

  /**
   * Get a map of the names returned by getValueNames() to their string values.
   * @returns the parameter map
   */
  public Map getParameterMap() {
    Map result = new HashMap();

    for (Enumeration enumeration = getValueNames(); enumeration.hasMoreElements(); ) {
      String key = (String) enumeration.nextElement();
      if (key != null && key.trim().length() > 0) {
        result.put(key, getValue(key));
      }
    }

    return result;
  }
}
