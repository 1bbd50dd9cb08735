package com.pelrara.sync.TSS.Filters;

/**
 * Thrown by FilterParser when the tokens of a filter string do not follow the filter grammar
 * (JavaCC parse exception).
 */
public class ParseException extends Exception {

   private static final long serialVersionUID = 1L;

   private static final String EOL = System.getProperty("line.separator", "\n");

   /** The last token read successfully; the one after it is the token in error. */
   public Token currentToken;

   /** The token kinds (one per entry) that would have been accepted after currentToken. */
   public int[][] expectedTokenSequences;

   /** The token images of FilterParserConstants, used for the message. */
   public String[] tokenImage;

   public ParseException(Token currentTokenVal, int[][] expectedTokenSequencesVal, String[] tokenImageVal) {
      // initialise is static so the message can be built inside the super call, before the fields
      // below are set.
      super(initialise(currentTokenVal, expectedTokenSequencesVal, tokenImageVal));
      currentToken = currentTokenVal;
      expectedTokenSequences = expectedTokenSequencesVal;
      tokenImage = tokenImageVal;
   }

   public ParseException() {
      super();
   }

   public ParseException(String message) {
      super(message);
   }

   /**
    * Builds the message: the token found, where it was found and the tokens expected instead.
    */
   private static String initialise(Token currentToken, int[][] expectedTokenSequences, String[] tokenImage) {
      StringBuilder expected = new StringBuilder();
      int maxSize = 0;
      for (int i = 0; i < expectedTokenSequences.length; i++) {
         if (maxSize < expectedTokenSequences[i].length) {
            maxSize = expectedTokenSequences[i].length;
         }
         for (int j = 0; j < expectedTokenSequences[i].length; j++) {
            expected.append(tokenImage[expectedTokenSequences[i][j]]).append(' ');
         }
         // A sequence that does not end in EOF (kind 0) could go on, so "..." is added after it.
         if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0) {
            expected.append("...");
         }
         expected.append(EOL).append("    ");
      }
      StringBuilder retval = new StringBuilder("Encountered \"");
      Token tok = currentToken.next;
      // At most as many tokens are shown as the longest expected sequence has, starting after
      // currentToken and stopping at EOF.
      for (int i = 0; i < maxSize; i++) {
         if (i != 0) retval.append(' ');
         if (tok.kind == 0) {
            retval.append(tokenImage[0]);
            break;
         }
         // Each token is shown as its kind image followed by its own escaped text.
         retval.append(' ').append(tokenImage[tok.kind]);
         retval.append(" \"").append(addEscapes(tok.image)).append(" \"");
         tok = tok.next;
      }
      // The position is that of the first token in error, not of currentToken.
      if (currentToken.next != null) {
         retval.append("\" at line ").append(currentToken.next.beginLine).append(", column ").append(currentToken.next.beginColumn);
      }
      retval.append('.').append(EOL);
      // With no expected sequences, the message ends after the position.
      if (expectedTokenSequences.length == 1) {
         retval.append("Was expecting:").append(EOL).append("    ");
      } else if (expectedTokenSequences.length > 1) {
         retval.append("Was expecting one of:").append(EOL).append("    ");
      }
      retval.append(expected);
      return retval.toString();
   }

   /**
    * Replaces control characters, quotes, backslashes and non-ASCII characters by their Java escapes.
    */
   static String addEscapes(String str) {
      StringBuilder retval = new StringBuilder();
      char ch;
      for (int i = 0; i < str.length(); i++) {
         switch (str.charAt(i)) {
            case '\b':
               retval.append("\\b");
               continue;
            case '\t':
               retval.append("\\t");
               continue;
            case '\n':
               retval.append("\\n");
               continue;
            case '\f':
               retval.append("\\f");
               continue;
            case '\r':
               retval.append("\\r");
               continue;
            case '\"':
               retval.append("\\\"");
               continue;
            case '\'':
               retval.append("\\\'");
               continue;
            case '\\':
               retval.append("\\\\");
               continue;
            default:
               if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
                  String s = "0000" + Integer.toString(ch, 16);
                  retval.append("\\u").append(s.substring(s.length() - 4));
               } else {
                  retval.append(ch);
               }
         }
      }
      return retval.toString();
   }
}
