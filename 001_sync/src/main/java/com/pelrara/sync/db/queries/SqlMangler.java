/*
 * Rewrites SQL text that carries @tag or @tag(p1;p2...) markers into the dialect chosen by one of
 * the integer database codes declared here. The static mangle(String,int) upper-cases the input
 * (except for SCNDDLS) and hands it to a fresh instance. That instance's private mangle scans the
 * text with a two-state machine, mangles each parameter recursively and passes the tag and its
 * parameters to process, which appends dialect-specific text. Several process branches build a new
 * tagged string and feed it back through the private mangle, using escape so that '@' and ';' in
 * already-expanded parameters stay literal. A wrong parameter count or an unknown tag raises
 * IllegalArgumentException.
 */
package com.pelrara.sync.db.queries;

import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

public final class SqlMangler {
	
  public static final int DB2 = 1;
  public static final int ORACLE = 2; 
  public static final int CLOUDSCAPE = 3;
  public static final int MYSQL = 4;
  public static final int POSTGRES = 5;
  public static final int SYBASE = 6;
  public static final int SQLSERVER = 7;
  public static final int POINTBASE = 8;
  public static final int DB2DDLS = 9; 
  public static final int SQLSERVERDDLS = 10;
  public static final int AS400DDLS = 11;
  public static final int AS400 = 12;
  public static final int SCNDDLS = 13;
  public static final int BVT = 14;
  public static final int BVTDDLS = 15;
  public static final int MYSQLDDLS = 16;
  
  // Maps a database type to its directory name. Must be kept up to date with the values above.
  public static String typeToDir(int sqltype) {
    // Codes with no case here, such as ORACLE, CLOUDSCAPE, POSTGRES, SYBASE and POINTBASE, fall
    // out of the switch. For example, typeToDir(MYSQLDDLS) is "MYSQL" while typeToDir(ORACLE) is
    // "error".
    switch (sqltype) {
      case DB2DDLS:
      case DB2:
        return "DB2";
      case SQLSERVERDDLS:
      case SQLSERVER:
        return "SQLSERVER";
      case SCNDDLS: 
        return "SCN";  
      case AS400:
      case AS400DDLS:
        return "AS400";
      case BVTDDLS:
      case BVT:
        return "BVT";
      case MYSQLDDLS:
      case MYSQL:
        return "MYSQL";
    }
    // unknown type
    return "error";
  }

  
  /**
   * Every process branch tests this field, and so do the nested mangle calls that process makes,
   * so re-entrant expansions keep the caller's dialect.
   */
  public int databaseType;

  private SqlMangler(int dbtype) {
    this.databaseType = dbtype;
  }
  
  /**
   * A shared DB2 instance; the static mangle does not use it and builds a new instance on each
   * call.
   */
  private static final SqlMangler mangler = new SqlMangler(DB2);

  /**
   * Change the tags in the sql into the database specific tags The tags have
   * the form @tag(optional_parm1;optoinal_parm2...). This implementation is a
   * no frills way to do this.
   * 
   * @param in -
   *            the string to mangle.
   * @param dbtype -
   *            the database type we want to mangle for.
   * @return - the mangled string
   */
  public static String mangle(String in, int dbtype) {
	  // Unknown dbtype values are not rejected here; they fail every equality test in process and
	  // take each branch's fallback output.
	  SqlMangler m = new SqlMangler(dbtype);
	  // Each call uses its own instance, so concurrent calls with different types keep their own
	  // dialect. Input is upper-cased with the English
	  // locale except for SCNDDLS, so tags and text reach process() in upper case and tag matching
	  // must stay case-insensitive.
	  return m.mangle(dbtype==SCNDDLS?in:in.toUpperCase(Locale.ENGLISH));
  }
  
