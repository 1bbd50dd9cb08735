package com.pelrara.sync.TSS.Filters;

/**
 * Token kinds of the filter grammar, as numbered by JavaCC and used by FilterParserTokenManager.
 * Kinds 1 to 6 (blanks and comments) are skipped, and the kinds the token manager never returns
 * (AND, OR, the number parts, LETTER to STRING_LITERAL, LT to NE and NOT) are private parts of
 * the public kinds before them.
 */
public interface FilterParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int SINGLE_LINE_COMMENT = 5;
  /** RegularExpression Id. */
  int MULTI_LINE_COMMENT = 6;
  /** RegularExpression Id. */
  int TODAY = 7;
  /** RegularExpression Id. */
  int THISMONTH = 8;
  /** RegularExpression Id. */
  int THISWEEK = 9;
  /** RegularExpression Id. */
  int MONTHEND = 10;
  /** RegularExpression Id. */
  int YEAREND = 11;
  /** RegularExpression Id. */
  int THISYEAR = 12;
  /** RegularExpression Id. */
  int NEXT = 13;
  /** RegularExpression Id. */
  int LAST = 14;
  /** RegularExpression Id. */
  int DAYS = 15;
  /** RegularExpression Id. */
  int DAY = 16;
  /** RegularExpression Id. */
  int WEEKS = 17;
  /** RegularExpression Id. */
  int WEEK = 18;
  /** RegularExpression Id. */
  int MONTHS = 19;
  /** RegularExpression Id. */
  int MONTH = 20;
  /** RegularExpression Id. */
  int EMPTY = 21;
  /** RegularExpression Id. */
  int BOOLEAN = 22;
  /** RegularExpression Id. */
  int DUEDATE = 23;
  /** RegularExpression Id. */
  int STARTDATE = 24;
  /** RegularExpression Id. */
  int DATE = 25;
  /** RegularExpression Id. */
  int RECEIVEDDATE = 26;
  /** RegularExpression Id. */
  int MODTIME = 27;
  /** RegularExpression Id. */
  int COMPOUND = 28;
  /** RegularExpression Id. */
  int AND = 29;
  /** RegularExpression Id. */
  int OR = 30;
  /** RegularExpression Id. */
  int INTEGER_LITERAL = 31;
  /** RegularExpression Id. */
  int LONG_LITERAL = 32;
  /** RegularExpression Id. */
  int DECIMAL_LITERAL = 33;
  /** RegularExpression Id. */
  int HEX_LITERAL = 34;
  /** RegularExpression Id. */
  int OCTAL_LITERAL = 35;
  /** RegularExpression Id. */
  int IDENTIFIER = 36;
  /** RegularExpression Id. */
  int LETTER = 37;
  /** RegularExpression Id. */
  int DIGIT = 38;
  /** RegularExpression Id. */
  int START_CHAR = 39;
  /** RegularExpression Id. */
  int PART_CHAR = 40;
  /** RegularExpression Id. */
  int STRING_LITERAL = 41;
  /** RegularExpression Id. */
  int RELATIONAL = 42;
  /** RegularExpression Id. */
  int LT = 43;
  /** RegularExpression Id. */
  int GT = 44;
  /** RegularExpression Id. */
  int LE = 45;
  /** RegularExpression Id. */
  int GE = 46;
  /** RegularExpression Id. */
  int NE = 47;
  /** RegularExpression Id. */
  int EQUALS = 48;
  /** RegularExpression Id. */
  int NOT_EQUALS = 49;
  /** RegularExpression Id. */
  int NOT = 50;
  /** RegularExpression Id. */
  int LBRACKET = 51;
  /** RegularExpression Id. */
  int COMMA = 52;
  /** RegularExpression Id. */
  int RBRACKET = 53;
  /** RegularExpression Id. */
  int COLON = 54;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "<SINGLE_LINE_COMMENT>",
    "<MULTI_LINE_COMMENT>",
    "\"today\"",
    "\"thismonth\"",
    "\"thisweek\"",
    "\"monthend\"",
    "\"yearend\"",
    "\"thisyear\"",
    "\"next\"",
    "\"last\"",
    "\"days\"",
    "\"day\"",
    "\"weeks\"",
    "\"week\"",
    "\"months\"",
    "\"month\"",
    "\"empty\"",
    "<BOOLEAN>",
    "\"duedate\"",
    "\"startdate\"",
    "\"date\"",
    "\"receiveddate\"",
    "\"modtime\"",
    "<COMPOUND>",
    "\"and\"",
    "\"or\"",
    "<INTEGER_LITERAL>",
    "<LONG_LITERAL>",
    "<DECIMAL_LITERAL>",
    "<HEX_LITERAL>",
    "<OCTAL_LITERAL>",
    "<IDENTIFIER>",
    "<LETTER>",
    "<DIGIT>",
    "<START_CHAR>",
    "<PART_CHAR>",
    "<STRING_LITERAL>",
    "<RELATIONAL>",
    "\"<\"",
    "\">\"",
    "\"<=\"",
    "\">=\"",
    "\"!=\"",
    "\"=\"",
    "<NOT_EQUALS>",
    "\"!\"",
    "\"[\"",
    "\",\"",
    "\"]\"",
    "\":\"",
  };

}
