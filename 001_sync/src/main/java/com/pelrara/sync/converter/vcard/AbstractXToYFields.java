package com.pelrara.sync.converter.vcard;

import com.pelrara.sync.TSS.Action.UpdateContact;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Super class for XToYFields classes.
 *
 **/
abstract public class AbstractXToYFields
{

    // Parameter names for vCard content:
    public static final String CHARSET_PARAMETER  = "CHARSET";
    public static final String ENCODING_PARAMETER = "ENCODING";

    // Storage for miscillaneous SyncML and unmapped fields.
    public static final String X_SYNCMLREF = "X-SYNCMLREF";

    // Storage for i18n data from cardav.
    //
    public static final String X_STARFISH_ENUM = "X-STARFISH-ENUM";    

 	protected interface PostProcessor
    {
        void postProcess();
    }

    /**
     * SCA Object being processed
     */
    UpdateContact contactObject =  null;
    VCardMaker    maker         =  null;

	/**
	 * Contact Capability Map from the DataStoreCapability in the SyncML object.
	 */
	Map<String, String>  ctcap        = null;

    /**
     * Used to record fields that need to be post processed.
     */
    private final Set<PostProcessor> needPostprocessing = Collections.synchronizedSet( new HashSet<PostProcessor>(25));
    protected Map<Object, Object> propertyHandlers = Collections.synchronizedMap(new HashMap<Object, Object>(150));

    public int otherEmailAddresses = 0;
    
    /**
     * Walks nested maps one key per level, e.g. {"TEL","TYPE"} reads ctcap["TEL"]["TYPE"]. Any key
     * but the last must lead to a Map, otherwise null is returned. A null ctcap or an empty key
     * array also gives null.
     */
    protected Object getCTCAPValue( String [] keys )
    {
    	Map<String, String> ctNode = ctcap;
    	Object value = null;
    	for( int i = 0; i < keys.length && ctNode != null; i++ )
    	{
            value = ctNode.get( keys[i] );

            if( i < keys.length - 1 && !(value instanceof Map<?, ?>) )
            {
            	return( null );
            }

            if( i < keys.length - 1 )
            {
                // Unchecked cast; the instanceof test above only proves that value is some Map.
                ctNode = (Map<String, String>)value;
            }
    	}
    	
    	return( value );
    }
    
    protected Object getCTCAPValue( String key )
    {
    	if( ctcap == null )
    	{
    		return( null );
    	}
    	
    	return( ctcap.get( key ) );
    }
    
    /**
     * Handlers run in hash-set order, not the order they were added, and each handler runs once
     * however often it was added.
     */
    public void postprocess()
    {
        // Finally, process any fields that had to be saved off until the end
        Iterator<PostProcessor> it = needPostprocessing.iterator();
        // The set is synchronized, but iterating it is not; adding or removing during this loop
        // may throw ConcurrentModificationException.
        while (it.hasNext())
        {
			it.next().postProcess();
		}        
    }

    /**
     * Add the fields that need post-processed.
     * @param handler
     */
    protected void addPostProcess(PostProcessor handler)
    {
        needPostprocessing.add(handler);
    }
    /**
     * Remove the contact field handlers from the post processing list.
     * @param handler
     */
    protected void removePostProcess(PostProcessor handler)
    {
        this.needPostprocessing.remove(handler);
    }

    
}
