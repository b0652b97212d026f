<?xml version="1.0" encoding="UTF-8"?>
<!-- shared by the pages: their language, their error list and labels -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:text="xalan://com.melsania.struts.cms.LanguageBean" exclude-result-prefixes="text">
  <xsl:variable name="lang" select="string(/SourceDoc/*/ClientLanguage)"/>

  <xsl:template match="Messages">
    <ul id="errors">
      <xsl:for-each select="Message">
        <li><xsl:value-of select="."/></li>
      </xsl:for-each>
    </ul>
  </xsl:template>

  <xsl:template name="label">
    <xsl:param name="name"/>
    <label><xsl:value-of select="text:getTextItem($lang, string($name))"/></label>
  </xsl:template>
</xsl:stylesheet>
