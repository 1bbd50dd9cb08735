/*
 * Holds one device record as a flat set of String values layered on the state inherited from
 * Device, with one setter and one getter per field plus value-based equals, hashCode and toString.
 * Callers fill an instance through the setters in any order. No setter validates, trims or
 * converts its argument, so each field keeps exactly the reference passed in, including null. Most
 * getters turn a null field into an empty string, but the getters for the devPAppLevelPw type,
 * length, expiration and history fields return the raw value. Equality, hashing and the text form
 * all read the raw fields rather than the getters, so null and an empty string stay distinct
 * there.
 */
package com.pelrara.sync.admin.dto;

/**
 * Adds its own fields on top of Device. Both equals and hashCode here begin with Device's
 * versions, so two instances can agree only if the inherited state already agrees. Any change to
 * how Device compares or hashes therefore carries into this class as well.
 */
public class DeviceDBDetails extends Device {


	/**
	 * Java serialization compares this constant with the one recorded in a stream. Keeping it
	 * unchanged lets previously written instances be read back after compatible edits; changing it
	 * makes those instances fail to deserialize with a version mismatch.
	 */
	private static final long serialVersionUID = 6393660753629285097L;
	/**
	 * Each field is a String with no initializer, and no constructor here assigns any, so every
	 * field starts as null until its setter runs. Nothing in this class parses numbers, flags or
	 * dates out of these values; they stay text throughout.
	 */
	private String approvalFlag;
	private String autoAppWipe;
	private String appflags;
	private String appflagsfailed;
	private String aslimited;
	private String banned;
	private String devcerrcode;
	private String devcinactivity;
	private String devcinactivityv;
	private String devcpwenable;
	private String devcpwstren;
	private String devcpwstrenv;
	private String devcscencrypt;
	private String devcver;
	private String devcwipeenable;
	private String devcwipelocal;
	/**
	 * Kept as plain text like every other field, with no format check. Two records holding the
	 * same moment written in different text forms therefore compare as unequal in equals and
	 * usually hash differently.
	 */
	private String deviceConnTime;
	private String devpbanunsecure;
	private String devpbanunsecureaction;
	private String devpinactivity;
	private String devpmaxatt;
	private String devppwaction;
	private String devppwconsecnum;
	/**
	 * Capitalisation differs across these names and carries into the accessor names: devPpwComplex
	 * yields getDevPpwComplex, while devppwenable yields getDevppwenable. Any lookup by JavaBeans
	 * property name must use the exact spelling.
	 */
	private String devPpwComplex;
	private String devPpwComplexNum;
	private String devppwenable;
	private String devppwexpiration;
	private String devppwhistory;
	private String devppwinaction;
	private String devppwlen;
	private String devppwmaxrepeatedchar;
	private String devppwreqalphanumeric;
	private String devppwrequpperlower;
	private String devppwtaction;
	private String devppwtype;
	private String devpsceaction;
	private String devpscencrypt;
	private String devpwipeenable;
	private String devpwipelocal;
	private String devPbanCamera;
	private String devPbanCameraAction;
	private String devPencryption;
	private String devCencryption;
	private String devPapplEncryption;
	private String devPApprovalEnable;
	private String devPApprovalNumber;
	private String failedreasoncode;
	private String devPExternalDomain;
	private String extEmailSupported;
	private String devCdeviceEncrypted;
	private String devCcomplexPwSupport;
	private String devCdeviceEncryptionSupport;
	private String devCBanCameraSupport;
	private String applLevelPwSupport;
	private String devPdisableExportAttachments;
	private String devPprohibitRemoteImages;
	private String devPdisableCopyToClipboard;
	private String devPexportCalendar;
	private String devPdisableExportContacts;
	private String devPdisableLocalPwStorage;
	private String devPAppLevelPw;
	/**
	 * The type, length, expiration and history fields of this devPAppLevelPw group are the only
	 * ones whose getters return the stored value unchanged. They can hand out null where every
	 * other getter in the class hands out an empty string.
	 */
	private String devPAppLevelPwType;
	private String devPAppLevelPwLen;
	private String devPAppLevelPwExpiration;
	private String devPAppLevelPwHistory;
	private String devPAppLevelPwTimeout;
	private String devPappLevelPwWipeEnable;
	private String devPappLevelPwWipeCount;
	private String secpolicylevel;
	private String securitypending;
	private String smsaddress;
	private String ustate;
	private String wipeconfirmed;
	private String wiperequested;
	private String wipesupported;

	
	/**
	 * approverID and approvalDate are written through setters whose parameters are named
	 * approver_id and approval_date. The date is stored as text, with no parsing and no range
	 * check.
	 */
	private String approverID;
	private String approvalDate;
	/**
	 * @param approvalFlag the approvalFlag to set
	 */
	public void setApprovalFlag(String approvalFlag) {
		// Stores the reference unchanged, with no trimming or validation. Passing null clears the
		// flag, after which the getter reports "" again.
		this.approvalFlag = approvalFlag;
	}
	/**
	 * @return the approvalFlag
	 */
	public String getApprovalFlag() {
		// Turns null into "" so that callers can call String methods on the result without a null
		// check. Because equals and hashCode read the field and not this getter, one object
		// holding null and another holding "" return the same value here yet compare unequal.
		return approvalFlag==null ? "" : approvalFlag;
	}
	/**
	 * @param autoAppWipe the autoAppWipe to set
	 */
	public void setAutoAppWipe(String autoAppWipe) {
		// The last call wins. The value is not checked against approvalFlag or any other field, so
		// which combinations make sense is left entirely to callers.
		this.autoAppWipe = autoAppWipe;
	}
	/**
	 * @return the autoAppWipe
	 */
	public String getAutoAppWipe() {
		// Follows the same null-to-empty rule as the other getters. An empty result therefore
		// cannot tell an unset value apart from one explicitly set to "".
		return autoAppWipe==null ? "" : autoAppWipe;
	}
		
