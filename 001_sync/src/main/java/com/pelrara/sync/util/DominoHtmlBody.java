package com.pelrara.sync.util;

import com.pelrara.sync.logging.XLog;

/**
 * Object to abstract some of the functions used to update or modify the html body of a domino mail.
 */
public class DominoHtmlBody {

  /**
   * class="domino-link-
   */
  public static final String DOMINO_LINK_EYECATCHER = "class=\"domino-link-";

  /**
   * Start of an href attribute value; the host url is inserted right after it (e.g.,
   * "href=\"https://server.example/...").
   */
  public static final String DOMINO_LINK_HREF_START = "href=\"";

  static final int NOT_FOUND = -1;
  boolean isChanged = false;
  StringBuilder htmlMessage;

  int headInsertIndex = NOT_FOUND;
  int bodyStartInsertIndex = NOT_FOUND;
  int bodyEndInsertIndex = NOT_FOUND;
  int htmlInsertIndex = NOT_FOUND;


  /**
   * Captures html message used to update or modify the html body of a domino mail
   * 
   * @param htmlMessage The string that makes up the html body of a domino mail
   */
  public DominoHtmlBody(String htmlMessage) {
    this.htmlMessage = new StringBuilder(htmlMessage);
    findAndSetHtmlInsertIndex();
  }

  /**
   * When changes are made to the html body, this method will return true indicating the html
   * message is different from what was passed into the constructor.
   * 
   * @return true if changes were made to this html body.
   */
  public boolean isChanged() {
    return isChanged;
  }

  // Find the top of the html element.
  private void findAndSetHtmlInsertIndex() {
    int nodeStart = htmlMessage.indexOf("<html");
    if (nodeStart > -1) {
      // Insertions go just after the '>' of the opening html tag; without an html tag everything
      // is anchored at offset 0.
      htmlInsertIndex = htmlMessage.indexOf(">", nodeStart) + 1;
    } else {
      htmlInsertIndex = 0;
    }
  }

  // Find the start of body tag
  private void findAndSetBodyStartIndex() {
    // The search starts at the html insert point so that "<body" text earlier in the message is
    // not matched.
    int bodyStartIndex = htmlMessage.indexOf("<body", htmlInsertIndex);
    if (bodyStartIndex == NOT_FOUND) {
      bodyStartInsertIndex = htmlInsertIndex;
    } else {
      int startIndex = htmlMessage.indexOf(">", bodyStartIndex);
      // With an unterminated body tag the previous start index is kept, which may still be -1.
      if (startIndex != NOT_FOUND) {
        bodyStartInsertIndex = startIndex + 1;
      }
    }
  }

  // Find the closing tag for the body element
  private void findAndSetBodyEndIndex() {
    // lastIndexOf is used so that a "</body>" string quoted earlier in the content does not win
    // over the real closing tag.
    int bodyEndIndex = htmlMessage.lastIndexOf("</body>");
    if (bodyEndIndex == NOT_FOUND) {
      int htmlEndIndex = htmlMessage.lastIndexOf("</html>");
      if (htmlEndIndex == NOT_FOUND) {
        bodyEndInsertIndex = htmlMessage.length();
      } else {
        bodyEndInsertIndex = htmlEndIndex;
      }
    } else {
      bodyEndInsertIndex = bodyEndIndex;
    }
  }

  private void findAndSetBodyIndexes() {
    findAndSetBodyStartIndex();
    findAndSetBodyEndIndex();
  }

  private void findAndSetAllIndexes() {
    findAndSetHtmlInsertIndex();
    findAndSetHeadInsertIndex();
    findAndSetBodyStartIndex();
    findAndSetBodyEndIndex();
  }

  // Find the placement of the start of the head element
  private void findAndSetHeadInsertIndex() {
    // headInsertIndex stays at its old value when there is no head tag, so it does not reset to -1
    // after a head is removed.
    int headStart = htmlMessage.indexOf("<head");
    if (headStart > -1) {
      headInsertIndex = htmlMessage.indexOf(">", headStart);
      if (headInsertIndex != NOT_FOUND) {
        headInsertIndex++;
      }
    } // else no head element detected in message
  }

  /**
   * Updates the html mail to have a head element if one element is not found.
   */
  protected void findOrAddHeadElement() {
    findAndSetHeadInsertIndex();
    if (headInsertIndex == NOT_FOUND) {
      htmlMessage.insert(htmlInsertIndex, "<head></head>");
      // Example: with htmlInsertIndex 6, the inserted text occupies 6 to 19 and content then goes
      // at 12, between "<head>" and "</head>".
      headInsertIndex = htmlInsertIndex + "<head>".length();
      isChanged = true;
      // Inserting shifts every later offset, so the body positions must be recomputed.
      findAndSetBodyIndexes();
    }
  }

