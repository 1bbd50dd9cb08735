/*
 * Turns the vCard properties sent by one family of devices into numbered contact fields on an
 * UpdateContact. The constructor maps each property name to a handler, and each handler's
 * set(Property) writes values through the inherited setters. Many handlers remove themselves from
 * propertyHandlers after their first use, so later copies of that property get no handler.
 * Handlers record what they saw in the has* flags and in speedDialCount. postprocess then runs the
 * parent's post-processing, moves Other and Fax phones into empty Work slots, and blanks every
 * field no property filled.
 */
package com.pelrara.sync.converter.vcard;

import com.pelrara.sync.TSS.Action.UpdateContact;
import com.pelrara.sync.TSS.SyncMLServer.imc.Parameter;
import com.pelrara.sync.TSS.SyncMLServer.imc.Property;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.logging.XLog;

import java.util.Map;

public class NokiaVCardToActionFields extends EscapedVCardToActionFields {
	
	protected NokiaVCardToActionFields(UpdateContact _contactObject, VCardMaker _maker, Map<String, String> _ctcap, DeviceType deviceType) {
		super(_contactObject, _maker, _ctcap);
		
		addHandler("TEL",   new NokiaTelephone());
		addHandler("EMAIL",   new NokiaEmail());
		// Without DEPT support, the ORG handler keeps only the first structured part. DEPT support
		// is taken from the CTCAP map or from the device being an Apple SyncML device.
		addHandler("ORG",   new NokiaOrganization(getCTCAPValue("DEPT") != null || deviceType.isAppleSyncMLDevice()));
		addHandler("BDAY",   new NokiaBirthday(  ));
		addHandler(NokiaNickname.PROPERTY_ID,   new NokiaNickname(  ));
		addHandler(NokiaSIP.PROPERTY_ID,   new NokiaSIP(  ));
		addHandler("PHOTO",   new NokiaPhoto(  ));
		addHandler("TITLE",   new NokiaTitle(  ));
		addHandler("ADR",   new NokiaAddress(  ));
		addHandler("TITLE",    new NokiaTitle(  ));
		addHandler("SOUND",    new NokiaSoundAudio(  ));
		addHandler("URL",   new NokiaWebPage(  ));
		addHandler("UID",   new NokiaUID(  ));
		
		addHandler(Spouse.PROPERTY_ID,   new Spouse());
		addHandler(Children.PROPERTY_ID,   new Children());
		addHandler(AssistantName.PROPERTY_ID,   new AssistantName());
		addHandler(AssistantPhone.PROPERTY_ID,   new AssistantPhone());
		addHandler(NokiaAnniversary.PROPERTY_ID,   new NokiaAnniversary());
		addHandler(NokiaSpeedDial.PROPERTY_ID,   new NokiaSpeedDial());
		
		// Apple vCard 4 content carries group elements (KIND, MEMBER).
		if ( deviceType.isAppleSyncMLDevice() && _maker.getVersion() == 4) {
			addHandler("KIND",   new Kind()); //$NON-NLS-1$
			// The inherited FN handler is removed so that FN on this content goes to Group
			// instead.
			removeHandler("FN");
			addHandler("MEMBER",   new Member()); //$NON-NLS-1$
			addHandler("FN",   new Group()); //$NON-NLS-1$
			addHandler("X-DESCRIPTION",  new Description()); //$NON-NLS-1$
			
			// X-SIP gets no handler on Apple vCard 4 or vCard 3 content, so NokiaSIP never sees
			// those properties.
			removeHandler(NokiaSIP.PROPERTY_ID);
		}
		
		if ( deviceType.isAppleSyncMLDevice() && _maker.getVersion() == 3 ) {
			removeHandler(NokiaSIP.PROPERTY_ID);
		}
	}

	/**
	 * Field ids for up to three speed dials, filled in arrival order: speedDialCount indexes this
	 * array.
	 */
	final int[] SpeedDials = { -37, -42, -51 };
	
	protected class NokiaSpeedDial implements IVCardFieldHandler 
	{
		public static final String PROPERTY_ID = "X-IBM-SPEEDDIAL";

