<?xml version="1.0" encoding="UTF-8"?>
<!-- the booking page, over the Booking form -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:text="xalan://com.melsania.struts.cms.LanguageBean"
    xmlns:items="xalan://com.melsania.struts.cms.ItemListBean" exclude-result-prefixes="text items">
  <xsl:include href="common.xsl"/>

  <xsl:template match="/SourceDoc">
    <xsl:variable name="form" select="Booking"/>
    <html dir="{text:getLanguageDirection($lang)}" lang="{$lang}">
      <head>
        <title><xsl:value-of select="text:getTextItem($lang, 'Title')"/></title>
        <xsl:value-of disable-output-escaping="yes"
            select="items:writeDynamicSelectBoxJS($lang, 'Cities', 'Countries', string($form/City))"/>
      </head>
      <body>
        <h1><xsl:value-of select="text:getTextItem($lang, 'Title')"/></h1>
        <p><xsl:value-of select="text:getTextItem($lang, 'Visit')"/>: <span id="visit"><xsl:value-of select="Visit"/></span>,
          <span id="forward"><xsl:value-of select="ForwardType"/></span></p>
        <xsl:apply-templates select="Messages"/>
        <form method="post" action="book.do" accept-charset="ISO-8859-1">
          <p><xsl:call-template name="field"><xsl:with-param name="name" select="'Name'"/></xsl:call-template>
            <xsl:value-of select="text:getTextItem($lang, 'TicketName')"/>: <span id="ticket"><xsl:value-of select="text:filterForeignAscii(string($form/Name))"/></span></p>
          <p><xsl:call-template name="label"><xsl:with-param name="name" select="'Email'"/></xsl:call-template>
            <input name="Contact/Email" value="{$form/Contact/Email}"/></p>
          <p><xsl:call-template name="label"><xsl:with-param name="name" select="'Country'"/></xsl:call-template>
            <select name="Country" onchange="filterCitiesByCode2(this, this.form.City)">
              <option value=""/>
              <xsl:value-of disable-output-escaping="yes" select="items:writeListBox($lang, 'Countries', string($form/Country))"/>
            </select>
            <span id="country"><xsl:value-of select="items:getStringValue($lang, 'Countries', string($form/Country))"/></span></p>
          <p><xsl:call-template name="label"><xsl:with-param name="name" select="'City'"/></xsl:call-template>
            <select name="City">
              <xsl:value-of disable-output-escaping="yes" select="items:writeListBox($lang, 'Cities', string($form/City), string($form/Country))"/>
            </select></p>
          <p><xsl:call-template name="label"><xsl:with-param name="name" select="'Extras'"/></xsl:call-template>
            <select name="Extra" multiple="multiple">
              <xsl:value-of disable-output-escaping="yes" select="items:writeListBox($lang, 'Extras', $form/Extra | $form/Extras/Extra)"/>
            </select></p>
          <p><xsl:call-template name="field"><xsl:with-param name="name" select="'departDate'"/></xsl:call-template></p>
          <p><xsl:call-template name="field"><xsl:with-param name="name" select="'returnDate'"/></xsl:call-template></p>
          <p><xsl:call-template name="field"><xsl:with-param name="name" select="'birthDate'"/></xsl:call-template></p>
          <p><xsl:call-template name="field"><xsl:with-param name="name" select="'cardNumber'"/></xsl:call-template></p>
          <p><xsl:call-template name="field"><xsl:with-param name="name" select="'Remarks'"/></xsl:call-template></p>
          <p><input type="submit" value="{text:getTextItem($lang, 'Submit')}"/></p>
        </form>
        <h2><xsl:value-of select="text:getTextItem($lang, 'Airports')"/></h2>
        <ul id="airports">
          <xsl:for-each select="Airports/Airport">
            <li><xsl:value-of select="@Code"/>: <xsl:value-of select="."/></li>
          </xsl:for-each>
        </ul>
        <p id="request"><xsl:value-of select="$form/RequestURL"/>, <xsl:value-of select="$lang"/>
          <xsl:if test="$form/Authenticated">, authenticated</xsl:if></p>
      </body>
    </html>
  </xsl:template>

  <!-- a labelled input holding the form's value of that name -->
  <xsl:template name="field">
    <xsl:param name="name"/>
    <xsl:call-template name="label"><xsl:with-param name="name" select="$name"/></xsl:call-template>
    <input name="{$name}" value="{/SourceDoc/Booking/*[local-name() = $name]}"/>
  </xsl:template>
</xsl:stylesheet>