	/**
	 * @return the appflags
	 */
	public String getAppflags() {
		// The result is never null: a null field yields "", and any other value comes back as the
		// same reference that was passed to the setter.
		return appflags==null ? "" : appflags;
	}
	/**
	 * @param appflags the appflags to set
	 */
	public void setAppflags(String appflags) {
		this.appflags = appflags;
	}
	/**
	 * @return the appflagsfailed
	 */
	public String getAppflagsfailed() {
		// Independent of appflags. Setting one of the two never reads, clears or updates the
		// other.
		return appflagsfailed==null ? "" : appflagsfailed;
	}
	/**
	 * @param appflagsfailed the appflagsfailed to set
	 */
	public void setAppflagsfailed(String appflagsfailed) {
		this.appflagsfailed = appflagsfailed;
	}
	/**
	 * @return the aslimited
	 */
	public String getAslimited() {
		return aslimited==null ? "" : aslimited;
	}
	/**
	 * @param aslimited the aslimited to set
	 */
	public void setAslimited(String aslimited) {
		this.aslimited = aslimited;
	}
	/**
	 * @return the banned
	 */
	public String getBanned() {
		// An empty result means one of three things: the setter was never called, it was called
		// with null, or it was called with "". Code that must tell these apart has to look at
		// toString or equals, which see the raw field.
		return banned==null ? "" : banned;
	}
	/**
	 * @param banned the banned to set
	 */
	public void setBanned(String banned) {
		this.banned = banned;
	}
	/**
	 * @return the devcerrcode
	 */
	public String getDevcerrcode() {
		// Returns the stored text verbatim, so a value set as " 5" keeps its leading space.
		// Callers that need a number must parse it themselves and must also handle the "" returned
		// when nothing was set.
		return devcerrcode==null ? "" : devcerrcode;
	}
	/**
	 * @param devcerrcode the devcerrcode to set
	 */
	public void setDevcerrcode(String devcerrcode) {
		this.devcerrcode = devcerrcode;
	}
	/**
	 * @return the devcinactivity
	 */
	public String getDevcinactivity() {
		return devcinactivity==null ? "" : devcinactivity;
	}
	/**
	 * @param devcinactivity the devcinactivity to set
	 */
	public void setDevcinactivity(String devcinactivity) {
		this.devcinactivity = devcinactivity;
	}
	/**
	 * @return the devcinactivityv
	 */
	public String getDevcinactivityv() {
		// The trailing v is part of the name as declared. This is a separate field from
		// devcinactivity, with its own setter, its own getter and its own check in equals.
		return devcinactivityv==null ? "" : devcinactivityv;
	}
	/**
	 * @param devcinactivityv the devcinactivityv to set
	 */
	public void setDevcinactivityv(String devcinactivityv) {
		this.devcinactivityv = devcinactivityv;
	}
	/**
	 * @return the devcpwenable
	 */
	public String getDevcpwenable() {
		return devcpwenable==null ? "" : devcpwenable;
	}
	/**
	 * @param devcpwenable the devcpwenable to set
	 */
	public void setDevcpwenable(String devcpwenable) {
		this.devcpwenable = devcpwenable;
	}
	/**
	 * @return the devcpwstren
	 */
	public String getDevcpwstren() {
		// Like the other password-related getters here, it returns text. A comparison such as "10"
		// versus "9" done on this String orders the values by character, not by number.
		return devcpwstren==null ? "" : devcpwstren;
	}
	/**
	 * @param devcpwstren the devcpwstren to set
	 */
	public void setDevcpwstren(String devcpwstren) {
		this.devcpwstren = devcpwstren;
	}
	/**
	 * @return the devcpwstrenv
	 */
	public String getDevcpwstrenv() {
		return devcpwstrenv==null ? "" : devcpwstrenv;
	}
	/**
	 * @param devcpwstrenv the devcpwstrenv to set
	 */
	public void setDevcpwstrenv(String devcpwstrenv) {
		this.devcpwstrenv = devcpwstrenv;
	}
	/**
	 * @return the devcscencrypt
	 */
	public String getDevcscencrypt() {
		return devcscencrypt==null ? "" : devcscencrypt;
	}
	/**
	 * @param devcscencrypt the devcscencrypt to set
	 */
	public void setDevcscencrypt(String devcscencrypt) {
		this.devcscencrypt = devcscencrypt;
	}
	/**
	 * @return the devcver
	 */
	public String getDevcver() {
		return devcver==null ? "" : devcver;
	}
	/**
	 * @param devcver the devcver to set
	 */
	public void setDevcver(String devcver) {
		this.devcver = devcver;
	}
	/**
	 * @return the devcwipeenable
	 */
	public String getDevcwipeenable() {
		return devcwipeenable==null ? "" : devcwipeenable;
	}
	/**
	 * @param devcwipeenable the devcwipeenable to set
	 */
	public void setDevcwipeenable(String devcwipeenable) {
		this.devcwipeenable = devcwipeenable;
	}
	/**
	 * @return the devcwipelocal
	 */
	public String getDevcwipelocal() {
		return devcwipelocal==null ? "" : devcwipelocal;
	}
	/**
	 * @param devcwipelocal the devcwipelocal to set
	 */
	public void setDevcwipelocal(String devcwipelocal) {
		this.devcwipelocal = devcwipelocal;
	}
	/**
	 * @return the deviceConnTime
	 */
	public String getDeviceConnTime() {
		// Returns "" rather than null when no time was set. A caller showing this value gets an
		// empty cell, whereas toString on the same object prints the word null.
		return deviceConnTime==null ? "" : deviceConnTime;
	}
	/**
	 * @param deviceConnTime the deviceConnTime to set
	 */
	public void setDeviceConnTime(String deviceConnTime) {
		// No conversion happens on the way in, so whatever text form the caller uses is exactly
		// the form that equals later compares.
		this.deviceConnTime = deviceConnTime;
	}
	/**
	 * @return the devpbanunsecure
	 */
	public String getDevpbanunsecure() {
		return devpbanunsecure==null ? "" : devpbanunsecure;
	}
	/**
	 * @param devpbanunsecure the devpbanunsecure to set
	 */
	public void setDevpbanunsecure(String devpbanunsecure) {
		this.devpbanunsecure = devpbanunsecure;
	}
	/**
	 * @return the devpbanunsecureaction
	 */
	public String getDevpbanunsecureaction() {
		return devpbanunsecureaction==null ? "" : devpbanunsecureaction;
	}
	/**
	 * @param devpbanunsecureaction the devpbanunsecureaction to set
	 */
	public void setDevpbanunsecureaction(String devpbanunsecureaction) {
		this.devpbanunsecureaction = devpbanunsecureaction;
	}
	/**
	 * @return the devpinactivity
	 */
	public String getDevpinactivity() {
		return devpinactivity==null ? "" : devpinactivity;
	}
	/**
	 * @param devpinactivity the devpinactivity to set
	 */
	public void setDevpinactivity(String devpinactivity) {
		this.devpinactivity = devpinactivity;
	}
	/**
	 * @return the devpmaxatt
	 */
	public String getDevpmaxatt() {
		// A caller that runs this result through Integer.parseInt must guard against the ""
		// returned for an unset field, because that method throws NumberFormatException on an
		// empty string.
		return devpmaxatt==null ? "" : devpmaxatt;
	}
	/**
	 * @param devpmaxatt the devpmaxatt to set
	 */
	public void setDevpmaxatt(String devpmaxatt) {
		this.devpmaxatt = devpmaxatt;
	}
	/**
	 * @return the devppwaction
	 */
	public String getDevppwaction() {
		return devppwaction==null ? "" : devppwaction;
	}
	/**
	 * @param devppwaction the devppwaction to set
	 */
	public void setDevppwaction(String devppwaction) {
		this.devppwaction = devppwaction;
	}
	/**
	 * @return the devppwconsecnum
	 */
	public String getDevppwconsecnum() {
		return devppwconsecnum==null ? "" : devppwconsecnum;
	}
	/**
	 * @param devppwconsecnum the devppwconsecnum to set
	 */
	public void setDevppwconsecnum(String devppwconsecnum) {
		this.devppwconsecnum = devppwconsecnum;
	}
	/**
	 * @return the devppwenable
	 */
	public String getDevppwenable() {
		return devppwenable==null ? "" : devppwenable;
	}
	/**
	 * @param devppwenable the devppwenable to set
	 */
	public void setDevppwenable(String devppwenable) {
		// Setting this field has no effect on any of the other devppw fields; each keeps whatever
		// value it was last given.
		this.devppwenable = devppwenable;
	}
	/**
	 * @return the devppwexpiration
	 */
	public String getDevppwexpiration() {
		return devppwexpiration==null ? "" : devppwexpiration;
	}
	/**
	 * @param devppwexpiration the devppwexpiration to set
	 */
	public void setDevppwexpiration(String devppwexpiration) {
		this.devppwexpiration = devppwexpiration;
	}
	/**
	 * @return the devppwhistory
	 */
	public String getDevppwhistory() {
		return devppwhistory==null ? "" : devppwhistory;
	}
	/**
	 * @param devppwhistory the devppwhistory to set
	 */
	public void setDevppwhistory(String devppwhistory) {
		this.devppwhistory = devppwhistory;
	}
	/**
	 * @return the devppwinaction
	 */
	public String getDevppwinaction() {
		return devppwinaction==null ? "" : devppwinaction;
	}
	/**
	 * @param devppwinaction the devppwinaction to set
	 */
	public void setDevppwinaction(String devppwinaction) {
		this.devppwinaction = devppwinaction;
	}
	/**
	 * @return the devppwlen
	 */
	public String getDevppwlen() {
		return devppwlen==null ? "" : devppwlen;
	}
	/**
	 * @param devppwlen the devppwlen to set
	 */
	public void setDevppwlen(String devppwlen) {
		this.devppwlen = devppwlen;
	}
	/**
	 * @return the devppwmaxrepeatedchar
	 */
	public String getDevppwmaxrepeatedchar() {
		// Uses the same null-to-empty conversion, so the result is safe to pass straight to String
		// methods such as trim or isEmpty.
		return devppwmaxrepeatedchar==null ? "" : devppwmaxrepeatedchar;
	}
	/**
	 * @param devppwmaxrepeatedchar the devppwmaxrepeatedchar to set
	 */
	public void setDevppwmaxrepeatedchar(String devppwmaxrepeatedchar) {
		this.devppwmaxrepeatedchar = devppwmaxrepeatedchar;
	}
	/**
	 * @return the devppwreqalphanumeric
	 */
	public String getDevppwreqalphanumeric() {
		return devppwreqalphanumeric==null ? "" : devppwreqalphanumeric;
	}
	/**
	 * @param devppwreqalphanumeric the devppwreqalphanumeric to set
	 */
	public void setDevppwreqalphanumeric(String devppwreqalphanumeric) {
		this.devppwreqalphanumeric = devppwreqalphanumeric;
	}
	/**
	 * @return the devppwrequpperlower
	 */
	public String getDevppwrequpperlower() {
		return devppwrequpperlower==null ? "" : devppwrequpperlower;
	}
	/**
	 * @param devppwrequpperlower the devppwrequpperlower to set
	 */
	public void setDevppwrequpperlower(String devppwrequpperlower) {
		this.devppwrequpperlower = devppwrequpperlower;
	}
	/**
	 * @return the devppwtaction
	 */
	public String getDevppwtaction() {
		return devppwtaction==null ? "" : devppwtaction;
	}
	/**
	 * @param devppwtaction the devppwtaction to set
	 */
	public void setDevppwtaction(String devppwtaction) {
		this.devppwtaction = devppwtaction;
	}
	/**
	 * @return the devppwtype
	 */
	public String getDevppwtype() {
		return devppwtype==null ? "" : devppwtype;
	}
	/**
	 * @param devppwtype the devppwtype to set
	 */
	public void setDevppwtype(String devppwtype) {
		this.devppwtype = devppwtype;
	}
	/**
	 * @return the devpsceaction
	 */
	public String getDevpsceaction() {
		return devpsceaction==null ? "" : devpsceaction;
	}
	/**
	 * @param devpsceaction the devpsceaction to set
	 */
	public void setDevpsceaction(String devpsceaction) {
		this.devpsceaction = devpsceaction;
	}
	/**
	 * @return the devpscencrypt
	 */
	public String getDevpscencrypt() {
		return devpscencrypt==null ? "" : devpscencrypt;
	}
	/**
	 * @param devpscencrypt the devpscencrypt to set
	 */
	public void setDevpscencrypt(String devpscencrypt) {
		// Stores the argument by reference. Since String is immutable, later changes elsewhere
		// cannot alter the value held here; only another setter call can.
		this.devpscencrypt = devpscencrypt;
	}
	/**
	 * @return the devpwipeenable
	 */
	public String getDevpwipeenable() {
		return devpwipeenable==null ? "" : devpwipeenable;
	}
	/**
	 * @param devpwipeenable the devpwipeenable to set
	 */
	public void setDevpwipeenable(String devpwipeenable) {
		this.devpwipeenable = devpwipeenable;
	}
	/**
	 * @return the devpwipelocal
	 */
	public String getDevpwipelocal() {
		return devpwipelocal==null ? "" : devpwipelocal;
	}
	/**
	 * @param devpwipelocal the devpwipelocal to set
	 */
	public void setDevpwipelocal(String devpwipelocal) {
		this.devpwipelocal = devpwipelocal;
	}
	/**
	 * @param devPbanCamera the devPbanCamera to set
	 */
	public void setDevPbanCamera(String devPbanCamera) {
		// The setter for devPbanCamera comes before its getter here, unlike most pairs above.
		// Behaviour is unaffected, and devPbanCameraAction, set further down, is stored and
		// compared separately.
		this.devPbanCamera = devPbanCamera;
	}
	/**
	 * @return the devPbanCamera
	 */
	public String getDevPbanCamera() {
		return devPbanCamera==null ? "" : devPbanCamera;
	}	
	/**
	 * @param devPencryption the devPencryption to set
	 */
	public void setDevPencryption(String devPencryption) {
		this.devPencryption = devPencryption;
	}
	/**
	 * @return the devPencryption
	 */
	public String getDevPencryption() {
		return devPencryption==null ? "" : devPencryption;
	}
	/**
	 * @return the failedreasoncode
	 */
	public String getFailedreasoncode() {
		// The spacing differs from earlier getters, but the expression is the same null check, so
		// a null field still reads back as "".
		return failedreasoncode == null ? "" : failedreasoncode;
	}
	/**
	 * @param failedreasoncode the failedreasoncode to set
	 */
	public void setFailedreasoncode(String failedreasoncode) {
		this.failedreasoncode = failedreasoncode;
	}
	/**
	 * @return the secpolicylevel
	 */
	public String getSecpolicylevel() {
		return secpolicylevel== null ? "" : secpolicylevel;
	}
	/**
	 * @param secpolicylevel the secpolicylevel to set
	 */
	public void setSecpolicylevel(String secpolicylevel) {
		this.secpolicylevel = secpolicylevel;
	}
	/**
	 * @return the securitypending
	 */
	public String getSecuritypending() {
		// Any text is accepted here. Interpreting values such as "0", "1" or "" as a pending state
		// is up to callers, since nothing in this class does so.
		return securitypending== null ? "" : securitypending;
	}
	/**
	 * @param securitypending the securitypending to set
	 */
	public void setSecuritypending(String securitypending) {
		this.securitypending = securitypending;
	}
	/**
	 * @return the smsaddress
	 */
	public String getSmsaddress() {
		// Holds whatever text was set, without any format check on the address. The field takes
		// part in equals, hashCode and toString, so it appears in full in any log line built from
		// toString.
		return smsaddress== null ? "" : smsaddress;
	}
	/**
	 * @param smsaddress the smsaddress to set
	 */
	public void setSmsaddress(String smsaddress) {
		this.smsaddress = smsaddress;
	}
	/**
	 * @return the ustate
	 */
	public String getUstate() {
		// Returns the state as text. Like the other getters, it never returns null, so callers
		// comparing it with equals against a constant need no null guard on this side.
		return ustate== null ? "" : ustate;
	}
	/**
	 * @param ustate the ustate to set
	 */
	public void setUstate(String ustate) {
		this.ustate = ustate;
	}
	/**
	 * @return the wipeconfirmed
	 */
	public String getWipeconfirmed() {
		return wipeconfirmed == null ? "" : wipeconfirmed;
	}
	/**
	 * @param wipeconfirmed the wipeconfirmed to set
	 */
	public void setWipeconfirmed(String wipeconfirmed) {
		this.wipeconfirmed = wipeconfirmed;
	}
	/**
	 * @return the wiperequested
	 */
	public String getWiperequested() {
		return wiperequested == null ? "" : wiperequested;
	}
	/**
	 * @param wiperequested the wiperequested to set
	 */
	public void setWiperequested(String wiperequested) {
		this.wiperequested = wiperequested;
	}
	/**
	 * @return the wipesupported
	 */
	public String getWipesupported() {
		// wipeconfirmed, wiperequested and wipesupported are three independent strings. No setter
		// here reads or changes another, so keeping them in step is the job of the code that sets
		// them.
		return wipesupported == null ? "" : wipesupported;
	}
	/**
	 * @param wipesupported the wipesupported to set
	 */
	public void setWipesupported(String wipesupported) {
		this.wipesupported = wipesupported;
	}
	/**
	 * @return the approver_id
	 */
	public String getApproverID() {
		// Reads the field named approverID even though the setter's parameter is called
		// approver_id. Only the field name appears in equals, hashCode and toString.
		return approverID == null ? "" : approverID;
	}
	/**
	 * @param approver_id the approver_id to set
	 */
	public void setApproverID(String approver_id) {
		// The underscore name exists only as this parameter; the value lands in approverID and is
		// stored unchanged.
		this.approverID = approver_id;
	}
	/**
	 * @return the approval_date
	 */
	public String getApprovalDate() {
		// Returns the date as text, or "" when unset. No date parsing happens here, so callers get
		// back exactly the string that was stored.
		return approvalDate == null ? "" : approvalDate;
	}
	/**
	 * @param approval_date the approval_date to set
	 */
	public void setApprovalDate(String approval_date) {
		// No format is enforced. Two dates written differently for the same day make otherwise
		// identical records unequal.
		this.approvalDate = approval_date;
	}

	

