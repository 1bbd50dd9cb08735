/*
 * Parses one admin console command for database maintenance and then does one of three things:
 * stores a setting, reports the stored schedule and thresholds, or starts maintenance. process
 * reads the first parameter as a sub-command. For set, it reads a second word naming the setting
 * and usually a third holding its value, checks that value against a regex or a fixed word list,
 * and writes it through the matching Update query. Show, Fragmentation and Auto read stored
 * settings back through the Select queries and DefragCommand, and Run hands work to a
 * DefragCommand instance. Most settings apply only to DB2, MySQL or SQL Server, and unrecognized
 * or rejected input ends in usage().
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.db.DefragCommand;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.queries.SelectAutoDefrag;
import com.pelrara.sync.db.queries.SelectCheckDefrag;
import com.pelrara.sync.db.queries.SelectDayDefrag;
import com.pelrara.sync.db.queries.SelectFunctDefrag;
import com.pelrara.sync.db.queries.SelectIntervalDefrag;
import com.pelrara.sync.db.queries.SelectNumbIDXDefrag;
import com.pelrara.sync.db.queries.SelectPercentDefrag;
import com.pelrara.sync.db.queries.SelectServerDefrag;
import com.pelrara.sync.db.queries.SelectTimeDefrag;
import com.pelrara.sync.db.queries.UpdateAutoDefrag;
import com.pelrara.sync.db.queries.UpdateCheckDefrag;
import com.pelrara.sync.db.queries.UpdateDayDefrag;
import com.pelrara.sync.db.queries.UpdateFunctDefrag;
import com.pelrara.sync.db.queries.UpdateIntervalDefrag;
import com.pelrara.sync.db.queries.UpdateNumbIDXDefrag;
import com.pelrara.sync.db.queries.UpdatePercentDefrag;
import com.pelrara.sync.db.queries.UpdateTimeDefrag;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Addin for configuring and running database maintenance.
 */
public class Defragment extends AbstractAddinCommand
{
    /**
     * Constructor.
     */
    public Defragment()
    {
        // Passes the command name DBMaint and two help identifiers up to the base command.
        super("DBMaint","NTS_HELP_DEFRAGMENT","NTS_HELP_DEFRAGMENT_USAGE");
    }
    
