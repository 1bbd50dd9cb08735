package com.pelrara.sync.TSS.Filters;

import java.io.IOException;
import java.io.Reader;

/**
 * The character stream FilterParserTokenManager reads a filter string from (JavaCC character
 * stream without unicode escapes). It keeps the characters of the current token in a circular
 * buffer with their line and column, so the token manager can back up over characters read past
 * the longest match.
 */
public class SimpleCharStream {

   private int bufsize;
   private int available;
   private int tokenBegin;
   /**
    * Starting at -1 makes the first readChar land on position 0.
    */
   private int bufpos = -1;
   private int bufline[];
   private int bufcolumn[];

   private int column = 0;
   private int line = 1;

   private boolean prevCharIsCR = false;
   private boolean prevCharIsLF = false;

   private final Reader inputStream;

   private char[] buffer;
   private int maxNextCharInd = 0;
   /** Characters backed up and not yet read again. */
   private int inBuf = 0;

   public SimpleCharStream(Reader dstream, int startline, int startcolumn) {
      inputStream = dstream;
      line = startline;
      // One less than startcolumn, because updateLineColumn increments the column before storing
      // it.
      column = startcolumn - 1;

      available = bufsize = 4096;
      buffer = new char[bufsize];
      bufline = new int[bufsize];
      bufcolumn = new int[bufsize];
   }

   /**
    * Grows the buffer by 2048 characters, moving the current token to its start.
    */
   private void expandBuff(boolean wrapAround) {
      char[] newbuffer = new char[bufsize + 2048];
      int newbufline[] = new int[bufsize + 2048];
      int newbufcolumn[] = new int[bufsize + 2048];

      if (wrapAround) {
         // The token wraps around the buffer end: its tail from tokenBegin goes first, then the
         // part from 0 up to bufpos.
         System.arraycopy(buffer, tokenBegin, newbuffer, 0, bufsize - tokenBegin);
         System.arraycopy(buffer, 0, newbuffer, bufsize - tokenBegin, bufpos);
         buffer = newbuffer;

         System.arraycopy(bufline, tokenBegin, newbufline, 0, bufsize - tokenBegin);
         System.arraycopy(bufline, 0, newbufline, bufsize - tokenBegin, bufpos);
         bufline = newbufline;

         System.arraycopy(bufcolumn, tokenBegin, newbufcolumn, 0, bufsize - tokenBegin);
         System.arraycopy(bufcolumn, 0, newbufcolumn, bufsize - tokenBegin, bufpos);
         bufcolumn = newbufcolumn;

         // bufpos becomes the same character's position in the new buffer, where the token starts
         // at 0.
         maxNextCharInd = (bufpos += (bufsize - tokenBegin));
      } else {
         System.arraycopy(buffer, tokenBegin, newbuffer, 0, bufsize - tokenBegin);
         buffer = newbuffer;

         System.arraycopy(bufline, tokenBegin, newbufline, 0, bufsize - tokenBegin);
         bufline = newbufline;

         System.arraycopy(bufcolumn, tokenBegin, newbufcolumn, 0, bufsize - tokenBegin);
         bufcolumn = newbufcolumn;

         maxNextCharInd = (bufpos -= tokenBegin);
      }

      bufsize += 2048;
      available = bufsize;
      tokenBegin = 0;
   }

   /**
    * Reads more characters into the buffer; at the end of the input it throws IOException, which
    * the token manager takes as end of input.
    */
   private void fillBuff() throws IOException {
      // Reading has reached the end of the free area.
      if (maxNextCharInd == available) {
         if (available == bufsize) {
            // A token starting past 2048 leaves room at the front, so reading wraps to 0 and stops
            // before tokenBegin so the token is not overwritten.
            if (tokenBegin > 2048) {
               bufpos = maxNextCharInd = 0;
               available = tokenBegin;
            } else if (tokenBegin < 0) {
               bufpos = maxNextCharInd = 0;
            } else {
               expandBuff(false);
            }
         } else if (available > tokenBegin) {
            available = bufsize;
         } else if ((tokenBegin - available) < 2048) {
            expandBuff(true);
         } else {
            available = tokenBegin;
         }
      }

      int i;
      try {
         if ((i = inputStream.read(buffer, maxNextCharInd, available - maxNextCharInd)) == -1) {
            inputStream.close();
            throw new IOException();
         }
         maxNextCharInd += i;
      } catch (IOException e) {
         // Undoes the increment made by readChar, and backup(0) wraps a position of -1 back to the
         // buffer end.
         --bufpos;
         backup(0);
         if (tokenBegin == -1) {
            tokenBegin = bufpos;
         }
         throw e;
      }
   }

   /**
    * Starts a new token and returns its first character.
    */
   public char beginToken() throws IOException {
      tokenBegin = -1;
      char c = readChar();
      tokenBegin = bufpos;
      return c;
   }

   private void updateLineColumn(char c) {
      column++;

      if (prevCharIsLF) {
         prevCharIsLF = false;
         // Adds one line and resets the column to 1. After CR LF the line is bumped only once, on
         // the character after the LF.
         line += (column = 1);
      } else if (prevCharIsCR) {
         prevCharIsCR = false;
         if (c == '\n') {
            prevCharIsLF = true;
         } else {
            line += (column = 1);
         }
      }

      switch (c) {
         case '\r':
            prevCharIsCR = true;
            break;
         case '\n':
            prevCharIsLF = true;
            break;
         default:
            break;
      }

      bufline[bufpos] = line;
      bufcolumn[bufpos] = column;
   }

   /**
    * Returns the next character, first the ones given back by backup.
    */
   public char readChar() throws IOException {
      // Backed-up characters already have their line and column, so they are not counted again.
      if (inBuf > 0) {
         --inBuf;
         if (++bufpos == bufsize) {
            bufpos = 0;
         }
         return buffer[bufpos];
      }

      if (++bufpos >= maxNextCharInd) {
         fillBuff();
      }

      char c = buffer[bufpos];
      updateLineColumn(c);
      return c;
   }

   public int getEndColumn() {
      return bufcolumn[bufpos];
   }

   public int getEndLine() {
      return bufline[bufpos];
   }

   public int getBeginColumn() {
      return bufcolumn[tokenBegin];
   }

   public int getBeginLine() {
      return bufline[tokenBegin];
   }

   /**
    * Gives back the last amount characters read, so they are read again.
    */
   public void backup(int amount) {
      inBuf += amount;
      // The position wraps around the circular buffer.
      if ((bufpos -= amount) < 0) {
         bufpos += bufsize;
      }
   }

   /**
    * The text of the current token, from its first character to the last one read.
    */
   public String getImage() {
      if (bufpos >= tokenBegin) {
         return new String(buffer, tokenBegin, bufpos - tokenBegin + 1);
      }
      // A token that wrapped around is its tail part followed by the part at the buffer start.
      return new String(buffer, tokenBegin, bufsize - tokenBegin) + new String(buffer, 0, bufpos + 1);
   }
}