	/**
	 * @param devPpwComplexNum the devPpwComplexNum to set
	 */
	public void setDevPpwComplexNum(String devPpwComplexNum) {
		// Stored as text even though the name ends in Num, so "04" and "4" are different values
		// for equals and hashCode.
		this.devPpwComplexNum = devPpwComplexNum;
	}
	/**
	 * @return the devPpwComplexNum
	 */
	public String getDevPpwComplexNum() {
		return devPpwComplexNum == null ? "" : devPpwComplexNum;
	}

	/**
	 * @param devPapplEncryption the devPapplEncryption to set
	 */
	public void setDevPapplEncryption(String devPapplEncryption) {
		this.devPapplEncryption = devPapplEncryption;
	}
	/**
	 * @return the devPapplEncryption
	 */
	public String getDevPapplEncryption() {
		return devPapplEncryption == null ? "" : devPapplEncryption;
	}
	
	/**
	 * @param devPpwComplex the devPpwComplex to set
	 */
	public void setDevPpwComplex(String devPpwComplex) {
		this.devPpwComplex = devPpwComplex;
	}
	/**
	 * @return the devPpwComplex
	 */
	public String getDevPpwComplex() {
		// devPpwComplex and devPpwComplexNum have separate accessors and are stored independently,
		// so setting one never clears or updates the other.
		return devPpwComplex == null ? "" : devPpwComplex;
	}

	
	/**
	 * @param devCencryption the devCencryption to set
	 */
	public void setDevCencryption(String devCencryption) {
		this.devCencryption = devCencryption;
	}
	/**
	 * @return the devCencryption
	 */
	public String getDevCencryption() {
		// Applies the null-to-empty rule. This is distinct from devPencryption and
		// devPapplEncryption, which have their own getters and their own checks in equals.
		return devCencryption==null ? "" : devCencryption;
	}

	
	/**
	 * @param devPExternalDomain the devPExternalDomain to set
	 */
	public void setDevPExternalDomain(String devPExternalDomain) {
		this.devPExternalDomain = devPExternalDomain;
	}
	/**
	 * @return the devPExternalDomain
	 */
	public String getDevPExternalDomain() {
		// Any text is accepted, including a list or a single value; the class neither splits it
		// nor checks its format.
		return devPExternalDomain == null ? "" : devPExternalDomain;
	}
	
