package com.pelrara.sync.util;

import com.pelrara.sync.caf.SessionPrivacyInfo;

/**
 * An interface used by objects that require safe log data when containe object
 * is logged.
 * <p> classes that implement this interface must provide a <code>toString()</code>
 * implemenation that prints no MPI or other sensitive data.
 * <p>
 * for example a class of type
 * <p>
 * <pre>
 *      public class Something implements ISyncLogUserData
 *      {
 *          private String MPI;
 *          private String safeMPI;
 *          ...
 *      
 *          public String toString(SessionPrivacyInfo privacyInfo)
 *          {
 *              String output = "";
 *              
 *              if(  privacyInfo != null
 *                && privacyInfo.canDisplayPII )
 *              {
 *                  output = MPI;
 *              }
 *              else
 *              {
 *                  output = safeMPI;   
 *              }
 *              
 *              return(  output );
 *          }
 *              
 *      }
 * </pre>
 */
public interface ISyncLogUserData {

    /**
     * Create a <code> String </code> representation of this object which 
     * MAY NOT contain sensitive customer data (MPI) which is covered by  
     * PII Privacy Policies.
     * @param privacyInfo privacy settings deciding what may be shown
     * @return the representation of this object
     */
    String toString(SessionPrivacyInfo privacyInfo);

}
