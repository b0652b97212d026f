<%@ page contentType="text/html; charset=UTF-8" %><html>
<head><title>Not authorised</title></head>
<body><h1>Not authorised</h1><p>You may not see this page. <a href="logout.jsp">Log out</a></p></body>
</html>
