package com.pelrara.sync.TSS.SyncMLServer.imc;

/**
 *	Object representing a vCalendar Entities
 */
public class VCalEntity extends CalEntity
{

		/** vCalendar Entity Constructor */
		public VCalEntity(final VCal container, final String componentName) {
				super(container, componentName);
		}

		/**
		 *	Get the vCal that contains this entity
		 * 
		 * @return the containing vCal
		 */
		public VCal getVCal() {
				// The cast holds because the constructor accepts only a VCal container.
				return ((VCal) getContainer());
		}

}
