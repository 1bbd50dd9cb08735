package com.pelrara.sync.TSS.SyncMLServer.imc;

/**
 * A vCard 4.0 object, as read and written by IParserv4 and IParserv4_old.
 */
public class VCard4 extends DataObject
{
		/**
		 * 	Default constructor.
		 */
		public VCard4() {
				// Same object name as VCard2; the VERSION value of 4.0 is what tells the two
				// apart.
				super("VCARD");
				// A VERSION property is set at build time, so every new card carries 4.0.
				setProperty(new IProperty(this, "VERSION", VERSION));
		}

		public static final String VERSION = "4.0";
}