    /**
     * Callback method handling the DB maintenance sub-commands.
     * @return completion code
     */
    @Override
    public int process()
    {
        // rc is assigned only from printException inside catch blocks, so every other path returns
        // 0.
        int rc = 0;
        // Used only to echo a stored time as hours and minutes; for example, 02:30:00 is printed
        // as 02:30.
        SimpleDateFormat hourMin = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // Only the Run branch uses this instance; every other branch goes through DefragCommand's
        // static methods.
        DefragCommand defrag = new DefragCommand();
        Time timeMaint;
        Timestamp scheduledMaint;
        // subsub stays null unless the first word is set and a second word follows it.
        String sub,lastDefrag,timeDefrag, subsub = null;
        String autoFlag,percDefrag,functDefrag;
        int checkDefrag,indexesDefrag,autoDefrag,dayDefrag,defragInterval;
        long serverDefrag;
        
        // Checked before any parameter is read, so on a cloud install even Help prints only this
        // message.
        if (Configuration.isInstallLotusLive()) {
            printMessage("Database maintenance is disabled for Cloud.");
            return rc;
        }
        // With no parameters, every branch is skipped and control reaches usage() at the end.
        if (hasMoreParameters())
        {
            sub = nextParameter();
            /*
             * OUTPUT HELP COMMAND
             */
            if ("Help".equalsIgnoreCase(sub)||"?".equals(sub))
            {
                usage();
                return rc;
            }
            // set needs a second word naming the setting. Without one, with an unknown word, or
            // with a rejected value, no branch returns, none of the later sub-command tests match
            // set, and control ends in usage().
            if("set".equalsIgnoreCase(sub) && hasMoreParameters()) {
            	subsub = nextParameter();
            	// Every setting name is compared case-insensitively, so TIME and time both select
            	// this branch.
            	if (subsub.equalsIgnoreCase("Time")) {
            		// Only these three database types accept a time of day; on any other, the
            		// message prints and nothing is stored.
            		if(!TransactionManager.isDB2() && !TransactionManager.isSqlServer() && !TransactionManager.isMySQL()) {
            			printMessage("This command only applies to DB2, MySQL, or SQL Server database configurations.");         
            			return rc;
            		}
	            	if (hasMoreParameters()) {
	            		try {
		            		String inputTime = nextParameter();  
		            		// Two layouts are accepted: HH:MM:SS is stored as given and HH:MM is
		            		// padded. Anything else, such as 2:30, matches neither, skips the
		            		// update, and ends in usage().
		            		if (!inputTime.matches("^\\d\\d:\\d\\d:\\d\\d$")) { //If time is NOT in HH:MM:SS format
		            			if (!inputTime.matches("^\\d\\d:\\d\\d$")) { //If time is NOT in HH:MM format, validation failed
		            				//Do nothing, no time to set
		            			} else {
				            		// Example: 02:30 becomes 02:30:00, which Time.valueOf parses;
				            		// toString hands 02:30:00 to the update, and hourMin prints
				            		// 02:30.
				            		timeMaint =  Time.valueOf(inputTime+":00");  //Add :00 for seconds
				            		UpdateTimeDefrag.execute(timeMaint.toString());
				            		printMessage("Time of day for DB maintenance has been set to " + hourMin.format(timeMaint));
				            		return rc;               		
		            			}	            			
		            		} else {
		                		// The regex checks only the digit layout; any exception from
		                		// Time.valueOf or from the update is caught below.
		                		timeMaint =  Time.valueOf(inputTime);
		                		UpdateTimeDefrag.execute(timeMaint.toString());
		                		printMessage("Time of day for DB maintenance has been set to " + hourMin.format(timeMaint));
		                		return rc;	            			
		            		}
	            		} catch (Exception e) {
	            			// This catch logs without returning, so after a failure control falls
	            			// through to usage() and rc stays 0.
	            			if(XLog.isLoggable(XLog.SEVERE)){
	            				XLog.zIMPLerror("com.pelrara.sync.admin.addin","Defragment","process",99,0,"Exception caught while setting time for automatic DB Maintenance." + e);
	            			}
	            		}             			            			
	            	} 
            	} else if (subsub.equalsIgnoreCase("Interval")) {
	            	if (hasMoreParameters()){
	            		try {
		            		String interval = nextParameter();
		            		// Accepts 1 to 9999 with no leading zero: 7 and 30 pass, while 0, 07
		            		// and 10000 fail and end in usage().
		            		if (interval.matches("^[1-9]\\d?\\d?\\d?$")) {
		            			// The interval is stored as the string the user typed, which the
		            			// regex has already limited to digits.
		            			UpdateIntervalDefrag.execute(interval);
		            			printMessage("DB maintenance will be performed every " + interval + " days.");
		            			return rc;
		            		}
	            		} catch (Exception e) {
	            			// As with Time, the failure is only logged and control continues to
	            			// usage() with rc still 0.
	            			if(XLog.isLoggable(XLog.SEVERE)){
	            				XLog.zIMPLerror("com.pelrara.sync.admin.addin","Defragment","process",126,0,"Exception caught while setting the interval for automatic DB Maintenance." + e);
	            			}
	            		}
	            	}
	            } else if (subsub.equalsIgnoreCase("Auto")) {
	            	if (hasMoreParameters()){
	            		try {
	            			// Enable words are 1, true, enabled and on; disable words are 0,
	            			// false, disabled and off; all are case-insensitive. Other words
	            			// mostly reach no return and end in usage().
	            			autoFlag = nextParameter();
	            			// Read before the branching, but used only in the branch for other
	            			// database types, to build the date it prints.
	            			lastDefrag = DefragCommand.getLastDefrag();
	            			if(TransactionManager.isDB2()||TransactionManager.isSqlServer() || TransactionManager.isMySQL()) {
		            			// On the three main database types, only the server that owns
		            			// maintenance may change the auto flag; any other server is told
		            			// the owner's id.
		            			if(DefragCommand.checkServerDefrag()) {
		            				// When this is false, enabling is refused with a message, and
		            				// every other word just prints that maintenance is disabled
		            				// without writing the flag.
		            				if(DefragCommand.isAutoInitialized()) {
		            					if("1".equalsIgnoreCase(autoFlag) || "true".equalsIgnoreCase(autoFlag) || "enabled".equalsIgnoreCase(autoFlag)||"on".equalsIgnoreCase(autoFlag)) {
		            						// The schedule is computed and printed before
		            						// UpdateAutoDefrag stores 1. If determineMaint or
		            						// either Select throws, the catch returns and the
		            						// stored flag is left unchanged.
		            						scheduledMaint = DefragCommand.determineMaint(true);
		            						printMessage("Automatic maintenance of your database has been set.");
		            						// substring(0,16) trims Timestamp text of the form
		            						// yyyy-mm-dd hh:mm:ss.f to yyyy-mm-dd hh:mm.
		            						printMessage("The next maintenance is scheduled for "+scheduledMaint.toString().substring(0,16)+".");
		            						// The stored time is HH:MM:SS text, so its first five
		            						// characters give HH:MM.
		            						printMessage("Maintenance will be performed every "+SelectIntervalDefrag.getOneRow().IntervalDefrag+" days at "+SelectTimeDefrag.getOneRow().timeDefrag.toString().substring(0,5)+".");
		            						UpdateAutoDefrag.execute("1");
		            						return rc;
		            					}else if("0".equalsIgnoreCase(autoFlag)||"false".equalsIgnoreCase(autoFlag)|| "disabled".equalsIgnoreCase(autoFlag)||"off".equalsIgnoreCase(autoFlag)){
		            						printMessage("Automatic maintenance of your database has been turned off.");
		            						UpdateAutoDefrag.execute("0");
		            						return rc;
		            					}
		            				} else {
		            					if ("1".equalsIgnoreCase(autoFlag) || "true".equalsIgnoreCase(autoFlag) || "enabled".equalsIgnoreCase(autoFlag)||"on".equalsIgnoreCase(autoFlag)) {
		            						printMessage("Please ensure that both the maintenance interval and maintenance time are set before configuring auto to on.");
		            						return rc;
		            					}
		            					// Reached for disable words and unrecognized words alike;
		            					// nothing is written to the auto flag on this path.
		            					printMessage("Database maintenance is disabled.");
		            					return rc;
		            				}
		            			} else {
		            				// The owner id is stored as text; if it fails to parse, the
		            				// catch below returns printException's code.
		            				serverDefrag = Long.parseLong(SelectServerDefrag.getOneRow().serverDefrag);
		            				printMessage("This server does not own database maintenance. Server "+serverDefrag+" owns maintenance. If this server should be the owner, then please reset ownership by using the \"set owner\" command.");
		            				return rc;
		            			}
	            			} else {
		            			// On other database types, disabling is tested first, so it works
		            			// even when the interval is 0. The interval test then runs before
		            			// the enable words are checked, so any other word gets the
		            			// interval message when the interval is 0 or less.
		            			if("0".equalsIgnoreCase(autoFlag)||"false".equalsIgnoreCase(autoFlag)||"disabled".equalsIgnoreCase(autoFlag)||"off".equalsIgnoreCase(autoFlag)) {
			            			printMessage("Automatic DB Maintenance has been disabled.");
			            			UpdateAutoDefrag.execute("0");
			            			return rc;
		            			} else if(Integer.parseInt(SelectIntervalDefrag.getOneRow().IntervalDefrag) <= 0) {
		            				printMessage("Cannot enable auto maintenance while the interval of maintenance is set to 0.");
		            				return rc;
		            			} else if("1".equalsIgnoreCase(autoFlag) || "true".equalsIgnoreCase(autoFlag) || "enabled".equalsIgnoreCase(autoFlag)||"on".equalsIgnoreCase(autoFlag)) {
		            				printMessage("Automatic DB Maintenance has been enabled.");
			            			// With no recorded last run, only the enabled message prints;
			            			// otherwise determineDerbyMaint builds the shown date from the
			            			// last-run text.
			            			if(lastDefrag!=null)
			            				printMessage("Maintenance will perform on "+DefragCommand.determineDerbyMaint(lastDefrag)+" when the server is manually restarted.");
			            			UpdateAutoDefrag.execute("1");
			            			return rc;
		            			}
	            			}
	            		} catch (Exception e) {
	            			if(XLog.isLoggable(XLog.SEVERE)){
	            				XLog.zIMPLerror("com.pelrara.sync.admin.addin","Defragment","process",223,0,"Exception caught while enabling automatic DB Maintenance.");
	            			}
	            			// Unlike the Time and Interval catches, this one returns
	            			// printException's code instead of falling through to usage().
	            			return rc = printException(e);
	            		}
	            	}  
	            } else if (subsub.equalsIgnoreCase("Ownership")) {
	            	// No value parameter is read, and this method does not consult the current
	            	// owner before setServerDefrag claims ownership for this server.
	            	if(!TransactionManager.isDB2() && !TransactionManager.isSqlServer() && !TransactionManager.isMySQL()) {
            			printMessage("This command only applies to DB2, MySQL, or SQL Server database configurations.");   
            			return rc;
	            	}
	            	try {
	            		DefragCommand.setServerDefrag();
	            		printMessage("This server now owns DBMaintenance. Other servers will not be able to execute maintenance.");
	            		return rc;
	            	} catch (Exception e) {
	            		if (XLog.isLoggable(XLog.SEVERE)) {
	            			XLog.zIMPLerror("com.pelrara.sync.admin.addin","Defragment","process", 242, 0, "Exception caught setting maintenance ownership. " + e);
	            		}
	            		rc = printException(e);
	            		return rc;
	            	}
	            } else if (subsub.equalsIgnoreCase("Threshold")) {
	            	if(!TransactionManager.isDB2() && !TransactionManager.isSqlServer() && !TransactionManager.isMySQL()) {
            			printMessage("This command only applies to DB2, MySQL, or SQL Server database configurations.");   
            			return rc;
	            	}
	            	if (hasMoreParameters()){
	            		try {
	            			autoFlag = nextParameter();
	            			// Threshold accepts 1, true and on, or 0, false and off. Unlike Auto,
	            			// enabled and disabled are not recognized and end in usage().
	            			if ("1".equalsIgnoreCase(autoFlag) || "true".equalsIgnoreCase(autoFlag)||"on".equalsIgnoreCase(autoFlag)) {
		            			UpdateCheckDefrag.execute("1");
		            			printMessage("Automatic maintenance will check fragmentation levels before executing.");
		            			return rc;
	            			}
	            			if ("0".equalsIgnoreCase(autoFlag)||"false".equalsIgnoreCase(autoFlag)||"off".equalsIgnoreCase(autoFlag)) {
		            			UpdateCheckDefrag.execute("0");
		            			printMessage("Automatic maintenance will no longer check fragmentation levels before executing.");
		            			return rc;
	            			}
	            		} catch (Exception e) {
	            			if(XLog.isLoggable(XLog.SEVERE)){
	            				XLog.zIMPLerror("com.pelrara.sync.admin.addin","Defragment","process",278,0,"Exception caught while setting the threshold for automatic DB Maintenance." + e);
	            			}
	            			return rc = printException(e);
	            		}	
	            	}
	            } else if (subsub.equalsIgnoreCase("Day")) {
	            	// Marks whether a known day word was stored, since only then is a confirmation
	            	// printed; other words fall through to usage().
	            	boolean validInput = false;
	            	if(!TransactionManager.isDB2() && !TransactionManager.isSqlServer() && !TransactionManager.isMySQL()) {
            			printMessage("This command only applies to DB2, MySQL, or SQL Server database configurations.");   
            			return rc;
	            	}
	            	if (hasMoreParameters()){
	            		try {
	            			autoFlag = nextParameter();
	            			// Days map Sunday=1 through Saturday=7, the same numbers Show's switch
	            			// uses, and off stores -1, which Show reports through its default
	            			// case.
	            			if("sunday".equalsIgnoreCase(autoFlag)) {
	            				UpdateDayDefrag.execute("1");
	            				validInput = true;
	            			} else if ("monday".equalsIgnoreCase(autoFlag)) {
	            				UpdateDayDefrag.execute("2");
	            				validInput = true;
	            			} else if ("tuesday".equalsIgnoreCase(autoFlag)) {
	            				UpdateDayDefrag.execute("3");
	            				validInput = true;
	            			} else if ("wednesday".equalsIgnoreCase(autoFlag)) {
	            				UpdateDayDefrag.execute("4");
	            				validInput = true;
	            			} else if ("thursday".equalsIgnoreCase(autoFlag)) {
	            				UpdateDayDefrag.execute("5");
	            				validInput = true;
	            			} else if ("friday".equalsIgnoreCase(autoFlag)) {
	            				UpdateDayDefrag.execute("6");
	            				validInput = true;
	            			} else if ("saturday".equalsIgnoreCase(autoFlag)) {
	            				UpdateDayDefrag.execute("7");
	            				validInput = true;
	            			} else if ("off".equalsIgnoreCase(autoFlag)) {
	            				UpdateDayDefrag.execute("-1");
	            				validInput = true;
	            			}
	            			if(validInput) {
	            				// Echoes the word as the user typed it, so MONDAY is printed as
	            				// MONDAY.
	            				printMessage("Day is now configured to "+autoFlag+".");
		            			return rc;
	            			}
	            		} catch (Exception e) {
	            			if(XLog.isLoggable(XLog.SEVERE)){
	            				XLog.zIMPLerror("com.pelrara.sync.admin.addin","Defragment","process",352,0,"Exception caught while setting the first day to perform automatic DB Maintenance." + e);
	            			}
	            			return rc = printException(e);
	            		}	
	            	}
	            } else if (subsub.equalsIgnoreCase("Indexes")) {
	            	// Here the database-type check sits inside the try, so an exception from
	            	// TransactionManager is also turned into printException's code.
	            	try {
	            		if(!TransactionManager.isDB2() && !TransactionManager.isSqlServer() && !TransactionManager.isMySQL()) {
	            			printMessage("This command only applies to DB2, MySQL, or SQL Server database configurations.");   
	            			return rc;
		            	}
	            		if (hasMoreParameters()){
	            			String idxDefrag = nextParameter(); 
                            // Accepts one or two digits, so 0 through 99 pass, including 00 and
                            // 05; a three-digit value such as 100 fails. The value is stored as
                            // typed.
                            if (idxDefrag.matches("^\\d\\d?$")) {
                            		UpdateNumbIDXDefrag.execute(idxDefrag);
                            		printMessage("The fragmentation threshold will now require "+idxDefrag+" indexes to be fragmented.");                            	
	                       			return rc;
                            } 
	            		}
	            	} catch (Exception e) {
	        			if(XLog.isLoggable(XLog.SEVERE)){
	        				XLog.zIMPLerror("com.pelrara.sync.admin.addin","Defragment","process",390,0,"Exception caught while setting the number of indexes for the automatic DB Maintenance threshold." + e);
	        			}
	        			return rc = printException(e);
	        		}
		        } else if (subsub.equalsIgnoreCase("Percent")) {
		          	try {
		           		// Percent applies only to SQL Server and MySQL; DB2 uses the Functions
		           		// setting, as Show reflects. After the message nothing returns, so usage()
		           		// also prints.
		           		if(!TransactionManager.isSqlServer() && !TransactionManager.isMySQL()) {
		        			printMessage("Percent of fragmentation is only applicable to SQL Server or MySQL databases.");  
		        		} else if (hasMoreParameters()){
		        			percDefrag = nextParameter(); 
	                        // Accepts one or two digits with an optional trailing percent sign, so
	                        // 30 and 30% both pass and are stored exactly as typed.
	                        if (percDefrag.matches("^\\d\\d?%?$")) {
	                        		UpdatePercentDefrag.execute(percDefrag);
	                        		printMessage("The fragmentation threshold will now require indexes to be "+percDefrag+"% fragmented.");                            	
		                       		return rc;
	                        } 
		            	}
	            	} catch (Exception e) {
	        			if(XLog.isLoggable(XLog.SEVERE)){
	        				XLog.zIMPLerror("com.pelrara.sync.admin.addin","Defragment","process",422,0,"Exception caught while setting the percent of fragmentation for the automatic DB Maintenance threshold." + e);
	        			}
	        			return rc = printException(e);
	        		}
		        } else if (subsub.equalsIgnoreCase("Functions")) {
		        	try {
		        		// Functions applies only to DB2; on other types the message prints and
		        		// control continues to usage().
		        		if (!TransactionManager.isDB2()) {
		        			printMessage("Number of functions to determine fragmentation is only applicable to DB2 database.");
		        		} else if (hasMoreParameters()){
		        			functDefrag = nextParameter(); 
	                        // Only a single digit from 1 to 4 passes; 0, 5 and 12 are rejected.
	                        if (functDefrag.matches("^[1-4]$")) {
	                        		UpdateFunctDefrag.execute(functDefrag);
	                        		printMessage("The fragmentation threshold will now require "+functDefrag+" functions to indicate a fragmented index.");                            	
		                       		return rc;
	                        } 
		            	}
		        	} catch (Exception e) {
	        			if(XLog.isLoggable(XLog.SEVERE)){
	        				XLog.zIMPLerror("com.pelrara.sync.admin.addin","Defragment","process",454,0,"Exception caught while setting the number of functions for the automatic DB Maintenance threshold." + e);
	        			}
	        			return rc = printException(e);
	        		}
		        }
	        }   
            /*
             * OUTPUT ALL FRAGMENTATION INFORMATION
             */
            if("Fragmentation".equalsIgnoreCase(sub)) {
	            try {
	            	lastDefrag = DefragCommand.getLastDefrag();
	            	if(TransactionManager.isDB2() || TransactionManager.isSqlServer() || TransactionManager.isMySQL()) {
		            	// The fragmented-index count is compared with the stored minimum. With 5
		            	// stored, a count of 5 or more recommends maintenance, and 4 or fewer
		            	// reports no fragmentation above the threshold.
		            	int threshIDX = DefragCommand.checkFragmentation();
		            	if(threshIDX >= Integer.parseInt(SelectNumbIDXDefrag.getOneRow().numbIDXDefrag)) {
		            		printMessage("Your database has "+threshIDX+" indexes fragmented based on the configured threshold. We recommend performing DB Maintenance.");
		            	}else {
		            		printMessage("Your database is not fragmented above the configured threshold.");
		            	}
		            	// A null last run means maintenance has never run; otherwise only its
		            	// first 16 characters are shown.
		            	if(lastDefrag==null)
	            			printMessage("Database maintenance has never been performed.");
	        		else
	            			printMessage("Last database maintenance was performed on: "+lastDefrag.substring(0, 16));
		            	return rc;
	            	} else {
	            		 // On other database types, no fragmentation check is made.
	            		 printMessage("This command only applies to SQL Server, DB2 or MySQL database configurations.");
	            		 return rc; 
	            	}
	         	} catch (Exception e) {
	            	if(XLog.isLoggable(XLog.SEVERE)){
	    				XLog.zIMPLerror("com.pelrara.sync.admin.addin","Defragment","process",498,0,"Exception caught updating the check for Automatic DB Maintenance. " + e);
	    			}
	            	return rc = printException(e);
	            }
            }
            /*
             * OUTPUT ALL AUTO CONFIGURATION INFORMATION
             */
            if("Show".equalsIgnoreCase(sub)) {
            	try {
            		// Every stored setting is read and parsed before anything prints, so any value
            		// that fails to parse sends the whole report to the catch with no partial
            		// output.
            		lastDefrag = DefragCommand.getLastDefrag();
            		checkDefrag = Integer.parseInt(SelectCheckDefrag.getOneRow().checkDefrag);
            		timeDefrag = SelectTimeDefrag.getOneRow().timeDefrag;
            		serverDefrag = Long.parseLong(SelectServerDefrag.getOneRow().serverDefrag);
            		indexesDefrag = Integer.parseInt(SelectNumbIDXDefrag.getOneRow().numbIDXDefrag);
            		dayDefrag = Integer.parseInt(SelectDayDefrag.getOneRow().dayDefrag);
            		defragInterval = Integer.parseInt(SelectIntervalDefrag.getOneRow().IntervalDefrag);
            		autoDefrag = Integer.parseInt(SelectAutoDefrag.getOneRow().AutoDefrag);
            		// An auto flag of 0 adds a not-scheduled line, but the rest of the report
            		// still prints.
            		if(autoDefrag==0)
            			printMessage("Database maintenance is not currently scheduled.");
            		printMessage("Maintenance is configured to execute every "+defragInterval+" days.");
            		// Other database types show only the interval and, when interval and auto flag
            		// are both nonzero and a last run exists, the date built by
            		// determineDerbyMaint.
            		if(!TransactionManager.isDB2() && !TransactionManager.isSqlServer() && !TransactionManager.isMySQL()) {
            			if(!(defragInterval==0||autoDefrag==0)) {
		            		if(lastDefrag!=null)
		            			printMessage("Maintenance will perform on "+DefragCommand.determineDerbyMaint(lastDefrag)+" when the server is manually restarted.");
            			}
            		} else {
		            	// A null time skips only the schedule lines; the threshold and owner lines
		            	// below still print.
		            	if (timeDefrag == null) {
		            		printMessage("Time of day of automatic maintenance is not currently set. Automatic maintenance schedule cannot be computed.");
		            	} else {
		            		printMessage("Time of day of automatic maintenance is configured for "+timeDefrag.substring(0, 5)+".");
		            		// Unlike the Auto branch, which passes true, this passes false; the
		            		// result is trimmed to minutes once and reused by every case below.
		            		String tempDate = DefragCommand.determineMaint(false).toString();
		            		String todaysDate = tempDate.substring(0, 16);
		            		// Uses the Day setting's numbering, 1 for Sunday through 7 for
		            		// Saturday; -1 from set Day off, or any other value, goes to default.
		            		switch(dayDefrag) {
		            			case 1: 
	            					printMessage("Automatic maintenance is configured to first execute on Sunday, "+todaysDate+".");
		            			      break;
		            			case 2: 
		            					printMessage("Automatic maintenance is configured to first execute on Monday, "+todaysDate+".");
		            			      break;
		            			case 3: 
		            					printMessage("Automatic maintenance is configured to first execute on Tuesday, "+todaysDate+".");
		            			      break;
		            			case 4: 
		            					printMessage("Automatic maintenance is configured to first execute on Wednesday, "+todaysDate+".");
		            			      break;
		            			case 5: 
		            					printMessage("Automatic maintenance is configured to first execute on Thursday, "+todaysDate+".");
		            			      break;
		            			case 6: 
		            					printMessage("Automatic maintenance is configured to first execute on Friday, "+todaysDate+".");
		            			      break;
		            			case 7: 
		            					printMessage("Automatic maintenance is configured to first execute on Saturday, "+todaysDate+".");
		            			      break;
		            			// Without a configured day, the next run is printed only when the
		            			// auto flag is nonzero.
		            			default: printMessage("Day of the week is not configured.");
		            					if(autoDefrag!=0)
		            						printMessage("The next maintenance is scheduled for "+todaysDate+".");
		            			      break;
		            		}
		            	}
		            	// Values other than 0 or 1 print neither line.
		            	if(checkDefrag==1) {
		            		printMessage("Automatic maintenance will check fragmentation levels before executing.");
		            	} else if(checkDefrag==0){
		            		printMessage("Automatic maintenance will not check fragmentation levels before executing.");
		            	}                        	
		            	// DB2 reports its function count, while SQL Server and MySQL report the
		            	// percentage, matching the types the set commands accept.
		            	if(TransactionManager.isDB2()) {
		            		functDefrag = SelectFunctDefrag.getOneRow().functDefrag;
		            		printMessage("Database maintenance fragmentation threshold is configured to check for "+functDefrag+" functions to determine if an index is fragmented.");
		            	} else if(TransactionManager.isSqlServer() || TransactionManager.isMySQL()) {
		            		percDefrag = SelectPercentDefrag.getOneRow().percentDefrag;
		            		printMessage("Database maintenance fragmentation threshold is configured to require indexes to be "+percDefrag+"% fragmented.");
		            	}
		            	printMessage("Database maintenance fragmentation threshold is configured to require "+indexesDefrag+" indexes to be fragmented.");
		            	// -1 marks no owner. Otherwise checkServerDefrag decides whether to
		            	// describe the stored id as this server or as another server.
		            	if(serverDefrag==-1) {
		            		printMessage("Database maintenance is not currently owned by any server.");
		            	}else if(DefragCommand.checkServerDefrag()) {
		            		printMessage("Database maintenance is owned by this server with id "+serverDefrag+".");
		            	} else {
		            		printMessage("Database maintenance is currently owned by the server with id "+serverDefrag+".");
		            	}      		
            		}
	            	// The last run is printed for every database type, after the type-specific
	            	// lines.
	            	if(lastDefrag!=null)
	        			printMessage("The last time maintenance was performed was on "+lastDefrag.substring(0, 16)+".");
	            	return rc;
            	} catch (Exception e) {
	            	if(XLog.isLoggable(XLog.SEVERE)){
	    				XLog.zIMPLerror("com.pelrara.sync.admin.addin","Defragment","process",628,0,"Exception caught retrieving the automatic DB Maintenance schedule. " + e);
	    			}
	            	return rc = printException(e);
            	}
            }
            if ("Stat".equalsIgnoreCase(sub)) {
            	try {       		
                	if(TransactionManager.isDB2()||TransactionManager.isSqlServer() || TransactionManager.isMySQL()) {
                		// On the three supported database types, Stat only issues the statistics
                		// update and reports it; it writes no settings.
                		DefragCommand.updateStats();
                		printMessage("A statistics update has been issued.");
                		return rc;
                	} else {
                		printMessage("This command only applies to DB2, MySQL, or SQL Server database configurations.");        	
                		return rc;
                	}            	
            	} catch (Exception e) {
	            	if(XLog.isLoggable(XLog.SEVERE)){
	    				XLog.zIMPLerror("com.pelrara.sync.admin.addin","Defragment","process",647,0,"Exception caught performing database statistic update.");
	    			}
	            	return rc = printException(e);
            	}
            }
            if ("Run".equalsIgnoreCase(sub)) {   
            	try {
            		// Ownership is checked before the database type, so even a Derby install must
            		// own maintenance before Run does anything.
            		if(DefragCommand.checkServerDefrag()) {
            			if(TransactionManager.isCloudscape()) {
            				printMessage("Unable to perform an online defragmentation for Derby database. Setting NTS_DEFRAG_ONCE=1. The database will defragment on next restart.");
            				// Derby cannot defragment online, so Run only sets the startup flag
            				// named in the message, and maintenance happens on the next restart.
            				defrag.setDefragStartup(true);
            				return rc;
            			}
            			// Other database types run maintenance right away through the instance
            			// created at the start; rc stays 0 unless this throws.
            			defrag.execute(true);            		
            		} else {
            			serverDefrag = Long.parseLong(SelectServerDefrag.getOneRow().serverDefrag);
		            	printMessage("This server does not own database maintenance. Server "+serverDefrag+" owns maintenance. If this server should be the owner, then please reset ownership by using the \"set owner\" command.");
		            	return rc;
            		}        		
            		return rc;
            	} catch (Exception e) {
            		if(XLog.isLoggable(XLog.SEVERE)){
        				XLog.zIMPLerror("com.pelrara.sync.admin.addin","Defragment","process",676,0,"Exception caught while trying to perform manual DB Maintenance." + e);
        			}
            		return rc = printException(e);
            	}
            }
        }
        // Reached with no parameters, with an unknown sub-command, or with any set variant that
        // did not return earlier.
        usage();
        return rc;
    }

	/**
	 * Returns Any on every call; the cloud and database-type checks all happen inside process, not
	 * here.
	 */
	@Override
	protected Remoteability getRemoteability() {
		return Remoteability.Any;
	}    
}