		@Override
		public boolean set(Property prop) 
		{
			String charset = prop.getSimpleParameter("CHARSET");
			String encoding = prop.getSimpleParameter("ENCODING");

			String value = prop.getValue();

			Parameter []numbers = prop.getParameters("NUM");

			if (numbers != null && numbers.length > 0)
			{
				// Only the first NUM parameter is used, joined to the value with a semicolon; for
				// example NUM=2 and value 555 give 2;555. A property with no NUM is accepted but
				// stores nothing and does not advance the count.
				setNameValuePair(SpeedDials[speedDialCount], new RawValue(numbers[0].getValue() + ";" + value), charset, encoding);
				speedDialCount++;
				
				// Removing the handler after the third entry keeps speedDialCount from indexing
				// past the end of SpeedDials.
				if (speedDialCount >= SpeedDials.length)
				{
					propertyHandlers.remove(NokiaSpeedDial.PROPERTY_ID);
				}
			}
			return true;
		}
	}
	//------------------------------------------------------------------------------------
	protected class NokiaAnniversary implements IVCardFieldHandler 
	{
		public static final String PROPERTY_ID = "X-ANNIVERSARY";

		@Override
		public boolean set(Property prop) 
		{
			String charset = prop.getSimpleParameter("CHARSET");
			String encoding = prop.getSimpleParameter("ENCODING");

			String value = prop.getValue();
			// The anniversary date goes through VCardUtils.convertDate before it is stored in
			// field -48.
			setNameValuePair(-48, new RawValue(VCardUtils.convertDate(value)), charset, encoding);

			// only once
			propertyHandlers.remove(NokiaAnniversary.PROPERTY_ID);
			return true;
		}
	}
	
	/**
	 * Holds one row of slot field ids per email type, indexed by the counts[type] reference. Row 1
	 * has two slots and row 4 has none. convertType sends types 0 and 4 to rows 1 to 3 before this
	 * table is read.
	 */
	public static final int [][] NOKIA_EMAIL_TYPE_TO_SCA = new int[][]
	{
		{-121},
		{-5, -44},
		{-39},
		{-117},
		new int[0]
	};
	
	protected class NokiaEmail extends VCardToActionFields.Email
	{
		private boolean hasPref = false;
		
		protected NokiaEmail()
		{
			super();
		}

		@Override
		public boolean set(Property prop)
		{
			// Tells postprocess not to blank the default email slots.
			hasEmail = true;

			int type = getType(prop);

			String value = prop.getValue();

			// The normalised address is written back into the property, so setPlainMultipleValue
			// and the PREF handling below read the converted value.
			value = StringUtil.cldDAddressToNormal(value);

			prop.setValue(value);

			// convert type to default
			type = convertType(type);

			// The post-increment makes ref the slot index for this address within its type row, so
			// the second work address lands in slot 1.
			int ref = counts[type]++;

			setPlainMultipleValue(type, prop, ref, NOKIA_EMAIL_TYPE_TO_SCA, Constants.EMAIL_TYPE_TO_STR);
			// Registers this handler so postProcess runs once all properties have been read.
			addPostProcess(this);

			// An address with PREF goes to field -118. Otherwise the first address without PREF is
			// remembered so postProcess can fill -118 when no PREF appears.
			if (prop.getSimpleParameter("PREF") != null)
			{
				setSimpleStringValuePair(-118, prop);
				hasPref = true;
			}
			else if (firstProp == null)
			{
				firstProp = prop;
			}
			return true;
		}

		private int convertType(int type)
		{
			// Type 4 is handled exactly like untyped (0) mail.
			if (type == 4) type = 0;
			// The search takes the first of types 1 to 3 whose count is below its slot count.
			// Example: counts[1]=2 fills both type-1 slots, so with counts[2]=0 the result is 2.
			// When all three types are full, type 1 is returned.
			if (type == 0) 
			{
				// take the first type that still has a free slot
				for (int i = 1; i < 4; i++)
				{
					if (counts[i] < NOKIA_EMAIL_TYPE_TO_SCA[i].length) 
					{
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLexiting("com.pelrara.sync.converter.vcard", "NokiaVCardToActionFields$NokiaEmail", "convertType", 212, 0, i);
						return i;
					}
				}
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLexiting("com.pelrara.sync.converter.vcard", "NokiaVCardToActionFields$NokiaEmail", "convertType", 217, 0, "Default", 1);
				return 1;
			}
			return type;
		}

