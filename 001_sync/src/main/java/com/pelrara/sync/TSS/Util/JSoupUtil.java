package com.pelrara.sync.TSS.Util;

import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Stats;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

/**
 * This class is used to convert html to plain text - which is accomplished by
 * stripping HTML tags and then unescaping HTML characters. It also can add
 * HTML to HTML and add plain text to HTML.
 */

public final class JSoupUtil
{
    // JSoup cleaner supports whitelist - those are HTML tags which won't be
    // stripped when html is cleaned up.  We have two categories of tags
    // that need to be preserved in converted text
    //   1.  CRLF variants - <br p <div>
    //       These will be kept when you do Jsoup.clean() but not kept when cleaning wiht the Whitelist "none()".
    //   2.  Permitted tags (e.g. list of allowed tags) which will be set by properties:
    //
    //            NTS_MIME_ENSURE_PLAIN_TEXT_HTML_TAGS_PERMITTED_EMAIL_EXT
    //            NTS_MIME_ENSURE_PLAIN_TEXT_HTML_TAGS_PERMITTED_CAL_EXT
    //
    //
    //            We DO have some logic to map those to actual text.
    //
    static final Whitelist whitelistNone = Whitelist.none();
    static final Whitelist whitelistPermittedEmail;
    static final Whitelist whitelistPermittedCal;
    
    // JSoup cleaner_OutputSettings determine whether we do "prettyPrint" or not.
    // pretty printing can affect results (it mangles CRLF too much)   prettyPrintOn is bad !
    static final Document.OutputSettings prettyPrintOn = new Document.OutputSettings ().prettyPrint(true);
    static final Document.OutputSettings prettyPrintOff = new Document.OutputSettings ().prettyPrint(false);
    
    /**
     * Each config value is a comma-separated tag list. Entries are trimmed, so "b, i" and "b,i"
     * give the same whitelist.
     */
    static 
    {
        // the whitelist for email has the superset of permitted tags from all config IDs
        String str[] = Configuration.NTS_MIME_ENSURE_PLAIN_TEXT_HTML_TAGS_PERMITTED_EMAIL_EXT.getString ().split(",");
        whitelistPermittedEmail = Whitelist.none();
        for (String tag: str)
        {
            whitelistPermittedEmail.addTags (new String[] {tag.trim()});
        }
        
        str = Configuration.NTS_MIME_ENSURE_PLAIN_TEXT_HTML_TAGS_PERMITTED_CAL_EXT.getString ().split(",");
        whitelistPermittedCal = Whitelist.none();
        for (String tag: str)
        {
            whitelistPermittedCal.addTags (new String[] {tag.trim()});
        }
    }
    
    /** Enumeration values to allow us to properly pick correct WHITE LIST of permitted HTML tags */
    public static enum WhitelistType
    {
        EMAIL,
        CALENDAR
    } ;
    
    private JSoupUtil ()
    {
        // Supress default constructor for noninstantiability
    }
    
