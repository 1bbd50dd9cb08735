<?xml version="1.0" encoding="UTF-8"?>
<!--
  Name lookup results in the ActiveSync output format (NameLookup.lookupAS, for a Search of the
  GAL store): one Search:Result per directory entry, holding its GAL: properties taken from the
  entry's directory items. The Search answer takes the Result elements of this output.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8" omit-xml-declaration="yes"/>

  <xsl:template match="/NameLookupResults">
    <Results xmlns="Search:">
      <xsl:for-each select="Result">
        <Result xmlns="Search:">
          <Properties>
            <DisplayName xmlns="GAL:">
              <xsl:choose>
                <xsl:when test="FirstName"><xsl:value-of select="concat(FirstName[1], ' ', LastName[1])"/></xsl:when>
                <xsl:otherwise><xsl:value-of select="LastName[1]"/></xsl:otherwise>
              </xsl:choose>
            </DisplayName>
            <xsl:if test="OfficePhoneNumber"><Phone xmlns="GAL:"><xsl:value-of select="OfficePhoneNumber[1]"/></Phone></xsl:if>
            <xsl:if test="OfficeCity"><Office xmlns="GAL:"><xsl:value-of select="OfficeCity[1]"/></Office></xsl:if>
            <xsl:if test="JobTitle"><Title xmlns="GAL:"><xsl:value-of select="JobTitle[1]"/></Title></xsl:if>
            <xsl:if test="CompanyName"><Company xmlns="GAL:"><xsl:value-of select="CompanyName[1]"/></Company></xsl:if>
            <xsl:if test="FirstName"><FirstName xmlns="GAL:"><xsl:value-of select="FirstName[1]"/></FirstName></xsl:if>
            <xsl:if test="LastName"><LastName xmlns="GAL:"><xsl:value-of select="LastName[1]"/></LastName></xsl:if>
            <xsl:if test="PhoneNumber"><HomePhone xmlns="GAL:"><xsl:value-of select="PhoneNumber[1]"/></HomePhone></xsl:if>
            <xsl:if test="CellPhoneNumber"><MobilePhone xmlns="GAL:"><xsl:value-of select="CellPhoneNumber[1]"/></MobilePhone></xsl:if>
            <xsl:if test="InternetAddress"><EmailAddress xmlns="GAL:"><xsl:value-of select="InternetAddress[1]"/></EmailAddress></xsl:if>
          </Properties>
        </Result>
      </xsl:for-each>
    </Results>
  </xsl:template>
</xsl:stylesheet>
