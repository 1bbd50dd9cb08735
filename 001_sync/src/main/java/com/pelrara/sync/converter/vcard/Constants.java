/*
 * Holds the lookup tables the vCard converters share: TYPE parameter strings, small integers used
 * as row indexes, and int[][] tables whose row at such an index lists the numeric field IDs for
 * that type. Static blocks build reverse maps from every field ID back to its row and its
 * one-based position. String-pair tables give a prefix and suffix for naming each type's fields.
 * The index constants, ID rows and string rows line up by position, so reordering one without the
 * others breaks the mapping.
 */
package com.pelrara.sync.converter.vcard;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants internally used by the VCard parser.
 *
 **/
class Constants
{
    /**
     * Address constants.
     */
    public static final String ADR_PROPERTY    = "ADR";

    public static final String ADR_WORK_PARM    = "WORK";
    public static final String ADR_HOME_PARM    = "HOME";
    public static final String ADR_MAILING_PARM = "POSTAL";

    /**
     * Row indexes into ADR_TYPE_TO_SCA, which has four rows of seven field IDs each, so the valid
     * values are 0 to 3.
     */
    public static final int ADR_OTHER   = 0;
    public static final int ADR_WORK    = 1;
    public static final int ADR_HOME    = 2;
    public static final int ADR_POSTAL  = 3;

    /**
     * Shares row 0 with ADR_OTHER, so both select the same seven address IDs.
     */
    public static final int ADR_X_STARFISH_OTHER = 0;

    /**
     * Remapping from vCard address type=param to device fields.
     */
    public static final int[][] ADR_TYPE_TO_SCA =
        new int[][]
    {
        { -103,
          -102, -101,
          -104, -105,
          -106, -107 },

        { -14,
          -13, -12,
          -15, -16,
          -17, -18 },

        { -21,
          -20, -19,
          -22, -23,
          -24, -25 },        

        { -112, 
          -111, -110,
          -113, -114,
          -115, -116 },

    };

    /**
     * Three of these values, radio, telex and TTY, use the X-STARFISH- prefix instead of a plain
     * type name.
     */
    public static final String TEL_VOICE_PARM = "VOICE";
    public static final String TEL_WORK_PARM = "WORK";
    public static final String TEL_HOME_PARM = "HOME";
    public static final String TEL_PAGER_PARM = "PAGER";
    public static final String TEL_CAR_PARM = "CAR";
    public static final String TEL_ISDN_PARM = "ISDN";
    public static final String TEL_RADIO_PARM = "X-STARFISH-RADIO";
    public static final String TEL_TELEX_PARM = "X-STARFISH-TELEX";
    public static final String TEL_TTY_PARM = "X-STARFISH-TTY-TTD";
    public static final String TEL_VIDEO_PARM = "VIDEO";
    public static final String TEL_CELL_PARM = "CELL";
    public static final String TEL_FAX_PARM = "FAX";
    public static final String TEL_PREFFERED_PARM  = "PREF";

    // Note, sca never allows for <none>
    public static final int TEL_OTHER = 0;
    /**
     * Row indexes into TEL_TYPE_TO_SCA and TEL_TYPE_TO_STR. Row 0 holds three IDs, row 1 four and
     * row 2 three, while rows 3 to 10 hold one each.
     */
    public static final int TEL_WORK  = 1;
    public static final int TEL_HOME  = 2;
    public static final int TEL_CELL  = 3;

    // Android only
    public static final int TEL_HOME_CELL = 4;
    public static final int TEL_WORK_CELL = 5;

    /**
     * TEL_FAX is row 11, the other-fax row, with three IDs and the name pair "Other Fax "/"
     * Number". TEL_VIDEO is row 15, which has a name pair but an empty ID row, so it selects no
     * field.
     */
    public static final int TEL_PAGER = 6;
    public static final int TEL_CAR   = 7;
    public static final int TEL_WORK_FAX= 8;
    public static final int TEL_HOME_FAX= 9;
    public static final int TEL_ISDN  = 10;
    public static final int TEL_FAX   = 11;
    public static final int TEL_RADIO = 12;
    public static final int TEL_TELEX = 13;
    public static final int TEL_TTY   = 14;
    public static final int TEL_VIDEO = 15;
    public static final int TEL_NONE  = 16;

    /**
     * Remapping from vCard telephone type=param to device fields.
     */
    public static final int[][] TEL_TYPE_TO_SCA =
        new int[][]
    {
        { -109,
          -120,
          -124},//other
        { -6,
          -35,
          -40,
          -50 },//work
        { -7,
          -36,
          -41 },//home
        { -56 },//cell
        { -220 },//home cell  
        { -219 },//work cell      
        { -10 },       //pager
        { -9 },//car
        { -27 },//work fax
        { -28 },//home fax
        { -148 },//isdn
        { -108,
          -119,
          -123},//other fax
        { -161 },//radio
        { -167 },//telex
        { -168 },//tty/ttd
        new int[0]
    };

    /**
     * Reverse of TEL_TYPE_TO_SCA, where each field ID maps to {row, position + 1}. For example,
     * -35 is second in row 1, so it maps to {1, 2}, and -56 maps to {3, 1}.
     */
    public static final Map<Integer, int[]> TEL_SCA_TO_TYPEREF = new HashMap<Integer, int[]>(35);
    static
    {
        for (int j = 0; j < TEL_TYPE_TO_SCA.length; j++)
        {
            for (int i = 0; i < TEL_TYPE_TO_SCA[j].length; i++)
            {
                // put replaces any earlier value, so an ID listed in two rows would keep only its
                // later position. The IDs in the shown table are all distinct.
                TEL_SCA_TO_TYPEREF.put(TEL_TYPE_TO_SCA[j][i], new int[]{j, i + 1});
            }
        }
    }

