package com.pelrara.sync.TSS.SyncMLServer.imc;

/**
 * A vBookmark (BEGIN:VBKM) object, as read and written by VParser.
 */
public class VBookmark extends DataObject
{
		/**
		 * 	Default constructor.
		 */
		public VBookmark() {
				super("VBKM");
				// Every new vBookmark already carries a VERSION property of 1.0.
				setProperty(new VProperty(this, "VERSION", VERSION));
		}

		public static final String VERSION = "1.0";
}
