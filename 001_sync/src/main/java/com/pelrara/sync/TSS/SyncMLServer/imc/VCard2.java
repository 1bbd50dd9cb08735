package com.pelrara.sync.TSS.SyncMLServer.imc;

/**
 * A vCard 2.1 object, as read and written by VParser.
 */
public class VCard2 extends DataObject
{
		/**
		 * 	Default constructor.
		 */
		public VCard2() {
				// VCard4 uses the same object name, VCARD; only the VERSION property tells the two
				// apart.
				super("VCARD");
				// A VERSION property is set at build time, so every new card carries 2.1; the
				// parser consumes the VERSION line it reads instead of adding a second one.
				setProperty(new VProperty(this, "VERSION", VERSION));
		}

		/**
		 * This is a compile-time constant, so the constructor above sees its value even though it
		 * is declared below.
		 */
		public static final String VERSION = "2.1";
}
