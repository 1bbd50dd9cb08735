package com.pelrara.sync.TSS.SyncMLServer.imc;

/**
 * A vNote (BEGIN:VNOTE) object, as read and written by VParser.
 */
public class VNote extends DataObject
{
		/**
		 * 	Default constructor.
		 */
		public VNote() {
				super("VNOTE");
				// Every new vNote already carries a VERSION property of 1.1.
				setProperty(new VProperty(this, "VERSION", VERSION));
		}

		public static final String VERSION = "1.1";
}
