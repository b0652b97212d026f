<?xml version="1.0" encoding="UTF-8"?>
<!-- the panel shown while a password change is due -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/SourceDoc">
    <html>
      <head><title>Change password</title></head>
      <body>
        <h1>Change password</h1>
        <xsl:for-each select="Login/Errors/Error">
          <p class="error"><xsl:value-of select="Param"/></p>
        </xsl:for-each>
        <form method="post" action="login.do">
          <p>Name <input name="Username" value="{Login/Username}"/></p>
          <p>Old password <input type="password" name="Password"/></p>
          <p>New password <input type="password" name="NewPassword"/></p>
          <p>New password again <input type="password" name="ConPassword"/></p>
          <p><input type="submit" value="Change"/></p>
        </form>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
