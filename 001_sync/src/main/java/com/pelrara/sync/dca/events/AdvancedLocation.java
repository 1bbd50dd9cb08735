package com.pelrara.sync.dca.events;

import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;

import lotus.domino.Document;

/**
 * The structured location of an event (ActiveSync 16 and up): a display name, an annotation, a
 * postal address and a position. In the calendar document each part is kept in an item named
 * NT_Loc_ and the part's name.
 */
public class AdvancedLocation {

	/**
	 * Each item name is this prefix followed by the part name, for example NT_Loc_City.
	 */
	private static final String FIELD_PREFIX = "NT_Loc_";
	private static final String ANNOTATION = "Annotation";
	private static final String CITY = "City";
	private static final String COUNTRY = "Country";
	private static final String DISPLAY_NAME = "DisplayName";
	private static final String LATITUDE = "Latitude";
	private static final String LONGITUDE = "Longitude";
	private static final String POSTAL_CODE = "PostalCode";
	private static final String STATE = "State";
	private static final String STREET = "Street";

	private String annotation = null;
	private String city = null;
	private String country = null;
	private String displayName = null;
	private String latitude = null;
	private String longitude = null;
	private String postalCode = null;
	private String state = null;
	private String street = null;

	/**
	 * Reads the location parts from the NT_Loc_ items of the document; a missing item leaves its
	 * part null.
	 */
	public static AdvancedLocation getFieldsFromDocument(final ContentStore cs, final Document document) throws CAException {
		final AdvancedLocation advLocation = new AdvancedLocation();
		advLocation.setAnnotation(cs.getFieldAsString(document, FIELD_PREFIX + ANNOTATION));
		advLocation.setCity(cs.getFieldAsString(document, FIELD_PREFIX + CITY));
		advLocation.setCountry(cs.getFieldAsString(document, FIELD_PREFIX + COUNTRY));
		advLocation.setDisplayName(cs.getFieldAsString(document, FIELD_PREFIX + DISPLAY_NAME));
		advLocation.setLatitude(cs.getFieldAsString(document, FIELD_PREFIX + LATITUDE));
		advLocation.setLongitude(cs.getFieldAsString(document, FIELD_PREFIX + LONGITUDE));
		advLocation.setPostalCode(cs.getFieldAsString(document, FIELD_PREFIX + POSTAL_CODE));
		advLocation.setState(cs.getFieldAsString(document, FIELD_PREFIX + STATE));
		advLocation.setStreet(cs.getFieldAsString(document, FIELD_PREFIX + STREET));
		return advLocation;
	}

	/**
	 * Writes every part to its NT_Loc_ item; a part that is null or empty removes its item, so
	 * a part cleared on the device is cleared in the document too.
	 */
	public void setDocumentFields(final ContentStore cs, final Document document) throws CAException {
		setDocumentField(cs, document, ANNOTATION, annotation);
		setDocumentField(cs, document, CITY, city);
		setDocumentField(cs, document, COUNTRY, country);
		// The display name is always written, since its item marks a document that has an
		// advanced location.
		cs.setField(document, FIELD_PREFIX + DISPLAY_NAME, null == displayName ? "" : displayName);
		setDocumentField(cs, document, LATITUDE, latitude);
		setDocumentField(cs, document, LONGITUDE, longitude);
		setDocumentField(cs, document, POSTAL_CODE, postalCode);
		setDocumentField(cs, document, STATE, state);
		setDocumentField(cs, document, STREET, street);
	}

	/**
	 * Null and empty are treated alike: the item is removed rather than written empty. The
	 * hasField check means removeField is only called on an item that exists.
	 */
	private static void setDocumentField(final ContentStore cs, final Document document, final String part, final String value) throws CAException {
		if (null == value || value.isEmpty()) {
			if (cs.hasField(document, FIELD_PREFIX + part)) {
				cs.removeField(document, FIELD_PREFIX + part);
			}
		} else {
			cs.setField(document, FIELD_PREFIX + part, value);
		}
	}

	/**
	 * The location as one line of text, for the plain Location of the event: the display name, or
	 * when there is none the address parts joined by ", ". For example, street "1 Main St" and city
	 * "Springfield" give "1 Main St, Springfield".
	 */
	public String getLocationString() {
		// An empty display name counts as none, so the address parts are used instead.
		if (null != displayName && !displayName.isEmpty()) {
			return displayName;
		}
		final StringBuilder sb = new StringBuilder();
		// The parts are joined in the order street, city, state, postal code, country. Latitude,
		// longitude and annotation never go into the text.
		for (String part : new String[] { street, city, state, postalCode, country }) {
			if (null != part && !part.isEmpty()) {
				// The separator goes only between parts that are set, so a skipped part leaves no
				// doubled ", ".
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(part);
			}
		}
		// This is the empty string when neither a display name nor any address part is set.
		return sb.toString();
	}

	public String getAnnotation() {
		return annotation;
	}

	public void setAnnotation(final String annotation) {
		this.annotation = annotation;
	}

	public String getCity() {
		return city;
	}

	public void setCity(final String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(final String country) {
		this.country = country;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(final String displayName) {
		this.displayName = displayName;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(final String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(final String longitude) {
		this.longitude = longitude;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(final String postalCode) {
		this.postalCode = postalCode;
	}

	public String getState() {
		return state;
	}

	public void setState(final String state) {
		this.state = state;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(final String street) {
		this.street = street;
	}
}
