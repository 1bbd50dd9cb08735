/*
 * Collects DTOs for one db name in insertion order and skips any whose record ID is already held.
 */
package com.pelrara.sync.TSS.SyncMLServer.tss;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SftDeletesHolder implements Serializable
{
	private static final long serialVersionUID = -2307292557213422779L;
	
	private final List<SftDelDTO> sftDels = new ArrayList <SftDelDTO> ();
	private final String db;
	
	public SftDeletesHolder(String db){
		this.db=db;
	}
	
	public void addSftDel(SftDelDTO aSftDel){
		// contains goes through SftDelDTO.equals, so the first DTO added for an ID is kept; each
		// add scans the whole list.
		if (!this.sftDels.contains(aSftDel)){
			this.sftDels.add(aSftDel);
		}		
	}
	
	/**
	 * Hands out the live list's iterator, so its remove changes the holder.
	 */
	public Iterator<SftDelDTO> iterator(){
		return sftDels.iterator();		
	}
	
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		// The db name goes on the first line, followed by one line per DTO.
		sb.append(db).append('\n');
		final Iterator<SftDelDTO> iter = this.sftDels.iterator();
		while( iter.hasNext() )
		{
			final SftDelDTO item = iter.next();
			sb.append( item.toString() ).append('\n');
		}
		return sb.toString();
	}
}
