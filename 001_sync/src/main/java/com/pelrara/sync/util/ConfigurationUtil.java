/*
 * Enumerates the host's network interfaces and collects their IPv4 addresses from interfaces that
 * are not loopback into an ordered map, whose value is true only when the address answered a
 * reachability probe and its interface is up. When a PrintStream is given, it also prints details
 * for each interface and address, then a report comparing the collected addresses with the
 * configured NTS_HOST_IP_ADDR value. When the stream is null, failures go to XLog instead and no
 * report is printed.
 */
package com.pelrara.sync.util;

import com.pelrara.sync.logging.XLog;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Utilities for Traveler configuration properties in notes.ini.
 *
 */
public final class ConfigurationUtil {
  
  /**
   * An enum to look up the calling components in case of multiple interfaces exist
   */
  public enum Caller {
    /**
     * Only travelerUtil is tested in the report, so config and tellCmd take the same branches.
     */
    config, 
    tellCmd, 
    travelerUtil
  }
  
	/**
	 * Private constructor so that this class cannot be instantiated.
	 */
	private ConfigurationUtil() {	
	}
	
	/**
	 * Get a map that contains all IP addresses on device where traveler can start
	 * @return a map of IP addresses with the address as key and usable as boolean
	 */
	public static Map<String, Boolean> getUsableIPs( PrintStream out, Caller caller, String ntsHostIpAddrPre ) {
		
		// Copied to a local so the null-to-empty step below can change it without reassigning the
		// parameter.
		String ntsHostIpAddr = ntsHostIpAddrPre;
		// Insertion order follows interface and address enumeration, which fixes both the printed
		// order and which key counts as the single address.
		Map<String, Boolean> usableIPs = new LinkedHashMap<String, Boolean>();
		try {
			Enumeration<NetworkInterface> netIFs = NetworkInterface.getNetworkInterfaces();
			for ( NetworkInterface netIF : Collections.list( netIFs ) ) {
				boolean isUp = netIF.isUp();
			  // Whether the interface is up plays no part here, so addresses on a down interface
			  // are still stored, mapped to false.
			  boolean travelerWouldPick = 
        	!netIF.isLoopback() && 
      		!"Microsoft Loopback Adapter".equals( netIF.getDisplayName() );
        Enumeration<InetAddress> addrs = netIF.getInetAddresses();
        // Interfaces without addresses are skipped entirely, including their header and trailing
        // blank line.
        if ( addrs.hasMoreElements() ) {
	      	if ( null != out ) {
        		out.printf( "Display name: %s\n", netIF.getDisplayName() );
	      		out.printf( "   Name:          %s\n", netIF.getName() );
        		out.printf( "   Loopback:      %s\n", netIF.isLoopback() );
        		out.printf( "   Is up:         %s\n", isUp );
        		out.printf( "   P2P:           %s\n", netIF.isPointToPoint() );
        		out.printf( "   Virtual:       %s\n", netIF.isVirtual() );
        		out.printf( "   Traveler pick: %s\n", travelerWouldPick );
            }
	      	for ( InetAddress addr : Collections.list( addrs ) ) {
  	      	// IPv6 addresses are never stored; they are only printed.
  	      	boolean isUsable = travelerWouldPick && !( addr instanceof Inet6Address );
            boolean isReachable = false;
	      	  try {
		      		// Probes only when the result will be stored or printed; each probe may wait
		      		// up to 3 seconds, so many addresses make this call slow.
		      		if ( isUsable || null != out ) {
		      	    isReachable = addr.isReachable( 3 * 1000 /* 3 seconds */ );
	            }
	          } catch ( IOException e ) {
	            // Somehow the interface cannot be checked for reachability.
	            // This interface should still be tried when Traveler starts.
	          	if ( null != out ) {
	          		// After an IOException isReachable stays false, so a usable address is still
	          		// stored, mapped to false.
	          		out.printf( "Exception encountered while testing if interface %s is reachable.", netIF.getName() );
	          	} else {
	          	  if ( XLog.isLoggable( XLog.FINEST ) ) {
	          	    XLog.zIMPLfinest( "com.pelrara.sync.util", "ConfigurationUtil", "getUsableIPs", 84, 0,
	          	    		"Exception encountered while testing if interface " + netIF.getName() + " is reachable." );
	          	  }
	          	}
            }
	      	  if ( null != out ) {
	      	    out.printf( "      Addr:       %s, pick=%s, loopback=%s, IPv6=%s, up=%s, reachable=%s\n",
	      	    		addr.getHostAddress(),
	      	    		isUsable,
	      	    		addr.isLoopbackAddress(),
	      	    		addr instanceof Inet6Address,
	      	    		isUp,
	      	    		isReachable );
	      	  }
	      	  if ( isUsable ) {
	      	  	// Example: an up interface whose address times out maps to false, and a reachable
	      	  	// address on a down interface also maps to false.
	      	  	usableIPs.put( addr.getHostAddress(), isReachable && isUp );
	      	  }
	      	} // end foreach address
	      	if ( null != out ) {
	      		out.println();
	      	}
        } // end if first addr
			} // end foreach interface
		} catch( Throwable t ) {
	  	// Any Throwable ends enumeration, but addresses already gathered stay in the map and are
	  	// returned.
	  	if ( null != out ) {
	  		out.println( "Unable to determine local IP address: " + t.toString() );
      } else {
	      if ( XLog.isLoggable( XLog.SEVERE ) ) {
	        XLog.zIMPLerror( "com.pelrara.sync.util", "ConfigurationUtil", "getUsableIPs", 119, 0, "Unable to determine local IP address.", t );
	      }
  		}
		}

		if ( null != out ) {
			// Null is treated as empty so the checks below need only isEmpty.
			if ( null == ntsHostIpAddr ) {
				// String is null, so set it to empty.  This will allow the logic below
				// to care only whether the value is empty.
				ntsHostIpAddr = "";
			}
			if ( usableIPs.isEmpty() ) {
  			out.println( "\nNo interfaces found!!! Stand alone mode will use 127.0.0.1 and HA mode will fail." );
  		}	else if ( 1 == usableIPs.size() ) {
  			// With exactly one entry, the first key is the only address.
  			String selectedIP = usableIPs.keySet().iterator().next();
  			if ( caller.equals( Caller.travelerUtil ) ) {
  				if ( !ntsHostIpAddr.isEmpty() ) {
  					if ( ntsHostIpAddr.equals( selectedIP ) ) {
  						out.println( "\nNTS_HOST_IP_ADDR in notes.ini is configured to use the same address that" +
  								" would be selected which is " + selectedIP );
  					} else {
	  					out.println( "\nNTS_HOST_IP_ADDR in notes.ini is configured to use an" +
	  							" unrecognized address: " + ntsHostIpAddr );
 		  				out.println( "\nPlease remove that property from notes.ini so that Traveler" +
 		  						" will automatically use " + selectedIP );
  					}
	  			} else {
	  				out.println( "\nThe address that Traveler will use is " + selectedIP );
	  			}
  			} else {
  				// For callers other than travelerUtil this echoes the configured value as is, even
  				// when it is empty or differs from selectedIP.
  				out.println( "\nTraveler is using " + ntsHostIpAddr );
  			}
  		} else {
  			// Both branches print the same line; other callers print no heading here.
  			if ( caller.equals( Caller.travelerUtil ) ) {
  				if ( ntsHostIpAddr.isEmpty() ) {
  					out.println( "\nMultiple interfaces found!!!" );
  				} else {
  					out.println( "\nMultiple interfaces found!!!" );
  				}
  			}
  			boolean selectedFound = false;
  			boolean selectedUsable = false;
  			for ( String ip : usableIPs.keySet() ) {
  				// A match marks the configured address; its map value says whether it is reachable
  				// and up.
  				if ( ip.equals( ntsHostIpAddr ) ) {
  					selectedFound = true;
  					selectedUsable = usableIPs.get( ip );
  					out.println( "   " + ip + " (selected)" );
		      } else {
	        	out.println( "   " + ip );
	      	}
  			}
  			if ( selectedFound ) {
					out.println( "The selected interface is the one specified in notes.ini" +
							" with the NTS_HOST_IP_ADDR property." );
  				// An unreachable selection is only warned about; it is still reported as allowed.
  				if ( !selectedUsable ) {
  					out.println( "  Warning: The selected interface is reported as not reachable." +
  							"  Traveler will be allowed to start using this IP address, but you should" +
  							" verify network connectivity to the Traveler server." );
  				}
  			} else {
          // Reached when the configured value is empty or not among the usable addresses.
          if ( ntsHostIpAddr.isEmpty() ) {
  	      	out.println( "Please specify the correct address from the list above in notes.ini with the NTS_HOST_IP_ADDR property." );
	        } else {
  	      	out.println( "NTS_HOST_IP_ADDR in notes.ini is configured to use an unrecognized address: " + ntsHostIpAddr );
	      		out.println( "Please modify that value to specify the correct address from the list above." );
		      }
  			}
  		}
  	}

		// The returned map is the same whether or not a stream was given; printing does not change
		// it.
		return usableIPs;
	}
}
