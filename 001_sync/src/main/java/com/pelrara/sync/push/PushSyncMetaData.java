package com.pelrara.sync.push;

/**
 * What an Exchange ActiveSync device last synchronized for one collection: the sync key the server
 * handed out and the filter type (age limit) the device asked for. Kept on the Listener per
 * collection ID so that a Sync with Wait can tell, without running a sync, whether the keys the
 * device sends are the current ones.
 */
public final class PushSyncMetaData
{
	/** The last sync key handed to the device for the collection. */
	public final String syncKey;

	/** The first FilterType of the collection's Options, or null when the device sent none. */
	public final String filterType;

	public PushSyncMetaData(final String syncKey, final String filterType)
	{
		// No copy or check is needed: both fields are final Strings, so an instance never changes
		// once built.
		this.syncKey = syncKey;
		this.filterType = filterType;
	}

	/**
	 * Two values are equal when both the sync key and the filter type are equal (null equals
	 * null), so storing an unchanged value again is recognised and skipped.
	 */
	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof PushSyncMetaData))
			return false;
		final PushSyncMetaData other = (PushSyncMetaData) obj;
		return (null == syncKey ? null == other.syncKey : syncKey.equals(other.syncKey))
				&& (null == filterType ? null == other.filterType : filterType.equals(other.filterType));
	}

	@Override
	public int hashCode()
	{
		// Uses the same two fields as equals, so equal values hash alike; a null field counts as
		// 0.
		return 31 * (null == syncKey ? 0 : syncKey.hashCode()) + (null == filterType ? 0 : filterType.hashCode());
	}

	@Override
	public String toString()
	{
		return "{syncKey=" + syncKey + ", filterType=" + filterType + "}";
	}
}