		@Override
		public void postProcess()
		{
			// Only when no address carried PREF is the first plain address copied into -118.
			if (!hasPref && firstProp != null) setSimpleStringValuePair(-118, firstProp);


			// Types 1 to 3 are blanked here; for type 1 with one email, slot 1 is blanked
			// and slot 0 kept.
			for (int j = 1; j < 4; j++) 
			{
				int max = counts[j];
				// Slots from counts[j] to the end of row j are blanked. For example, type 2 with
				// no addresses blanks its single slot 0.
				if (max < NOKIA_EMAIL_TYPE_TO_SCA[j].length) 
				{
					for (int i = max; i < NOKIA_EMAIL_TYPE_TO_SCA[j].length; i++)
					{
						setBlankValue(j, i, NOKIA_EMAIL_TYPE_TO_SCA, Constants.EMAIL_TYPE_TO_STR);
					}
				}
			}
		}
	}
	
	
	//------------------------------------------------------------------------------------
	// Telephones
	//------------------------------------------------------------------------------------
	protected class NokiaTelephone extends VCardToActionFields.Telephone
	{	
		protected NokiaTelephone()
		{
			super();
		}
		
		@Override
		public boolean set(Property prop) 
		{
			// The flags set here let postprocess skip blanking filled phone fields and decide
			// whether to move Other or Fax.
			int telType = getType(prop);
			
			switch( telType ){
				case( 3 ):			// TYPE=CELL
					hasTelCell = true;
					break;
				case( 11 ):			// TYPE=FAX
					hasTelFax = true;
					break;
				case( 2 ):			// TYPE=HOME
					hasTelHome = true;
					break;
				case( 9 ):			// TYPE=HOMEFAX
					hasTelHomeFax = true;
					break;
				case( 0 ):			// TYPE=OTHER
					hasTelOther = true;
					break;
				case( 6 ):			// TYPE=PAGER
					hasTelPager = true;
					break;
				case( 1 ):			// TYPE=WORK
					hasTelWork = true;
					break;
				case( 8 ):			// TYPE=WORKFAX
					hasTelWorkFax = true;
					break;
			}
				
			// a preferred number is also stored in its own field
			if (prop.getSimpleParameter("PREF") != null)
				setSimpleStringValuePair(-26, prop);

			return super.set(prop) ;
		}
	}
	
	
	//------------------------------------------------------------------------------------
	// Organization
	//------------------------------------------------------------------------------------
	protected class NokiaOrganization extends VCardToActionFields.Organization
	{
		private final boolean supportsDept;
		public NokiaOrganization(boolean b) 
		{
			super();
			supportsDept = b;
		}
		@Override
		public boolean set(Property prop)
		{
			// With DEPT support the parent handler parses the full structure, and the handler
			// stays registered for further ORG properties.
			if (supportsDept) {
				hasCompany = super.set(prop);
				return hasCompany;
			}
			String charset = prop.getSimpleParameter("CHARSET");
			String encoding = prop.getSimpleParameter("ENCODING");

			// Without DEPT support only parts[0] is kept, and the handler is removed so later ORG
			// properties are not handled. With null or empty parts, false is returned and the
			// handler stays registered.
			String[] parts = maker.getStructuredParts(prop.getValue());
			if (parts != null && parts.length != 0)
			{
				setNameValuePair(-4, new RawValue(parts[0]), charset, encoding);
				hasCompany = true;
				propertyHandlers.remove("ORG");

				return true;
			}
			return false;
		}
	}

	//------------------------------------------------------------------------------------
	// Birthday
	//------------------------------------------------------------------------------------

	protected class NokiaBirthday extends VCardToActionFields.Birthday
	{
		protected NokiaBirthday()
		{
			super();
		}

		@Override
		public boolean set(Property prop)
		{
			hasBirthday = true;
			return super.set(prop);
		}
	}

	//------------------------------------------------------------------------------------
	// X-EPOCSECONDNAME can occur twice
	//------------------------------------------------------------------------------------
	protected class NokiaNickname extends VCardToActionFields.VCardFieldHandler 
	{
		public static final String PROPERTY_ID = "X-EPOCSECONDNAME";
		protected int count = 0; // a counter to see this is the first or the second occurrence
		protected NokiaNickname()
		{
			super();
		}

