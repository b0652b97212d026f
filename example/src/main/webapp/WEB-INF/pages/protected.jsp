<%@ page contentType="text/html; charset=UTF-8" import="com.melsania.security.SecurityBeanBase,org.apache.struts.util.ResponseUtils" %><%
    SecurityBeanBase.bindRequest(request);
    String[] groups = SecurityBeanBase.getGroups(request);
%><html>
<head><title>Protected page</title></head>
<body>
<h1>Protected page</h1>
<p>User: <span id="user"><%= SecurityBeanBase.getUsername(request) %></span></p>
<p>Groups: <span id="groups"><%= groups == null ? "" : String.join(",", groups) %></span></p>
<p>Granted to group <span id="group"><%= request.getAttribute(SecurityBeanBase.GRANT_GROUP) %></span>
   for <span id="operation"><%= request.getAttribute(SecurityBeanBase.GRANT_OPERATION) %></span>
   on <span id="resource"><%= ResponseUtils.filter((String) request.getAttribute(SecurityBeanBase.GRANT_RESOURCE)) %></span></p>
<p>May edit pages: <span id="edit"><%= groups != null && SecurityBeanBase.authorise("edit", "/Example/Pages") %></span></p>
<p>Parameters: <span id="query"><%= ResponseUtils.filter(request.getQueryString()) %></span></p>
<p><a href="logout.jsp">Log out</a> <a href="booking.do">Booking</a></p>
</body>
</html>
