/*
 * An insertion-ordered map with a size cap: after a put, if it holds more than maxSize entries,
 * the oldest entry is dropped. With maxSize 2, adding a third key evicts the first.
 */
package com.pelrara.sync.caf.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LimitedLinkedHashMap<K,V> extends LinkedHashMap<K,V> {

	private static final long serialVersionUID = 7569929264820289197L;

	private final int maxEntries;
	
	public LimitedLinkedHashMap(int initSize, int maxSize){
		super(initSize);
		maxEntries = maxSize;
	}
	
	@Override
	public boolean removeEldestEntry(Map.Entry<K,V> eldest){				
		return size() > maxEntries;		
	}
	
}