		@Override
		public boolean set(Property prop)
		{
			// without a reference number, occurrences are taken in the order they come
			int ref = getRefrenceNumber(prop);
			// A missing or zero reference number takes the next counter value instead. For
			// example, two X-EPOCSECONDNAME properties without references become 0 and then 1. An
			// explicit reference of 1 does not advance the counter.
			if (ref <= 0) ref = this.count++;

			switch (ref)
			{
			case 0:
				setSimpleStringValuePair(-53, prop);
				break;
			case 1:
				setSimpleStringValuePair(-58, prop);

				// only once
				propertyHandlers.remove(NokiaNickname.PROPERTY_ID);
				break;
			default:
				// References above 1 are refused, and the handler stays registered.
				return false;
			}

			return true;
		}
	}
	//------------------------------------------------------------------------------------
	// X-SIP: push to talk, share view, VoIP or plain IP phone
	//------------------------------------------------------------------------------------
	protected class NokiaSIP extends VCardToActionFields.VCardFieldHandler 
	{	
		public static final String PROPERTY_ID = "X-SIP";
		private static final String PUSH_TO_TALK_PARAM = "POC";
		private static final String SHAREVIEW_PARAM = "SWIS";
		private static final String VOIP_PARAM = "VOIP";

		protected int count = 1;

		protected NokiaSIP()
		{
			super();
		}

		@Override
		public boolean set(Property prop)
		{
			// Parameters are tested in the order POC, SWIS, VOIP, so a property carrying several
			// of them is stored only under the first that matches.
			if (null != prop.getParameters(PUSH_TO_TALK_PARAM)) {
				setSimpleStringValuePair(-187, prop);
				return true;
			}
			if (null != prop.getParameters(SHAREVIEW_PARAM)) {
				setSimpleStringValuePair(-132, prop);
				return true;
			}
			if (null != prop.getParameters(VOIP_PARAM)) {
				setSimpleStringValuePair(-148, prop);
				return true;
			}
			// Field -212 is filled only when the property has no parameters at all. A property
			// whose parameters are all other names returns false.
			if (null == prop.getParameters()) {
				setSimpleStringValuePair(-212, prop);
				return true;
			}
			return false;
		}
	}

	//------------------------------------------------------------------------------------
	// Photos
	//------------------------------------------------------------------------------------
	protected class NokiaPhoto extends VCardToActionFields.Photo
	{

		protected NokiaPhoto()
		{
			super();
		}
		
		@Override
		public boolean set(Property prop)
		{
			hasPhoto = true;
			
			return super.set(prop);
		}
	}

	//------------------------------------------------------------------------------------
	// Addresses
	// TYPE =(Other, Work, Home, Postal)
	//------------------------------------------------------------------------------------
	protected class NokiaAddress extends VCardToActionFields.Address
	{
		protected NokiaAddress()
		{
			super();
		}

		@Override
		public boolean set(Property prop)
		{
			
			// The address type flags decide which of the four address field groups postprocess
			// leaves alone.
			int adrType = getType(prop);

			switch( adrType ){
				case( 0 ):		// TYPE=Other
					hasAddress = true;
					break;
				case( 1 ):		// TYPE=Work
					hasWorkAddress = true;
					break;
				case( 2 ):		// TYPE=Home
					hasHomeAddress  = true;
					break;
				case( 3 ):		// TYPE=Postal
					hasPostalAddress = true;
					break;
			}
			
			return super.set(prop);
		}
	}

	//------------------------------------------------------------------------------------
	// Title
	//------------------------------------------------------------------------------------
	protected class NokiaTitle extends VCardToActionFields.Title
	{
		protected NokiaTitle()
		{
			super();
		}
		
		@Override
		public boolean set(Property prop)
		{
			hasTitle = true;
			
			return super.set(prop);
		}
	}

	//------------------------------------------------------------------------------------
	// Sound Audio
	//------------------------------------------------------------------------------------

	protected class NokiaSoundAudio extends VCardToActionFields.SoundAudio
	{	
		protected NokiaSoundAudio()
		{
			super();
		}
	
		@Override
		public boolean set(Property prop)
		{	
			hasAudio = true;
			
			return super.set(prop);
		}
	}
	
	//------------------------------------------------------------------------------------
	// WebPage
	//------------------------------------------------------------------------------------
	

	protected class NokiaWebPage extends VCardToActionFields.WebPage 
	{
		protected NokiaWebPage()
		{
			super();
		}

