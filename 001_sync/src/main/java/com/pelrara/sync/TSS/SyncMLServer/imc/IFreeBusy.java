package com.pelrara.sync.TSS.SyncMLServer.imc;

/* ------------------------ ical/vfreebusy ------------------------ */

public class IFreeBusy extends ICalEntity {
	/**
	 * The name "VFREEBUSY" is used as both the BEGIN and END marker when writing.
	 */
	public IFreeBusy(ICal ical) {
		// All behaviour comes from ICalEntity; this class only fixes the component name.
		super(ical, "VFREEBUSY");
	}
}