    /**
     * Takes html text and removes non-essential HTML (everything but
     * formatting), then converts the result back to html which is plain text.
     * JSoup will remove these tags : <p> </p> <html> </html> <head> </head>
     * <body> </body>
     *
     * @param html = complete HTML text (e.g. "<html> formatted text html here
     *            </html>")
     * @return plain text
     */
    public static String convertHtml2Text (String html)
    {
        return convertHtml2Text (html, JSoupUtil.WhitelistType.EMAIL);
    }
    public static String convertHtml2Text (String html, JSoupUtil.WhitelistType type)
    {
        try
        {
            final Document doc = Jsoup.parse (html);
            doc.select ("TITLE").remove ();
            doc.outputSettings ().indentAmount (0).prettyPrint (false);
            
            // First pass: keep only the configured permitted tags. The second pass below strips
            // everything, so the tags kept here just shape the line breaks in the final text.
            String cleanedHtml = Jsoup.clean (doc.toString (), "",
                                              (JSoupUtil.WhitelistType.CALENDAR == type) ? whitelistPermittedCal : whitelistPermittedEmail,
                                              prettyPrintOn);
            
            // Removes the div wrappers and their newlines that pretty printing adds, so they do
            // not become extra blank lines.
            cleanedHtml = cleanedHtml.replaceAll ("<div>\n|</div>\n", "");
            // Non-breaking spaces become plain spaces before unescaping. Otherwise unescapeHtml
            // would turn them into U+00A0 characters.
            cleanedHtml = cleanedHtml.replaceAll ("&nbsp;", " ");
            
            // The second clean uses no pretty printing, so the line breaks from the first pass are
            // not rewrapped, and the remaining entities are then unescaped.
            return StringEscapeUtils.unescapeHtml (Jsoup.clean (cleanedHtml, "", whitelistNone, prettyPrintOff));
        }
        catch (NullPointerException npe)
        {
            if (XLog.isLoggable (XLog.SEVERE))
            {
                XLog.zIMPLerror ("com.pelrara.sync.TSS.Util", "JSoupUtil", "convertHtml2Text", 121, 0, "Could not convert html to plain text.", npe);
            }
            if (XLog.isLoggable (XLog.FINEST))
            {
                XLog.zIMPLfinest ("com.pelrara.sync.TSS.Util", "JSoupUtil", "convertHtml2Text", 122, 0, "HTML that failed conversion: " + html);
            }
            Stats.inc ("Errors.RestartNeeded.Total");
            Stats.inc ("Errors.RestartNeeded.JSOUP");
            return html;
        }
    }

    public static String convertHtml2FormattedText(String html, int contentWidth) {
        try
        {
            // A null or empty input is returned unchanged, before any parsing.
            if (null == html || html.isEmpty())
            {
                return html;
            }

            // Only these tags survive cleaning, plus href on links, because htmlToFormattedText
            // only knows how to render them. Everything else is reduced to its text.
            Whitelist cleanWhitelist = new Whitelist();

            cleanWhitelist.addTags(new String[] { "a", "br", "font", "hr", "li", "ol", "table", "td", "th", "tr", "ul" } );
            cleanWhitelist.addAttributes("a", "href");

            final Document doc = Jsoup.parse (html);
            doc.select ("TITLE").remove ();
            doc.outputSettings ().indentAmount (0).prettyPrint (false);
            
            String cleanHtml = Jsoup.clean(doc.toString(), cleanWhitelist);
            Document bodyDoc = Jsoup.parseBodyFragment(cleanHtml);
            StringBuilder plainText = new StringBuilder();
            htmlToFormattedText(bodyDoc.body().childNodes(), plainText, 0, contentWidth, true);
            return plainText.toString ();
        }
        catch (NullPointerException npe)
        {
            if (XLog.isLoggable (XLog.SEVERE))
            {
                XLog.zIMPLerror ("com.pelrara.sync.TSS.Util", "JSoupUtil", "convertHtml2FormattedText", 172, 0, "Could not convert html to formatted text.", npe);
            }
            if (XLog.isLoggable (XLog.FINEST))
            {
                XLog.zIMPLfinest ("com.pelrara.sync.TSS.Util", "JSoupUtil", "convertHtml2FormattedText", 173, 0, "HTML that failed conversion: " + html);
            }
            Stats.inc ("Errors.RestartNeeded.Total");
            Stats.inc ("Errors.RestartNeeded.JSOUP");
            return html;
        }
    }