    /**
     * Parameter/Value combo strings that when combined literally describe
     * the field and type of telephone number.
     */
    public static final String[][] TEL_TYPE_TO_STR =
        new String[][]
    {
        { "Other Phone ", " Number" }, //other
        { "Work ", " Phone Number" }, //work
        { "Home ", " Phone Number" }, //home
        { "Cell Phone ", "" }, //cell
        { "Home Cell Phone ", "" }, //home cell
        { "Work Cell Phone ", "" }, //work cell
        { "Pager ", "" }, //pager
        { "Car Phone ", "" }, //car
        { "Work Fax ", "" }, //work fax
        { "Home Fax ", "" }, //home fax
        { "ISDN Phone ", "" }, //isdn
        { "Other Fax ", " Number" }, //other fax
        { "Radio Phone ", "" }, //radio
        { "Telex Phone ", "" }, //telex
        { "TTY/TTD Phone ", "" }, //tty/ttd
        { "Tel Video ", "" }, //video
    };

    /**
     * Note:  WM6.5/Android can have multiple Other email addresses
     */
    public static final String EMAIL_OTHER_PARM = "INTERNET";
    public static final String EMAIL_WORK_PARM  = "WORK";
    public static final String EMAIL_HOME_PARM  = "HOME";
    public static final String EMAIL_CELL_PARM  = "CELL";
    public static final String EMAIL_PREF_PARM  = "PREF";

    /**
     * Row indexes into EMAIL_TYPE_TO_SCA and EMAIL_TYPE_TO_STR. The work and home rows are empty
     * there, so those types select no field through this table. Row 0 lists four IDs and row 4
     * holds only the pref ID -118.
     */
    public static final int EMAIL_OTHER      = 0;
    public static final int EMAIL_WORK       = 1;
    public static final int EMAIL_HOME       = 2;
    public static final int EMAIL_CELL       = 3;
    public static final int EMAIL_PREF       = 4;

    /**
     * Androids email model has an email type param
     * but it doesn't fit in a flat structure...
     */
    public static final int[][] EMAIL_TYPE_TO_SCA =
        new int[][]
    {
        new int[] { -5,
                    -39,
                    -44,
                    -121
                    },

        new int[0],    // Work

        new int[0],    // Home

        new int[] { -117 },

        // Pref email USES contact first email for slot one.
        new int[] { -118 },
    };

    /**
     * Built like the telephone map: -44 maps to {0, 3} and -118 to {4, 1}. The empty work and home
     * rows add no keys.
     */
    public static final Map<Integer, int[]> EMAIL_SCA_TO_TYPEREF = new HashMap<Integer, int[]>(10);
    static {
        for (int j = 0; j < EMAIL_TYPE_TO_SCA.length; j++)
        {
            for (int i = 0; i < EMAIL_TYPE_TO_SCA[j].length; i++)
            {
                EMAIL_SCA_TO_TYPEREF.put(EMAIL_TYPE_TO_SCA[j][i], new int[] {j, i + 1});
            }
        }
    }


    /**
     * Name pairs indexed by the same email type rows. The name "Email Work 1" used in the Android
     * mapping has the shape of row 1's prefix followed by a slot number.
     */
    public static final String[][] EMAIL_TYPE_TO_STR =
        new String[][]
    {
        { "Email ", " Address" },
        { "Email Work ", "" },
        { "Email Home ", "" },
        { "Email Cell ", "" },
        { "Email Pref ", "" },
    };

    /**
     * User data
     */
    public static final int[] USER_REF_TO_SCA = new int[]
    {
        -137,
        -138,
        -139,
        -170,
        -171,
        -172,
        -173,
        -174,
        -175,
        -176,
        -177,
        -178,
        -179,
        -180,
        -181
    };
    /**
     * Maps each user-data field ID to its zero-based index, unlike the telephone and email maps,
     * which store one-based positions. For example, -137 maps to 0 and -181 to 14.
     */
    public static final Map<Integer, Integer> USER_SCA_TO_REF = new HashMap<Integer, Integer>(10);
    static
    {
        for (int i = 0; i < USER_REF_TO_SCA.length; i++)
        {
            USER_SCA_TO_REF.put(USER_REF_TO_SCA[i], i);
        }
    }

    /**
     * Generated job title strings
     */
    public static final String TITLE_TYPE_STR = "Job Title ";

    /**
     * Common fields
     */
    public static final int WEB_OTHER = -30;
    public static final int WEB_WORK  = -49;
    public static final int WEB_HOME  = -54;


    
 
    /**
     * Contact Type - person or group
     */
    public static final String KIND_INDIVIDUAL = "individual";
    /**
     * KIND_INDIVIDUAL is the value the Android writer emits for a "Person" kind. Other kinds are
     * lowercased, so "Group" matches KIND_GROUP.
     */
    public static final String KIND_GROUP = "group";
    public static final String TYPE_KIND_STR = "Kind";
    
    public static final String TYPE_GROUP_LIST_STR = "List Name";
    public static final String TYPE_GROUP_MEMBERS_STR = "Member";
    public static final String TYPE_GROUP_DESCRIPTION = "List Description";

}
