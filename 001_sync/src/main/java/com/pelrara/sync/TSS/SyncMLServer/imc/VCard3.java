/*
 * Defines a VCARD data object whose constructor presets its VERSION property to 3.0.
 */
package com.pelrara.sync.TSS.SyncMLServer.imc;

public class VCard3 extends DataObject
{
		/**
		 * 	Default constructor.
		 */
		public VCard3() {
				super("VCARD");
				setProperty(new IProperty(this, "VERSION", VERSION));
		}

		public static final String VERSION = "3.0";
}
