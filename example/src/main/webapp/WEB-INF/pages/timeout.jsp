<%@ page contentType="text/html; charset=UTF-8" %><html>
<head><title>Session started</title></head>
<body><h1>Session started</h1><p>Your session is new or has expired. <a href="">Continue</a></p></body>
</html>