    /**
     * Recursively renders already-cleaned nodes as fixed-width text. renderTextNodes is false
     * inside lists and tables, so whitespace between their child tags is not printed. width is the
     * total line width used for <hr> and table borders.
     */
    private static void htmlToFormattedText(List<Node> nodes, StringBuilder sb, int indentation, int width, boolean renderTextNodes)
    {
        int textNodesSkipped = 0;
        for(int nodeIndex = 0; nodeIndex  < nodes.size(); nodeIndex++)
        {
            Node currentNode = nodes.get(nodeIndex);

            if(currentNode instanceof TextNode)
            {
                if(renderTextNodes)
                {
                    TextNode textElement = (TextNode) currentNode;
                    sb.append(textElement.text());
                }
                else
                {
                    textNodesSkipped++;
                }
            }
            else if (currentNode instanceof Element)
            {
                Element bodyElement = (Element) currentNode;
                Element parentElement = bodyElement.parent();

                // Elements directly under a list get one tab per nesting level. parent() is not
                // null here because every node is a descendant of body.
                if(parentElement.tagName().equals("ul") || parentElement.tagName().equals("ol"))
                {
                    // need to indent anything at this level unless it's a nested list
                    for(int i = 0; i < indentation; i++)
                    {
                        sb.append('\t');
                    }
                }
                if(bodyElement.tagName().equals("a"))
                {
                    String linkText = bodyElement.text();
                    String linkHref = bodyElement.attributes().get("href");

                    // When the link text is just the URL, it is printed once. Otherwise the output
                    // is "(text) [ url ]".
                    boolean bPrintFull = !linkHref.equals(linkText);

                    if(bPrintFull)
                    {
                        sb.append('(');
                        sb.append(linkText);
                        sb.append(") [ ");
                    }

                    sb.append(linkHref);

                    if(bPrintFull)
                    {
                        sb.append(" ]");
                    }
                }
                if(bodyElement.tagName().equals("br"))
                {
                    sb.append('\n');
                }
                if(bodyElement.tagName().equals("font"))
                {
                    htmlToFormattedText(bodyElement.childNodes(), sb, indentation, width, true);
                }
                if(bodyElement.tagName().equals("hr")) // <hr> is a line break
                {
                    sb.append('\n');
                    for(int i = 0; i < width; i++)
                        sb.append('-');
                    sb.append('\n');
                }
                if(bodyElement.tagName().equals("table"))
                {
                    // single row, no thead or tfoot tags
                    sb.append("\n+");
                    for(int i = 0; i < width - 2; i++)
                        sb.append('-');
                    sb.append("+\n");

                    if(bodyElement.children().size() > 0)
                    {
                        Element tbody = bodyElement.children().get(0);
                        // Descends into the table's first child, which after parsing is normally
                        // the implied tbody. Text nodes are suppressed and indentation is reset to
                        // 0 for the rows.
                        htmlToFormattedText(tbody.childNodes(), sb, 0, width, false);
                    }
                }
                if(bodyElement.tagName().equals("tr"))
                {
                    //relies on entire line being on a single row - cell contents are automatically removing newlines and extra spaces
                    int numberOfColumns = bodyElement.children().size();
                    if (numberOfColumns == 0)
                    {
                        continue;
                    }
                    // row needs to:
                    // get total width
                    // get how many columns
                    // divide up widths based on that
                    // for each column held in an array list, grab a columns worth of text
                    // if a word breaks off the line, add space if there is one to add space to (may need multiple rows checked for this), otherwise split the word
                    // if that point is whitespace just use it
                    // for each row print accordingly
                    // for columns without cell information just print width number of spaces

                    ArrayList<String> rowStrings = new ArrayList<String>();
                    int longestSize = 0; // total number of characters of longest cell

                    // need to account for plus signs visually separating columns
                    int columnWidth =(width - 1) / numberOfColumns;
                    // Fractional part of the per-column width, e.g. width 80 with 3 columns gives
                    // 79 / 3 = 26.33, so columnRemainder is about 0.33.
                    double columnRemainder = ((double)(width - 1) / (double)numberOfColumns) % 1.0;

                    // Turns the fraction into "every Nth column gets one extra character", e.g.
                    // 0.33 gives 3, so the third column is 27 wide. When the width divides evenly
                    // the fraction is 0, 1/0 is infinity and the cast yields Integer.MAX_VALUE, so
                    // no column widens in practice.
                    int remainderWidth = (int)(Math.round(1/columnRemainder));

                    int currentWidth = 0;
                    int lastCellAdjustment = 0;
                    for(int column = 0; column < numberOfColumns; column++)
                    {
                        // figure out width for this column
                        int adjustedColumnWidth = columnWidth;

                        // the columnRemainder will cause a column width flex on a single column
                        if(remainderWidth > 0)
                        {
                            if((column + 1) % remainderWidth == 0)
                            {
                                adjustedColumnWidth++;
                            }
                        }
                        currentWidth += adjustedColumnWidth;

                        // if last column, it takes up whatever width remains
                        if(column + 1 == numberOfColumns)
                        {
                            // The last column absorbs whatever the rounded per-column widths
                            // missed, so the cells always add up to width - 1 and the right border
                            // lines up with the spacer row.
                            lastCellAdjustment = (width - 1) - currentWidth;

                            adjustedColumnWidth += lastCellAdjustment;
                        }

                        // account for edges
                        int contentWidth = adjustedColumnWidth - 2;

                        StringBuilder cellBuilder = new StringBuilder();

                        if(contentWidth > 0)
                        {
                            // The nested call gets one less than the content width, and an
                            // indentation of -1 so no tabs are written for list items in a cell.
                            htmlToFormattedText(bodyElement.children().get(column).childNodes(), cellBuilder, -1, contentWidth - 1, true);

                            // make cell strings a series of multiple rows, if needed
                            for(int row = 1; cellBuilder.length() >= (row - 1) * contentWidth; row++)
                            {
                                int newlineIndex = cellBuilder.indexOf("\n", (row - 1) * contentWidth);

                                // found a new line in time, replace it with a space helps break up bigger gaps in text spacing
                                // and then pad the rest of the row with spaces
                                if(newlineIndex >= 0 && newlineIndex < row * contentWidth)
                                {
                                    cellBuilder.replace(newlineIndex, newlineIndex + 1, " ");

                                    // Pads from the replaced newline to the end of the current
                                    // row. For example, with contentWidth 10 and a newline at
                                    // index 3, 6 spaces are inserted, and with the replacement
                                    // space the next text starts at index 10.
                                    int addSpaces = contentWidth - (newlineIndex % (contentWidth )) - 1;

                                    for(int i = 0; i < addSpaces; i++)
                                    {
                                        cellBuilder.insert(newlineIndex, ' ');
                                    }
                                }
                                // no more newline in time. cell is non empty, and current row is a full row width.
                                // if next character is whitespace then the word naturally ended and we'll display all whitespace from here on out
                                else if(cellBuilder.length() > row * contentWidth && (cellBuilder.charAt(row * contentWidth) != ' ' && cellBuilder.charAt(row * contentWidth) != '\t'))
                                {
                                    // if next character isn't whitespace
                                    // go back in string from that character until we hit whitespace, if we never hit whitespace
                                    // the word is simply split across rows
                                    for(int index = row * contentWidth - 1; index > (row - 1) * contentWidth; index--)
                                    {
                                        if(cellBuilder.charAt(index) == ' ')
                                        {
                                            // Inserts enough spaces that the space and the partial
                                            // word after it end up starting at the next row
                                            // boundary.
                                            for(int spaces = 1; spaces < (contentWidth * row) - index;spaces++)
                                            {
                                                cellBuilder.insert(index, ' ');
                                            }
                                            break;
                                        }
                                    }
                                }
                            }

                            // Tabs are flattened to single spaces here, because the row printing
                            // below assumes one column per character.
                            String cellString = cellBuilder.toString().replace('\t', ' ');

                            // update longest size
                            if(cellString.length() > longestSize)
                            {
                                longestSize = cellString.length();
                            }

                            rowStrings.add(cellString);
                        }
                        else
                        {
                            rowStrings.add("");
                        }
                    }

                    int rows = 1;

                    if(columnWidth - 2 > 0)
                    {
                        // The number of printed lines uses the unadjusted column width. Columns
                        // that were widened hold more per line, so this can only overestimate, and
                        // extra lines are filled with spaces.
                        rows = (longestSize / (columnWidth - 2)) + 1;
                    }

                    for(int row = 0; row < rows; row++)
                    {
                        for(int column = 0; column < numberOfColumns; column++)
                        {
                            // figure out width for this column
                            int adjustedColumnWidth = columnWidth;

                            // the columnRemainder will cause a column width flex on a single column
                            if(remainderWidth > 0)
                            {
                                // Must repeat the width rule used when the cells were built above.
                                // Otherwise the substrings taken below would not match the padding
                                // already inserted into each cell.
                                if((column + 1) % remainderWidth == 0)
                                {
                                    adjustedColumnWidth++;
                                }
                            }

                            // if last column, make sure we add the last cell adjustment computed in the spacer row building
                            if(column + 1 == numberOfColumns)
                            {
                                adjustedColumnWidth += lastCellAdjustment;
                            }

                            // account for edges
                            int contentWidth = adjustedColumnWidth - 2;

                            // Columns too narrow to hold content were stored as "" above and are
                            // left out of the output entirely.
                            if(contentWidth < 1)
                            {
                                continue;
                            }

                            sb.append("| ");
                            String rowString = rowStrings.get(column);
                            if(contentWidth * (row + 1) < rowString.length())
                            {
                                sb.append(rowString.substring(contentWidth * row, contentWidth * (row + 1)));
                            }
                            else if (contentWidth * row < rowString.length())
                            {
                                sb.append(rowString.substring(contentWidth * row, rowString.length()));
                                // Pads the final partial chunk out to contentWidth. For example,
                                // with contentWidth 10 and a 13-character string on row 1, 3
                                // characters are printed and then 7 spaces.
                                int addSpaces = contentWidth - (rowString.length() - 1) % (contentWidth) - 1;
                                for(int i = 0; i < addSpaces; i++)
                                {
                                    sb.append(' ');
                                }
                            }
                            else
                            {
                                for(int i = 0; i < contentWidth; i++)
                                {
                                    sb.append(' ');
                                }
                            }
                        }
                        sb.append("|\n");
                    }

                    // row finished and write out a row of dashes
                    StringBuilder standardSpacer = new StringBuilder();

                    for(int column = 0; column < numberOfColumns; column++)
                    {
                        if(column == 0)
                        {
                            // The spacer is built once, at the base column width minus one for the
                            // '+'. Extra characters for widened columns are appended separately
                            // below.
                            for(int i = 0; i < columnWidth - 1; i++)
                            {
                                standardSpacer.append('-');
                            }
                        }

                        sb.append('+');
                        // the last column absorbs any leftover width, other columns use the standard spacer

                        if(column + 1 == numberOfColumns && lastCellAdjustment != 0)
                        {
                            for(int i = 0; i < columnWidth + lastCellAdjustment - 1; i++)
                            {
                                sb.append('-');
                            }
                        }
                        else
                        {
                            sb.append(standardSpacer);
                        }


                        // Keeps the dashes in line with the columns that were widened by the
                        // remainder rule.
                        if(remainderWidth > 0)
                        {
                            if((column + 1) % remainderWidth == 0)
                            {
                                sb.append('-');
                            }
                        }
                    }
                    sb.append("+\n");
                }
                if(bodyElement.tagName().equals("ul") || bodyElement.tagName().equals("ol"))
                {
                    sb.append('\n');
                    htmlToFormattedText(bodyElement.childNodes(), sb, indentation + 1, width, false);
                }
                if(bodyElement.tagName().equals("li"))
                {
                    if(parentElement.tagName().equals("ol"))
                    {
                        // Item numbers count only element siblings, since text nodes between the
                        // <li> tags are skipped and tallied in textNodesSkipped. For example, the
                        // second <li> after one whitespace node sits at index 2, giving 2 - 1 + 1
                        // = 2.
                        sb.append(nodeIndex - textNodesSkipped + 1); // print element number, for ordered lists
                        sb.append('.');
                    }
                    else
                    {
                        sb.append('+'); // make up for unordered list to potentially make for visual bullets with knowledge of indentation
                    }

                    sb.append(' ');
                    htmlToFormattedText(bodyElement.childNodes(), sb, indentation, width, true);
                    sb.append('\n');
                }
            }
        }
    }

