/*
 * Defines identifiers for contact, address, phone, email and group fields as static constants in a
 * class that cannot be instantiated. A field is keyed either by an int ID or by a String name.
 * Each int ID other than UNDEFINED is a hex literal with its top bit set, so it is a negative int;
 * for example, 0xFFFFFFFF is -1 and 0xFFFFFF5A is -166. The prefix case (0x or 0X) and the digit
 * case (ffffff or FFFFFF) vary across the file but do not change the value.
 */
package com.pelrara.sync.caf.data;

// The field IDs recognized in iNotes.
public final class FieldNames
{

  //---- Numeric field IDs are negative; the remaining fields are identified by name

  public static final int UNDEFINED = 0;

  //---- Name Group
  public static final int LAST_NAME = 0xFFFFFFFF;
  /**
   * 0xFFFFFFFE is -2, so the three name IDs run -1, -2, -3 in the order declared.
   */
  public static final int FIRST_NAME = 0xFFFFFFFE;
  public static final int MIDDLE_NAME = 0xFFFFFFFD;

  /**
   * 0xFFFFFFF5 is -11 and SOUND below is -126, so IDs within one group need not be consecutive.
   */
  public static final int TITLE = 0xFFFFFFF5;
  public static final int SUFFIX = 0xFFFFFF5A;
  public static final int SOUND = 0xFFFFFF82;

  //---- Phones
  public static final int HOME_FAX = 0xFFFFFFE4;
  /**
   * HOME_FAX is -28 and WORK_FAX is -27, the same values as DataTypes.TYPE_PROFILE and
   * TYPE_FOLDER, so a field ID and a data type code cannot be told apart by value alone.
   */
  public static final int WORK_FAX = 0xFFFFFFE5;
  public static final int CELL_PHONE = 0xFFFFFFC8;
  public static final int PAGER = 0xFFFFFFF6;
  public static final int HOME_PHONE = 0xFFFFFFF9;

  /**
   * The second and third home numbers keep int IDs, -36 and -41; from the fourth on, the field is
   * named by a String instead.
   */
  public static final int HOME_2_PHONE = 0xFFFFFFDC;
  public static final int HOME_3_PHONE = 0xFFFFFFD7;
  /**
   * The name pattern changes between the fifth and sixth entries, from "Home Phone5" to "Home 6
   * Phone Number", so each key must be used exactly as written rather than built from a counter.
   */
  public static final String HOME_4_PHONE = "Home Phone4";    // large map item
  public static final String HOME_5_PHONE = "Home Phone5";    // large map item
  public static final String HOME_6_PHONE = "Home 6 Phone Number";    // large map item
  public static final String HOME_7_PHONE = "Home 7 Phone Number";    // large map item
  public static final String HOME_8_PHONE = "Home 8 Phone Number";    // large map item
  public static final String HOME_9_PHONE = "Home 9 Phone Number";    // large map item
  public static final String HOME_10_PHONE = "Home 10 Phone Number";   // large map item

  /**
   * WORK_PHONE is -6, next to HOME_PHONE at -7.
   */
  public static final int WORK_PHONE = 0xFFFFFFFA;
  public static final int WORK_2_PHONE = 0xFFFFFFDD;
  public static final int WORK_3_PHONE = 0xFFFFFFD8;
  public static final String WORK_4_PHONE = "Work Phone4";   // large map item
  public static final String WORK_5_PHONE = "Work Phone5";   // large map item
  public static final String WORK_6_PHONE = "Work 6 Phone Number";   // large map item
  public static final String WORK_7_PHONE = "Work 7 Phone Number";   // large map item
  public static final String WORK_8_PHONE = "Work 8 Phone Number";   // large map item
  public static final String WORK_9_PHONE = "Work 9 Phone Number";   // large map item
  public static final String WORK_10_PHONE = "Work 10 Phone Number";   // large map item