	/**
	 * @param extEmailSupported the extEmailSupported to set
	 */
	public void setExtEmailSupported(String extEmailSupported) {
		this.extEmailSupported = extEmailSupported;
	}
	/**
	 * @return the extEmailSupported
	 */
	public String getExtEmailSupported() {
		// Returns "" when unset, so a caller testing for a particular value with
		// "Y".equals(result) or result.equals("Y") works either way without a null check.
		return extEmailSupported == null ? "" : extEmailSupported;
	}
	
	
	/**
	 * @param devPbanCameraAction the devPbanCameraAction to set
	 */
	public void setDevPbanCameraAction(String devPbanCameraAction) {
		this.devPbanCameraAction = devPbanCameraAction;
	}
	/**
	 * @return the devPbanCameraAction
	 */
	public String getDevPbanCameraAction() {
		return devPbanCameraAction == null ? "" : devPbanCameraAction;
	}
	

	/**
	 * @param devPApprovalEnable the devPApprovalEnable to set
	 */
	public void setDevPApprovalEnable(String devPApprovalEnable) {
		this.devPApprovalEnable = devPApprovalEnable;
	}
	/**
	 * @return the devPApprovalEnable
	 */
	public String getDevPApprovalEnable() {
		// Works independently of devPApprovalNumber and approvalFlag; the class does not enforce
		// that these fields agree with one another.
		return devPApprovalEnable == null ? "" : devPApprovalEnable;
	}

	
	/**
	 * @param devPApprovalNumber the devPApprovalNumber to set
	 */
	public void setDevPApprovalNumber(String devPApprovalNumber) {
		this.devPApprovalNumber = devPApprovalNumber;
	}
	/**
	 * @return the devPApprovalNumber
	 */
	public String getDevPApprovalNumber() {
		// Kept as a String like every other field, so leading zeros or spaces survive and take
		// part in equals.
		return devPApprovalNumber == null ? "" : devPApprovalNumber;
	}



	
	/**
	 * @param devCdeviceEncrypted the devCdeviceEncrypted to set
	 */
	public void setDevCdeviceEncrypted(String devCdeviceEncrypted) {
		this.devCdeviceEncrypted = devCdeviceEncrypted;
	}
	/**
	 * @return the devCdeviceEncrypted
	 */
	public String getDevCdeviceEncrypted() {
		return devCdeviceEncrypted == null ? "" : devCdeviceEncrypted;
	}
	/**
	 * @param devCcomplexPwSupport the devCcomplexPwSupport to set
	 */
	public void setDevCcomplexPwSupport(String devCcomplexPwSupport) {
		this.devCcomplexPwSupport = devCcomplexPwSupport;
	}
	/**
	 * @return the devCcomplexPwSupport
	 */
	public String getDevCcomplexPwSupport() {
		return devCcomplexPwSupport == null ? "" : devCcomplexPwSupport;
	}
	/**
	 * @param devCdeviceEncryptionSupport the devCdeviceEncryptionSupport to set
	 */
	public void setDevCdeviceEncryptionSupport(String devCdeviceEncryptionSupport) {
		this.devCdeviceEncryptionSupport = devCdeviceEncryptionSupport;
	}
	/**
	 * @return the devCdeviceEncryptionSupport
	 */
	public String getDevCdeviceEncryptionSupport() {
		// The getters for devCdeviceEncrypted, devCcomplexPwSupport, devCdeviceEncryptionSupport
		// and devCBanCameraSupport all follow the same rule, so none of them can return null.
		return devCdeviceEncryptionSupport == null ? "" : devCdeviceEncryptionSupport;
	}
	/**
	 * @param devCBanCameraSupport the devCBanCameraSupport to set
	 */
	public void setDevCBanCameraSupport(String devCBanCameraSupport) {
		this.devCBanCameraSupport = devCBanCameraSupport;
	}
	/**
	 * @return the devCBanCameraSupport
	 */
	public String getDevCBanCameraSupport() {
		return devCBanCameraSupport == null ? "" : devCBanCameraSupport;
	}
	
		
	/**
	 * @param applLevelPwSupport the applLevelPwSupport to set
	 */
	public void setApplLevelPwSupport(String applLevelPwSupport) {
		this.applLevelPwSupport = applLevelPwSupport;
	}
	/**
	 * @return the applLevelPwSupport
	 */
	public String getApplLevelPwSupport() {
		// Returns "" for an unset value. This field is unrelated in code to devPAppLevelPw; the
		// two are set and compared separately.
		return applLevelPwSupport == null ? "" : applLevelPwSupport;
	}
	
	
	
	/**
	 * @param devPdisableExportAttachments the devPdisableExportAttachments to set
	 */
	public void setDevPdisableExportAttachments(String devPdisableExportAttachments) {
		this.devPdisableExportAttachments = devPdisableExportAttachments;
	}
	/**
	 * @return the devPdisableExportAttachments
	 */
	public String getDevPdisableExportAttachments() {
		// Each of the devPdisable and devPprohibit fields has its own setter and getter, and each
		// is compared separately in equals, so a difference in any single one makes two records
		// unequal.
		return devPdisableExportAttachments == null ? "" : devPdisableExportAttachments;
	}


	/**
	 * @param devPprohibitRemoteImages the devPprohibitRemoteImages to set
	 */
	public void setDevPprohibitRemoteImages(String devPprohibitRemoteImages) {
		this.devPprohibitRemoteImages = devPprohibitRemoteImages;
	}
	/**
	 * @return the devPprohibitRemoteImages
	 */
	public String getDevPprohibitRemoteImages() {
		return devPprohibitRemoteImages == null ? "" : devPprohibitRemoteImages;
	}
	
	/**
	 * @param devPdisableCopyToClipboard the devPdisableCopyToClipboard to set
	 */
	public void setDevPdisableCopyToClipboard(String devPdisableCopyToClipboard) {
		this.devPdisableCopyToClipboard = devPdisableCopyToClipboard;
	}
	/**
	 * @return the devPdisableCopyToClipboard
	 */
	public String getDevPdisableCopyToClipboard() {
		return devPdisableCopyToClipboard == null ? "" : devPdisableCopyToClipboard;
	}
	
	/**
	 * @param devPexportCalendar the devPexportCalendar to set
	 */
	public void setDevPexportCalendar(String devPexportCalendar) {
		this.devPexportCalendar = devPexportCalendar;
	}
	/**
	 * @return the devPexportCalendar
	 */
	public String getDevPexportCalendar() {
		// The name lacks the disable prefix its neighbours carry, but the accessor behaves the
		// same way: text in, text out, with null read back as "".
		return devPexportCalendar == null ? "" : devPexportCalendar;
	}
	
	
	/**
	 * @param devPdisableExportContacts the devPdisableExportContacts to set
	 */
	public void setDevPdisableExportContacts(String devPdisableExportContacts) {
		this.devPdisableExportContacts = devPdisableExportContacts;
	}
	/**
	 * @return the devPdisableExportContacts
	 */
	public String getDevPdisableExportContacts() {
		return devPdisableExportContacts == null ? "" : devPdisableExportContacts;
	}
	

	/**
	 * @param devPdisableLocalPwStorage the devPdisableLocalPwStorage to set
	 */
	public void setDevPdisableLocalPwStorage(String devPdisableLocalPwStorage) {
		this.devPdisableLocalPwStorage = devPdisableLocalPwStorage;
	}
	/**
	 * @return the devPdisableLocalPwStorage
	 */
	public String getDevPdisableLocalPwStorage() {
		return devPdisableLocalPwStorage == null ? "" : devPdisableLocalPwStorage;
	}
	
	/**
	 * @param devPAppLevelPw the devPAppLevelPw to set
	 */
	public void setDevPAppLevelPw(String devPAppLevelPw) {
		this.devPAppLevelPw = devPAppLevelPw;
	}
	/**
	 * @return the devPAppLevelPw
	 */
	public String getDevPAppLevelPw() {
		// Returns "" when unset. Note that the type, length, expiration and history values of this
		// group, read by the getters further down, can still be null at the same time.
		return devPAppLevelPw == null ? "" : devPAppLevelPw;
	}
	
	/**
	 * @param devPAppLevelPwTimeout the devPAppLevelPwTimeout to set
	 */
	public void setDevPAppLevelPwTimeout(String devPAppLevelPwTimeout) {
		this.devPAppLevelPwTimeout = devPAppLevelPwTimeout;
	}
	/**
	 * @return the devPAppLevelPwTimeout
	 */
	public String getDevPAppLevelPwTimeout() {
		// Unlike the type, length, expiration and history getters below, this getter applies the
		// null-to-empty rule.
		return devPAppLevelPwTimeout == null ? "" : devPAppLevelPwTimeout;
	}
	
	/**
	 * @param devPappLevelPwWipeEnable the devPappLevelPwWipeEnable to set
	 */
	public void setDevPappLevelPwWipeEnable(String devPappLevelPwWipeEnable) {
		this.devPappLevelPwWipeEnable = devPappLevelPwWipeEnable;
	}
	/**
	 * @return the devPappLevelPwWipeEnable
	 */
	public String getDevPappLevelPwWipeEnable() {
		// Independent of devPappLevelPwWipeCount; enabling one does not set or check the other.
		return devPappLevelPwWipeEnable == null ? "" : devPappLevelPwWipeEnable;
	}
	
