/*
 * Carries a device record ID and a version, plus a mutable flag for the next session. Identity
 * rests on the record ID alone, so equals and hashCode ignore the version and the flag.
 */
package com.pelrara.sync.TSS.SyncMLServer.tss;

import java.io.Serializable;

public final class SftDelDTO implements Serializable
{
	private static final long serialVersionUID = -6691043692470719816L;
	
	private final String deviceRecordID;
	private final String version;
	private boolean markedForNextSession = false;
	
	/**
	 * An instance built this way has a null ID, and calling its equals or hashCode throws
	 * NullPointerException.
	 */
	public SftDelDTO(){
		this.deviceRecordID=null;
		this.version=null;
	}
	
	public SftDelDTO( String aDeviceRecordID, String aVersion, boolean aMark )
	{
		this.deviceRecordID = aDeviceRecordID;
		this.version = aVersion;
		this.markedForNextSession = aMark;
	}
	
	public void setMarkedForNextSession( boolean markedForNextSession )
	{
		this.markedForNextSession = markedForNextSession;
	}

	public boolean isMarkedForNextSession()
	{
		return this.markedForNextSession;
	}

	public String getVersion()
	{
		return this.version;
	}

	public String getDeviceRecordID()
	{
		return this.deviceRecordID;
	}
	
	@Override
	public boolean equals( Object anObj )
	{
		// Two DTOs with the same ID but different versions count as equal, which is what lets
		// SftDeletesHolder drop duplicates.
		if( anObj instanceof SftDelDTO )
			return this.deviceRecordID.equals( ((SftDelDTO)anObj).deviceRecordID );
		return false;
	}
	
	@Override
	public int hashCode()
	{
		return this.deviceRecordID.hashCode();
	}
	
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		// Builds a string such as SftDelDTO:rec1:2:false.
		sb.append("SftDelDTO:");//$NON-NLS-1$
		sb.append( this.deviceRecordID );sb.append( ':' );
		sb.append( this.version );sb.append( ':' );
		sb.append( this.markedForNextSession );
		return sb.toString();
	}
	
}