  /**
   * Insert the passed in element(s) into the head element of the domino mail. If a head node does
   * not already exist in the mail, one will be added. Expected parameters for this method are valid
   * html elements.
   */
  public void addTagsToHeadElement(String headElement) {
    if (NOT_FOUND == headInsertIndex) {
      findOrAddHeadElement();
    }
    if (NOT_FOUND != headInsertIndex) {
      htmlMessage.insert(headInsertIndex, headElement);
      isChanged = true;
      findAndSetBodyIndexes();
    }
  }

  /**
   * Append an element to the end of the domino mail.
   */
  public void append(String html) {
    if (NOT_FOUND == bodyEndInsertIndex) {
      findAndSetBodyEndIndex();
    }
    if (NOT_FOUND != bodyEndInsertIndex) {
      htmlMessage.insert(bodyEndInsertIndex, html);
      isChanged = true;
      // The head lies before the insertion point and keeps its offset, but it is recomputed along
      // with the body end.
      findAndSetBodyEndIndex();
      findAndSetHeadInsertIndex();
    }
  }

  /**
   * Insert the passed in text at the top of the domino mail.
   */
  public void prepend(String html) {
    if (NOT_FOUND == bodyStartInsertIndex) {
      findAndSetBodyStartIndex();
    }
    if (NOT_FOUND != bodyStartInsertIndex) {
      htmlMessage.insert(bodyStartInsertIndex, html);
      isChanged = true;
      // bodyStartInsertIndex is not recomputed; text inserted there pushes the content after it,
      // so repeated prepends place newer text before older text.
      findAndSetBodyEndIndex();
      findAndSetHeadInsertIndex();
    }
  }

  /**
   * Remove the spaces that precede each CRLF line ending in the html mail.
   */
  public void trimTrailingSpacesRFC822() {
    StringBuilder newBody = null;
    int head = 0;
    int eoc;
    // Only spaces right before CRLF are removed, for example "a  \r\n" becomes "a\r\n"; the search
    // resumes at the '\r'.
    while ((eoc = htmlMessage.indexOf(" \r\n", head)) != -1) {
      int last = eoc;
      while (last > head && ' ' == htmlMessage.charAt(last - 1)) {
        --last;
      }
      if (newBody == null) {
        newBody = new StringBuilder(htmlMessage.length());
      }
      // The copied range stops at last, so it excludes the run of spaces; the next copy starts at
      // eoc + 1, which is the '\r'.
      newBody.append(htmlMessage.substring(head, last));
      head = eoc + 1;
    }
    if (newBody != null) {
      newBody.append(htmlMessage.substring(head, htmlMessage.length()));
      isChanged = true;
      htmlMessage = newBody;
      // The content has moved, so all stored offsets are recomputed against the new builder.
      findAndSetAllIndexes();
    }
  }

  /**
   * This method return the string represented for this object. No cleanup is done to the string
   * before this call.
   * 
   * @return the unformated version of the html for object
   */
  public String getHtmlBody() {
    return htmlMessage.toString();
  }

  /**
   * Checks whether the given text occurs in the html body.
   * 
   * @param keyword text to search for
   * @return true if the keyword was found in the html mail.
   */
  public boolean contains(String keyword) {
    return htmlMessage.indexOf(keyword) > -1;
  }

  /**
   * Makes domino document links absolute. Walks backwards through the message looking for
   * "class=\"domino-link-"; for each occurrence, the preceding "href=\"" is located and, unless the
   * host url already appears between that href and the eyecatcher, the host url is inserted right
   * after "href=\"".
   * 
   * @param hostUrl the URL prefix to be inserted
   */
  public void addAbsoluteDocumentLinks(String hostUrl) {
    int eoc = htmlMessage.length(), boc = eoc;
    // boc starts at the message length and limits the loop to that many passes even if eoc fails
    // to move backward.
    while (eoc > 0 && 0 < boc--) { // Paranoiac about infinite loop
      eoc = htmlMessage.lastIndexOf(DOMINO_LINK_EYECATCHER, eoc);

      // An eyecatcher at offset 0 is treated like no match and ends the loop.
      if (eoc > 0) {
        int href = htmlMessage.lastIndexOf(DOMINO_LINK_HREF_START, eoc);

        if (href > 0) {
          boolean absolute = false;
          // The host check looks only between this href and the eyecatcher, so a host URL
          // elsewhere in the message does not count.
          int bost = htmlMessage.indexOf(hostUrl, href);

          if (bost > 0 && bost < eoc)
            absolute = true;

          if (!absolute) {
            // The insertion lies after href and before eoc, so continuing the search from href
            // stays correct even though later offsets shift.
            htmlMessage.insert(href + DOMINO_LINK_HREF_START.length(), hostUrl);
            this.isChanged = true;
          }
          eoc = href;
        } else {
          if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.util", "DominoHtmlBody", "addAbsoluteDocumentLinks", 325, 0,
                "Absolute Document Links could not be inserted " + "because a matching '"
                    + DOMINO_LINK_HREF_START + "' could not be found for the '"
                    + DOMINO_LINK_EYECATCHER + "' found at index " + eoc + ".");
          }
          break;
        }
      }
    }
  }
}