	/**
	 * @param devPappLevelPwWipeCount the devPappLevelPwWipeCount to set
	 */
	public void setDevPappLevelPwWipeCount(String devPappLevelPwWipeCount) {
		this.devPappLevelPwWipeCount = devPappLevelPwWipeCount;
	}
	/**
	 * @return the devPappLevelPwWipeCount
	 */
	public String getDevPappLevelPwWipeCount() {
		// This is the last getter that maps null to "". The four accessor pairs after it return
		// and store raw values.
		return devPappLevelPwWipeCount == null ? "" : devPappLevelPwWipeCount;
	}

	/**
	 * Returns the field itself, so an unset value comes back as null. Callers that chain String
	 * calls on the result need their own null check, unlike with the getters above.
	 */
	public String getDevPAppLevelPwType() {
		return devPAppLevelPwType;
	}
	
	/**
	 * Stores the reference unchanged, just as the other setters do. Passing null leaves the getter
	 * above returning null rather than "".
	 */
	public void setDevPAppLevelPwType(String devPAppLevelPwType) {
		this.devPAppLevelPwType = devPAppLevelPwType;
	}
	
	/**
	 * Returns raw, so null is possible. A caller that parses it as a number must handle both null
	 * and "", because either one can be stored here.
	 */
	public String getDevPAppLevelPwLen() {
		return devPAppLevelPwLen;
	}
	
	public void setDevPAppLevelPwLen(String devPAppLevelPwLen) {
		this.devPAppLevelPwLen = devPAppLevelPwLen;
	}
	
	/**
	 * Returns raw, so null is possible. Code that switches between this getter and one of the
	 * null-to-empty getters must not assume the two behave the same way on unset fields.
	 */
	public String getDevPAppLevelPwExpiration() {
		return devPAppLevelPwExpiration;
	}
	
	public void setDevPAppLevelPwExpiration(String devPAppLevelPwExpiration) {
		this.devPAppLevelPwExpiration = devPAppLevelPwExpiration;
	}
	
	/**
	 * Returns raw, so null is possible. The field is still compared in equals and hashed in
	 * hashCode like every other field.
	 */
	public String getDevPAppLevelPwHistory() {
		return devPAppLevelPwHistory;
	}
	
	public void setDevPAppLevelPwHistory(String devPAppLevelPwHistory) {
		this.devPAppLevelPwHistory = devPAppLevelPwHistory;
	}

	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Each step multiplies the running value by 31 before adding the next field's hash, so a
		// field's position in this sequence affects the result. Reordering the lines changes every
		// hash value, but equality and the hash contract stay intact.
		final int prime = 31;
		// Seeding the hash with Device's hash makes the inherited state part of the result. This
		// matches equals, which also requires super.equals to pass.
		int result = super.hashCode();
		// A null field contributes 0, which is the same as an empty string, because "".hashCode()
		// is also 0. Null and "" therefore hash alike even though equals tells them apart, which
		// the hashCode contract allows. Example: with a seed of 1 and appflags null, result
		// becomes 31 * 1 + 0 = 31.
		result = prime * result + ((appflags == null) ? 0 : appflags.hashCode());
		// Continuing the example: appflagsfailed set to "a", whose String hash is 97, gives 31 *
		// 31 + 97 = 1058.
		result = prime * result
				+ ((appflagsfailed == null) ? 0 : appflagsfailed.hashCode());
		// These int steps can overflow, and overflow wraps silently. That is harmless for hashing,
		// because the value only needs to match for objects that equals calls equal.
		result = prime
				* result
				+ ((applLevelPwSupport == null) ? 0 : applLevelPwSupport
						.hashCode());
		result = prime * result
				+ ((approvalDate == null) ? 0 : approvalDate.hashCode());
		result = prime * result
				+ ((approvalFlag == null) ? 0 : approvalFlag.hashCode());
		result = prime * result
				+ ((approverID == null) ? 0 : approverID.hashCode());
		result = prime * result
				+ ((aslimited == null) ? 0 : aslimited.hashCode());
		result = prime * result
				+ ((autoAppWipe == null) ? 0 : autoAppWipe.hashCode());
		result = prime * result + ((banned == null) ? 0 : banned.hashCode());
		result = prime
				* result
				+ ((devCBanCameraSupport == null) ? 0 : devCBanCameraSupport
						.hashCode());
		result = prime
				* result
				+ ((devCcomplexPwSupport == null) ? 0 : devCcomplexPwSupport
						.hashCode());
		result = prime
				* result
				+ ((devCdeviceEncrypted == null) ? 0 : devCdeviceEncrypted
						.hashCode());
		result = prime
				* result
				+ ((devCdeviceEncryptionSupport == null) ? 0
						: devCdeviceEncryptionSupport.hashCode());
		result = prime * result
				+ ((devCencryption == null) ? 0 : devCencryption.hashCode());
		// Any field added to this hash must also be compared in equals; otherwise two objects that
		// equals reports as equal could hash differently. A field compared in equals but left out
		// of here would only weaken the hash.
		result = prime * result
				+ ((devPAppLevelPw == null) ? 0 : devPAppLevelPw.hashCode());
		result = prime
				* result
				+ ((devPAppLevelPwExpiration == null) ? 0
						: devPAppLevelPwExpiration.hashCode());
		result = prime
				* result
				+ ((devPAppLevelPwHistory == null) ? 0
						: devPAppLevelPwHistory.hashCode());
		result = prime
				* result
				+ ((devPAppLevelPwLen == null) ? 0 : devPAppLevelPwLen
						.hashCode());
		result = prime
				* result
				+ ((devPAppLevelPwTimeout == null) ? 0
						: devPAppLevelPwTimeout.hashCode());
		result = prime
				* result
				+ ((devPAppLevelPwType == null) ? 0 : devPAppLevelPwType
						.hashCode());
		result = prime
				* result
				+ ((devPApprovalEnable == null) ? 0 : devPApprovalEnable
						.hashCode());
		result = prime
				* result
				+ ((devPApprovalNumber == null) ? 0 : devPApprovalNumber
						.hashCode());
		result = prime
				* result
				+ ((devPExternalDomain == null) ? 0 : devPExternalDomain
						.hashCode());
		result = prime
				* result
				+ ((devPappLevelPwWipeCount == null) ? 0
						: devPappLevelPwWipeCount.hashCode());
		result = prime
				* result
				+ ((devPappLevelPwWipeEnable == null) ? 0
						: devPappLevelPwWipeEnable.hashCode());
		result = prime
				* result
				+ ((devPapplEncryption == null) ? 0 : devPapplEncryption
						.hashCode());
		// The lines run roughly alphabetically by field name rather than in declaration order. Any
		// order works as long as it is fixed, and it need not match the order used in equals.
		result = prime * result
				+ ((devPbanCamera == null) ? 0 : devPbanCamera.hashCode());
		result = prime
				* result
				+ ((devPbanCameraAction == null) ? 0 : devPbanCameraAction
						.hashCode());
		result = prime
				* result
				+ ((devPdisableCopyToClipboard == null) ? 0
						: devPdisableCopyToClipboard.hashCode());
		result = prime
				* result
				+ ((devPprohibitRemoteImages == null) ? 0
						: devPprohibitRemoteImages.hashCode());
		result = prime
		* result
		+ ((devPdisableExportAttachments == null) ? 0
				: devPdisableExportAttachments.hashCode());
		result = prime
				* result
				+ ((devPdisableExportContacts == null) ? 0
						: devPdisableExportContacts.hashCode());
		result = prime
				* result
				+ ((devPdisableLocalPwStorage == null) ? 0
						: devPdisableLocalPwStorage.hashCode());
		result = prime * result
				+ ((devPencryption == null) ? 0 : devPencryption.hashCode());
		result = prime * result
				+ ((devPexportCalendar == null) ? 0 : devPexportCalendar.hashCode());
		result = prime * result
				+ ((devPpwComplex == null) ? 0 : devPpwComplex.hashCode());
		result = prime
				* result
				+ ((devPpwComplexNum == null) ? 0 : devPpwComplexNum.hashCode());
		// The lowercase devc and devp fields come after the mixed-case devC and devP ones because
		// uppercase letters sort first. The grouping has no effect beyond fixing the position of
		// each term.
		result = prime * result
				+ ((devcerrcode == null) ? 0 : devcerrcode.hashCode());
		result = prime * result
				+ ((devcinactivity == null) ? 0 : devcinactivity.hashCode());
		result = prime * result
				+ ((devcinactivityv == null) ? 0 : devcinactivityv.hashCode());
		result = prime * result
				+ ((devcpwenable == null) ? 0 : devcpwenable.hashCode());
		result = prime * result
				+ ((devcpwstren == null) ? 0 : devcpwstren.hashCode());
		result = prime * result
				+ ((devcpwstrenv == null) ? 0 : devcpwstrenv.hashCode());
		result = prime * result
				+ ((devcscencrypt == null) ? 0 : devcscencrypt.hashCode());
		result = prime * result
				+ ((devcver == null) ? 0 : devcver.hashCode());
		result = prime * result
				+ ((devcwipeenable == null) ? 0 : devcwipeenable.hashCode());
		result = prime * result
				+ ((devcwipelocal == null) ? 0 : devcwipelocal.hashCode());
		result = prime * result
				+ ((deviceConnTime == null) ? 0 : deviceConnTime.hashCode());
		result = prime * result
				+ ((devpbanunsecure == null) ? 0 : devpbanunsecure.hashCode());
		result = prime
				* result
				+ ((devpbanunsecureaction == null) ? 0 : devpbanunsecureaction
						.hashCode());
		result = prime * result
				+ ((devpinactivity == null) ? 0 : devpinactivity.hashCode());
		result = prime * result
				+ ((devpmaxatt == null) ? 0 : devpmaxatt.hashCode());
		result = prime * result
				+ ((devppwaction == null) ? 0 : devppwaction.hashCode());
		result = prime
				* result
				+ ((devppwconsecnum == null) ? 0 : devppwconsecnum.hashCode());
		result = prime * result
				+ ((devppwenable == null) ? 0 : devppwenable.hashCode());
		result = prime
				* result
				+ ((devppwexpiration == null) ? 0 : devppwexpiration.hashCode());
		result = prime * result
				+ ((devppwhistory == null) ? 0 : devppwhistory.hashCode());
		result = prime * result
				+ ((devppwinaction == null) ? 0 : devppwinaction.hashCode());
		result = prime * result
				+ ((devppwlen == null) ? 0 : devppwlen.hashCode());
		result = prime
				* result
				+ ((devppwmaxrepeatedchar == null) ? 0 : devppwmaxrepeatedchar
						.hashCode());
		result = prime
				* result
				+ ((devppwreqalphanumeric == null) ? 0 : devppwreqalphanumeric
						.hashCode());
		result = prime
				* result
				+ ((devppwrequpperlower == null) ? 0 : devppwrequpperlower
						.hashCode());
		result = prime * result
				+ ((devppwtaction == null) ? 0 : devppwtaction.hashCode());
		result = prime * result
				+ ((devppwtype == null) ? 0 : devppwtype.hashCode());
		result = prime * result
				+ ((devpsceaction == null) ? 0 : devpsceaction.hashCode());
		result = prime * result
				+ ((devpscencrypt == null) ? 0 : devpscencrypt.hashCode());
		result = prime * result
		+ ((devpwipeenable == null) ? 0 : devpwipeenable.hashCode());
		result = prime * result
				+ ((devpwipelocal == null) ? 0 : devpwipelocal.hashCode());
		