  public static final int OTHER_PHONE = 0xFFFFFF93;
  public static final int OTHER_2_PHONE = 0xFFFFFF88;
  public static final int OTHER_3_PHONE = 0xFFFFFF84;
  /**
   * Unlike "Work Phone4", these names put a space before the digit, so the name strings follow a
   * different pattern in each group.
   */
  public static final String OTHER_4_PHONE = "Other Phone 4";     // large map item
  public static final String OTHER_5_PHONE = "Other Phone 5";     // large map item
  public static final String OTHER_6_PHONE = "Other Phone 6 Number";     // large map item
  public static final String OTHER_7_PHONE = "Other Phone 7 Number";     // large map item
  public static final String OTHER_8_PHONE = "Other Phone 8 Number";     // large map item
  public static final String OTHER_9_PHONE = "Other Phone 9 Number";     // large map item
  public static final String OTHER_10_PHONE = "Other Phone 10 Number";    // large map item

  /**
   * These fax IDs, -108, -119 and -123, sit far from HOME_FAX and WORK_FAX.
   */
  public static final int OTHER_FAX = 0xFFFFFF94;
  public static final int OTHER_2_FAX = 0xFFFFFF89;
  public static final int OTHER_3_FAX = 0xFFFFFF85;
  public static final String OTHER_4_FAX = "Other Fax 4";    // large map item
  public static final String OTHER_5_FAX = "Other Fax 5";    // large map item
  public static final String OTHER_6_FAX = "Other Fax 6 Number";    // large map item
  public static final String OTHER_7_FAX = "Other Fax 7 Number";    // large map item
  public static final String OTHER_8_FAX = "Other Fax 8 Number";    // large map item
  public static final String OTHER_9_FAX = "Other Fax 9 Number";    // large map item
  public static final String OTHER_10_FAX = "Other Fax 10 Number";   // large map item

  /**
   * EMAIL is -5, equal to DataTypes.TYPE_NOTE; only the first three addresses have int IDs.
   */
  public static final int EMAIL = 0xFFFFFFFB;
  public static final int EMAIL_2 = 0xFFFFFFD9;
  public static final int EMAIL_3 = 0xFFFFFFD4;
  
  public static final int BIRTHDAY = 0xFFFFFFE0;
  
  public static final int IMAGE = 0xFFFFFFC9;
  /**
   * Has the same value as IMAGE, -55, so code comparing IDs cannot tell the two apart, and a
   * switch cannot list both as case labels.
   */
  public static final int IMAGE_JPEG = 0xFFFFFFC9;

  //---- Business Address
  public static final int BUSINESS_PO_BOX = 0xFFFFFFF2;
  /**
   * Business address IDs fill -18 to -12 with no gaps, with PO box, street and address taking -14,
   * -13 and -12.
   */
  public static final int BUSINESS_STREET = 0xFFFFFFF3;
  public static final int BUSINESS_ADDRESS = 0xFFFFFFF4;
  public static final int BUSINESS_CITY = 0xFFFFFFF1;
  public static final int BUSINESS_STATE = 0xFFFFFFF0;
  public static final int BUSINESS_POSTAL_CODE = 0xFFFFFFEF;
  public static final int BUSINESS_COUNTRY = 0xFFFFFFEE;

  //---- Home Address
  public static final int HOME_PO_BOX = 0xFFFFFFEB;
  /**
   * Home address IDs fill -25 to -19 in the same layout as the business block.
   */
  public static final int HOME_STREET = 0xFFFFFFEC;
  public static final int HOME_ADDRESS = 0xFFFFFFED;
  public static final int HOME_CITY = 0xFFFFFFEA;
  public static final int HOME_STATE = 0xFFFFFFE9;
  public static final int HOME_POSTAL_CODE = 0xFFFFFFE8;
  public static final int HOME_COUNTRY = 0xFFFFFFE7;

  //---- Other Address
  public static final int OTHER_PO_BOX = 0xFFFFFF99;
  /**
   * Other address IDs fill -107 to -101.
   */
  public static final int OTHER_STREET = 0xFFFFFF9A;
  public static final int OTHER_ADDRESS = 0xFFFFFF9B;
  public static final int OTHER_CITY = 0xFFFFFF98;
  public static final int OTHER_STATE = 0xFFFFFF97;
  public static final int OTHER_POSTAL_CODE = 0xFFFFFF96;
  public static final int OTHER_COUNTRY = 0xFFFFFF95;

