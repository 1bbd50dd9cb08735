/*
 * Wraps a contact update or insert action and pulls its name fields out to build display names.
 * One constructor creates an empty update-record action of info type "Contact" in a folder. The
 * other adopts an existing ActionObject and scans its fields once into the name fields. Static
 * helpers derive a display name under a format character, build an event subject from name parts,
 * and normalize a folder name's capitalization.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;

import java.util.ArrayList;
import java.util.Locale;

public class UpdateContact extends ActionRecord
{

	private static final long serialVersionUID = 6717209974676291004L;

	@SuppressWarnings("unchecked")
	public UpdateContact(final DeviceRecordID devRecID, final TSSDate recordModTime, final String folder)
   {
      // Starts with two empty lists, so no fields are present and the name fields below stay "".
      super(ActionConstants.ACTION_UPDATE_RECORD, devRecID, recordModTime, new ArrayList(0), new ArrayList(0), folder, "Contact");
   }

	/**
	 * The empty-string defaults mean getDisplayName never receives null for these, even for fields
	 * the action lacks.
	 */
	private String m_lastName = "";
	private String m_firstName = "";
	private String m_organization = "";
	private String m_nickname = "";
	private String m_memberName = "";

	public static final String[] PrimaryPhoneIndirectNames = {"Work Phone", "Mobile Phone", "Fax", "Pager", "Home Phone", "Other Phone"};

	public UpdateContact(final ActionObject ao)
   {
      super(ao);
      Assertion.isEqual(ao.getActionType(), ActionConstants.ACTION_UPDATE_RECORD, ActionConstants.ACTION_INSERT_RECORD);
      Assertion.isEqual(ao.getInfoTypeID(), ActionConstants.FIELD_TYPE_CONTACT_ID);
      String fieldName;

      // Rows with a null field name are skipped and unknown names are ignored. "Organization" and
      // "Company" both fill m_organization, so whichever row comes later wins.
      for (int i = 0; i < getFieldCount(); i++)
      {
         fieldName = getFieldName(i);
         if (fieldName == null)
            continue;
         final String fieldValue = getFieldValue(i).toString();
         if (fieldName.equals("Last Name"))
            m_lastName = fieldValue;
         else if (fieldName.equals("First Name"))
            m_firstName = fieldValue;
         else if (fieldName.equals("Organization"))
            m_organization = fieldValue;
         else if (fieldName.equals("Company"))
            m_organization = fieldValue;
         else if (fieldName.equals("Nickname"))
            m_nickname = fieldValue;
         else if (fieldName.equals("Member Name"))
            m_memberName = fieldValue;
      }
   }

	/**
	 * Format 'N' or 'n' returns the trimmed nickname if there is one; otherwise it falls through
	 * as 'L' or 'F'. '!' always gives "last, first", even ", " when both are empty. With last "B"
	 * and first "A", 'L' gives "B, A", 'l' gives "B A", and any other character gives "A B". If
	 * only one name is present, that name alone is returned. Otherwise the fallbacks are
	 * organization, then nickname, then member name, and finally "".
	 */
	private static String internalGetDisplayName(final String firstName, final String lastName, final String organization, final String nickname, final String memberName, char displayFormat)
   {
      String name;

      name = nickname.trim();
      if (displayFormat == 'N') // nickname, if defined, last name or first name if not
      {
         if (name.length() > 0)
            return name;
         else
            displayFormat = 'L';
      }
      else if (displayFormat == 'n') // nickname, if defined, first name or last name if not
      {
         if (name.length() > 0)
            return name;
         else
            displayFormat = 'F';
      }

      final String ln = lastName.trim();
      final String fn = firstName.trim();
      if (displayFormat == '!')
         return ln + ", " + fn;

      if (ln.length() > 0)
      {
         if (fn.length() > 0)
         {
            if (displayFormat == 'L')
               return ln + ", " + fn;
            else if (displayFormat == 'l')
               return ln + ' ' + fn;
            else
               return fn + ' ' + ln;
         }
         else
         {
            return ln;
         }
      }

      if (fn.length() > 0)
         return fn;

      name = organization.trim();
      if (name.length() > 0)
         return name;

      name = nickname.trim();
      if (name.length() > 0)
         return name;

      name = memberName.trim();
      if (name.length() > 0)
         return name;

      return "";
   }

	public static String getDisplayName(final String firstName, final String lastName, final String organization, final String nickname, final String memberName, final char displayFormat)
   {
      final String name = internalGetDisplayName(firstName, lastName, organization, nickname, memberName, displayFormat);
      // Caps the result at 250 characters.
      if (name.length() > 250)
         return name.substring(0, 250);
      else
         return name;
   }

	public final String getDisplayName(final char displayFormat)
   {
      return getDisplayName(m_firstName, m_lastName, m_organization, m_nickname, m_memberName, displayFormat);
   }

	/**
	 * Joins first, middle, last and suffix with single spaces. If that gives nothing it falls back
	 * to organization, then to nickname or member name through the 'N' format, then appends "'s "
	 * and eventName. First "A", last "B" and event "Birthday" give "A B's Birthday". With no
	 * usable name the result begins with "'s ". The whole string is cut to 250 characters.
	 */
	public static String getEventSubject(final String firstName, final String middleName, final String lastName, final String suffix, final String organization, final String nickname, final String membername, final String eventName)
   {
      final StringBuilder sb = new StringBuilder();
      appendNamePart(firstName, sb);
      appendNamePart(middleName, sb);
      appendNamePart(lastName, sb);
      appendNamePart(suffix, sb);

      // use organization when the contact's name is empty
      if (sb.length() == 0)
         appendNamePart(organization, sb);

      // use nickname or membername when the contact's name and org are empty
      if (sb.length() == 0 && (nickname != null || membername != null))
      {
         final char displayFormat = 'N';
         final String memberName = membername != null ? membername : "";
         final String nickName = nickname != null ? nickname : "";
         final String displayName = internalGetDisplayName("", "", "", nickName, memberName, displayFormat);
         appendNamePart(displayName, sb);
      }

      sb.append("'s ").append(eventName);
      if (sb.length() > 250)
         sb.setLength(250);

      return sb.toString();
   }

	/**
	 * Null and empty parts add nothing, and a space goes only between parts, never before the
	 * first.
	 */
	private static void appendNamePart(final String string, final StringBuilder name)
   {
      if (string == null)
         return;
      final String part = string;
      if (part.length() == 0)
         return;
      if (name.length() > 0)
         name.append(' ');
      name.append(part.trim());
   }

	/**
	 * Trims the input, upper-cases the first character and lower-cases the rest, so "  wORK "
	 * becomes "Work". Null or blank input yields "". A leading U+00DF is kept unchanged. A single
	 * character is upper-cased with Locale.ENGLISH, while longer strings use the default locale.
	 */
	public static String folderChange(final String input)
   {
      if (input == null)
      {
         return "";
      }
      final String tmp = input.trim();
      if (tmp.length() == 0)
      {
         return tmp;
      }
      else if (tmp.length() == 1)
      {
         if (tmp.charAt(0) == 0xdf)
            return tmp;
         else
            return tmp.toUpperCase(Locale.ENGLISH);
      }
      else // Length > 1
      {
         if (tmp.charAt(0) == 0xdf)
         {
            return (char)0xdf + tmp.substring(1).toLowerCase();
         }
         else
         {
            return tmp.substring(0, 1).toUpperCase() + tmp.substring(1).toLowerCase();
         }

      }
   }

	/**
	 * just in the case we need to change a single field row with a newFieldId
	 * @param row row to modify
	 * @param newFieldId the new field id
	 */
	public void setFieldRow(final int row, final int newFieldId)
   {
      m_actionObject.getColumn(0).set(row, new RawValue(newFieldId));
   }
}
