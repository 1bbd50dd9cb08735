<?xml version="1.0" encoding="UTF-8"?>
<!--
  Name lookup results in the HTML output format (NameLookup.lookupHTML, the browser's name lookup
  page, action=nameLookup): the entry form, then one row per directory entry with its name, mail
  address, phone numbers and company. Without a query (rc -1: shorter than the minimum) only the
  form is shown.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>

  <xsl:template match="/NameLookupResults">
    <html>
      <head>
        <meta name="viewport" content="width=device-width, initial-scale=1"/>
        <title>Name Lookup</title>
      </head>
      <body>
        <h1>Name Lookup</h1>
        <form method="get" action="{@uriBase}">
          <input type="hidden" name="action" value="nameLookup"/>
          <input type="text" name="nameLookupQuery"/>
          <input type="submit" value="Look up"/>
        </form>
        <xsl:if test="@count">
          <p><xsl:value-of select="@count"/> found</p>
          <table>
            <tr><th>Name</th><th>Mail address</th><th>Office phone</th><th>Mobile phone</th><th>Company</th></tr>
            <xsl:for-each select="Result">
              <tr>
                <td>
                  <xsl:choose>
                    <xsl:when test="FirstName"><xsl:value-of select="concat(FirstName[1], ' ', LastName[1])"/></xsl:when>
                    <xsl:otherwise><xsl:value-of select="LastName[1]"/></xsl:otherwise>
                  </xsl:choose>
                </td>
                <td><xsl:if test="InternetAddress"><a href="mailto:{InternetAddress[1]}"><xsl:value-of select="InternetAddress[1]"/></a></xsl:if></td>
                <td><xsl:value-of select="OfficePhoneNumber[1]"/></td>
                <td><xsl:value-of select="CellPhoneNumber[1]"/></td>
                <td><xsl:value-of select="CompanyName[1]"/></td>
              </tr>
            </xsl:for-each>
          </table>
        </xsl:if>
        <xsl:if test="@rc != 0 and @rc != -1">
          <p>The name lookup failed (<xsl:value-of select="@rc"/>).</p>
        </xsl:if>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