    /**
     * Takes a string containing html and adds "head" and "body" tags around the text If a "html" tag doesn't exist, it is added
     * The html is still preserved, but with tags around it
     *
     * @param html = complete HTML text (e.g. "<html> formatted text html here
     *            </html>")
     * @return html with extra tags added
     */
    public static String checkAndAddHTMLToBody (String html)
    {
        try
        {
            // use XML parser - that will prevent JSoup from dropping any CRLF variants e.g. <br p <div>
            final Document originalDoc = Jsoup.parse (html, "", Parser.xmlParser ());
            
            originalDoc.select ("TITLE").remove ();
            originalDoc.outputSettings ().indentAmount (0).prettyPrint (false);
            
            final Elements htmlTag = originalDoc.select ("HTML");
            if (htmlTag.isEmpty ())
            {
                // Wraps the original markup in a new html/body skeleton. The XML-parsed document
                // is only used to check whether an html element exists.
                final Document doc = Jsoup.parse ("</head> <body>  </body> </html>");
                doc.body ().append (html);
                
                // didnt do anything to original doc so that we dont lose anything unnecessarily
                html = doc.toString ();
            }
        }
        catch (NullPointerException npe)
        {
            if (XLog.isLoggable (XLog.SEVERE))
            {
                XLog.zIMPLerror ("com.pelrara.sync.TSS.Util", "JSoupUtil", "checkAndAddHTMLToBody", 572, 0, "Could not add html to body.", npe);
            }
            if (XLog.isLoggable (XLog.FINEST))
            {
                XLog.zIMPLfinest ("com.pelrara.sync.TSS.Util", "JSoupUtil", "checkAndAddHTMLToBody", 573, 0, "HTML that failed conversion: " + html);
            }
            Stats.inc ("Errors.RestartNeeded.Total");
            Stats.inc ("Errors.RestartNeeded.JSOUP");
        }
        return html;
    }
    
