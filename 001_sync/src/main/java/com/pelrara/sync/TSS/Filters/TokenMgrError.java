package com.pelrara.sync.TSS.Filters;

/**
 * Thrown by FilterParserTokenManager when the filter text holds a character that starts no token
 * (JavaCC token manager error).
 */
public class TokenMgrError extends Error {

   private static final long serialVersionUID = 1L;

   /** The reason for a character that matches no token. */
   public static final int LEXICAL_ERROR = 0;

   /** Why the error was thrown; the token manager only reports LEXICAL_ERROR. */
   int errorCode;

   /**
    * @param EOFSeen     true if the input ended inside the unmatched text
    * @param errorLine   line of the error
    * @param errorColumn column of the error
    * @param errorAfter  the text read before the offending character
    * @param curChar     the offending character
    * @param reason      why the error was thrown
    */
   public TokenMgrError(boolean EOFSeen, int errorLine, int errorColumn, String errorAfter, char curChar, int reason) {
      // At end of input the message shows <EOF>; otherwise it shows the escaped character and its
      // code, for example '\t' (9). The prefix part is left out when errorAfter is null or empty.
      super("Lexical error at line " + errorLine + ", column " + errorColumn + ".  Encountered: "
            + (EOFSeen ? "<EOF>" : ("'" + ParseException.addEscapes(String.valueOf(curChar)) + "' (" + (int)curChar + "),"))
            + (errorAfter == null || errorAfter.length() == 0 ? "" : " after prefix \"" + ParseException.addEscapes(errorAfter) + "\""));
      // The reason is kept in errorCode but not put into the message.
      errorCode = reason;
   }
}
