<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder,java.util.Iterator,java.util.Map,com.melsania.security.SecurityBeanBase,com.melsania.struts.HTTPPost" %><%@ include file="handler.jspf" %><jsp:useBean id="sessionBean" class="com.melsania.example.ExampleSessionBean" scope="session"/><%
    HTTPPost panel = new HTTPPost("Login", request);
    String path = null;
    boolean done = false;
    if (request.getParameter("Continue") != null) {
        session.setAttribute(XMLAction.LOGIN_STATUS, XMLAction.LOGIN_BYPASSED);
        path = (String) session.getAttribute(XMLAction.LOGIN_RETURN);
        if (path == null) path = "/welcome.do";
        done = true;
    } else if (request.getParameter("Username") != null) {
        try {
            if (handler.authenticate(request)) {
                SecurityBeanBase securityBean = (SecurityBeanBase) application.getAttribute("securityBean");
                securityBean.authenticated(request, handler.getUsername(), handler.getGroups());
                // without a saved return path this renders the last page again
                path = sessionBean.getLoginReturnPath(request, out);
                done = true;
            }
        } catch (Exception e) {
            panel.addErrorWithParam("LoginFailed", e.getMessage());
        }
    }
    if (!done) {
        panel.addValue("Handler", handler.getClass().getName());
        sessionBean.applyXSLWriter(panel.getAsDocument(),
            handler.getLoginPanelStylesheet(request, application.getRealPath("/WEB-INF/config")), null, out);
    } else if (path != null) {
        // back to the page first asked for, with the parameters first sent
        StringBuffer url = new StringBuffer(request.getContextPath()).append(path);
        Map saved = (Map) session.getAttribute(XMLAction.LOGIN_PARAMS);
        char separator = '?';
        for (Iterator i = saved == null ? null : saved.entrySet().iterator(); i != null && i.hasNext(); separator = '&') {
            Map.Entry entry = (Map.Entry) i.next();
            url.append(separator).append(URLEncoder.encode((String) entry.getKey(), "UTF-8"))
               .append('=').append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
        }
        response.sendRedirect(url.toString());
    }
%>