    /**
     * Takes a string containing html and adds plain text to the beginning of the html
     * if there is no html it creates an HTML body tag
     *
     * @param html = complete HTML text (e.g. "<html> formatted text html here
     *            </html>")
     * @param text = plain text
     * @return html with text added at beginning of body
     */
    public static String addTextToHTMLBody (String html, String text)
    {
        try
        {
            Document originalDoc = null;
            if (null != html && !html.isEmpty ())
            {
                // use XML parser - that will prevent JSoup from dropping any CRLF variants e.g. <br p <div>
                originalDoc = Jsoup.parse (html, "", Parser.xmlParser ());
            }
            else
            {
                // Used when html is null or empty. The HTML parser always creates a body, so the
                // text below is prepended to it.
                originalDoc = Jsoup.parse ("<html> </head> <body>  </body> </html>");
            }
            
            originalDoc.select ("TITLE").remove ();
            originalDoc.outputSettings ().indentAmount (0).prettyPrint (false);
            
            if (null != text && !text.isEmpty ())
            {
                // XML-parsed input has no implied body (body () would append a new one at the
                // end). Without an explicit body element, the given text is prepended to the
                // document itself.
                final Element bodyElement = originalDoc.selectFirst ("body");
                if (null != bodyElement)
                {
                    bodyElement.prepend (text);
                }
                else
                {
                    originalDoc.prepend(text);
                }
            }
            
            return originalDoc.toString ();
        }
        catch (NullPointerException npe)
        {
            if (XLog.isLoggable (XLog.SEVERE))
            {
                XLog.zIMPLerror ("com.pelrara.sync.TSS.Util", "JSoupUtil", "addTextToHTMLBody", 621, 0, "Could not add text to HTML body.", npe);
            }
            if (XLog.isLoggable (XLog.FINEST))
            {
                XLog.zIMPLfinest ("com.pelrara.sync.TSS.Util", "JSoupUtil", "addTextToHTMLBody", 622, 0, "HTML that failed conversion: " + html);
            }
            Stats.inc ("Errors.RestartNeeded.Total");
            Stats.inc ("Errors.RestartNeeded.JSOUP");
            return html;
        }
    }
    
