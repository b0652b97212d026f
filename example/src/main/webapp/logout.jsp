<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/pages/handler.jspf" %><%
    String next = handler.logout(request);
    if (next != null) {
        response.sendRedirect(request.getContextPath() + next);
        return;
    }
%><html>
<head><title>Logged out</title></head>
<body><h1>Logged out</h1><p><a href="index.html">Home</a></p></body>
</html>
