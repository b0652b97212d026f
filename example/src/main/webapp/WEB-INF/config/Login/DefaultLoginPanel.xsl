<?xml version="1.0" encoding="UTF-8"?>
<!-- the login panel; the page renders it over the Login form -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/SourceDoc">
    <html>
      <head><title>Login</title></head>
      <body>
        <h1>Login</h1>
        <p>Handler: <span id="handler"><xsl:value-of select="Login/Handler"/></span></p>
        <xsl:for-each select="Login/Errors/Error">
          <p class="error"><xsl:value-of select="Param"/></p>
        </xsl:for-each>
        <form method="post" action="login.do">
          <p>Name <input name="Username" value="{Login/Username}"/></p>
          <p>Password <input type="password" name="Password"/></p>
          <p><input type="submit" value="Log in"/></p>
        </form>
        <form method="post" action="login.do">
          <p><input type="hidden" name="Continue" value="true"/><input type="submit" value="Continue without login"/></p>
        </form>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