    /**
     * removeInlineImagesFromHTMLBody
     *
     * If the body contains inline images (img with a "cid:" source), inlinesRemovedString is added to a
     * "pre" element at the beginning of the body.
     *
     * If inlineReplacementString isn't null then this text is set as the content of every image found
     * in the body.
     *
     * @param html = complete HTML text (e.g. "<html> formatted text html here
     *            </html>")
     * @param inlinesRemovedString text added when inline images are found
     * @param inlineReplacementString text placed inside each image element, or null
     *
     * @return the resulting html
     */
    public static String removeInlineImagesFromHTMLBody (String html, String inlinesRemovedString, String inlineReplacementString )
    {
        try
        {
            boolean bInlinesFound = false;
            
            // use XML parser - that will prevent JSoup from dropping any CRLF variants e.g. <br p <div>
            final Document doc = Jsoup.parse (html, "", Parser.xmlParser ());
            
            doc.select ("TITLE").remove ();
            final ListIterator<Element> imgIt = doc.select ("img").listIterator ();
            
            // Stops at the first image whose src contains "cid:". Only whether any exists matters.
            while (imgIt.hasNext () && !bInlinesFound)
            {
                final Element image = imgIt.next ();
                final String src = image.attr ("src");
                
                // inline images are referenced by content ID (cid)
                if (src.contains ("cid:"))
                {
                    bInlinesFound = true;
                }
            }
            
            if (bInlinesFound)
            {
                final Element bodyElement = doc.body ();
                final Elements pres = bodyElement.getElementsByTag ("pre");
                final Element pre;
                // If a pre already exists, the notice goes after a line break at the end of the
                // first one. Otherwise a new pre is placed at the top of the body.
                if (null != pres && !pres.isEmpty ())
                {
                    pre = pres.first ();
                    pre.append ("<br />");
                }
                else
                {
                    pre = bodyElement.prependElement ("pre");
                }
                pre.append (inlinesRemovedString);
                pre.append ("<br />");
            }
            
            // Runs independently of bInlinesFound, so every img, inline or not, gets this content.
            if (inlineReplacementString != null)
            {
                final ListIterator<Element> it = doc.select ("img").listIterator ();
                while (it.hasNext ())
                {
                    final Element image = it.next ();
                    image.html (inlineReplacementString);
                }
            }
            doc.outputSettings ().indentAmount (0).prettyPrint (false);
            return doc.toString ();
        }
        catch (NullPointerException npe)
        {
            if (XLog.isLoggable (XLog.SEVERE))
            {
                XLog.zIMPLerror ("com.pelrara.sync.TSS.Util", "JSoupUtil", "removeInlineImagesFromHTMLBody", 720, 0, "Could not remove inline images from html body.", npe);
            }
            if (XLog.isLoggable (XLog.FINEST))
            {
                XLog.zIMPLfinest ("com.pelrara.sync.TSS.Util", "JSoupUtil", "removeInlineImagesFromHTMLBody", 721, 0, "HTML that failed conversion: " + html);
            }
            Stats.inc ("Errors.RestartNeeded.Total");
            Stats.inc ("Errors.RestartNeeded.JSOUP");
            return html;
        }
    }
    
    /**
     * isBodyEmpty
     *
     * @param html = complete HTML text (e.g. "<html> <head> </head> <body> </body> </html>")
     * @return true if the html body is empty (no text) - false if it failed, or the body has text
     */
    public static boolean isBodyEmpty (String html)
    {
        try
        {
            // use XML parser - that will prevent JSoup from dropping any CRLF variants e.g. <br p <div>
            final Document originalDoc = Jsoup.parse (html, "", Parser.xmlParser ());
            final Elements title = originalDoc.select ("TITLE");
            
            if (title != null)
            {
                title.remove ();
            }
            final Document.OutputSettings settings = originalDoc.outputSettings ();
            
            if (settings != null)
            {
                settings.indentAmount (0).prettyPrint (false);
            }
            // A missing body, which is likely with XML parsing, counts as empty. Any exception
            // yields false, so failure reads as "has content".
            return (originalDoc.body () == null || !originalDoc.body ().hasText ());
        }
        catch (Exception e)
        {
            if (XLog.isLoggable (XLog.FINEST))
            {
                XLog.zIMPLfinest ("com.pelrara.sync.TSS.Util", "JSoupUtil", "isBodyEmpty", 756, 0, e.toString());
            }
            return false;
        }
    }
}