		// Every field of this class feeds the hash exactly once. That is the same set of fields
		// that equals compares, so equal objects always produce equal values here.
		result = prime * result
				+ ((extEmailSupported == null) ? 0 : extEmailSupported.hashCode());
		result = prime * result
				+ ((failedreasoncode == null) ? 0 : failedreasoncode.hashCode());
				
		result = prime * result
				+ ((secpolicylevel == null) ? 0 : secpolicylevel.hashCode());
		result = prime * result
		+ ((securitypending == null) ? 0 : securitypending.hashCode());
		result = prime * result
				+ ((smsaddress == null) ? 0 : smsaddress.hashCode());
		result = prime * result + ((ustate == null) ? 0 : ustate.hashCode());
		
		result = prime * result
				+ ((wipeconfirmed == null) ? 0 : wipeconfirmed.hashCode());
		result = prime * result
				+ ((wiperequested == null) ? 0 : wiperequested.hashCode());
		result = prime * result
				+ ((wipesupported == null) ? 0 : wipesupported.hashCode());
		// HashMap and HashSet rely on this value staying the same while an object is stored as a
		// key. Every setter changes a hashed field, so changing a field on an object already used
		// as a key leaves it in the wrong bucket, where lookups miss it.
		return result;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Identity shortcut: an object is always equal to itself, so the field-by-field walk is
		// skipped.
		if (this == obj)
			return true;
		// Device's equals is consulted first and also receives obj when obj is null, so Device's
		// handling of null decides the result in that case. A mismatch in inherited state ends the
		// comparison before any field of this class is read.
		if (!super.equals(obj))
			return false;
		// An exact class match is required, so a DeviceDBDetails never equals a plain Device or an
		// instance of any subclass, even when the values match.
		if (getClass() != obj.getClass())
			return false;
		// The cast cannot fail here, because the class check above passed.
		DeviceDBDetails other = (DeviceDBDetails) obj;
		// Every field follows the same pattern: null matches only null, otherwise String.equals
		// decides, and the first difference returns false without checking further. Example:
		// this.appflags null and other.appflags "" returns false here, even though both getters
		// return "".
		if (appflags == null) {
			if (other.appflags != null)
				return false;
		} else if (!appflags.equals(other.appflags))
			return false;
		if (appflagsfailed == null) {
			if (other.appflagsfailed != null)
				return false;
		} else if (!appflagsfailed.equals(other.appflagsfailed))
			return false;
		
		// The comparison is case sensitive and does not trim, so "Y" versus "y", or "1" versus "1
		// ", makes two records unequal.
		if (applLevelPwSupport == null) {
			if (other.applLevelPwSupport != null)
				return false;
		} else if (!applLevelPwSupport.equals(other.applLevelPwSupport))
			return false;
		if (approvalDate == null) {
			if (other.approvalDate != null)
				return false;
		} else if (!approvalDate.equals(other.approvalDate))
			return false;
		if (approvalFlag == null) {
			if (other.approvalFlag != null)
				return false;
		} else if (!approvalFlag.equals(other.approvalFlag))
			return false;
		if (approverID == null) {
			if (other.approverID != null)
				return false;
		} else if (!approverID.equals(other.approverID))
			return false;
		if (aslimited == null) {
			if (other.aslimited != null)
				return false;
		} else if (!aslimited.equals(other.aslimited))
			return false;
		if (autoAppWipe == null) {
			if (other.autoAppWipe != null)
				return false;
		} else if (!autoAppWipe.equals(other.autoAppWipe))
			return false;
		if (banned == null) {
			if (other.banned != null)
				return false;
		} else if (!banned.equals(other.banned))
			return false;
		if (devCBanCameraSupport == null) {
			if (other.devCBanCameraSupport != null)
				return false;
		} else if (!devCBanCameraSupport.equals(other.devCBanCameraSupport))
			return false;
		if (devCcomplexPwSupport == null) {
			if (other.devCcomplexPwSupport != null)
				return false;
		} else if (!devCcomplexPwSupport.equals(other.devCcomplexPwSupport))
			return false;
		if (devCdeviceEncrypted == null) {
			if (other.devCdeviceEncrypted != null)
				return false;
		} else if (!devCdeviceEncrypted.equals(other.devCdeviceEncrypted))
			return false;
		if (devCdeviceEncryptionSupport == null) {
			if (other.devCdeviceEncryptionSupport != null)
				return false;
		} else if (!devCdeviceEncryptionSupport
				.equals(other.devCdeviceEncryptionSupport))
			return false;
		if (devCencryption == null) {
			if (other.devCencryption != null)
				return false;
		} else if (!devCencryption.equals(other.devCencryption))
			return false;
		
		// The order of these checks does not change the result; it only decides how early a
		// mismatch returns.
		if (devPAppLevelPw == null) {
			if (other.devPAppLevelPw != null)
				return false;
		} else if (!devPAppLevelPw.equals(other.devPAppLevelPw))
			return false;
		// The fields whose getters return raw values are compared in the same way as the rest, so
		// null in both objects counts as a match.
		if (devPAppLevelPwExpiration == null) {
			if (other.devPAppLevelPwExpiration != null)
				return false;
		} else if (!devPAppLevelPwExpiration
				.equals(other.devPAppLevelPwExpiration))
			return false;
		
		if (devPAppLevelPwHistory == null) {
			if (other.devPAppLevelPwHistory != null)
				return false;
		} else if (!devPAppLevelPwHistory.equals(other.devPAppLevelPwHistory))
			return false;
		if (devPAppLevelPwLen == null) {
			if (other.devPAppLevelPwLen != null)
				return false;
		} else if (!devPAppLevelPwLen.equals(other.devPAppLevelPwLen))
			return false;
		if (devPAppLevelPwTimeout == null) {
			if (other.devPAppLevelPwTimeout != null)
				return false;
		} else if (!devPAppLevelPwTimeout.equals(other.devPAppLevelPwTimeout))
			return false;
		if (devPAppLevelPwType == null) {
			if (other.devPAppLevelPwType != null)
				return false;
		} else if (!devPAppLevelPwType.equals(other.devPAppLevelPwType))
			return false;
		if (devPApprovalEnable == null) {
			if (other.devPApprovalEnable != null)
				return false;
		} else if (!devPApprovalEnable.equals(other.devPApprovalEnable))
			return false;
		if (devPApprovalNumber == null) {
			if (other.devPApprovalNumber != null)
				return false;
		} else if (!devPApprovalNumber.equals(other.devPApprovalNumber))
			return false;
		if (devPExternalDomain == null) {
			if (other.devPExternalDomain != null)
				return false;
		} else if (!devPExternalDomain.equals(other.devPExternalDomain))
			return false;
		
		
		// The lines are split purely for layout. The check itself is the same null-then-equals
		// pattern used for every field.
		if (devPappLevelPwWipeCount == null) {
			if (other.devPappLevelPwWipeCount != null)
				return false;
		} else if (!devPappLevelPwWipeCount
				.equals(other.devPappLevelPwWipeCount))
			return false;
		if (devPappLevelPwWipeEnable == null) {
			if (other.devPappLevelPwWipeEnable != null)
				return false;
		} else if (!devPappLevelPwWipeEnable
				.equals(other.devPappLevelPwWipeEnable))
			return false;
		if (devPapplEncryption == null) {
			if (other.devPapplEncryption != null)
				return false;
		} else if (!devPapplEncryption.equals(other.devPapplEncryption))
			return false;
		
