package com.pelrara.sync.TSS.Filters;

/**
 * One token of a filter string, as built by FilterParserTokenManager (JavaCC token).
 */
public class Token {

   /** The kind of this token, one of the FilterParserConstants kinds. */
   public int kind;

   /** Line and column of the first and the last character of this token. */
   public int beginLine;
   public int beginColumn;
   public int endLine;
   public int endColumn;

   /** The text of the token. */
   public String image;

   /** The next token, once the parser has read past this one; null before that. */
   public Token next;

   @Override
   public String toString() {
      // Gives only the token text, without its kind or its position.
      return image;
   }
}
