package com.pelrara.sync.admin.addin;

import com.pelrara.sync.logging.XLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/*
*  Parameter strings are parsed with each space-delimited token considered a parameter. A set of characters delimited by \" is considered a single parameter
*  so a parameter can contain spaces. After parsing the parameters can be retrieved one at a time in the order in which they were parsed using nextParameter() or
* all remaining parameters can be retrieved using getAllRemainingParameters. 
* 
* Options can be retrieved at any time independent of the parameter retrieval order. Leading parameters starting with a dash are options, each taking the
* following parameter as its value. Options get removed from the parameter string when parsed and are thereafter only retrievable via getOption.
* The first parameter after the options is the command name.
*/

public class AddinParameters implements Serializable
{
	private static final long serialVersionUID = 7795111232950990288L;
	private final Map<String, String> 	options;
	private String 				commandName;
	private final List<String>	parameters;
	private int 				currentParameter;
	private final String		inputCommand;
	public static final List<String>	optionsFlags = new ArrayList<String>();
	public static final String			QUOTES = "\\\"";

	public AddinParameters(String data) {
		options = new TreeMap<String, String>();
		commandName = "";
		currentParameter = 0;
		inputCommand = data;
		parameters = buildParameters(data);

		// parameters is null for empty input, an unclosed quote or a parse error, and then there
		// are no options or command name.
		if (null != parameters) {
			// An empty token, e.g. from two spaces in a row, ends option scanning because
			// charAt(0) would fail on it.
			while (!parameters.isEmpty() &&
					!parameters.get(0).isEmpty() &&
					'-' == parameters.get(0).charAt(0)) {
				// Each option takes the next token as its value, even if that token also starts
				// with a dash, e.g. "-a -b x" gives a=-b.
				if (parameters.size() >= 2) {
					// Valid number of entries for a value
					String optionName = parameters.remove(0);
					String optionValue = parameters.remove(0);
					// Option names are lower-cased in a fixed locale, so lookups ignore case; a
					// repeated option keeps its last value.
					options.put(optionName.toLowerCase(Locale.ENGLISH), optionValue);
				} else {
					// This option doesn't have a value, it's dropped
					parameters.remove(0);
				}
			}
			// Ensure we have at least 1 parameter for the command name
			if (!parameters.isEmpty()) {
				// The command name is removed from the list, so parameter index 0 is the first
				// argument after it.
				commandName = parameters.remove(0);
			}
		}	
	}
	