  //---- Mailing Address
  public static final int MAILING_PO_BOX = 0xFFFFFF90;
  /**
   * Mailing address IDs fill -116 to -110.
   */
  public static final int MAILING_STREET = 0xFFFFFF91;
  public static final int MAILING_ADDRESS = 0xFFFFFF92;
  public static final int MAILING_CITY = 0xFFFFFF8F;
  public static final int MAILING_STATE = 0xFFFFFF8E;
  public static final int MAILING_POSTAL_CODE = 0xFFFFFF8D;
  public static final int MAILING_COUNTRY = 0xFFFFFF8C;


  /**
   * NOTES_BODY is -45; MEMO_BODY further down is a separate ID, -64.
   */
  public static final int NOTES_BODY = 0xFFFFFFD3;

  public static final int WEB_PAGE = 0xFFFFFFE2;
  public static final int HOME_WEB_PAGE = 0xFFFFFFCA;
  public static final int WORK_WEB_PAGE = 0xFFFFFFCF;

  public static final int JOB_TITLE = 0xFFFFFFD1;
  public static final int COMPANY = 0xFFFFFFFC;
  public static final int DEPARTMENT = 0xFFFFFF79;
  /**
   * 0X is the same hex prefix as 0x; this value is -158.
   */
  public static final int OFFICE_LOCATION = 0XFFFFFF62;
  /**
   * FILE_AS_NAME is -213.
   */
  public static final int FILE_AS_NAME = 0XFFFFFF2B; // for file as field
  /**
   * From here on, these fields are named by String keys, not int IDs.
   */
  public static final String GROUP_NAME = "X-GN";
  public static final String GROUP_NUMBER = "X-GNO";
  public static final String CLASSIFICATION = "X-CLASS";
  public static final String REDUCTION = "X-REDUCTION";
  public static final String LUID = "X-IRMC-LUID";
  public static final String MEMORY_DIAL_NUMBER = "X-NO";

  

  // Constants for name yomi fields (Japan specific)
  public static final String YOMI_LAST_NAME = "SOUND_X-IRMC-N_LAST";
  public static final String YOMI_FIRST_NAME = "SOUND_X-IRMC-N_FIRST";
  public static final String YOMI_MIDDLE_NAME = "SOUND_X-IRMC-N_MIDDLE";
  public static final String YOMI_TITLE = "SOUND_X-IRMC-N_TITLE";
  public static final String YOMI_SUFFIX = "SOUND_X-IRMC-N_SUFFIX";

  
  /**
   * NICKNAME is -53.
   */
  public static final int NICKNAME = 0xFFFFFFCB;


  /**
   * No video phone number has an int ID, unlike the first home and work phones; the names run 1 to
   * 10.
   */
  public static final String VIDEO_PHONE = "Tel Video 1";    // map item
  public static final String VIDEO_2_PHONE = "Tel Video 2";    // map item
  public static final String VIDEO_3_PHONE = "Tel Video 3";    // map item
  public static final String VIDEO_4_PHONE = "Tel Video 4";    // map item
  public static final String VIDEO_5_PHONE = "Tel Video 5";    // map item
  public static final String VIDEO_6_PHONE = "Tel Video 6";    // map item
  public static final String VIDEO_7_PHONE = "Tel Video 7";    // map item
  public static final String VIDEO_8_PHONE = "Tel Video 8";    // map item
  public static final String VIDEO_9_PHONE = "Tel Video 9";    // map item
  public static final String VIDEO_10_PHONE = "Tel Video 10";    // map item
  /**
   * Each of the four email groups that follow has ten String names, with the number 1 to 10 at the
   * end of the key text.
   */
  public static final String EMAIL_PREF = "Email Pref 1";
  public static final String EMAIL_2_PREF = "Email Pref 2";
  public static final String EMAIL_3_PREF = "Email Pref 3";
  public static final String EMAIL_4_PREF = "Email Pref 4";
  public static final String EMAIL_5_PREF = "Email Pref 5";
  public static final String EMAIL_6_PREF = "Email Pref 6";
  public static final String EMAIL_7_PREF = "Email Pref 7";
  public static final String EMAIL_8_PREF = "Email Pref 8";
  public static final String EMAIL_9_PREF = "Email Pref 9";
  public static final String EMAIL_10_PREF = "Email Pref 10";
    
