<?xml version="1.0" encoding="UTF-8"?>
<!--
  Name lookup results in the vCard output format (action=nameLookup&nameLookupFormat=VCARD, for
  the sync clients): one vCard 2.1 per directory entry. NameLookup has already made every value
  quoted-printable, so each property says so.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:variable name="nl" select="'&#13;&#10;'"/>
  <xsl:variable name="qp" select="';CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:'"/>

  <xsl:template match="/NameLookupResults">
    <xsl:for-each select="Result">
      <xsl:value-of select="concat('BEGIN:VCARD', $nl, 'VERSION:2.1', $nl)"/>
      <xsl:value-of select="concat('N', $qp, LastName[1], ';', FirstName[1], ';', MiddleInitial[1], ';', Title[1], ';', Suffix[1], $nl)"/>
      <xsl:choose>
        <xsl:when test="FirstName"><xsl:value-of select="concat('FN', $qp, FirstName[1], ' ', LastName[1], $nl)"/></xsl:when>
        <xsl:otherwise><xsl:value-of select="concat('FN', $qp, LastName[1], $nl)"/></xsl:otherwise>
      </xsl:choose>
      <xsl:for-each select="InternetAddress"><xsl:value-of select="concat('EMAIL;INTERNET', $qp, ., $nl)"/></xsl:for-each>
      <xsl:if test="CompanyName or Department"><xsl:value-of select="concat('ORG', $qp, CompanyName[1], ';', Department[1], $nl)"/></xsl:if>
      <xsl:if test="JobTitle"><xsl:value-of select="concat('TITLE', $qp, JobTitle[1], $nl)"/></xsl:if>
      <xsl:if test="OfficePhoneNumber"><xsl:value-of select="concat('TEL;WORK', $qp, OfficePhoneNumber[1], $nl)"/></xsl:if>
      <xsl:if test="PhoneNumber"><xsl:value-of select="concat('TEL;HOME', $qp, PhoneNumber[1], $nl)"/></xsl:if>
      <xsl:if test="CellPhoneNumber"><xsl:value-of select="concat('TEL;CELL', $qp, CellPhoneNumber[1], $nl)"/></xsl:if>
      <xsl:if test="OfficeStreetAddress or OfficeCity"><xsl:value-of select="concat('ADR;WORK', $qp, ';;', OfficeStreetAddress[1], ';', OfficeCity[1], ';', OfficeState[1], ';', OfficeZIP[1], ';', OfficeCountry[1], $nl)"/></xsl:if>
      <xsl:if test="StreetAddress or City"><xsl:value-of select="concat('ADR;HOME', $qp, ';;', StreetAddress[1], ';', City[1], ';', State[1], ';', Zip[1], ';', Country[1], $nl)"/></xsl:if>
      <xsl:if test="WebSite"><xsl:value-of select="concat('URL', $qp, WebSite[1], $nl)"/></xsl:if>
      <xsl:value-of select="concat('END:VCARD', $nl)"/>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
