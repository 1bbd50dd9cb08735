package com.pelrara.sync.admin.status;

import com.pelrara.sync.util.MsgResource;

import java.io.Serializable;
import java.util.Locale;

public class StatusObject implements Serializable {

	/**
	 * Changing this value breaks deserialization of instances serialized with the current value.
	 */
	private static final long serialVersionUID = 2051840181639057073L;
	final StatusID id;
	final StatusLevel level;
	final Object[] msgArgs;

	/**
	 * Whether or not this takes filters into account. These are set by the Status Providers and used by the clients of the Server Status Manager.
	 */
	final boolean filtered;
	/**
	 * Used to filter all status elements of a certain type, but different messages.
	 */
	final String filterAll;
	/**
	 * Used to filter an individual status element for a given message.
	 */
	final String filterThis;
	/**
	 * Shared empty argument array for statuses without message arguments.
	 */
	private final static String[] emptyArgs = new String[0];

	/**
	 * This is the base constructor for <code>StatusObject</code>. Note that the message arguments <code>(msgArgs)</code> must be either <code>null</code> or an Object that supports <code>Serializable</code>;
	 * otherwise an <code>IllegalArgumentException</code> is thrown. The getMessage() method substitutes the <code>msgArgs</code> into the status message named by the <code>StatusID</code>.
	 * 
	 * @see StatusID
	 * @see StatusLevel
	 * @see #getMessage(Locale)
	 * @param id NotNull {@link StatusID}
	 * @param level NotNull {@link StatusLevel}
	 * @param filtered true for data that supports this filter in the console
	 * @param filterAll NotNull text for filter all
	 * @param filterThis NotNull text for filtering individual status items
	 * @param msgArgs optional message arguments for substitution, each null or Serializable
	 */
	public StatusObject(StatusID id, StatusLevel level, boolean filtered, String filterAll, String filterThis, Object[] msgArgs) {
		// These checks run only when assertions are enabled; otherwise null arguments are accepted
		// and fail later, for example in getFilterThis map keys.
		assert id != null : "id is null for id=" + id;
		assert level != null : "level is null for id=" + id;

		assert filterAll != null : "filterAll is null for id=" + id;
		assert filterThis != null :  "filterThis is null for id=" + id;
		
		if (msgArgs == null) {
			// null becomes a shared empty array so getMessageArgs never returns null.
			this.msgArgs = StatusObject.emptyArgs;
		} else {
			for (Object arg : msgArgs) {
				// Make sure that all args are Serializable
				if (arg != null && !(arg instanceof java.io.Serializable)) {
					throw new IllegalArgumentException("msgArgs[] must all be null or Serializable");
				}
			}
			// The caller's array is kept, not copied, so changing it afterwards changes this
			// status's message.
			this.msgArgs = msgArgs;
		}

		this.id = id;
		this.level = level;
		this.filtered = filtered;
		this.filterAll = filterAll;
		this.filterThis = filterThis;
	}

	/**
	 * Status id.
	 */
	public StatusID getID() {
		return id;
	}

	/**
	 * Serious errors are flagged as StatusLevel, RED.
	 */
	public StatusLevel getLevel() {
		return level;
	}

	/**
	 * Items are embedded into strings.
	 */
	public Object[] getMessageArgs() {
		return msgArgs;
	}

	/**
	 * Status item filtering flag.
	 * 
	 * @return true if data supports filters
	 */
	public boolean isFiltered() {
		return filtered;
	}

	/**
	 * Filter all status items for this type.
	 * 
	 * @return NotNull
	 */
	public String getFilterAll() {
		return filterAll;
	}

	/**
	 * Filter only specific item.
	 * 
	 * @return NotNull
	 */
	public String getFilterThis() {
		return filterThis;
	}

	/**
	 * Convenience method calling {@link StatusLevel#isMoreSevere(StatusLevel)}.
	 * 
	 * @param otherLevel
	 * @return true if local level is more severe than other
	 */
	public boolean isMoreSevere(StatusLevel otherLevel) {
		return this.level.isMoreSevere(otherLevel);
	}

	/**
	 * Convenience method calling {@link StatusLevel#isMoreSevere(StatusLevel)} after getting level set on the other status.
	 * 
	 * @param otherStatus
	 * @return true if local level is more severe than the other status level
	 */
	public boolean isMoreSevere(StatusObject otherStatus) {
		// otherStatus must not be null; its level is compared directly.
		return isMoreSevere(otherStatus.level);
	}

	/**
	 * Is this status level equivalent in severity to the passed in status.
	 * 
	 * @param otherStatus
	 * @return true if local level has the same severity
	 */
	public boolean equalSeverity(StatusObject otherStatus) {
		return level.equals(otherStatus.level);
	}

	/**
	 * Gets the message (as opposed to its string tag id) formatted according to its parameters.
	 * 
	 * @param locale
	 *            {@link Locale} for message
	 * @return UnNull message
	 */
	public String getMessage(Locale locale) {
		// The message key is the StatusID name, with msgArgs filled into that message.
		return MsgResource.getStatusMessage(id.name(), locale, msgArgs);
	}

	/**
	 * Gets the message in English.
	 * 
	 * @return UnNull message
	 * @see #getMessage(Locale)
	 */
	public String getMessage() {

		return getMessage(Locale.ENGLISH);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getID().name());
		sb.append(" (").append(level.getLabel()).append("), ")
			.append("filterThis=").append(filterThis).append(", filterAll=").append(filterAll);
		return sb.toString();
	}
}