  public static final String EMAIL_CELL = "Email Cell 1";
  public static final String EMAIL_2_CELL = "Email Cell 2";
  public static final String EMAIL_3_CELL = "Email Cell 3";
  public static final String EMAIL_4_CELL = "Email Cell 4";
  public static final String EMAIL_5_CELL = "Email Cell 5";
  public static final String EMAIL_6_CELL = "Email Cell 6";
  public static final String EMAIL_7_CELL = "Email Cell 7";
  public static final String EMAIL_8_CELL = "Email Cell 8";
  public static final String EMAIL_9_CELL = "Email Cell 9";
  public static final String EMAIL_10_CELL = "Email Cell 10";
    
  public static final String EMAIL_WORK = "Email Work 1";
  public static final String EMAIL_2_WORK = "Email Work 2";
  public static final String EMAIL_3_WORK = "Email Work 3";
  public static final String EMAIL_4_WORK = "Email Work 4";
  public static final String EMAIL_5_WORK = "Email Work 5";
  public static final String EMAIL_6_WORK = "Email Work 6";
  public static final String EMAIL_7_WORK = "Email Work 7";
  public static final String EMAIL_8_WORK = "Email Work 8";
  public static final String EMAIL_9_WORK= "Email Work 9";
  public static final String EMAIL_10_WORK= "Email Work 10";
    
  public static final String EMAIL_HOME = "Email Home 1";
  public static final String EMAIL_2_HOME = "Email Home 2";
  public static final String EMAIL_3_HOME = "Email Home 3";
  public static final String EMAIL_4_HOME = "Email Home 4";
  public static final String EMAIL_5_HOME= "Email Home 5";
  public static final String EMAIL_6_HOME= "Email Home 6";
  public static final String EMAIL_7_HOME= "Email Home 7";
  public static final String EMAIL_8_HOME= "Email Home 8";
  public static final String EMAIL_9_HOME= "Email Home 9";
  public static final String EMAIL_10_HOME= "Email Home 10";

  // Email specific field IDs
  public static final int EMAIL_READ = 0xffffff09;
  /**
   * The email message IDs lie between -247 (EMAIL_READ) and -237 (EMAIL_TO).
   */
  public static final int EMAIL_TO = 0xffffff13;
  public static final int EMAIL_CC = 0xffffff12;
  public static final int EMAIL_BCC = 0xffffff11;
  public static final int EMAIL_FROM = 0xffffff10;
  public static final int EMAIL_REPLY_TO = 0xffffff0f;
  /**
   * MEMO_BODY is -64, well outside the -247 to -237 block around it.
   */
  public static final int MEMO_BODY = 0xffffffc0;
  public static final int EMAIL_TEXT = 0xffffff0d;
  public static final int EMAIL_RECEIVED_DATE = 0xffffff0b;
  public static final int EMAIL_SUBJECT = 0xffffff0e;

  /**
   * KIND is -312. With GROUP_LIST_NAME, MEMBER and DESCRIPTION it fills -313 to -310, the only IDs
   * below -256, since these four use 0xFFFFFExx literals.
   */
  public static final int KIND = 0xfffffec8;
  public static final int GROUP_LIST_NAME = 0xfffffeca;
  public static final int MEMBER = 0xfffffec9;
  public static final int DESCRIPTION = 0xfffffec7;
  
  // Constructor.  Does nothing.
  private FieldNames()
  {
    // Prevent instantiation of field id class. All members are static.
  }

}