	private static final List<String> buildParameters(String parameters)  {
		List<String> parms = null;
		
		if (null!=parameters && !parameters.isEmpty()) {
			parms = new ArrayList<String>();

			try {
				// Splitting on a single space makes every extra space an empty token, which is why
				// getAllRemainingParameters cannot rebuild multiple spaces.
				String[] results = parameters.trim().split(" ");
				boolean bProcessingQuotes = false;
				int secondQuoteIndex;
				StringBuilder sbQuotedParm = new StringBuilder();

				for (int iResults = 0; iResults < results.length; iResults++) {
					// Now scan the tokens for quotation marks
					int quoteIndex = results[iResults].indexOf(QUOTES);
					boolean hasQuote = (quoteIndex >= 0);
	
					// If we have found a quoted string, it is definitely the beginning or end of a quote
					if (hasQuote) {
						// Both quotes in one token, e.g. \"ab\", give just the text between them;
						// text outside the quotes in that token is dropped.
						secondQuoteIndex = results[iResults].indexOf(QUOTES, quoteIndex+QUOTES.length());
						// If we are in the middle of a quoted string then this set of quotation marks must be the end
						if (bProcessingQuotes) {
							// If we already have a parameter then add a space before adding the rest of the quoted string
							if (sbQuotedParm.length() > 0) {
								sbQuotedParm.append(' ');
							}
							// Text after the closing quote in the same token is dropped.
							sbQuotedParm.append(results[iResults].substring(0, quoteIndex));
							parms.add(sbQuotedParm.toString());
							bProcessingQuotes = false;
							sbQuotedParm.setLength(0);
						} else if (secondQuoteIndex >= 0) {
							// Take the text between the two quotation marks
							parms.add(results[iResults].substring(
									quoteIndex + QUOTES.length(), 
									secondQuoteIndex));
							
						} else {
							// Else if we aren't in the middle of a quoted string and there are only a single set of quotes,
							// then this must be the beginning of a quoted string.
							bProcessingQuotes = true;
							sbQuotedParm.append(results[iResults].substring(quoteIndex+QUOTES.length()));
						}
					} else if (bProcessingQuotes) {
						// If we get here then there are no quotes in this token but a quoted string is open, so we have a
						// continuation of the parameter we're looking for, so append to sbQuotedParm
						// If we already have a parameter then add a space before adding the rest of the quoted string
						if (sbQuotedParm.length() > 0) {
							sbQuotedParm.append(' ');
						}
						sbQuotedParm.append(results[iResults]);
					} else {
						// If we get here there were no quotes and no quoted string in progress
						parms.add(results[iResults]);
					}
				}
				// An unclosed quote throws away every parameter, not just the quoted one.
				if (bProcessingQuotes) {
					parms = null;
				}
			} catch (Exception ex) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin.addin", "AddinParameters", "buildParameters", 149, 0, ex.toString(), ex);
				}
				parms = null;
			}
		}
		return parms;
	}

	public boolean hasParameters() {
		return (null != parameters && !parameters.isEmpty());
		}
	
	public boolean hasMoreParameters() {
		// currentParameter can be set from outside, so this only checks the upper bound.
		return (null != parameters && this.currentParameter < parameters.size()); 
	}

	public String peakNextParameter() {
		if (hasMoreParameters()) {
			return parameters.get(this.currentParameter);
		} else {
			return null;
		}
	}
	
	public String nextParameter() {
		if (hasMoreParameters()) {
			return parameters.get(this.currentParameter++);
		} else {
			return null;
		}
	}

	// For this call to work, the client must not use extra spaces between parameters when the entire list of
	// parameters is to be retrieved.
	// This call concatenates all remaining parameters with a single space in between.
	public String getAllRemainingParameters() {
		String data = null;
		if (hasMoreParameters()) {
			StringBuilder sbAll = new StringBuilder();
			while (hasMoreParameters()) {
				// Each token is joined with one space and the result trimmed; an empty token still
				// adds a space, so two spaces in a row are kept.
				sbAll.append(this.nextParameter()).append(' ');
			}
			data = sbAll.toString().trim();
		}
		return data;
	}

	// Must specifically provide the index into the parameter list.
    public String getParameter(int index) {
       String data = null;
       // Returns null for any index once all parameters have been read, even a valid one; a
       // negative index is not checked.
       if (hasMoreParameters() && index < parameters.size()) {
    	   data = parameters.get(index);
       }
       return data;
    }

    public int getParameterSize() {
		if (null != parameters) {
			return parameters.size();
		} else {
			return 0;
		}
    }

    public int getRemainingParameterCount() {
    	if (null != parameters) {
    		// Can be negative if setCurrentParameter moved past the end.
    		return (parameters.size() - currentParameter);
    	} else {
    		return 0;
    	}
    }
    
	public void setCurrentParameter(int current) {
		this.currentParameter = current;
	}
	
	public int getCurrentParameter() {
		return this.currentParameter;
	}

	public boolean hasOptions() {
		return (null != options && !options.isEmpty());
	}

	public String getOption(String optionName) {
		if (hasOptions() && null != optionName) {
			return options.get(optionName.toLowerCase(Locale.ENGLISH));
		} else {
			return null;
		}
	}
	
	public String getCommandName() {
		return commandName;
	}
	
	public String getInputCommand() {
		return inputCommand;
	}
	
	@Override
	public String toString() {
        StringBuilder sb = new StringBuilder(256);
        sb.append("Command=").append(commandName);
        if (null != options && !options.isEmpty()) {
        	sb.append(" Options=").append(options);
        }
        if (null != parameters && !parameters.isEmpty()) {
        	sb.append(" Parameters(").append(parameters.size()).append(")=").append(parameters);
        }
        return sb.toString();
	}
}