		@Override
		public boolean set(Property prop)
		{
			// Types other than home, work and other set no flag, so postprocess still blanks all
			// three web fields.
			int type = getType(prop);

			switch( type ){
				case( Constants.WEB_HOME ):		// home page
					hasWebHomePage = true;
					break;
				case( Constants.WEB_WORK ):		// work page
					hasWebWorkPage  = true;
					break;
				case( Constants.WEB_OTHER ):		// web page
					hasWebPage = true;
					break;
			}

			return super.set(prop);
		}
	}
	
	//------------------------------------------------------------------------------------
	// UIDs
	//------------------------------------------------------------------------------------
	protected class NokiaUID extends VCardToActionFields.UID
	{
		protected NokiaUID()
		{
			super();
		}
		
		@Override
		public boolean set(Property prop)
		{
			hasUID = true;
			
			return super.set(prop);
		}
	}

	//TYPE = ASSISTANT
	//------------------------------------------------------------------------------------
	protected class AssistantName implements IVCardFieldHandler
	{
		public static final String PROPERTY_ID = "X-ASSISTANT";

		@Override
		public boolean set(Property prop) 
		{
			// Only the first X-ASSISTANT is kept, because the handler removes itself right after
			// storing it.
			setSimpleStringValuePair(-128, prop);
			// only once
			propertyHandlers.remove(AssistantName.PROPERTY_ID);
			return true;
		}
	}

	//------------------------------------------------------------------------------------

	protected class AssistantPhone implements IVCardFieldHandler
	{
		public static final String PROPERTY_ID = "X-ASSISTANT-TEL";

		@Override
		public boolean set(Property prop) 
		{
			setSimpleStringValuePair(-130, prop);

			// only once
			propertyHandlers.remove(AssistantPhone.PROPERTY_ID);
			return true;
		}
	}
	
	//------------------------------------------------------------------------------------

	protected class Children implements IVCardFieldHandler
	{
		public static final String PROPERTY_ID = "X-CHILDREN";

		@Override
		public boolean set(Property prop) 
		{
			setSimpleStringValuePair(-33, prop);

			// only once
			propertyHandlers.remove(Children.PROPERTY_ID);
			return true;
		}
	}

	//------------------------------------------------------------------------------------

	protected class Spouse implements IVCardFieldHandler
	{
		public static final String PROPERTY_ID = "X-SPOUSE";

		@Override
		public boolean set(Property prop) 
		{
			setSimpleStringValuePair(-31, prop);

			// only once
			propertyHandlers.remove(Spouse.PROPERTY_ID);
			return true;
		}
	}
	//--------------------------------------------------------------------------
	//-------------------------------------------------------------------
	// Flags telling which kinds of properties are present
	protected boolean hasEmail = false;
	protected boolean hasBirthday = false;
	protected boolean hasPhoto = false;

	protected boolean hasAddress = false;
	protected boolean hasWorkAddress = false;
	protected boolean hasHomeAddress = false;
	protected boolean hasPostalAddress = false;
	//-----------------------------------------------
	protected boolean hasTelWork = false;
	protected boolean hasTelHome = false;
	protected boolean hasTelCell = false;
	protected boolean hasTelPager = false;
	protected boolean hasTelWorkFax = false;
	protected boolean hasTelHomeFax = false;
	protected boolean hasTelOther = false;
	protected boolean hasTelFax = false;
	//-----------------------------------------------
	protected boolean hasTitle = false;
	protected boolean hasCompany = false;
		
	protected boolean hasAudio = false;
	protected boolean hasWebPage = false;
	protected boolean hasWebHomePage = false;
	protected boolean hasWebWorkPage = false;
	protected boolean hasUID = false;
	/**
	 * Counts the speed dials stored so far. It indexes SpeedDials in NokiaSpeedDial and sets how
	 * many speed dial fields postprocess blanks.
	 */
	protected int speedDialCount = 0;
	//--------------------------------------------------------------------------