  /**
   * Change the tags in the sql into the database specific tags The tags have
   * the form @tag(optional_parm1;optoinal_parm2...). This implementation is a
   * no frills way to do this. A state machine has two states: 1. looking for a
   * tag to process using @+tag (label is terminated by a '(' at which point we
   * switch to state 2
   * 
   * 2. collecting parameters looking for ';' separating parameters or ')'
   * terminating tag which is recognized, parameters are replaced, and we go
   * back to state 1
   * 
   * @param in - the string to mangle
   * @return - the mangled string
   */
  private String mangle(String in) {
    // out receives literal characters and process results. tag is non-null while a tag name is
    // being read, and parameters is non-null while inside the tag's parentheses; together they
    // select the state for each character.
    StringBuilder out = new StringBuilder();
    StringBuilder tag = null;
    StringBuilder parameter = null;
    ArrayList<String> parameters = null;
    // nest counts unmatched '(' inside the current parameter list, so ';' and ')' inside nested
    // parentheses stay part of the parameter. For example, @TAB(F(A;B)) yields the single
    // parameter F(A;B).
    int nest = 0;
    for (int i = 0; i < in.length(); i++) {
      char c = in.charAt(i);
      if (parameters != null) {
        // if we are inside () we collect parameters before the closing ')'
        // and at the same levels of nest
        if (c == ';' && nest == 0) {
          if (null != parameter) 
            parameters.add(mangle(parameter.toString()));
          parameter = new StringBuilder();
        } else if (c == ')' && nest-- == 0) {
          // The test is true only when nest was 0 before the post-decrement. A ')' that closes an
          // inner parenthesis decrements nest, fails the test and is appended in the else branch.
          // Each finished parameter is mangled before process sees it, so tags nested in
          // parameters expand innermost first.
          if (null != parameter)parameters.add(mangle(parameter.toString()));
          // Empty parentheses produce one empty-string parameter rather than none. That is why
          // @semi() and @at() special-case it, and why zero-parameter tags such as @plus or
          // @escape must be written without parentheses.
          if (null != tag) process(out, tag.toString(), parameters.toArray(new String[parameters.size()]));
          tag = null;
          // Clearing parameters returns the scanner to the scanning state; the closing ')' itself
          // is never emitted.
          parameters = null;
        } else {
          if (c == '(') nest++;
          if (null != parameter) parameter.append(c);
        }
      }
      else {
        // Tag-name state. The continue consumes the '(' that opens the parameter list, so it never
        // reaches out.
        if (tag != null) {
          // if we're accumulating a tag, look for a ( as a termination and
          // switch to the state where we collect the parameters
          if (c == '(') {
            parameter = new StringBuilder();
            parameters = new ArrayList<String>();
            // Reset because the closing ')' of the previous tag's list left nest at -1.
            nest = 0;
            continue;
          } else if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c == '-'))) {
            // if we're terminating a tag, process it.  tags only have letters and digits
            process(out, tag.toString(), new String[0]);
            // Falling through, the terminating character is handled like any scanned character: it
            // is emitted, or if it is another '@' it starts a new tag. For example, "@PLUS," gives
            // "(+)," on ORACLE.
            tag = null;
          } else {
            // Letters, digits and '-' extend the name. Since a name otherwise ends only at a
            // non-name character or '(', a tag that ends the whole input is processed here:
            // "A=@SYSDATE" ends in "current timestamp " on DB2.
            tag.append(c);
            // the end of the statement is a terminator.
            if (i == in.length() - 1) process(out, tag.toString(), new String[0]);
            continue;
          }
        }
        // Outside a tag every character except '@' is copied unchanged. There is no quoting, so an
        // '@' inside a string literal also starts a tag; @at and escape exist for that case.
        if (c == '@') {
          // we seek to accumulate a @ tag if we're not accumulating one at the moment
          tag = new StringBuilder();
        } else out.append(c);
      }
    }
    return out.toString();
  }
  
  private void checkParameters(String tag, String[] parameters, int number) {
    if (number == parameters.length) return;
    StringBuilder sb = new StringBuilder(256);
    sb.append("@" + tag+" wants " + number + " parameters.\n");
    sb.append("Got @" + tag +"(");
    for (int i = 0; i < parameters.length; i++) {
      if (i != 0) sb.append(';');
      sb.append(parameters[i]);
    }
    sb.append(')');
    throw new IllegalArgumentException(sb.toString());
  }
  /**
   * Process the tag and parameters for output.
   * @param out -
   *            the output
   * @param tag -
   *            the tag to process
   * @param parameters -
   *            the collection of parameters for the tag
   */
  private void process(StringBuilder out, String tag, String[] parameters) {
    // Dispatches on the tag name case-insensitively, because callers pass upper-cased names. A
    // branch that appends nothing for a type removes the tag from that dialect's SQL entirely.
    if ("include".equalsIgnoreCase(tag)) {
      // INCLUDE(column) is only emitted for SQL Server
      if (databaseType == SQLSERVER || databaseType == SQLSERVERDDLS)
        out.append(" INCLUDE (" + parameters[0] + ")");
    } else if ("includelast".equalsIgnoreCase(tag)) {
      // The single parameter is a comma-separated column list, since ',' does not separate tag
      // parameters. On SQLSERVER "A,B,C" becomes "(A,B) INCLUDE(C)"; other types get "(A,B,C)".
      checkParameters(tag, parameters, 1);
      // on SQL Server the last column becomes an INCLUDE(column)
      StringTokenizer tok = new StringTokenizer(parameters[0], ",");
      ArrayList<String> e = new ArrayList<String>();
      while (tok.hasMoreTokens()) {
        e.add(tok.nextToken());
      }
      Object[] columns = e.toArray();
      if (databaseType == SQLSERVER || databaseType == SQLSERVERDDLS) {
        out.append('(');
        for (int i = 0; i < columns.length - 2; i++) {
          out.append(columns[i]);
          out.append(',');
        }
        out.append(columns[columns.length - 2]);
        out.append(')');
        out.append(" INCLUDE(");
        out.append(columns[columns.length - 1]);
        out.append(')');
      } else {
        out.append('(');
        for (int i = 0; i < columns.length - 1; i++) {
          out.append(columns[i]);
          out.append(',');
        }
        out.append(columns[columns.length - 1]);
        out.append(')');
      }
    } else if ("locktable".equalsIgnoreCase(tag)) {
      checkParameters(tag, parameters, 1);
      // SQL Server locks the table through a table hint
      if (databaseType == SQLSERVER || databaseType == SQLSERVERDDLS)
        out.append("SELECT COUNT(*) FROM " + parameters[0] + " WITH (TABLOCKX)");
      else out.append("LOCK TABLE " + parameters[0] + " IN EXCLUSIVE MODE");
    } else if ("nvarchar".equalsIgnoreCase(tag)) {
      checkParameters(tag, parameters, 1);
      //to support SQLSERVER nvarchar(max) datatype
      if (databaseType == SQLSERVER || databaseType == SQLSERVERDDLS) {
        // parseInt throws NumberFormatException for a non-numeric size. The 4000 boundary is
        // inclusive: 4000 gives NVARCHAR(max) and 3999 gives NVARCHAR(3999).
        int i = Integer.parseInt(parameters[0]);
        if (i >= 4000)
          out.append("NVARCHAR(max)");
        else
          out.append("NVARCHAR(" + i + ")");
      }
      //Support for mixed chars in iSeries
      else if (databaseType == AS400 || databaseType == AS400DDLS)
        out.append("VARCHAR(" + parameters[0] + ")  CCSID 1208 ");
      else out.append("VARCHAR(" + parameters[0] + ")");
    } else if ("varchar".equalsIgnoreCase(tag)) {
        checkParameters(tag, parameters, 1);
        //iSeries uses CCSID 1208
     if (databaseType == AS400 || databaseType == AS400DDLS)
       out.append("VARCHAR(" + parameters[0] + ")  CCSID 1208 ");
     else out.append("VARCHAR(" + parameters[0] + ")");
    } else if ("derbyfixed".equalsIgnoreCase(tag)) {
    	// The "\\r" in this literal is two characters, a backslash followed by r, not a carriage
    	// return.
    	if(databaseType == CLOUDSCAPE)
    		out.append(" --DERBY-PROPERTIES joinOrder=FIXED \\r ");
    }  else if ("connect".equalsIgnoreCase(tag)) {
      checkParameters(tag, parameters, 1);
      //to support connecting to different DBs under SQLSERVER
      if (databaseType == SQLSERVER || databaseType == SQLSERVERDDLS
    		  || databaseType == MYSQL || databaseType == MYSQLDDLS) out.append("USE " + parameters[0]);
      else out.append("CONNECT TO  " + parameters[0]);
    } else if("schema".equalsIgnoreCase(tag)) {
    	// Appends the parameter followed by '.'. For example, @SCHEMA(S)@TABLE(T) on DB2 gives
    	// "S.t ".
    	out.append(parameters[0]+".");
    } else if ("settimestamp".equalsIgnoreCase(tag)) {
    	if (databaseType == SQLSERVER || databaseType == SQLSERVERDDLS)
    		out.append("(" + parameters[0] + ")");
        else out.append("TIMESTAMP(" + parameters[0] + ")");
    }else if ("timestamp".equalsIgnoreCase(tag)) {
    	if (databaseType == SQLSERVER || databaseType == SQLSERVERDDLS)
    		out.append("datetime2 ");
    	else
    		if(databaseType == MYSQL || databaseType == MYSQLDDLS){
    		out.append("datetime(6) ");
    		}else
    		out.append("timestamp ");
    } else if ("escape".equalsIgnoreCase(tag)) {
      // Takes no parameters, so it must be written @ESCAPE without parentheses; MYSQL, MYSQLDDLS
      // and POSTGRES get nothing.
      checkParameters(tag, parameters, 0);
      if(databaseType != MYSQL && databaseType != MYSQLDDLS && databaseType != POSTGRES)
    	  out.append("escape '\\'");
    } else if ("bitand".equalsIgnoreCase(tag)) {
      // For example, @BITAND(FLAGS;4) gives "(FLAGS & 4)=4" on SQLSERVER and "bitand(FLAGS, 4)=4"
      // on DB2. Either way the test holds only when every bit of the second parameter is set.
      checkParameters(tag, parameters, 2);
      // DB2 and AS/400 use the BITAND function, the others the & operator
      if(databaseType != DB2 && databaseType != DB2DDLS &&
         databaseType != AS400DDLS && databaseType != AS400)
    	  out.append("(" + parameters[0] + " & " + parameters[1] + ")=" + parameters[1]);
      else
    	  out.append("bitand(" + parameters[0] + ", " + parameters[1] + ")=" + parameters[1]);
    } else if ("cast".equalsIgnoreCase(tag)) {
      // Types outside the list get the parameter back with a trailing space and no cast.
      checkParameters(tag, parameters, 1);
      // only DB2 style databases need the explicit cast
      if (databaseType != DB2 && databaseType != CLOUDSCAPE && databaseType != DB2DDLS
    		  && databaseType != SCNDDLS && databaseType != AS400DDLS && databaseType != AS400)
    	  out.append(parameters[0] + ' ');
      else  out.append("cast(" + parameters[0] + " as varchar(254))");
    } else if ("castInt".equalsIgnoreCase(tag)) {
      // Uses the same type list as @cast, but casts to bigint.
      checkParameters(tag, parameters, 1);
      if (databaseType != DB2 && databaseType != CLOUDSCAPE && databaseType != DB2DDLS
    		  && databaseType != SCNDDLS && databaseType != AS400DDLS && databaseType != AS400) {
    	  out.append(parameters[0] + ' ');
      }  else out.append("cast(" + parameters[0] + " as bigint)");

    } else if ("forupdate".equalsIgnoreCase(tag)) {
      // SQL Server takes a table hint in front of the parameter,
      // the others append FOR UPDATE after it
      String v = parameters.length > 0 ? parameters[0] : ""; 
      // The parameter is optional. A bare @FORUPDATE gives v = "", so non-SQLSERVER types get just
      // " FOR UPDATE" and SQLSERVER gets only the hint.
      if (databaseType == SQLSERVER || databaseType == SQLSERVERDDLS) { 
        out.append("with(rowlock, updlock) ");
        out.append(v);
      } else { 
        out.append(v);
        out.append(" FOR UPDATE");
    	}
    } else if("fetch".equalsIgnoreCase(tag)){
      // no fetch clause on SQL Server
      checkParameters(tag, parameters, 1);
       // For example, @FETCH(10) gives "setMaxRows 10" on AS400, "limit 10" on MYSQL, "fetch first
       // 10 rows only" on the remaining types and nothing on SQLSERVER.
       if (!(databaseType == SQLSERVER || databaseType == SQLSERVERDDLS)) {
        if (databaseType == AS400 || databaseType == AS400DDLS) {
          out.append("setMaxRows " + parameters[0]);
        }else if (databaseType == MYSQL || databaseType == MYSQLDDLS) {
            out.append("limit " + parameters[0]);
          }else out.append("fetch first " + parameters[0] + " rows only");
       }
    } else if("limit".equalsIgnoreCase(tag)){
      // no limit clause on SQL Server, AS/400 and Derby
      checkParameters(tag, parameters, 1);
      if (!(databaseType == SQLSERVER || databaseType == SQLSERVERDDLS ||databaseType == AS400 || databaseType == AS400DDLS || databaseType == CLOUDSCAPE))
    	  out.append("limit " + parameters[0]);
    } else if ("identity".equalsIgnoreCase(tag)) {
    	if (databaseType == SQLSERVER || databaseType == SQLSERVERDDLS)
            out.append("IDENTITY ");
    	else
    		out.append("GENERATED ALWAYS AS IDENTITY ");
    } else if ("optimize".equalsIgnoreCase(tag)) {
      checkParameters(tag, parameters, 1);
      if (databaseType == DB2 || databaseType == DB2DDLS)
        out.append(" optimize for " + parameters[0] + " rows");
    } else if ("top".equalsIgnoreCase(tag)) {
      checkParameters(tag, parameters, 1);
      // TOP is only emitted for SQL Server
      if (databaseType == SQLSERVER || databaseType == SQLSERVERDDLS)
        out.append("TOP(" + parameters[0] + ") ");
    } else if ("tab".equalsIgnoreCase(tag)) {
      // Accepts one, two or three parameters. For any other count, checkParameters(..., 2) is
      // reached and throws, because the count is not 2.
      if (parameters.length != 1 && parameters.length != 3 ) checkParameters(tag, parameters, 2);
      // On MYSQL, when the second parameter is MYSQLCHECK, the table is wrapped in a derived
      // table: @TAB(T;MYSQLCHECK) gives "(SELECT * FROM t ) ".
      if ((databaseType == MYSQL || databaseType == MYSQLDDLS) && parameters.length > 1 &&
    			parameters[1].equalsIgnoreCase("MYSQLCHECK")){
    		out.append("(SELECT * FROM ");
    	}
      // Re-enters the instance mangle rather than the static one, so the current dialect applies
      // and the name is not upper-cased again; @table then lowercases and prefixes it.
      out.append(mangle("@table(" + parameters[0] + ')'));
      // With three parameters the third is appended as an alias; on DB2, @TAB(T;X;A) gives "t  A
      // ".
      if (parameters.length == 3) {
        if (databaseType == MYSQL || databaseType == MYSQLDDLS ) out.append(") ");
    	  out.append(' ' + parameters[2] + ' ');
      } 
      
      else if(parameters.length == 2) {
    	// Otherwise the second parameter is appended as an alias; on DB2, @TAB(T;A) gives "t  A ".
    	if(parameters[1].equalsIgnoreCase("MYSQLCHECK") && (databaseType == MYSQL || databaseType == MYSQLDDLS))
    		out.append(") ");
    	else
    		out.append(' ' + parameters[1] + ' ');
      }
    } else if ("table".equalsIgnoreCase(tag)) {
      // On DB2, @TABLE(USERS) gives "users "; on DB2DDLS it gives "LNT.users ". On SYBASE,
      // @TABLE(ROLLUP) gives "rollup2 " with no prefix.
      checkParameters(tag, parameters, 1);
      // The name is lowercased with the English locale, like the upper-casing in
      // mangle(String,int), so results do not depend on the JVM locale.
      String t = parameters[0].toLowerCase(Locale.ENGLISH).intern();
      // "rollup" is a reserved word on Sybase
      if (databaseType == SYBASE && "rollup".equalsIgnoreCase(t)) t = t + "2";
      else if (databaseType == DB2DDLS ||  databaseType == AS400DDLS || databaseType == SQLSERVERDDLS) 
    	  out.append("LNT.");
      else if (databaseType == MYSQLDDLS) 
    	  out.append("TRAVELER.");
      else if (databaseType == SCNDDLS) 
    	  out.append("DB2TRVLR.");
      out.append(t);
      out.append(' ');
    } else if ("index".equalsIgnoreCase(tag)) {
      checkParameters(tag, parameters, 1);
      // Unlike @table, the name keeps its case (upper case after the static mangle), and
      // SQLSERVERDDLS and MYSQLDDLS get no prefix.
      String t = parameters[0];
      if (databaseType == DB2DDLS || databaseType == AS400DDLS) 
    	  out.append("LNT.");
      else if (databaseType == SCNDDLS) 
    	  out.append("DB2TRVLR.");
      out.append(t);
      out.append(' ');
    } else if ("col".equalsIgnoreCase(tag)) {
      checkParameters(tag, parameters, 1);
      // For example, @COL(ID) gives "id2 " on SYBASE and "id " on every other type.
      String t = parameters[0].toLowerCase(Locale.ENGLISH).intern();
      // column names that are reserved words on Sybase get a "2" suffix
      if (databaseType == SYBASE) {
        if ("usage".equalsIgnoreCase(t)) t = t + "2";
        else if ("message".equalsIgnoreCase(t)) t = t + "2";
        else if ("login".equalsIgnoreCase(t)) t = t + "2";
        else if ("id".equalsIgnoreCase(t)) t = t + "2";
      }
      out.append(t);
      out.append(' ');
    } else if ("sysdate".equalsIgnoreCase(tag)) {
    	checkParameters(tag, parameters, 0);
        // CLOUDSCAPE and SYBASE join the DB2 family on "current timestamp ". Every other type
        // except ORACLE, including SQLSERVER, MYSQL and POSTGRES, gets "current_timestamp ".
        if (databaseType == DB2 || databaseType == CLOUDSCAPE || databaseType == SYBASE || databaseType == DB2DDLS
        		|| databaseType == SCNDDLS || databaseType == AS400 || databaseType == AS400DDLS)
            out.append("current timestamp ");
        else if (databaseType == ORACLE)
        	out.append("sysdate ");
        else
        	out.append("current_timestamp ");
    } else if ("sysdateutc".equalsIgnoreCase(tag)) {
    	checkParameters(tag, parameters, 0);
      // CLOUDSCAPE gets "current timestamp" with no timezone subtraction. The final branch covers
      // SQLSERVER, SQLSERVERDDLS, POSTGRES, POINTBASE, BVT and BVTDDLS alike.
      if(databaseType == DB2 || databaseType == SYBASE || databaseType == DB2DDLS || databaseType == SCNDDLS
    		  || databaseType == AS400 || databaseType == AS400DDLS) 
    	  out.append("current timestamp - current timezone");
      else if(databaseType == CLOUDSCAPE)
    	  out.append("current timestamp");
      else if(databaseType == ORACLE)
    	  out.append("SYS_EXTRACT_UTC(SYSTIMESTAMP)");
      else if(databaseType == MYSQL || databaseType == MYSQLDDLS)
    	  out.append("UTC_TIMESTAMP(6)");
      else 
    	  out.append("GETUTCDATE()");
    } else if ("upper".equalsIgnoreCase(tag)) {
      checkParameters(tag, parameters, 1);
      // The parameter was already mangled, so it is escaped before the second pass; otherwise a
      // ';' or '@' in it would split parameters or start tags. On DB2, @UPPER(C) becomes
      // "upper(cast(C as varchar(254)))".
      if ((databaseType == DB2 
    	|| databaseType == DB2DDLS
    	|| databaseType == SCNDDLS
    	|| databaseType == CLOUDSCAPE) || (databaseType == AS400 || databaseType == AS400DDLS))
        out.append(mangle("upper(@cast(" + escape(parameters[0]) + "))"));
      else out.append("upper(" + parameters[0] + ")");
    } else if ("db2".equalsIgnoreCase(tag)) {
      checkParameters(tag, parameters, 1);
      // A conditional-inclusion tag. This tag and the similar ones below emit their parameter plus
      // a space only for the listed types, so one statement can carry clauses meant for a single
      // dialect.
      if (databaseType == DB2 || databaseType == DB2DDLS || databaseType == SCNDDLS || databaseType == AS400 || databaseType == AS400DDLS)
        out.append(parameters[0] + ' ');
    } else if ("db2notAS400".equalsIgnoreCase(tag)) {
        checkParameters(tag, parameters, 1);
        //returns false for AS400
        if (databaseType == DB2 || databaseType == DB2DDLS || databaseType == SCNDDLS)
          out.append(parameters[0] + ' ');
      }
    else if ("notderby".equalsIgnoreCase(tag)) {
        checkParameters(tag, parameters, 1);
        if (databaseType != CLOUDSCAPE)
        	out.append(parameters[0] + ' ');
        
      } else if ("notsql".equalsIgnoreCase(tag)) {
          checkParameters(tag, parameters, 1);
          if (databaseType != SQLSERVER && databaseType != SQLSERVERDDLS 
        		  && databaseType != MYSQL && databaseType != MYSQLDDLS)
          	out.append(parameters[0] + ' ');
          
        } 
    else if ("notmysql".equalsIgnoreCase(tag)) {
        checkParameters(tag, parameters, 1);
        if (databaseType != MYSQL && databaseType != MYSQLDDLS)
        	out.append(parameters[0] + ' ');
        
      } else if ("mysql".equalsIgnoreCase(tag)) {
          checkParameters(tag, parameters, 1);
          if (databaseType == MYSQL || databaseType == MYSQLDDLS)
        	  out.append(parameters[0] + ' ');
          
        } else if ("mysqlorsql".equalsIgnoreCase(tag)) {
            checkParameters(tag, parameters, 1);
            if (databaseType == MYSQL || databaseType == MYSQLDDLS || databaseType == SQLSERVER || databaseType == SQLSERVERDDLS )
          	  out.append(parameters[0] + ' ');
            
          } 
    
    else if ("sql".equalsIgnoreCase(tag)) {
        checkParameters(tag, parameters, 1);
        if (databaseType == SQLSERVER || databaseType == SQLSERVERDDLS)
        	out.append(parameters[0] + ' ');
        
      } 
    else if ("nlssort".equalsIgnoreCase(tag)) {
      checkParameters(tag, parameters, 1);
      // Non-ORACLE types fall back to @upper, so DB2-family types also get the varchar cast.
      if (databaseType == ORACLE)
        out.append("nlssort(" + parameters[0] + ")");
      else 
    	out.append(mangle("@upper("+ escape(parameters[0]) +")"));
    }
	else if ("nlssort".equalsIgnoreCase(tag)) {
      checkParameters(tag, parameters, 1);
      if (databaseType == ORACLE)
        out.append("nlssort(" + parameters[0] + ")");
      else
    	out.append(mangle("@upper("+ escape(parameters[0]) +")"));
    } else if ("like".equalsIgnoreCase(tag)) {
      // both sides are upper cased; the parameters are escaped so that
      // their @ and ; survive the second mangle pass
      checkParameters(tag, parameters, 2);
    	// On MYSQL, @LIKE(C;'A%') gives "upper(C) like upper('A%') ", because @escape emits
    	// nothing there. On DB2 both sides are also cast and escape '\' is appended.
    	out.append(mangle("@upper(" + escape(parameters[0]) + ") like @upper(" + escape(parameters[1]) + ") @escape"));
    } else if ("concat".equalsIgnoreCase(tag)) {
      checkParameters(tag, parameters, 2);
      // For example, @CONCAT(A;B) gives "concat(A,B)" on MYSQL and CLOUDSCAPE, "(A+B)" on
      // SQLSERVER and "(A||B)" elsewhere.
      if (databaseType == MYSQL || databaseType == MYSQLDDLS || databaseType == CLOUDSCAPE)
        out.append("concat(" + parameters[0] + ',' + parameters[1] + ')');
      else if (databaseType == SQLSERVER || databaseType == SQLSERVERDDLS)
        out.append('(' + parameters[0] + "+" + parameters[1] + ')');
      else out.append('(' + parameters[0] + "||" + parameters[1] + ')');
    } else if ("deleteDuplicates".equalsIgnoreCase(tag)) {
      checkParameters(tag, parameters, 2);
      // The first parameter is the table and the second the PARTITION BY list; rows numbered above
      // 1 in each partition are deleted. The table passes through @tab, so it is lowercased and
      // prefixed. Types outside both lists get nothing.
      if (databaseType == DB2 
    		  || databaseType == DB2DDLS
    		  || databaseType == SCNDDLS
    		  || databaseType == AS400 || databaseType == AS400DDLS)
        out.append(mangle("DELETE FROM (SELECT ROWNUMBER() OVER (PARTITION BY " + parameters[1] + ") AS RN FROM @tab(" + parameters[0] + "))AS T WHERE RN > 1"));
      else if (databaseType == SQLSERVER || databaseType == SQLSERVERDDLS)
        out.append(mangle("DELETE T FROM (SELECT ROW_NUMBER() OVER (PARTITION BY " + parameters[1] + ") AS RN FROM @tab(" + parameters[0] + "))AS T WHERE RN > 1"));
    } else if ("PCTFREE".equalsIgnoreCase(tag)) {
      // SQLSERVER emits 100 minus the value: @PCTFREE(10) gives " with fillfactor = 90". Types
      // other than the DB2 and SQLSERVER ones get nothing.
      if (databaseType == DB2 || databaseType == DB2DDLS || databaseType == SCNDDLS )
        out.append(" PCTFREE " + parameters[0] + " ");
      else if (databaseType == SQLSERVER || databaseType == SQLSERVERDDLS) {
        int free = Integer.parseInt(parameters[0]);
        out.append(" with fillfactor = " + (100 - free));
      }
    } else if ("IN".equalsIgnoreCase(tag)) {
      checkParameters(tag, parameters, 1);
      if (databaseType == DB2 || databaseType == DB2DDLS || databaseType == SCNDDLS )
        out.append(" IN " + parameters[0] + " ");
    } else if ("zzzz".equalsIgnoreCase(tag)) {
      // On ORACLE, @ZZZZ(X) is re-mangled through @concat and yields "('a'||X)"; other types get X
      // unchanged.
      checkParameters(tag, parameters, 1);
      // Oracle prefixes the parameter through @concat
      if (databaseType == ORACLE)
        out.append(mangle("@concat('a';" + parameters[0] + ')'));
      else out.append(parameters[0]);
    } else if ("addDate".equalsIgnoreCase(tag)) {
      checkParameters(tag, parameters, 2);
      // The MYSQL, DB2-family and POSTGRES forms add the second parameter as seconds. SQLSERVER
      // and ORACLE divide it by 86400.0, so 3600 adds 0.041666.... Every remaining type,
      // CLOUDSCAPE included, gets adddate(d,s).
      if (databaseType == MYSQL || databaseType == MYSQLDDLS)
    	out.append("adddate(" + parameters[0] + ",interval(" + parameters[1] + ")second)");
      else if (databaseType == DB2 || databaseType == DB2DDLS || databaseType == SCNDDLS
    		  || databaseType == AS400 || databaseType == AS400DDLS)
        out.append("(" + parameters[0] + ")+(" + parameters[1] + ")seconds ");
      else if (databaseType == POSTGRES) {
        out.append("(" + parameters[0] + ")+(" + parameters[1] + "||' seconds')");
      }
      
      else if (databaseType == SQLSERVER || databaseType == ORACLE)
        out.append("((" + parameters[0] + ")+(" + parameters[1] + ")/86400.0)");
      else out.append("adddate(" + parameters[0] + "," + parameters[1] + ")");
    } else if ("quotaBytes".equalsIgnoreCase(tag)) {
      checkParameters(tag, parameters, 1);
      // ORACLE gives length(X)/2, SQLSERVER gives datalength(X), and all other types give
      // length(X).
      if (databaseType == ORACLE)
        out.append("length(" + parameters[0] + ")/2 ");
      else if (databaseType == SQLSERVER)
    	out.append("datalength(" + parameters[0] + ")");
      else
    	out.append("length(" + parameters[0] + ")");
    } else if ("autoincrement".equalsIgnoreCase(tag)) {
      checkParameters(tag, parameters, 1);
      // Only ORACLE and POINTBASE emit the parameter with a trailing comma; for every other type
      // nothing is emitted, comma included.
      if (databaseType == ORACLE)
        out.append(parameters[0] + ",");
      else if (databaseType == POINTBASE)
        out.append(parameters[0] + ",");
    } else if ("autoincrement2".equalsIgnoreCase(tag)) {
      checkParameters(tag, parameters, 1);
      // For example, @AUTOINCREMENT2(S) gives "S.nextval," on ORACLE and "nextval('S')," on
      // POINTBASE.
      if (databaseType == ORACLE) out.append(parameters[0] + ".nextval,");
      else if (databaseType == POINTBASE) out.append("nextval('" + parameters[0] + "'),");
    } else if ("leftJoin".equalsIgnoreCase(tag)) {
      // The parameters are the joined table, the join condition and the where condition.
      // @LEFTJOIN(T;J;W) gives ",T where W and  J" on ORACLE and CLOUDSCAPE, and " left outer join
      // T on J where W" elsewhere.
      checkParameters(tag, parameters, 3);
      if (databaseType == ORACLE || databaseType == CLOUDSCAPE)
        out.append("," + parameters[0] + " where " + parameters[2] + " and  " + parameters[1]);
      else out.append(" left outer join " + parameters[0] + " on " + parameters[1] + " where " + parameters[2]);
    } else if ("plus".equalsIgnoreCase(tag)) {
      checkParameters(tag, parameters, 0);
      // Takes no parameters, so it must be written @PLUS, without parentheses.
      if (databaseType == ORACLE) out.append("(+)");
    } else if ("semi".equalsIgnoreCase(tag)) {
      // Accepts no parameters (@SEMI) or the single empty string that empty parentheses produce
      // (@SEMI()). Either way it outputs a literal ';' that does not split parameters when escaped
      // text is mangled again.
      if (parameters.length != 1 || parameters[0].length() != 0) checkParameters(tag, parameters, 0);
      out.append(';');
    } else if ("at".equalsIgnoreCase(tag)) {
      // Works like @semi, but emits a literal '@' that does not start a tag.
      if (parameters.length != 1 || parameters[0].length() != 0) checkParameters(tag, parameters, 0);
      out.append('@');
    } else if ("indexhint".equalsIgnoreCase(tag)) {
      checkParameters(tag, parameters, 1);
      // CLOUDSCAPE gets the hint as an SQL comment ending in a backslash and r; SQLSERVER and
      // MYSQL types get a WITH(INDEX(...)) hint; other types get nothing.
      if (databaseType == CLOUDSCAPE) 
    	  out.append(" --DERBY-PROPERTIES index=" + parameters[0] + " \\r ");
      else if (databaseType == SQLSERVER || databaseType == SQLSERVERDDLS || databaseType == MYSQL || databaseType == MYSQLDDLS) 
    	  out.append("WITH(INDEX(" + parameters[0] + ")) ");
    } else if ("derbyindex".equalsIgnoreCase(tag)) {
      checkParameters(tag, parameters, 1);
      if( databaseType==CLOUDSCAPE )
    	  out.append(" --DERBY-PROPERTIES index=" + parameters[0] + " \\r ");

    } else if("derbyconstraint".equalsIgnoreCase(tag)){
      checkParameters(tag, parameters, 1);
      if( databaseType==CLOUDSCAPE )
    	  out.append(" --DERBY-PROPERTIES constraint=" + parameters[0] + " \\r ");

    }

    // these variants emit a real carriage return instead of an escaped one
    else if ("derbyindexgs".equalsIgnoreCase(tag)) {
      checkParameters(tag, parameters, 1);
      if( databaseType==CLOUDSCAPE )
    	  out.append(" --DERBY-PROPERTIES index=" + parameters[0] + " \r ");

    } else if("derbyconstraintgs".equalsIgnoreCase(tag)){
      checkParameters(tag, parameters, 1);
      if( databaseType==CLOUDSCAPE )
    	  out.append(" --DERBY-PROPERTIES constraint=" + parameters[0] + " \r ");

    }
        
    else if ("varcharforbit".equalsIgnoreCase(tag)) {
      checkParameters(tag, parameters, 1);
        //to support varchar for bit with SQLSERVER
      if (!(databaseType == SQLSERVER || databaseType == SQLSERVERDDLS || databaseType == MYSQL || databaseType == MYSQLDDLS))
    	  out.append("varchar(" + parameters[0] + ") for bit data ");
      else {
        // Here the boundary is exclusive: 8000 gives varbinary(8000) and 8001 gives
        // varbinary(max). The MYSQL types take the same varbinary forms.
        int i = Integer.parseInt(parameters[0]);
        if (i > 8000)
          out.append("varbinary(max)");
        else
          out.append("varbinary(" + i + ")");
      }
    } else if ("blob".equalsIgnoreCase(tag)) {
      checkParameters(tag, parameters, 1);
    	// SQL Server uses varbinary
     if(databaseType != SQLSERVER && databaseType != SQLSERVERDDLS)
     	out.append("BLOB(" + parameters[0] + ")");
     else  {
      // Uses the same exclusive 8000 boundary as @varcharforbit, but only for the SQLSERVER types;
      // MYSQL gets BLOB(n).
      int i = Integer.parseInt(parameters[0]);
      if (i > 8000)
        out.append("varbinary(max)");
      else
        out.append("varbinary(" + i + ")");
     }
    } else if ("blobmax".equalsIgnoreCase(tag)) {
        checkParameters(tag, parameters, 1);
        // SQL Server uses varbinary(MAX)
        if(databaseType != SQLSERVER && databaseType != SQLSERVERDDLS)
        	out.append("BLOB(" + parameters[0] + ")");
        else out.append("varbinary(MAX)");
    }else if ("dropindex".equalsIgnoreCase(tag)) {
    	checkParameters(tag, parameters, 2);
    	String index = parameters[0];
    	// Only the table name is lowercased; the index name keeps its case. @DROPINDEX(IX;T) gives
    	// "DROP INDEX LNT.t.IX" on SQLSERVERDDLS, "DROP INDEX t.IX" on SQLSERVER and "DROP INDEX
    	// IX on t" on MYSQL.
    	String table = parameters[1].toLowerCase(Locale.ENGLISH);
    	out.append("DROP INDEX ");
    	if (databaseType == DB2DDLS || databaseType == SQLSERVERDDLS || databaseType == AS400DDLS)
        	out.append("LNT.");
    	else if (databaseType == SCNDDLS ) out.append("DB2TRVLR.");
        if (databaseType == SQLSERVERDDLS || databaseType == SQLSERVER)
        	out.append(table+'.');
		out.append(index);
		if(databaseType == MYSQL || databaseType == MYSQLDDLS)
			out.append(" on "+table);// MySQL needs the "index on table" syntax
    }else if ("Intera".equalsIgnoreCase(tag)) {	
    	// This tag and the next emit a fixed quoted string literal for every type and ignore any
    	// parameters.
    	out.append("'Intera'");
    }else if("primesync".equalsIgnoreCase(tag)){
    	out.append("'primesync'");
    }
    else if ("uniqueIndex".equalsIgnoreCase(tag)) {
        // SQLSERVER types get nothing; all other types get UNIQUE.
        if (databaseType != SQLSERVER && databaseType != SQLSERVERDDLS)
        	out.append("UNIQUE");
    } else if ("unique".equalsIgnoreCase(tag)) {
        // SQL Server and Derby use DISTINCT
        if (databaseType != SQLSERVER && databaseType != SQLSERVERDDLS && databaseType != CLOUDSCAPE)
        	out.append("UNIQUE");
        else out.append("DISTINCT");
    }else if("dropforeignkey".equalsIgnoreCase(tag)) {
    	// SQL Server drops a foreign key as a constraint
    	if (databaseType != SQLSERVER && databaseType != SQLSERVERDDLS)
    		out.append("DROP FOREIGN KEY");
    	else out.append("DROP CONSTRAINT");
    }else if("var".equalsIgnoreCase(tag)){
    	checkParameters(tag, parameters, 1);
    	// Text appended by process is not rescanned at this level, so the '@' stays literal:
    	// @VAR(X) gives "@X ".
    	out.append("@"+parameters[0]+" ");
    } else if ("lowercase".equalsIgnoreCase(tag)) {
    	   checkParameters(tag, parameters, 1);
           // Undoes the upper-casing from the static mangle for one fragment: @LOWERCASE(ABC)
           // gives "abc".
           out.append(parameters[0].toLowerCase(Locale.ENGLISH));
    } else if ("mysqlkey".equalsIgnoreCase(tag)) {
    	if(databaseType == MYSQL || databaseType == MYSQLDDLS) {
    		// The count is checked only for MYSQL types; on other types the tag and its parameters
    		// are dropped without any check.
    		checkParameters(tag, parameters, 1);  
            out.append(parameters[0]);
    	} 
    } else if ("dbname".equalsIgnoreCase(tag)) {
    	if (databaseType == MYSQL || databaseType == MYSQLDDLS ) out.append("database()");
        else out.append("DB_NAME() AS dbName");
    } else throw new IllegalArgumentException("Got strange @ thing " + tag);
  }
  
  /** escape semicolons and ats in quoted strings */
  private String escape(String in) {
	  // Rewrites '@' as "@at()" and ';' as "@semi()" throughout the string, quoted or not. An
	  // already-mangled parameter can then be embedded in a new tagged string and mangled again
	  // unchanged: "'A;B'" becomes "'A@semi()B'", and the second pass turns it back into "'A;B'".
	  StringBuilder sb = new StringBuilder();
	  for(int i = 0; i < in.length(); i++) {
		  char c = in.charAt(i);
		  if (c == '@') sb.append("@at()");
		  else if (c == ';') sb.append("@semi()");
		  else sb.append(c);
	  }
    return sb.toString();
  }
}
