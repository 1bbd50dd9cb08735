package com.pelrara.sync.TSS.SyncMLServer.imc;

/**
 *	Object representing a vEvent
 */
public class VEvent extends VCalEntity
{
		/** Constructor */
		public VEvent(final VCal vCal) {
				// The component name is fixed, so VCal.getVEvents finds this entity by its type.
				super(vCal, "VEVENT");
		}

}