	private void moveOthersIfNeeded() {
		// Only the row found first for the Other field id is relabelled as the Work field. The
		// flags are swapped so postprocess blanks Other rather than the moved Work entry. When no
		// row is found, the flags stay as they were.
		if (hasTelOther && !hasTelWork) {
			int row = contactObject.findFieldRow( Constants.TEL_TYPE_TO_SCA[ 0 ][0] );
		
			if( row >= 0 ){
				contactObject.setFieldRow( row, Constants.TEL_TYPE_TO_SCA[1][0] );		// Move this position to WorkPhone position
				hasTelWork = true;
				hasTelOther = false;
			}
		}
		
		// A plain fax is moved to the Work fax field the same way, but only when no Work fax was
		// seen.
		if (hasTelFax && !hasTelWorkFax) {
			int row = contactObject.findFieldRow( Constants.TEL_TYPE_TO_SCA[ 11 ][0] );
			
			if( row >= 0 ){
				contactObject.setFieldRow( row, Constants.TEL_TYPE_TO_SCA[8][0] );	// Move this position to WorkFax position
				hasTelWorkFax = true;
				hasTelFax  = false;
			}
		}
	}

	@Override
	public void postprocess() 
	{
		super.postprocess();

		// This must run before the blanking below, because blanking reads the flags that the move
		// changes.
		moveOthersIfNeeded();

		if (!hasEmail) 
		{
			// With no email at all, slots 0 to 2 of type 0 and slot 0 of type 4 in
			// Constants.EMAIL_TYPE_TO_SCA are blanked. This is the shared table, not
			// NOKIA_EMAIL_TYPE_TO_SCA.
			setBlankValue(0, 0, Constants.EMAIL_TYPE_TO_SCA, Constants.EMAIL_TYPE_TO_STR);
			setBlankValue(0, 1, Constants.EMAIL_TYPE_TO_SCA, Constants.EMAIL_TYPE_TO_STR);
			setBlankValue(0, 2, Constants.EMAIL_TYPE_TO_SCA, Constants.EMAIL_TYPE_TO_STR);
			setBlankValue(4, 0, Constants.EMAIL_TYPE_TO_SCA, Constants.EMAIL_TYPE_TO_STR);

			
		}
		if (!hasBirthday) setBlankValue(-32);
		if (!hasPhoto) setBlankValue(-55);
		
		// home address
		if (!hasHomeAddress ){
			setBlankValue(-21);
			setBlankValue(-20 );
			setBlankValue(-19 );
			setBlankValue(-22 );
			setBlankValue(-23 );
			setBlankValue(-24);
			setBlankValue(-25);
		}
		
		// work address
		if (!hasWorkAddress) {
			setBlankValue(-14);
			setBlankValue(-13);
			setBlankValue(-12);
			setBlankValue(-15);
			setBlankValue(-16 );
			setBlankValue(-17 );
			setBlankValue(-18 );
		}
		
		
		// postal address
		if (!hasPostalAddress) {
			setBlankValue(-112);
			setBlankValue(-111);
			setBlankValue(-110);
			setBlankValue(-113);
			setBlankValue(-114);
			setBlankValue(-115 );
			setBlankValue(-116);
		}
			
		// other address
		if (!hasAddress) {
			setBlankValue(-103);
			setBlankValue(-102);
			setBlankValue(-101 );
			setBlankValue(-104 );
			setBlankValue(-105);
			setBlankValue(-106 );
			setBlankValue(-107 );
		}
		if (!hasTelWork) setBlankValue(-6);
		if (!hasTelHome) setBlankValue(-7);
		if (!hasTelCell) setBlankValue(-56);
		if (!hasTelPager) setBlankValue(-10);
		if (!hasTelWorkFax) setBlankValue(-27 );
		
		if (!hasTelHomeFax) setBlankValue(-28 );
		if (!hasTelFax) setBlankValue(-108 );
		if (!hasTelOther) setBlankValue(Constants.TEL_TYPE_TO_SCA[0][0]);

		if (!hasTitle)	setBlankValue(-47);
		if (!hasCompany) setBlankValue(-4);
		if (!hasAudio) setBlankValue(-126);
		if (!hasWebPage) setBlankValue(Constants.WEB_OTHER );
		if (!hasWebHomePage) setBlankValue(Constants.WEB_HOME);
		if (!hasWebWorkPage) setBlankValue(Constants.WEB_WORK);
		if (!hasUID) setBlankValue(-265);
		
		// Only the speed dial fields beyond those stored are blanked. For example, speedDialCount
		// 1 blanks SpeedDials[1] and SpeedDials[2].
		if (this.speedDialCount < 1) setBlankValue(SpeedDials[0]);
		if (this.speedDialCount < 2) setBlankValue(SpeedDials[1]);
		if (this.speedDialCount < 3) setBlankValue(SpeedDials[2]);

	}
}
