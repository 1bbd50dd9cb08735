/*
 * Holds state a converter shares with its field handlers: the target contact, the device's
 * capability map ctcap, a handler table keyed by tag name, and a set of post-processors. Handled
 * tags are removed from ctcap, so the entries left name the fields still to clear.
 */
package com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync;

import com.pelrara.sync.TSS.Action.UpdateContact;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public abstract class AbstractXToElement
{
 
  public static final String CHARSET_PARAMETER  = "CHARSET";
  public static final String ENCODING_PARAMETER = "ENCODING";
  
  
  UpdateContact         contactObject   = null;
  Element               xmlElements     = null;
  Map<String, String >  ctcap           = null;
  
  private final Set<PostProcessor> needPostprocessing = Collections.synchronizedSet(new HashSet<PostProcessor>(25));      
  
  protected Map<Object, Object> propertyHandlers = Collections.synchronizedMap(new HashMap<Object, Object>(150));
  
  int activeSyncVersion = 25;
    
  protected boolean isSupportedNode(String nodeName)
  {
    // A null ctcap treats every node as supported; otherwise only keys not yet removed count.
    if (ctcap == null)
      return true;
    return ctcap.containsKey(nodeName);
  }
  
  protected void removeFromCTCAP(String nodeName)
  {
    if (null != ctcap) ctcap.remove(nodeName);
  }
  
  public void postprocess()
  {
    // Runs each registered post-processor once, in the unspecified iteration order of a HashSet.
    Iterator<PostProcessor> it = needPostprocessing.iterator();
    while (it.hasNext()) it.next().postProcess();
  }
  
  protected void addPostProcess(PostProcessor handler)
  {
    needPostprocessing.add(handler);
  }
  
  protected void removePostProcess(PostProcessor handler)
  {
    needPostprocessing.remove(handler);
  }
  
  protected interface PostProcessor
  {
    void postProcess();
  }
}