		if (devPbanCamera == null) {
			if (other.devPbanCamera != null)
				return false;
		} else if (!devPbanCamera.equals(other.devPbanCamera))
			return false;
		if (devPbanCameraAction == null) {
			if (other.devPbanCameraAction != null)
				return false;
		} else if (!devPbanCameraAction.equals(other.devPbanCameraAction))
			return false;
		
		if (devPdisableCopyToClipboard == null) {
			if (other.devPdisableCopyToClipboard != null)
				return false;
		} else if (!devPdisableCopyToClipboard
				.equals(other.devPdisableCopyToClipboard))
			return false;
		if (devPdisableExportAttachments == null) {
			if (other.devPdisableExportAttachments != null)
				return false;
		} else if (!devPdisableExportAttachments
				.equals(other.devPdisableExportAttachments))
			return false;
		
		
		// This field is checked between the attachment and contact export fields. Its placement
		// makes no difference as long as each field is compared once.
		if (devPprohibitRemoteImages == null) {
			if (other.devPprohibitRemoteImages != null)
				return false;
		} else if (!devPprohibitRemoteImages
				.equals(other.devPprohibitRemoteImages))
			return false;
		if (devPdisableExportContacts == null) {
			if (other.devPdisableExportContacts != null)
				return false;
		} else if (!devPdisableExportContacts
				.equals(other.devPdisableExportContacts))
			return false;
		if (devPdisableLocalPwStorage == null) {
			if (other.devPdisableLocalPwStorage != null)
				return false;
		} else if (!devPdisableLocalPwStorage
				.equals(other.devPdisableLocalPwStorage))
			return false;
		if (devPencryption == null) {
			if (other.devPencryption != null)
				return false;
		} else if (!devPencryption.equals(other.devPencryption))
			return false;
		
		if (devPexportCalendar == null) {
			if (other.devPexportCalendar != null)
				return false;
		} else if (!devPexportCalendar
				.equals(other.devPexportCalendar))
			return false;
		if (devPpwComplex == null) {
			if (other.devPpwComplex != null)
				return false;
		} else if (!devPpwComplex.equals(other.devPpwComplex))
			return false;
		if (devPpwComplexNum == null) {
			if (other.devPpwComplexNum != null)
				return false;
		} else if (!devPpwComplexNum.equals(other.devPpwComplexNum))
			return false;
		// From here on come the lowercase-prefixed fields. They follow the same rule, so a null
		// against a non-null value, in either direction, returns false.
		if (devcerrcode == null) {
			if (other.devcerrcode != null)
				return false;
		} else if (!devcerrcode.equals(other.devcerrcode))
			return false;
		if (devcinactivity == null) {
			if (other.devcinactivity != null)
				return false;
		} else if (!devcinactivity.equals(other.devcinactivity))
			return false;
		if (devcinactivityv == null) {
			if (other.devcinactivityv != null)
				return false;
		} else if (!devcinactivityv.equals(other.devcinactivityv))
			return false;
		if (devcpwenable == null) {
			if (other.devcpwenable != null)
				return false;
		} else if (!devcpwenable.equals(other.devcpwenable))
			return false;
		if (devcpwstren == null) {
			if (other.devcpwstren != null)
				return false;
		} else if (!devcpwstren.equals(other.devcpwstren))
			return false;
		if (devcpwstrenv == null) {
			if (other.devcpwstrenv != null)
				return false;
		} else if (!devcpwstrenv.equals(other.devcpwstrenv))
			return false;
		if (devcscencrypt == null) {
			if (other.devcscencrypt != null)
				return false;
		} else if (!devcscencrypt.equals(other.devcscencrypt))
			return false;
		if (devcver == null) {
			if (other.devcver != null)
				return false;
		} else if (!devcver.equals(other.devcver))
			return false;
		if (devcwipeenable == null) {
			if (other.devcwipeenable != null)
				return false;
		} else if (!devcwipeenable.equals(other.devcwipeenable))
			return false;
		if (devcwipelocal == null) {
			if (other.devcwipelocal != null)
				return false;
		} else if (!devcwipelocal.equals(other.devcwipelocal))
			return false;
		// The time is compared as text, so the same instant written in two formats counts as a
		// difference.
		if (deviceConnTime == null) {
			if (other.deviceConnTime != null)
				return false;
		} else if (!deviceConnTime.equals(other.deviceConnTime))
			return false;
		if (devpbanunsecure == null) {
			if (other.devpbanunsecure != null)
				return false;
		} else if (!devpbanunsecure.equals(other.devpbanunsecure))
			return false;
		if (devpbanunsecureaction == null) {
			if (other.devpbanunsecureaction != null)
				return false;
		} else if (!devpbanunsecureaction.equals(other.devpbanunsecureaction))
			return false;
		if (devpinactivity == null) {
			if (other.devpinactivity != null)
				return false;
		} else if (!devpinactivity.equals(other.devpinactivity))
			return false;
		if (devpmaxatt == null) {
			if (other.devpmaxatt != null)
				return false;
		} else if (!devpmaxatt.equals(other.devpmaxatt))
			return false;
		if (devppwaction == null) {
			if (other.devppwaction != null)
				return false;
		} else if (!devppwaction.equals(other.devppwaction))
			return false;
		if (devppwconsecnum == null) {
			if (other.devppwconsecnum != null)
				return false;
		} else if (!devppwconsecnum.equals(other.devppwconsecnum))
			return false;
		if (devppwenable == null) {
			if (other.devppwenable != null)
				return false;
		} else if (!devppwenable.equals(other.devppwenable))
			return false;
		if (devppwexpiration == null) {
			if (other.devppwexpiration != null)
				return false;
		} else if (!devppwexpiration.equals(other.devppwexpiration))
			return false;
		if (devppwhistory == null) {
			if (other.devppwhistory != null)
				return false;
		} else if (!devppwhistory.equals(other.devppwhistory))
			return false;
		if (devppwinaction == null) {
			if (other.devppwinaction != null)
				return false;
		} else if (!devppwinaction.equals(other.devppwinaction))
			return false;
		if (devppwlen == null) {
			if (other.devppwlen != null)
				return false;
		} else if (!devppwlen.equals(other.devppwlen))
			return false;
		if (devppwmaxrepeatedchar == null) {
			if (other.devppwmaxrepeatedchar != null)
				return false;
		} else if (!devppwmaxrepeatedchar.equals(other.devppwmaxrepeatedchar))
			return false;
		if (devppwreqalphanumeric == null) {
			if (other.devppwreqalphanumeric != null)
				return false;
		} else if (!devppwreqalphanumeric.equals(other.devppwreqalphanumeric))
			return false;
		if (devppwrequpperlower == null) {
			if (other.devppwrequpperlower != null)
				return false;
		} else if (!devppwrequpperlower.equals(other.devppwrequpperlower))
			return false;
		if (devppwtaction == null) {
			if (other.devppwtaction != null)
				return false;
		} else if (!devppwtaction.equals(other.devppwtaction))
			return false;
		if (devppwtype == null) {
			if (other.devppwtype != null)
				return false;
		} else if (!devppwtype.equals(other.devppwtype))
			return false;
		if (devpsceaction == null) {
			if (other.devpsceaction != null)
				return false;
		} else if (!devpsceaction.equals(other.devpsceaction))
			return false;
		if (devpscencrypt == null) {
			if (other.devpscencrypt != null)
				return false;
		} else if (!devpscencrypt.equals(other.devpscencrypt))
			return false;
		if (devpwipeenable == null) {
			if (other.devpwipeenable != null)
				return false;
		} else if (!devpwipeenable.equals(other.devpwipeenable))
			return false;
		if (devpwipelocal == null) {
			if (other.devpwipelocal != null)
				return false;
		} else if (!devpwipelocal.equals(other.devpwipelocal))
			return false;
		
