/*
 * Abstract, Cloneable set of public fields for one listener row, with a multi-line toString and a
 * copy helper.
 */
package com.pelrara.sync.db;

public abstract class ListenerResultSet implements Cloneable
{
	public long serverId;
	public long tsAccountId;
	public long tsDeviceId;
	public String smsAddress;
	public short notificationType;
	public byte[] changeFlags;
	public long offlineTime;
	public int lastOptimalInterval;
	public long seq;
	public String appsToSync;
	public int firstRuns;
	public short manufacturerProviderId;
	public String manufacturerAddress;
	public String clientUUID;
	public short protocolVersion;

	@Override
	public String toString()
	{
		// serverId and seq are left out, and changeFlags prints as the array's identity string
		// rather than its bytes.
		return "tsAccountId=" + tsAccountId +
				"\ntsDeviceId=" + tsDeviceId +
				"\nsmsAddress=" + smsAddress +
				"\nnotificationType=" + notificationType +
				"\nchangeFlags=" + changeFlags +
				"\nofflineTime=" + offlineTime +
				"\nlastOptimalInterval=" + lastOptimalInterval +
				"\nappsToSync=" + appsToSync +
				"\nfirstRuns=" + firstRuns +
				"\nmanufacturerProviderId=" + manufacturerProviderId +
				"\nmanufacturerAddress=" + manufacturerAddress +
				"\nclientUUID=" + clientUUID +
				"\nprotocolVersion=" + protocolVersion;
	}

	public ListenerResultSet copy() {
		try {
			// Relies on clone(); under Object.clone each field is copied as is, so the copy shares
			// the changeFlags array, and null is returned if cloning throws.
			return (ListenerResultSet) this.clone();
		}
		catch (CloneNotSupportedException e) {
			return null;
		}
	}
}
