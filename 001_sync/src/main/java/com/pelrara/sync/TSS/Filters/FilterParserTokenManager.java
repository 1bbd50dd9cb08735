/*
 * Splits text from a SimpleCharStream into Token objects for a filter expression language.
 * getNextToken skips leading whitespace and tries single-character punctuation through
 * jjMoveStringLiteralDfa00. Any other first character goes to jjMoveNfa0, an automaton that reads
 * one character at a time over a double-buffered set of active states and records the longest
 * match, taking the smallest kind number when several matches end at the same place. Characters
 * read past that match are pushed back into the stream. Kinds with a clear bit in jjtoToken are
 * dropped and scanning restarts; the rest become tokens through jjFillToken. Input that matches
 * nothing raises TokenMgrError, and because all scan state lives in instance fields, calls on one
 * instance must not interleave.
 */
package com.pelrara.sync.TSS.Filters;

import java.io.IOException;
import java.io.PrintStream;

public class FilterParserTokenManager
   implements FilterParserConstants
{

   /**
    * Records a match of the given kind ending at offset pos and returns pos + 1, the count of
    * characters consumed. jjMoveStringLiteralDfa00 calls it with pos 0, so a one-character literal
    * ends the scan at once with a return value of 1.
    */
   private final int jjStopAtPos(int pos, int kind)
   {
      jjmatchedKind = kind;
      jjmatchedPos = pos;
      return pos + 1;
   }

   /**
    * Dispatches on the first character of a token. The five punctuation characters listed here
    * finish immediately as one-character tokens, and every other character goes to jjMoveNfa0 in
    * state 0 at offset 0. Because these cases return before reading more input, '=' at the start
    * of a token is always a one-character kind 48 token, even when another '=' follows it.
    */
   private final int jjMoveStringLiteralDfa00()
   {
      switch (curChar)
      {
         case 44: // ','
            return jjStopAtPos(0, 52);

         case 91: // '['
            return jjStopAtPos(0, 51);

         case 93: // ']'
            return jjStopAtPos(0, 53);

         default:
            return jjMoveNfa0(0, 0);

         case 58: // ':'
            return jjStopAtPos(0, 54);

         case 61: // '='
            return jjStopAtPos(0, 48);
      }
   }

   /**
    * Adds a state to the next step's list unless it was already added this round. jjrounds stamps
    * each state with the current jjround, so a state reached by several transitions is processed
    * only once per character, and no array has to be cleared between characters.
    */
   private final void jjCheckNAdd(int state)
   {
      if (jjrounds[state] != jjround)
      {
         jjstateSet[jjnewStateCnt++] = state;
         jjrounds[state] = jjround;
      }
   }

   /**
    * Appends jjnextStates[start] through jjnextStates[end], both ends inclusive, without the
    * duplicate check; for example (3, 4) appends states 61 and 66. The do-while always appends at
    * least one entry and only stops when start reaches end, so start must not be greater than end.
    */
   private final void jjAddStates(int start, int end)
   {
      do
      {
         jjstateSet[jjnewStateCnt++] = jjnextStates[start];
      } while (start++ != end);
   }

   private final void jjCheckNAddTwoStates(int state1, int state2)
   {
      jjCheckNAdd(state1);
      jjCheckNAdd(state2);
   }

   /**
    * Duplicate-checked form of jjAddStates over an inclusive range of jjnextStates; (0, 2) adds
    * 57, 58 and 59, the states that continue a word after its first letter.
    */
   private final void jjCheckNAddStates(int start, int end)
   {
      do
      {
         jjCheckNAdd(jjnextStates[start]);
      } while (start++ != end);
   }

   // Runs the NFA over the input, recording the longest match found so far.
   private final int jjMoveNfa0(int startState, int curPos)
   {
      // startsAt and i bound the slice of jjstateSet that holds the states active for the current
      // character, scanned downward. New states go to the other half, starting at jjnewStateCnt,
      // so the first step reads slot 0 alone (i = 1 down to 0) and writes from 155 upward.
      int startsAt = 0;
      jjnewStateCnt = 155;
      int i = 1;
      jjstateSet[0] = startState;
      // The maximum int means "nothing accepted at this character". Each accepting state lowers
      // kind only when its own kind is smaller, so among matches ending at the same position the
      // smallest kind wins. For example, "and" reaches kind 28 through states 43–44 and kind 36
      // through the word states, and 28 is kept.
      int kind = 0x7fffffff;
      do
      {
         // jjround advances once per character, so stamps left by earlier characters no longer
         // count as duplicates. When it reaches the maximum int, the stamps are reset so the
         // counter never wraps onto old values.
         if (++jjround == 0x7fffffff)
            reInitRounds();
         // For characters below 64, l = 1L << curChar, so each long constant in this branch is a
         // set of characters, and a transition fires when curChar's bit is set in it.
         if (curChar < '@')
        {
            long l = 1L << curChar;
            do
               switch (jjstateSet[--i])
               {
                  // State 0 handles a first character that is not single-character punctuation.
                  // Two independent chains run here: the first may reach kind 36, open a quoted
                  // run, or start the '/' and '!' sequences, and the second may start a number or
                  // a '<' or '>' sequence. One character can therefore feed several candidate
                  // tokens at once.
                  case 0:
                     if ((0x3ff040000000000L & l) != 0L)
                     {
                        if (kind > 36)
                           kind = 36;
                        jjCheckNAddStates(0, 2);
                     }
                     else
                     if ((0x5000000000000000L & l) != 0L)
                     {
                        if (kind > 42)
                           kind = 42;
                     }
                     else
                     if (curChar == '!')
                        jjCheckNAddTwoStates(53, 154);
                     else
                     if (curChar == '/')
                        jjAddStates(3, 4);
                     else
                     if (curChar == '"')
                        jjCheckNAddStates(5, 7);
                     // This chain runs even when the one above matched, so a character admitted by
                     // both masks feeds both paths, and the smaller kind wins while both are still
                     // alive. A '0' also reaches kind 31, but it continues into states 146, 147
                     // and 149 rather than 151 and 152.
                     if ((0x3fe000000000000L & l) != 0L)
                     {
                        if (kind > 31)
                           kind = 31;
                        jjCheckNAddStates(8, 10);
                     }
                     else
                     if (curChar == '0')
                     {
                        if (kind > 31)
                           kind = 31;
                        jjCheckNAddStates(11, 14);
                     }
                     else
                     if (curChar == '>')
                        jjCheckNAdd(53);
                     else
                     if (curChar == '<')
                        jjCheckNAdd(53);
                     break;

                  // States 47–51 scan a double-quoted run. A '"' in state 0 adds 48, 49 and 50.
                  // State 49 ends the run with kind 36 on a closing quote, and 48 takes body
                  // characters and re-adds all three. After a backslash, 50 adds only 47 and 51,
                  // so a following '"' or backslash is taken as body and does not close the run.
                  case 47:
                     if (curChar == '"')
                        jjCheckNAddStates(5, 7);
                     break;

                  case 48:
                     if ((0xfffffffbffffffffL & l) != 0L)
                        jjCheckNAddStates(5, 7);
                     break;

                  case 49:
                     if (curChar == '"' && kind > 36)
                        kind = 36;
                     break;

                  case 52:
                     if (curChar == '<')
                        jjCheckNAdd(53);
                     break;

                  // Takes '=' after '<', '>' or '!' (state 0 adds 53 for each), giving kind 42 one
                  // character past the operator's first character. Without the '=', state 53 adds
                  // nothing and only a match already recorded by state 0 remains.
                  case 53:
                     if (curChar == '=' && kind > 42)
                        kind = 42;
                     break;

                  case 54:
                     if ((0x5000000000000000L & l) != 0L && kind > 42)
                        kind = 42;
                     break;

                  case 55:
                     if (curChar == '>')
                        jjCheckNAdd(53);
                     break;

                  // States 56–59 continue a word after its first character. 57 loops on itself,
                  // reaching kind 36 after each admitted character. 58 loops through interior
                  // characters, while 59 decides with its own mask whether the last character can
                  // end a kind 36 match.
                  case 56:
                     if ((0x3ff040000000000L & l) == 0L)
                        break;
                     if (kind > 36)
                        kind = 36;
                     jjCheckNAddStates(0, 2);
                     break;

                  case 57:
                     if ((0x3ffe40000000000L & l) == 0L)
                        break;
                     if (kind > 36)
                        kind = 36;
                     jjCheckNAdd(57);
                     break;

                  case 58:
                     if ((0x3ffe40100000000L & l) != 0L)
                        jjCheckNAddTwoStates(58, 59);
                     break;

                  case 59:
                     if ((0x3ffe40000000000L & l) != 0L && kind > 36)
                        kind = 36;
                     break;

                  case 60:
                     if (curChar == '/')
                        jjAddStates(3, 4);
                     break;

                  // After '/', a second '/' adds 62, 63 and 65. 62 loops over the characters its
                  // mask admits, and 63 accepts a line-break character with kind 5. 65 and 64
                  // accept "\r\n" as a pair with kind 5, so the match takes in the whole line
                  // ending.
                  case 61:
                     if (curChar == '/')
                        jjCheckNAddStates(15, 17);
                     break;

                  case 62:
                     if ((0xffffffffffffdbffL & l) != 0L)
                        jjCheckNAddStates(15, 17);
                     break;

                  case 63:
                     if ((0x2400L & l) != 0L && kind > 5)
                        kind = 5;
                     break;

                  case 64:
                     if (curChar == '\n' && kind > 5)
                        kind = 5;
                     break;

                  case 65:
                     if (curChar == '\r')
                        jjstateSet[jjnewStateCnt++] = 64;
                     break;

                  // A '*' after '/' opens a run that closes on '*' followed by '/'. 67 loops over
                  // body characters, and 68 on '*' adds 69 and 71, where 71 accepts '/' with kind
                  // 6. 69 and 70 resume the body when the star is followed by anything else.
                  case 66:
                     if (curChar == '*')
                        jjCheckNAddTwoStates(67, 68);
                     break;

                  case 67:
                     if ((0xfffffbffffffffffL & l) != 0L)
                        jjCheckNAddTwoStates(67, 68);
                     break;

                  case 68:
                     if (curChar == '*')
                        jjAddStates(18, 19);
                     break;

                  case 69:
                     if ((0xffff7fffffffffffL & l) != 0L)
                        jjCheckNAddTwoStates(70, 68);
                     break;

                  case 70:
                     if ((0xfffffbffffffffffL & l) != 0L)
                        jjCheckNAddTwoStates(70, 68);
                     break;

                  case 71:
                     if (curChar == '/' && kind > 6)
                        kind = 6;
                     break;

                  case 145:
                     if (curChar == '0')
                     {
                        if (kind > 31)
                           kind = 31;
                        jjCheckNAddStates(11, 14);
                     }
                     break;

                  // States 146–152 extend a number past its first digit. 151 loops with kind 31,
                  // while 148, 149 and 152 loop with kind 32 and also re-add 146, which in the
                  // next branch accepts one closing character with kind 32.
                  case 148:
                     if ((0x3ff000000000000L & l) == 0L)
                        break;
                     if (kind > 32)
                        kind = 32;
                     jjCheckNAddTwoStates(148, 146);
                     break;

                  case 149:
                     if ((0xff000000000000L & l) == 0L)
                        break;
                     if (kind > 32)
                        kind = 32;
                     jjCheckNAddTwoStates(149, 146);
                     break;

                  case 150:
                     if ((0x3fe000000000000L & l) == 0L)
                        break;
                     if (kind > 31)
                        kind = 31;
                     jjCheckNAddStates(8, 10);
                     break;

                  case 151:
                     if ((0x3ff000000000000L & l) == 0L)
                        break;
                     if (kind > 31)
                        kind = 31;
                     jjCheckNAdd(151);
                     break;

                  case 152:
                     if ((0x3ff000000000000L & l) == 0L)
                        break;
                     if (kind > 32)
                        kind = 32;
                     jjCheckNAddTwoStates(152, 146);
                     break;

                  case 153:
                     if (curChar == '!')
                        jjCheckNAddTwoStates(53, 154);
                     break;

                  case 154:
                     if (curChar == '=' && kind > 49)
                        kind = 49;
                     break;
               }
            while (i != startsAt);
        }
         else
         if (curChar < '\200')
        {
            // Characters 64–127 use the same 64-bit layout shifted down by 64; for 'a' (97) the
            // bit tested is 97 & 63 = 33.
            long l = 1L << (curChar & 0x3f);
            do
               switch (jjstateSet[--i])
               {
                  // Every letter admitted by the mask reaches kind 36 and the word states, and the
                  // else-if chain also starts a keyword chain by its first letter. The 't' test
                  // stands outside the chain, so 't' always starts the word path and the four 't'
                  // keyword chains together.
                  case 0:
                     if ((0x7fffffe07fffffeL & l) != 0L)
                     {
                        if (kind > 36)
                           kind = 36;
                        jjCheckNAddStates(0, 2);
                     }
                     if ((0x10004000100040L & l) != 0L)
                     {
                        if (kind > 22)
                           kind = 22;
                     }
                     else
                     if (curChar == 'w')
                        jjAddStates(20, 21);
                     else
                     if (curChar == 'd')
                        jjAddStates(22, 25);
                     else
                     if (curChar == 'm')
                        jjAddStates(26, 29);
                     else
                     if (curChar == 'o')
                        jjstateSet[jjnewStateCnt++] = 46;
                     else
                     if (curChar == 'a')
                        jjstateSet[jjnewStateCnt++] = 43;
                     else
                     if (curChar == 'r')
                        jjstateSet[jjnewStateCnt++] = 31;
                     else
                     if (curChar == 's')
                        jjstateSet[jjnewStateCnt++] = 22;
                     else
                     if (curChar == 'e')
                        jjstateSet[jjnewStateCnt++] = 16;
                     else
                     if (curChar == 'l')
                        jjstateSet[jjnewStateCnt++] = 12;
                     else
                     if (curChar == 'n')
                        jjstateSet[jjnewStateCnt++] = 8;
                     else
                     if (curChar == 'y')
                        jjstateSet[jjnewStateCnt++] = 1;
                     if (curChar == 't')
                        jjAddStates(30, 33);
                     break;

                  // States 1–6 spell "yearend" after 'y' and reach kind 11 on the final 'd'. Each
                  // state adds only its successor, so any other character ends this chain while
                  // the word states continue with kind 36. For example, "yeast" drops the chain at
                  // 's' and ends as kind 36.
                  case 1:
                     if (curChar == 'e')
                        jjstateSet[jjnewStateCnt++] = 2;
                     break;

                  case 2:
                     if (curChar == 'a')
                        jjstateSet[jjnewStateCnt++] = 3;
                     break;

                  case 3:
                     if (curChar == 'r')
                        jjstateSet[jjnewStateCnt++] = 4;
                     break;

                  case 4:
                     if (curChar == 'e')
                        jjstateSet[jjnewStateCnt++] = 5;
                     break;

                  case 5:
                     if (curChar == 'n')
                        jjstateSet[jjnewStateCnt++] = 6;
                     break;

                  case 6:
                     if (curChar == 'd' && kind > 11)
                        kind = 11;
                     break;

                  case 7:
                     if (curChar == 'n')
                        jjstateSet[jjnewStateCnt++] = 8;
                     break;

                  // 'n' leads through 8–10 to "next" with kind 13.
                  case 8:
                     if (curChar == 'e')
                        jjstateSet[jjnewStateCnt++] = 9;
                     break;

                  case 9:
                     if (curChar == 'x')
                        jjstateSet[jjnewStateCnt++] = 10;
                     break;

                  case 10:
                     if (curChar == 't' && kind > 13)
                        kind = 13;
                     break;

                  case 11:
                     if (curChar == 'l')
                        jjstateSet[jjnewStateCnt++] = 12;
                     break;

                  // 'l' leads through 12–14 to "last" with kind 14.
                  case 12:
                     if (curChar == 'a')
                        jjstateSet[jjnewStateCnt++] = 13;
                     break;

                  case 13:
                     if (curChar == 's')
                        jjstateSet[jjnewStateCnt++] = 14;
                     break;

                  case 14:
                     if (curChar == 't' && kind > 14)
                        kind = 14;
                     break;

                  case 15:
                     if (curChar == 'e')
                        jjstateSet[jjnewStateCnt++] = 16;
                     break;

                  // 'e' leads through 16–19 to "empty" with kind 21.
                  case 16:
                     if (curChar == 'm')
                        jjstateSet[jjnewStateCnt++] = 17;
                     break;

                  case 17:
                     if (curChar == 'p')
                        jjstateSet[jjnewStateCnt++] = 18;
                     break;

                  case 18:
                     if (curChar == 't')
                        jjstateSet[jjnewStateCnt++] = 19;
                     break;

                  case 19:
                     if (curChar == 'y' && kind > 21)
                        kind = 21;
                     break;

                  case 20:
                     if ((0x10004000100040L & l) != 0L && kind > 22)
                        kind = 22;
                     break;

                  case 21:
                     if (curChar == 's')
                        jjstateSet[jjnewStateCnt++] = 22;
                     break;

                  // 's' leads through 22–29 to "startdate" with kind 24.
                  case 22:
                     if (curChar == 't')
                        jjstateSet[jjnewStateCnt++] = 23;
                     break;

                  case 23:
                     if (curChar == 'a')
                        jjstateSet[jjnewStateCnt++] = 24;
                     break;

                  case 24:
                     if (curChar == 'r')
                        jjstateSet[jjnewStateCnt++] = 25;
                     break;

                  case 25:
                     if (curChar == 't')
                        jjstateSet[jjnewStateCnt++] = 26;
                     break;

                  case 26:
                     if (curChar == 'd')
                        jjstateSet[jjnewStateCnt++] = 27;
                     break;

                  case 27:
                     if (curChar == 'a')
                        jjstateSet[jjnewStateCnt++] = 28;
                     break;

                  case 28:
                     if (curChar == 't')
                        jjstateSet[jjnewStateCnt++] = 29;
                     break;

                  case 29:
                     if (curChar == 'e' && kind > 24)
                        kind = 24;
                     break;

                  case 30:
                     if (curChar == 'r')
                        jjstateSet[jjnewStateCnt++] = 31;
                     break;

                  // 'r' leads through 31–41 to "receiveddate" with kind 26.
                  case 31:
                     if (curChar == 'e')
                        jjstateSet[jjnewStateCnt++] = 32;
                     break;

                  case 32:
                     if (curChar == 'c')
                        jjstateSet[jjnewStateCnt++] = 33;
                     break;

                  case 33:
                     if (curChar == 'e')
                        jjstateSet[jjnewStateCnt++] = 34;
                     break;

                  case 34:
                     if (curChar == 'i')
                        jjstateSet[jjnewStateCnt++] = 35;
                     break;

                  case 35:
                     if (curChar == 'v')
                        jjstateSet[jjnewStateCnt++] = 36;
                     break;

                  case 36:
                     if (curChar == 'e')
                        jjstateSet[jjnewStateCnt++] = 37;
                     break;

                  case 37:
                     if (curChar == 'd')
                        jjstateSet[jjnewStateCnt++] = 38;
                     break;

                  case 38:
                     if (curChar == 'd')
                        jjstateSet[jjnewStateCnt++] = 39;
                     break;

                  case 39:
                     if (curChar == 'a')
                        jjstateSet[jjnewStateCnt++] = 40;
                     break;

                  case 40:
                     if (curChar == 't')
                        jjstateSet[jjnewStateCnt++] = 41;
                     break;

                  case 41:
                     if (curChar == 'e' && kind > 26)
                        kind = 26;
                     break;

                  case 42:
                     if (curChar == 'a')
                        jjstateSet[jjnewStateCnt++] = 43;
                     break;

                  // 'a' leads through 43–44 to "and" with kind 28. "or" through 46 gets the same
                  // kind 28, so the two can only be told apart by their images.
                  case 43:
                     if (curChar == 'n')
                        jjstateSet[jjnewStateCnt++] = 44;
                     break;

                  case 44:
                     if (curChar == 'd' && kind > 28)
                        kind = 28;
                     break;

                  case 45:
                     if (curChar == 'o')
                        jjstateSet[jjnewStateCnt++] = 46;
                     break;

                  case 46:
                     if (curChar == 'r' && kind > 28)
                        kind = 28;
                     break;

                  case 48:
                     if ((0xffffffffefffffffL & l) != 0L)
                        jjCheckNAddStates(5, 7);
                     break;

                  case 50:
                     if (curChar == '\\')
                        jjAddStates(34, 35);
                     break;

                  case 51:
                     if (curChar == '\\')
                        jjCheckNAddStates(5, 7);
                     break;

                  case 56:
                     if ((0x7fffffe07fffffeL & l) == 0L)
                        break;
                     if (kind > 36)
                        kind = 36;
                     jjCheckNAddStates(0, 2);
                     break;

                  case 57:
                     if ((0x7fffffe87ffffffL & l) == 0L)
                        break;
                     if (kind > 36)
                        kind = 36;
                     jjCheckNAdd(57);
                     break;

                  case 58:
                     if ((0x7fffffe87ffffffL & l) != 0L)
                        jjCheckNAddTwoStates(58, 59);
                     break;

                  case 59:
                     if ((0x7fffffe87ffffffL & l) != 0L && kind > 36)
                        kind = 36;
                     break;

                  case 62:
                     jjAddStates(15, 17);
                     break;

                  case 67:
                     jjCheckNAddTwoStates(67, 68);
                     break;

                  case 69:
                  case 70:
                     jjCheckNAddTwoStates(70, 68);
                     break;

                  case 72:
                     if (curChar == 't')
                        jjAddStates(30, 33);
                     break;

                  // 't' adds states 73, 77, 85 and 92, starting "today" (kind 7), "thismonth"
                  // (kind 8), "thisweek" (kind 9) and "thisyear" (kind 12). The last three run in
                  // parallel through identical 'h', 'i', 's' states until the fifth letter leaves
                  // only one chain alive.
                  case 73:
                     if (curChar == 'o')
                        jjstateSet[jjnewStateCnt++] = 74;
                     break;

                  case 74:
                     if (curChar == 'd')
                        jjstateSet[jjnewStateCnt++] = 75;
                     break;

                  case 75:
                     if (curChar == 'a')
                        jjstateSet[jjnewStateCnt++] = 76;
                     break;

                  case 76:
                     if (curChar == 'y' && kind > 7)
                        kind = 7;
                     break;

                  case 77:
                     if (curChar == 'h')
                        jjstateSet[jjnewStateCnt++] = 78;
                     break;

                  case 78:
                     if (curChar == 'i')
                        jjstateSet[jjnewStateCnt++] = 79;
                     break;

                  case 79:
                     if (curChar == 's')
                        jjstateSet[jjnewStateCnt++] = 80;
                     break;

                  case 80:
                     if (curChar == 'm')
                        jjstateSet[jjnewStateCnt++] = 81;
                     break;

                  case 81:
                     if (curChar == 'o')
                        jjstateSet[jjnewStateCnt++] = 82;
                     break;

                  case 82:
                     if (curChar == 'n')
                        jjstateSet[jjnewStateCnt++] = 83;
                     break;

                  case 83:
                     if (curChar == 't')
                        jjstateSet[jjnewStateCnt++] = 84;
                     break;

                  case 84:
                     if (curChar == 'h' && kind > 8)
                        kind = 8;
                     break;

                  case 85:
                     if (curChar == 'h')
                        jjstateSet[jjnewStateCnt++] = 86;
                     break;

                  case 86:
                     if (curChar == 'i')
                        jjstateSet[jjnewStateCnt++] = 87;
                     break;

                  case 87:
                     if (curChar == 's')
                        jjstateSet[jjnewStateCnt++] = 88;
                     break;

                  case 88:
                     if (curChar == 'w')
                        jjstateSet[jjnewStateCnt++] = 89;
                     break;

                  case 89:
                     if (curChar == 'e')
                        jjstateSet[jjnewStateCnt++] = 90;
                     break;

                  case 90:
                     if (curChar == 'e')
                        jjstateSet[jjnewStateCnt++] = 91;
                     break;

                  case 91:
                     if (curChar == 'k' && kind > 9)
                        kind = 9;
                     break;

                  case 92:
                     if (curChar == 'h')
                        jjstateSet[jjnewStateCnt++] = 93;
                     break;

                  case 93:
                     if (curChar == 'i')
                        jjstateSet[jjnewStateCnt++] = 94;
                     break;

                  case 94:
                     if (curChar == 's')
                        jjstateSet[jjnewStateCnt++] = 95;
                     break;

                  case 95:
                     if (curChar == 'y')
                        jjstateSet[jjnewStateCnt++] = 96;
                     break;

                  case 96:
                     if (curChar == 'e')
                        jjstateSet[jjnewStateCnt++] = 97;
                     break;

                  case 97:
                     if (curChar == 'a')
                        jjstateSet[jjnewStateCnt++] = 98;
                     break;

                  case 98:
                     if (curChar == 'r' && kind > 12)
                        kind = 12;
                     break;

                  case 99:
                     if (curChar == 'm')
                        jjAddStates(26, 29);
                     break;

                  // 'm' adds 100, 107, 112 and 116, for "monthend" (kind 10), "months" (kind 19),
                  // "month" (kind 20) and "modtime" (kind 27). For "months", kind 20 is recorded
                  // at offset 4 and kind 19 at offset 5, and the later, longer match is kept. For
                  // "monthend", the 'e' and 'n' match only as kind 36 until 'd' gives kind 10.
                  case 100:
                     if (curChar == 'o')
                        jjstateSet[jjnewStateCnt++] = 101;
                     break;

                  case 101:
                     if (curChar == 'n')
                        jjstateSet[jjnewStateCnt++] = 102;
                     break;

                  case 102:
                     if (curChar == 't')
                        jjstateSet[jjnewStateCnt++] = 103;
                     break;

                  case 103:
                     if (curChar == 'h')
                        jjstateSet[jjnewStateCnt++] = 104;
                     break;

                  case 104:
                     if (curChar == 'e')
                        jjstateSet[jjnewStateCnt++] = 105;
                     break;

                  case 105:
                     if (curChar == 'n')
                        jjstateSet[jjnewStateCnt++] = 106;
                     break;

                  case 106:
                     if (curChar == 'd' && kind > 10)
                        kind = 10;
                     break;

                  case 107:
                     if (curChar == 'o')
                        jjstateSet[jjnewStateCnt++] = 108;
                     break;

                  case 108:
                     if (curChar == 'n')
                        jjstateSet[jjnewStateCnt++] = 109;
                     break;

                  case 109:
                     if (curChar == 't')
                        jjstateSet[jjnewStateCnt++] = 110;
                     break;

                  case 110:
                     if (curChar == 'h')
                        jjstateSet[jjnewStateCnt++] = 111;
                     break;

                  case 111:
                     if (curChar == 's' && kind > 19)
                        kind = 19;
                     break;

                  case 112:
                     if (curChar == 'o')
                        jjstateSet[jjnewStateCnt++] = 113;
                     break;

                  case 113:
                     if (curChar == 'n')
                        jjstateSet[jjnewStateCnt++] = 114;
                     break;

                  case 114:
                     if (curChar == 't')
                        jjstateSet[jjnewStateCnt++] = 115;
                     break;

                  case 115:
                     if (curChar == 'h' && kind > 20)
                        kind = 20;
                     break;

                  case 116:
                     if (curChar == 'o')
                        jjstateSet[jjnewStateCnt++] = 117;
                     break;

                  case 117:
                     if (curChar == 'd')
                        jjstateSet[jjnewStateCnt++] = 118;
                     break;

                  case 118:
                     if (curChar == 't')
                        jjstateSet[jjnewStateCnt++] = 119;
                     break;

                  case 119:
                     if (curChar == 'i')
                        jjstateSet[jjnewStateCnt++] = 120;
                     break;

                  case 120:
                     if (curChar == 'm')
                        jjstateSet[jjnewStateCnt++] = 121;
                     break;

                  case 121:
                     if (curChar == 'e' && kind > 27)
                        kind = 27;
                     break;

                  case 122:
                     if (curChar == 'd')
                        jjAddStates(22, 25);
                     break;

                  // 'd' adds 123, 126, 128 and 134, for "days" (kind 15), "day" (kind 16),
                  // "duedate" (kind 23) and "date" (kind 25).
                  case 123:
                     if (curChar == 'a')
                        jjstateSet[jjnewStateCnt++] = 124;
                     break;

                  case 124:
                     if (curChar == 'y')
                        jjstateSet[jjnewStateCnt++] = 125;
                     break;

                  case 125:
                     if (curChar == 's' && kind > 15)
                        kind = 15;
                     break;

                  case 126:
                     if (curChar == 'a')
                        jjstateSet[jjnewStateCnt++] = 127;
                     break;

                  case 127:
                     if (curChar == 'y' && kind > 16)
                        kind = 16;
                     break;

                  case 128:
                     if (curChar == 'u')
                        jjstateSet[jjnewStateCnt++] = 129;
                     break;

                  case 129:
                     if (curChar == 'e')
                        jjstateSet[jjnewStateCnt++] = 130;
                     break;

                  case 130:
                     if (curChar == 'd')
                        jjstateSet[jjnewStateCnt++] = 131;
                     break;

                  case 131:
                     if (curChar == 'a')
                        jjstateSet[jjnewStateCnt++] = 132;
                     break;

                  case 132:
                     if (curChar == 't')
                        jjstateSet[jjnewStateCnt++] = 133;
                     break;

                  case 133:
                     if (curChar == 'e' && kind > 23)
                        kind = 23;
                     break;

                  case 134:
                     if (curChar == 'a')
                        jjstateSet[jjnewStateCnt++] = 135;
                     break;

                  case 135:
                     if (curChar == 't')
                        jjstateSet[jjnewStateCnt++] = 136;
                     break;

                  case 136:
                     if (curChar == 'e' && kind > 25)
                        kind = 25;
                     break;

                  case 137:
                     if (curChar == 'w')
                        jjAddStates(20, 21);
                     break;

                  // 'w' adds 138 and 142, for "weeks" (kind 17) and "week" (kind 18). The keyword
                  // chains compare only against lowercase letters.
                  case 138:
                     if (curChar == 'e')
                        jjstateSet[jjnewStateCnt++] = 139;
                     break;

                  case 139:
                     if (curChar == 'e')
                        jjstateSet[jjnewStateCnt++] = 140;
                     break;

                  case 140:
                     if (curChar == 'k')
                        jjstateSet[jjnewStateCnt++] = 141;
                     break;

                  case 141:
                     if (curChar == 's' && kind > 17)
                        kind = 17;
                     break;

                  case 142:
                     if (curChar == 'e')
                        jjstateSet[jjnewStateCnt++] = 143;
                     break;

                  case 143:
                     if (curChar == 'e')
                        jjstateSet[jjnewStateCnt++] = 144;
                     break;

                  case 144:
                     if (curChar == 'k' && kind > 18)
                        kind = 18;
                     break;

                  case 146:
                     if ((0x100000001000L & l) != 0L && kind > 32)
                        kind = 32;
                     break;

                  // After a leading '0', 147 takes one character admitted by its mask and moves to
                  // 148, which then loops over its own mask with kind 32.
                  case 147:
                     if ((0x100000001000000L & l) != 0L)
                        jjCheckNAdd(148);
                     break;

                  case 148:
                     if ((0x7e0000007eL & l) == 0L)
                        break;
                     if (kind > 32)
                        kind = 32;
                     jjCheckNAddTwoStates(148, 146);
                     break;
               }
            while (i != startsAt);
        }
         else
        {
            int i2 = (curChar & 0xff) >> 6;
            long l2 = 1L << (curChar & 0x3f);
            do
               switch (jjstateSet[--i])
               {
                  case 48:
                     if ((jjbitVec0[i2] & l2) != 0L)
                        jjAddStates(5, 7);
                     break;

                  case 62:
                     if ((jjbitVec0[i2] & l2) != 0L)
                        jjAddStates(15, 17);
                     break;

                  case 67:
                     if ((jjbitVec0[i2] & l2) != 0L)
                        jjCheckNAddTwoStates(67, 68);
                     break;

                  case 69:
                  case 70:
                     if ((jjbitVec0[i2] & l2) != 0L)
                        jjCheckNAddTwoStates(70, 68);
                     break;
               }
            while (i != startsAt);
        }
         // A kind found at this character is stored with curPos as the end of the match. Later
         // characters overwrite it only when they also reach an accepting state, which is how the
         // longest match prevails.
         if (kind != 0x7fffffff)
        {
            jjmatchedKind = kind;
            jjmatchedPos = curPos;
            kind = 0x7fffffff;
        }
         curPos++;
         // Swaps the halves. i takes the end of the states just written, jjnewStateCnt moves to
         // the start of the slice just read, and startsAt moves to the other half. After the first
         // step, with states written at 155–156, i becomes 157, jjnewStateCnt becomes 0 and
         // startsAt becomes 155. When i equals startsAt, no state was added, so the scan returns
         // the number of characters consumed.
         if ((i = jjnewStateCnt) == (startsAt = 155 - (jjnewStateCnt = startsAt)))
            return curPos;
         try
        {
            curChar = input_stream.readChar();
        }
         catch (IOException e)
        {
            // An IOException from readChar ends the scan, leaving whatever match has been recorded
            // so far; getNextToken handles the case where there is none.
            return curPos;
        }
      } while (true);
   }

    /**
     * Successor lists for the automaton. Callers pass inclusive index ranges into this table; for
     * example, indices 5–7 hold 48, 49 and 50, the quoted-run states.
     */
    static final int jjnextStates[] = {
        57, 58, 59, 61, 66, 48, 49, 50, 151, 152, 
        146, 146, 147, 149, 146, 62, 63, 65, 69, 71, 
        138, 142, 123, 126, 128, 134, 100, 107, 112, 116, 
        73, 77, 85, 92, 47, 51
    };
    /**
     * Fixed image for each kind, which jjFillToken uses instead of reading the stream; a null
     * entry means the text comes from input_stream. Besides index 0, only kinds 48 and 51–54 have
     * entries, the same kinds that jjMoveStringLiteralDfa00 returns.
     */
    public static final String jjstrLiteralImages[] = {
        "", null, null, null, null, null, null, null, null, null, 
        null, null, null, null, null, null, null, null, null, null, 
        null, null, null, null, null, null, null, null, null, null, 
        null, null, null, null, null, null, null, null, null, null, 
        null, null, null, null, null, null, null, null, "=", null, 
        null, "[", ",", "]", ":"
    };
    /**
     * There is a single lexical state, and curLexState and defaultLexState are set to 0 and not
     * changed anywhere in this class.
     */
    public static final String lexStateNames[] = {
        "DEFAULT"
    };
   /**
    * One bit per kind, found in word kind >> 6 at bit kind & 63. A set bit makes getNextToken
    * return the match, and a clear bit makes it discard the match and scan again from the next
    * character.
    */
   static final long jjtoToken[] = {
      34625895880720257L
   };
   static final long jjtoSkip[] = {
      126L
   };
   static final long jjbitVec0[] = {
      0L, 0L, -1L, -1L
   };
   /**
    * Every read, pushback and position query made by this class goes through this stream.
    */
   private final SimpleCharStream input_stream;
   /**
    * Round stamp for each of the 155 automaton states, compared with jjround by jjCheckNAdd.
    */
   private final int jjrounds[] = new int[155];
   /**
    * Two halves of 155 slots each, holding the current and next state lists; jjMoveNfa0 swaps them
    * after every character.
    */
   private final int jjstateSet[] = new int[310];
   /**
    * The character being examined. getNextToken loads the first character of a token, and
    * jjMoveNfa0 reads the rest into this field.
    */
   protected char curChar;

   /**
    * jjround and every jjrounds entry start at 0, and the first character raises jjround to 1, so
    * no state counts as already added. debugStream defaults to System.out.
    */
   public FilterParserTokenManager(SimpleCharStream stream)
   {
      debugStream = System.out;
      jjnewStateCnt = 0;
      jjmatchedPos = 0;
      curLexState = 0;
      defaultLexState = 0;
      input_stream = stream;
   }

   private final void reInitRounds()
   {
      // Sets jjround to the minimum int plus one and every stamp to the minimum int, so all states
      // look unvisited again and the counter can climb through the whole int range once more.
      jjround = 0x80000001;
      for (int i = 155; i-- > 0;)
         jjrounds[i] = 0x80000000;
   }

   /**
    * Builds a Token from jjmatchedKind, with its image and its start and end lines and columns
    * taken from the stream. getNextToken calls it only after pushing back the characters read
    * beyond the match, so the text and positions cover the matched characters alone.
    */
   private final Token jjFillToken()
   {
      Token t = new Token();
      t.kind = jjmatchedKind;
      String im = jjstrLiteralImages[jjmatchedKind];
      t.image = im != null ? im : input_stream.getImage();
      t.beginLine = input_stream.getBeginLine();
      t.beginColumn = input_stream.getBeginColumn();
      t.endLine = input_stream.getEndLine();
      t.endColumn = input_stream.getEndColumn();
      return t;
   }

   int curLexState;
   int defaultLexState;
   /**
    * Write index into jjstateSet for states reached on the next character.
    */
   int jjnewStateCnt;
   int jjround;
   /**
    * Offset from the token start of the last character of the best match; jjMatchedPos 0 means a
    * one-character match.
    */
   int jjmatchedPos;
   /**
    * Kind of the best match, where the maximum int means none has been found.
    */
   int jjmatchedKind;

   public final Token getNextToken()
   {
      int curPos = 0;
      do
      {
         try
        {
            // When beginToken throws, input is exhausted, and a kind 0 token is returned to mark
            // the end.
            curChar = input_stream.beginToken();
        }
         catch (IOException e)
        {
            jjmatchedKind = 0;
            Token matchedToken = jjFillToken();
            return matchedToken;
        }
         try
        {
            input_stream.backup(0);
            // Skips each leading character whose bit is set in the mask, calling beginToken for
            // each one so the next token starts after it.
            for (; curChar <= ' ' && (0x100002600L & 1L << curChar) != 0L; curChar = input_stream.beginToken());
        }
         catch (IOException e1)
        {
            // An exception while skipping restarts the loop, and the loop's first step calls
            // beginToken again.
            continue;
        }
         // Resetting to the maximum int lets the check below detect that neither the punctuation
         // switch nor the automaton matched.
         jjmatchedKind = 0x7fffffff;
         jjmatchedPos = 0;
         curPos = jjMoveStringLiteralDfa00();
         if (jjmatchedKind != 0x7fffffff)
        {
            // Pushes back characters read beyond the match. For example, if five characters were
            // read (curPos 5) but the last match ended at offset 2, then 5 - 2 - 1 = 2 characters
            // go back and the token is three characters long.
            if (jjmatchedPos + 1 < curPos)
               input_stream.backup((curPos - jjmatchedPos) - 1);
            if ((jjtoToken[jjmatchedKind >> 6] & 1L << (jjmatchedKind & 0x3f)) != 0L)
            {
                Token matchedToken = jjFillToken();
                return matchedToken;
            } else
            {
                // A discarded kind restarts the loop, so whitespace is skipped and scanning begins
                // again right after the discarded text.
                continue;
            }
        }
         // Nothing matched, so the error is reported at the end position of the text read so far.
         int error_line = input_stream.getEndLine();
         int error_column = input_stream.getEndColumn();
         String error_after = null;
         boolean EOFSeen = false;
         try
        {
            // Reads one character ahead and steps back, to tell end of input apart from an
            // unmatched character without consuming anything.
            input_stream.readChar();
            input_stream.backup(1);
        }
         catch (IOException e1)
        {
            EOFSeen = true;
            // At end of input, the reported column moves one past the last character, or to column
            // 0 of the next line when that character is a line break.
            error_after = curPos <= 1 ? "" : input_stream.getImage();
            if (curChar == '\n' || curChar == '\r')
            {
               error_line++;
               error_column = 0;
            }
            else
               error_column++;
        }
         if (!EOFSeen)
        {
            input_stream.backup(1);
            // When the first character alone failed (curPos <= 1), the reported preceding text is
            // empty; otherwise it is the image read so far.
            error_after = curPos <= 1 ? "" : input_stream.getImage();
        }
         // The error carries whether input ended, the position, the text before the failure and
         // the character that failed.
         throw new TokenMgrError(EOFSeen, error_line, error_column, error_after, curChar, 0);
      } while (true);
   }

   public PrintStream debugStream;
}