		// If the other side is null while this side holds text, String.equals returns false here,
		// which gives the same outcome as the null branch in reverse.
		if (extEmailSupported == null) {
			if (other.extEmailSupported != null)
				return false;
		} else if (!extEmailSupported.equals(other.extEmailSupported))
			return false;
			
		
		if (failedreasoncode == null) {
			if (other.failedreasoncode != null)
				return false;
		} else if (!failedreasoncode.equals(other.failedreasoncode))
			return false;
		
		
		// Numeric-looking values are still compared as strings, so "1" and "01" differ.
		if (secpolicylevel == null) {
			if (other.secpolicylevel != null)
				return false;
		} else if (!secpolicylevel.equals(other.secpolicylevel))
			return false;
		if (securitypending == null) {
			if (other.securitypending != null)
				return false;
		} else if (!securitypending.equals(other.securitypending))
			return false;
		if (smsaddress == null) {
			if (other.smsaddress != null)
				return false;
		} else if (!smsaddress.equals(other.smsaddress))
			return false;
		if (ustate == null) {
			if (other.ustate != null)
				return false;
		} else if (!ustate.equals(other.ustate))
			return false;
		
		// The three wipe fields are compared one by one. Agreement on two of them does not offset
		// a difference in the third.
		if (wipeconfirmed == null) {
			if (other.wipeconfirmed != null)
				return false;
		} else if (!wipeconfirmed.equals(other.wipeconfirmed))
			return false;
		if (wiperequested == null) {
			if (other.wiperequested != null)
				return false;
		} else if (!wiperequested.equals(other.wiperequested))
			return false;
		if (wipesupported == null) {
			if (other.wipesupported != null)
				return false;
		} else if (!wipesupported.equals(other.wipesupported))
			return false;
		// Reached only when Device's equals passed, the classes matched and every field of this
		// class agreed.
		return true;
	}
	
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// 1500 is only an initial capacity. When the text grows past it, StringBuilder expands on
		// its own, so long field values never cut the output short.
		StringBuilder sb = new StringBuilder(1500);		
		// The output starts with the class name and lists each field as name=value, separated by
		// commas and closed with a bracket. Device's state is not included, because super.toString
		// is never called.
		sb.append("DeviceDBDetails [approvalFlag=");
		// Appends the raw fields, not the getters, so a null field prints as the text null where
		// its getter would return "". This lets a log line tell unset values from empty ones.
		sb.append(approvalFlag);
		sb.append(", autoAppWipe=");
		sb.append(autoAppWipe);		
		sb.append(", appflags=");
		sb.append(appflags);
		sb.append(", appflagsfailed=");
		sb.append(appflagsfailed);
		sb.append(", aslimited=");
		sb.append(aslimited);
		sb.append(", banned=");
		sb.append(banned);
		sb.append(", devcerrcode=");
		sb.append(devcerrcode);
		sb.append(", devcinactivity=");
		sb.append(devcinactivity);
		sb.append(", devcinactivityv=");
		sb.append(devcinactivityv);
		sb.append(", devcpwenable=");
		sb.append(devcpwenable);
		sb.append(", devcpwstren=");
		sb.append(devcpwstren);
		sb.append(", devcpwstrenv=");
		sb.append(devcpwstrenv);
		sb.append(", devcscencrypt=");
		sb.append(devcscencrypt);
		sb.append(", devcver=");
		sb.append(devcver);
		sb.append(", devcwipeenable=");
		sb.append(devcwipeenable);
		sb.append(", devcwipelocal=");
		sb.append(devcwipelocal);
		sb.append(", deviceConnTime=");
		sb.append(deviceConnTime);
		sb.append(", devpbanunsecure=");
		sb.append(devpbanunsecure);
		sb.append(", devpbanunsecureaction=");
		sb.append(devpbanunsecureaction);
		sb.append(", devpinactivity=");
		sb.append(devpinactivity);
		sb.append(", devpmaxatt=");
		sb.append(devpmaxatt);
		sb.append(", devppwaction=");
		sb.append(devppwaction);
		sb.append(", devppwconsecnum=");
		sb.append(devppwconsecnum);
		// The order mostly follows the declarations above rather than the alphabetical order of
		// hashCode and equals, so this text can be read side by side with the field list.
		sb.append(", devPpwComplex=");
		sb.append(devPpwComplex);
		sb.append(", devPpwComplexNum=");
		sb.append(devPpwComplexNum);
		sb.append(", devppwenable=");
		sb.append(devppwenable);
		sb.append(", devppwexpiration=");
		sb.append(devppwexpiration);
		sb.append(", devppwhistory=");
		sb.append(devppwhistory);
		sb.append(", devppwinaction=");
		sb.append(devppwinaction);
		sb.append(", devppwlen=");
		sb.append(devppwlen);
		sb.append(", devppwmaxrepeatedchar=");
		sb.append(devppwmaxrepeatedchar);
		sb.append(", devppwreqalphanumeric=");
		sb.append(devppwreqalphanumeric);
		sb.append(", devppwrequpperlower=");
		sb.append(devppwrequpperlower);
		sb.append(", devppwtaction=");
		sb.append(devppwtaction);
		sb.append(", devppwtype=");
		sb.append(devppwtype);
		sb.append(", devpsceaction=");
		sb.append(devpsceaction);
		sb.append(", devpscencrypt=");
		sb.append(devpscencrypt);
		sb.append(", devpwipeenable=");
		sb.append(devpwipeenable);
		sb.append(", devpwipelocal=");
		sb.append(devpwipelocal);
		sb.append(", devPbanCamera=");
		sb.append(devPbanCamera);
		sb.append(", devPbanCameraAction=");
		sb.append(devPbanCameraAction);
		sb.append(", devPencryption=");
		sb.append(devPencryption);
		sb.append(", devCencryption=");
		sb.append(devCencryption);
		sb.append(", devPapplEncryption=");
		sb.append(devPapplEncryption);
		sb.append(", devPApprovalEnable=");
		sb.append(devPApprovalEnable);
		sb.append(", devPApprovalNumber=");
		sb.append(devPApprovalNumber);
		sb.append(", failedreasoncode=");
		sb.append(failedreasoncode);
		sb.append(", devPExternalDomain=");
		sb.append(devPExternalDomain);
		sb.append(", extEmailSupported=");
		sb.append(extEmailSupported);
		sb.append(", devCdeviceEncrypted=");
		sb.append(devCdeviceEncrypted);
		sb.append(", devCcomplexPwSupport=");
		sb.append(devCcomplexPwSupport);
		sb.append(", devCdeviceEncryptionSupport=");
		sb.append(devCdeviceEncryptionSupport);
		sb.append(", devCBanCameraSupport=");
		sb.append(devCBanCameraSupport);
		sb.append(", applLevelPwSupport=");
		sb.append(applLevelPwSupport);
		sb.append(", devPdisableExportAttachments=");
		sb.append(devPdisableExportAttachments);
		sb.append(", devPdisableCopyToClipboard=");
		sb.append(devPdisableCopyToClipboard);
		
		// Printed after the clipboard field even though it is declared before it; only its
		// position in the text differs.
		sb.append(", devPprohibitRemoteImages=");
		sb.append(devPprohibitRemoteImages);
		
		sb.append(", devPexportCalendar=");
		sb.append(devPexportCalendar);
		
		sb.append(", devPdisableExportContacts=");
		sb.append(devPdisableExportContacts);
		sb.append(", devPdisableLocalPwStorage=");
		sb.append(devPdisableLocalPwStorage);
		sb.append(", devPAppLevelPw=");
		sb.append(devPAppLevelPw);
		// These four fields print the same way as the others. Their getters return raw values too,
		// so toString and the getters agree for them, including on null.
		sb.append(", devPAppLevelPwType=");
		sb.append(devPAppLevelPwType);
		sb.append(", devPAppLevelPwLen=");
		sb.append(devPAppLevelPwLen);
		sb.append(", devPAppLevelPwExpiration=");
		sb.append(devPAppLevelPwExpiration);
		sb.append(", devPAppLevelPwHistory=");
		sb.append(devPAppLevelPwHistory);
		sb.append(", devPAppLevelPwTimeout=");
		sb.append(devPAppLevelPwTimeout);
		sb.append(", devPappLevelPwWipeEnable=");
		sb.append(devPappLevelPwWipeEnable);
		sb.append(", devPappLevelPwWipeCount=");
		sb.append(devPappLevelPwWipeCount);
		sb.append(", secpolicylevel=");
		sb.append(secpolicylevel);
		sb.append(", securitypending=");
		sb.append(securitypending);
		sb.append(", smsaddress=");
		sb.append(smsaddress);
		sb.append(", ustate=");
		sb.append(ustate);
		sb.append(", wipeconfirmed=");
		sb.append(wipeconfirmed);
		sb.append(", wiperequested=");
		sb.append(wiperequested);
		sb.append(", wipesupported=");
		sb.append(wipesupported);
		// approverID and approvalDate come last, as they do in the declarations.
		sb.append(", approverID=");
		sb.append(approverID);
		sb.append(", approvalDate=");
		sb.append(approvalDate);
		// The closing bracket is appended unconditionally, so the text always ends with "]" even
		// when every field is null.
		sb.append("]");
		// Builds a new String on each call and caches nothing, so the text always reflects the
		// field values at the moment of the call.
		return sb.toString();
	}	
}
