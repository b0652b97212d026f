/*
 * A Struts action base class that puts each request through three gates in order: session timeout,
 * login, then authorisation. The first gate that returns a forward ends the request. When none
 * does, it publishes the mapping's forwards and the form's validation messages as XML DOM
 * documents in request attributes. It then returns the input forward if there are messages, or
 * "default" if there are none. getTimeOut and authenticate share state through session attributes:
 * login status, return path, saved parameters, session status and a token. execute reads the
 * session status before getTimeOut can clear it.
 */
package com.melsania.struts;

import com.melsania.security.AuthenticationHandler;
import com.melsania.security.SecurityBeanBase;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.config.ForwardConfig;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLAction extends Action {

    /**
     * The debug flag is read once when the class loads, so later changes to the log level do not
     * turn the guarded debug logging on or off.
     */
    private static Logger cat = Logger.getLogger(XMLAction.class);
    private static boolean debug = cat.isDebugEnabled();

    /**
     * DOCUMENT_KEY, FORWARDS_KEY, INPUTPATH_KEY and LAST_FORWARD_TYPE name request attributes read
     * by the view; the login and session keys name session attributes or the values stored in
     * them.
     */
    public static final String DOCUMENT_KEY       = "xRezErrorDocument";
    public static final String FORWARDS_KEY       = "xRezForwardsDocument";
    public static final String INPUTPATH_KEY      = "xRezStrutsInputPath";
    public static final String SESSION_STATUS     = "xRezSessionStatus";
    public static final String LAST_FORWARD_TYPE  = "xRezForwardType";
    public static final String SESSION_TIMEOUT    = "timeout";
    public static final String SESSION_LOCAL_INIT = "strutsInit";
    public static final String LOGIN_RETURN       = "xRezLoginReturnPath";
    public static final String LOGIN_PARAMS       = "xRezLoginParameters";
    public static final String LOGIN_STATUS       = "xRezLoginStatus";
    public static final String LOGIN_USERNAME     = "xRezLoginUsername";
    public static final String LOGIN_GROUPS       = "xRezLoginGroups";
    public static final String LOGIN_COMPLETE     = "complete";
    public static final String LOGIN_BYPASSED     = "bypass";
    public static final String LOGIN_IN_PROGRESS  = "in-progress";
    public static final String AUDIT_PRODUCT      = "AuditTrailProduct";
    public static final String AUDIT_CLUSTER      = "AuditTrailCluster";
    public static final String AUDIT_SERVER       = "AuditTrailServer";

    /* key for handler stored in session */

    public static final String AUTHENTICATION_HANDLER = "##AuthenticationHandler##";

    /**
     * This method stores an authentication handler in the session of the
     * HttpServletRequest.
     * <p>
     *
     * @param  request     The HttpServletRequest whose session holds the handler.
     * @param  ah          The authentication handler to store.
     *
     */
    public static void setAuthenticationHandler(HttpServletRequest request, AuthenticationHandler ah)
    {
        // getSession() creates a session when none exists, so storing the handler always succeeds.
        HttpSession session = request.getSession();
        session.setAttribute(AUTHENTICATION_HANDLER, ah);
    }

    /**
     * This method returns the authentication handler stored in the session of
     * the HttpServletRequest.
     * <p>
     * @param  request     The HttpServletRequest to retrieve the handler from.
     *
     */
    public static AuthenticationHandler getAuthenticationHandler(HttpServletRequest request)
    {
        HttpSession session = request.getSession();
        return (AuthenticationHandler) session.getAttribute(AUTHENTICATION_HANDLER);
    }

    /**
     * This method is responsible for determining if the user is valid or not.
     * <p>
     *
     * @param  request     The HttpServletRequest to get user information from.
     *
     * @return            Indicating whether the user is an authenticated user
     */

    private boolean isAuthenticated(HttpServletRequest request) {

        AuthenticationHandler handler = getAuthenticationHandler(request);

        // With no handler in the session the user passes this check; authenticate then relies on
        // the stored login status alone.
        if(handler==null) {
            return true;
        }
        else {
            // The configured authentication handler will determine if the user is valid or not.
            return handler.isAuthenticated(request);
        }
    }

    /**
     * Holds the conversation id for the thread serving the request; execute overwrites it on every
     * request, so a value never leaks past the next request on a pooled thread.
     */
    private static ThreadLocal conversationID = new ThreadLocal();

    public static void setConversationID(String id) {
        conversationID.set(id);
    }

    public static String getConversationID() {
        return (String) conversationID.get();
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // A missing parameter stores null, clearing any id left on this thread by an earlier
        // request.
        String conversation = request.getParameter("ConversationID");
        setConversationID(conversation);

        if(form == null) {
            // only applies the request encoding; form itself stays null
            new XMLForm().reset(mapping, request);
        }
        else if (!(form instanceof XMLForm)) {
            cat.warn("In xRez, you are supposed to use an XMLForm");
        }

        // always make sure we have an error document

        Document doc = newErrorDocument();
        // Stored before the gates run so the view finds an error document even when a gate returns
        // early; it is null if no DOM builder could be created.
        request.setAttribute(DOCUMENT_KEY, doc);

        // Read before getTimeOut, which clears the status of an established session.
        HttpSession session = request.getSession();
        // For example, on the request after a timeout redirect this reads "timeout", and then
        // getTimeOut removes it; the local copy still lets ERROR_SESSION_EXPIRED be reported
        // below.
        String sessionStatus = (String) session.getAttribute(SESSION_STATUS);

        // First thing - if the session has timed out, forward to timeout page.

        ActionForward timeOut = getTimeOut(mapping, form, request);

        if(timeOut != null) {

            if(debug) {
                cat.debug("Returning forward " + timeOut.getName());
            }

            request.setAttribute(LAST_FORWARD_TYPE, SESSION_TIMEOUT);

            return timeOut;
        }

        // We need to see if the session is authenticated if required.

        ActionForward authn = authenticate(mapping, form, request);

        // Unlike the timeout path, login and authorisation forwards leave LAST_FORWARD_TYPE unset.
        if(authn != null) {

            if(debug) {
                cat.debug("Returning authentication forward " + authn.getName());
            }

            return authn;
        }

        // We need to see if the user is authorised if required.

        ActionForward authz = authorise(mapping, form, request);

        if(authz != null) {

            if(debug) {
                cat.debug("Returning authorisation forward " + authz.getName());
            }

            return authz;
        }

        try {
            String inputPath = mapping.getInput();

            // An empty input path is not published as a request attribute, yet it still reaches
            // the Input attribute below, because that check only rejects null.
            if(inputPath != null && inputPath.length() > 0) {
                request.setAttribute(INPUTPATH_KEY, inputPath);
            }

            Document forwards = newForwardDocument();
            Element root = forwards.getDocumentElement();

            if(inputPath != null) {
                root.setAttribute("Input", inputPath);
            }

            // Each configured forward becomes a Forward element; for example, a forward "default"
            // mapped to "/main.jsp" gives Forward name="default" path="/main.jsp" under Forwards.
            ForwardConfig[] fc = mapping.findForwardConfigs();

            for(int i = 0; i < fc.length; i++) {
                ForwardConfig config = fc[i];

                Element forward = forwards.createElement("Forward");
                root.appendChild(forward);
                forward.setAttribute("name", config.getName());
                forward.setAttribute("path", config.getPath());
            }

            request.setAttribute(FORWARDS_KEY, forwards);
        }
        catch (Throwable t) {
            // Any failure, including a null forwards document, is only logged, and the request
            // continues without FORWARDS_KEY.
            cat.error("Unable to process struts forwards", t);
        }

        if(form != null) {

            // Validation results are merged into the request's saved errors, so getErrors below
            // returns them along with errors added earlier.
            ActionMessages errors = form.validate(mapping, request);

            if (errors != null && errors.size() > 0) {
                addErrors(request, errors);
            }
        }

        try {
            if(doc != null) {
                Element root = doc.getDocumentElement();

                ActionMessages actionMessages = getErrors(request);

                Iterator it = actionMessages.get();

                // The expired-session error comes first under Errors and is not an ActionMessage,
                // so on its own it never triggers the input forward.
                if(sessionStatus != null && sessionStatus.equals(SESSION_TIMEOUT)) {

                    if(debug) {
                        cat.debug("Adding in the ERROR_SESSION_EXPIRED error");
                    }

                    Element elem = doc.createElement("Error");
                    root.appendChild(elem);
                    elem.appendChild(doc.createTextNode("ERROR_SESSION_EXPIRED"));
                }

                // Each message becomes an Error element holding its key as text plus one Param
                // child per non-null value; for example, key "err.range" with values {"a", null,
                // 5} gives the text err.range followed by Params a and 5.
                while(it.hasNext()) {

                    ActionMessage actionMessage = (ActionMessage) it.next();

                    String errorCode = actionMessage.getKey();
                    Object params[] = actionMessage.getValues();

                    Element elem = doc.createElement("Error");
                    root.appendChild(elem);

                    elem.appendChild(doc.createTextNode(errorCode));

                    for(int i = 0; params != null && i < params.length; i++) {

                        // null parameters are skipped
                        if(params[i] == null) {
                            continue;
                        }

                        Element pelem = doc.createElement("Param");
                        elem.appendChild(pelem);

                        // The String and Integer branches give the same text as toString; all
                        // three produce the value's string form.
                        if(params[i] instanceof String) {
                            pelem.appendChild(doc.createTextNode((String) params[i]));
                        }
                        else if (params[i] instanceof Integer) {
                            pelem.appendChild(doc.createTextNode(((Integer) params[i]).toString()));
                        }
                        else {
                            pelem.appendChild(doc.createTextNode(params[i].toString()));
                        }
                    }
                }

                request.setAttribute(DOCUMENT_KEY, doc);

                // The input forward is used only when there are messages and the mapping defines
                // an input with a path; otherwise control falls through to the default forward.
                if(actionMessages.size() > 0) {
                    ActionForward input = mapping.getInputForward();

                    if(input != null && input.getPath() != null) {
                        cat.debug("Returning input forward.");
                        request.setAttribute(LAST_FORWARD_TYPE, "input");
                        return input;
                    }
                }
            }
        }
        catch (Throwable e) {
            // Failures while building the error document are printed, and the request still ends
            // with the default forward.
            e.printStackTrace();
        }

        cat.debug("Returning default forward.");

        request.setAttribute(LAST_FORWARD_TYPE, "default");

        return mapping.findForward("default");
    }

    /**
     * Returns null to let the request proceed, or a login forward. A handler that rejects the user
     * clears the login status first. A status of "complete" or "bypass" proceeds. Otherwise the
     * page needs login only when it declares a "login" or "login-or-continue" forward.
     */
    private ActionForward authenticate(ActionMapping mapping, ActionForm form, HttpServletRequest request) {
        try {

            HttpSession session = request.getSession();

            if(debug) {
                cat.debug("Current request is: " + request);
                cat.debug("Current session is: " + session.getId());
            }

            /* if configured by a custom authentication handler class, invalidate the login status */

            if (!isAuthenticated(request)) {

                if (debug) {
                    cat.debug("Configured authentication handler is invalidated current session.");
                }

                // Removing the status forces the checks below to treat the user as not logged in,
                // even after an earlier completed login.
                session.removeAttribute(LOGIN_STATUS);
            }

            String status = (String) session.getAttribute(LOGIN_STATUS);

            if (debug) {
                cat.debug("Login status is: " + status);
            }

            String path = (String) session.getAttribute(LOGIN_RETURN);

            if(debug) {
                cat.debug("Login return path is: " + path);
            }

            if(status != null && status.equals(LOGIN_COMPLETE)) {

                if(debug) {
                    cat.debug("The user has successfully logged in.");
                }

                return null;
            }

            if(status != null && status.equals(LOGIN_BYPASSED)) {
                cat.debug("The user has bypassed login.");
                return null;
            }

            if(debug) {
                cat.debug("The user has not logged in!");
            }

            ActionForward forward = mapping.findForward("login");

            if(forward == null) {
                forward = mapping.findForward("login-or-continue");
            }

            // A page without a login forward discards any saved return path and parameters, so a
            // later login does not send the user back to an abandoned page.
            if(forward == null) {

                cat.debug("This page does not require login, wipe login process state info.");

                session.removeAttribute(LOGIN_RETURN);
                session.removeAttribute(LOGIN_PARAMS);
                return null;
            }

            if(debug) {
                cat.debug("This page requires login!");
            }

            // A login forward whose path is the literal "in-progress" marks the page as part of
            // the login flow itself, so it proceeds without saving form data. Any other path saves
            // the parameters and return path before the user is sent to log in.
            if (forward.getPath().equals(LOGIN_IN_PROGRESS)) {

                return null;
            }

            // Save the form data for later retrieval

            saveFormData(mapping, request);

            return forward;
        }
        catch(Throwable t) {
            // On any failure, the request is sent to login when a usable login forward exists;
            // otherwise it proceeds.
            t.printStackTrace();

            ActionForward forward = mapping.findForward("login");

            if(forward == null) {
                forward = mapping.findForward("login-or-continue");
            }

            if(forward != null && !LOGIN_IN_PROGRESS.equals(forward.getPath())) {
                return forward;
            }
        }

        return null;
    }

    /**
     * Checks only when the mapping declares an "authorise" forward and the servlet context holds a
     * "securityBean". Username and groups come from the session and are null if login never stored
     * them. A refusal returns the "authorise" forward itself.
     */
    private ActionForward authorise(ActionMapping mapping, ActionForm form, HttpServletRequest request) {

        /* test if page is authorised only if there is an authorise forward */

        ActionForward forward  = mapping.findForward("authorise");

        if(forward!=null) {

            if(debug) {
                cat.debug("Authenticating user for page " + form);
            }

            HttpSession session = request.getSession();
            ServletContext context = session.getServletContext();

            /* test if page should be authorised only if a SecurityBean object is initialized for the app */

            SecurityBeanBase securityBean = (SecurityBeanBase) context.getAttribute("securityBean");

            if(securityBean != null) {

                String username = (String) session.getAttribute(LOGIN_USERNAME);
                String groups[] = (String[]) session.getAttribute(LOGIN_GROUPS);

                if (!securityBean.authorise(username, groups, request)) {

                    return forward;
                }
            }
        }
        return null;
    }

    /**
     * A session counts as uninitialised when it is new or has no initialised token, unless its
     * status is already "strutsInit". For such a session it installs a token, clears the login
     * state and marks the session "strutsInit". It returns the "timeout" forward only when one is
     * declared whose path differs from the default forward's. Established sessions have their
     * status cleared.
     */
    public ActionForward getTimeOut(ActionMapping mapping, ActionForm form, HttpServletRequest request) {

        try {
            HttpSession session = request.getSession();

            String sessionStatus = (String) session.getAttribute(SESSION_STATUS);
            Token token = (Token)session.getAttribute("MelsaNiaToken");

            // For example, the first request of a new session (isNew true, status null) enters
            // this branch. A second request while the session still reports isNew finds
            // "strutsInit" and takes the else branch instead.
            if((session.isNew() || token == null || !token.isInitialised()) && (sessionStatus == null || !sessionStatus.equals(SESSION_LOCAL_INIT))) {

                if(debug) {
                    cat.debug("Session is new; check if page is session");
                }

                if(debug) {
                    cat.debug("dependant, if so forward to timeout page");
                }

                // The initialised token in the session lets later requests pass the test above
                // once the session is no longer new.
                token = new Token();
                token.initialise();
                session.setAttribute("MelsaNiaToken", token);

                ActionForward forward = mapping.findForward("timeout");
                ActionForward defaultForward = mapping.findForward("default");

                if(debug) {
                    cat.debug("Clear the login status");
                }

                session.removeAttribute(LOGIN_STATUS);

                if(debug) {
                    cat.debug("Clear the login params");
                }

                session.removeAttribute(LOGIN_PARAMS);

                if(debug) {
                    cat.debug("Clear the login return");
                }

                session.removeAttribute(LOGIN_RETURN);

                // Indicate we know about the session

                if(debug) {
                    cat.debug("Local Init Occurred");
                }

                // The "strutsInit" mark stops re-entry while the container still reports the
                // session as new.
                session.setAttribute(SESSION_STATUS, SESSION_LOCAL_INIT);

                if(forward != null && debug) {
                    cat.debug("Forward path : " + forward.getPath());
                }

                if(defaultForward != null && debug) {
                    cat.debug("Default Forward path : " + defaultForward.getPath());
                }

                // If the page required for this action is also the default forward
                // OR
                // no page has been declared for this action
                //
                // Don't redirect, since if they viewing the page we're heading to on the new session, it is pointless
                // redirecting them to view that page again

                if(forward == null || (defaultForward != null && forward.getPath().equalsIgnoreCase(defaultForward.getPath()))) {
                    // For example, a timeout path "/home.jsp" and a default path "/HOME.jsp" match
                    // case-insensitively, so the request proceeds with status left at
                    // "strutsInit".
                    return null;
                }

                if(debug) {
                    cat.debug("This page requires an initialised session!");
                }

                // Otherwise indicate that it is a timeout

                session.setAttribute(SESSION_STATUS, SESSION_TIMEOUT);

                // The "timeout" status set just above is read by execute on the next request,
                // which adds the ERROR_SESSION_EXPIRED error.
                return forward;
            }
            else {

                if (debug) {
                    cat.debug("Clear the session status");
                }

                // Clears both "strutsInit" and "timeout" once the session is established.
                request.getSession().removeAttribute(SESSION_STATUS);
            }
        }
        catch(Throwable t) {
            // Any failure lets the request proceed as if the session were valid.
            t.printStackTrace();
        }

        return null;
    }

    /**
     * Saves each parameter's first value, trimmed, and the request URI without the context path.
     * For example, context "/app" and URI "/app/orders/edit.do" give "/orders/edit.do".
     * getRequestURI excludes the query string, so the return path carries no parameters.
     */
    private void saveFormData(ActionMapping mapping, HttpServletRequest request) {

        Hashtable params = new Hashtable();

        Enumeration e = request.getParameterNames();

        while (e.hasMoreElements()) {

            String name = (String) e.nextElement();
            String value = request.getParameter(name);

            params.put(name, value.trim());
        }

        HttpSession session = request.getSession();

        session.setAttribute(LOGIN_PARAMS, params);

        String context = request.getContextPath();

        // A null context path counts as length zero, so the whole URI is kept.
        int ctxlen = context == null ? 0 : context.length();

        String uri = request.getRequestURI().substring(ctxlen);

        session.setAttribute(LOGIN_RETURN, uri);

        if (debug) {
            cat.debug("Setting login return path to: " + uri);
        }
    }

    /**
     * Builds a new factory on each call; creation failures propagate to the two wrappers below.
     */
    private Document newDocument() throws ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();

        return db.newDocument();
    }

    /**
     * Returns a document whose root is Errors, or null on any failure; execute checks for null
     * before using it.
     */
    private Document newErrorDocument() {
        try {
            Document doc = newDocument();
            Element root = doc.createElement("Errors");
            doc.appendChild(root);
            return doc;
        }
        catch(Throwable t) {
            return null;
        }
    }

    /**
     * Returns a document whose root is Forwards, or null on any failure, which execute's
     * surrounding catch absorbs.
     */
    private Document newForwardDocument() {
        try {
            Document doc = newDocument();
            Element root = doc.createElement("Forwards");
            doc.appendChild(root);
            return doc;
        }
        catch(Throwable t) {
            return null;
        }
    }

    /**
     * Session marker whose flag stays false until initialise; getTimeOut treats a missing or
     * uninitialised token as a session it has not yet set up.
     */
    private class Token {
        private boolean initialised = false;

        public Token() {}

        public boolean isInitialised() { return initialised; }
        public void initialise()       { initialised = true; }
    }

}
