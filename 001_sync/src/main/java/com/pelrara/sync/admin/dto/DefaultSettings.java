/*
 * Carries a large, flat set of named settings as a mutable, serializable bean in which every
 * String, int and String[] field has its own getter and setter, and no field is checked against
 * another. Setters store exactly what they receive, null included. Most String getters and all
 * four array getters turn a stored null into "" or a new empty array, while some getters return
 * the raw field. equals and hashCode work on the raw fields rather than on getter results, so null
 * and empty values differ there even where the getters agree. toString writes the raw fields into
 * one bracketed line, and nothing is synchronized.
 */
package com.pelrara.sync.admin.dto;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Implements java.io.Serializable with no readObject or writeObject of its own, so the default
 * mechanism writes every non-static field, the arrays included. It restores them on read without
 * passing through the setters or the null-to-empty mapping of the getters. The class declares no
 * constructor, so the language supplies a public no-argument one that leaves Strings and arrays
 * null and ints at 0. After that, values arrive only through setters or through direct field
 * access from subclasses and classes in the same package.
 */
public class DefaultSettings implements Serializable {

	/**
	 * Fixed stream version identifier. Java deserialization rejects a stream whose recorded value
	 * differs from this one with InvalidClassException. If it stays unchanged while a field is
	 * added, streams written before the change still load, with the new field left at null or 0.
	 * Changing it makes every previously written stream unreadable.
	 */
	private static final long serialVersionUID = -8175617469602847263L;
	/**
	 * String fields start as null and stay null until a setter stores something else. Because they
	 * are protected, a subclass or a class in the same package can read them directly and will
	 * then see null, whereas the getter of this field returns "" in that case.
	 */
	protected String devpandroidbanunsecure;
	protected String devpandroidbanunsecureaction;
	/**
	 * Int fields default to 0 and have no separate unset marker. A value never set and a value
	 * explicitly set to 0 look the same to the getter, to equals, to hashCode and to toString. No
	 * range is enforced, so negative numbers are stored and returned as given.
	 */
	protected int devpandroidinactivity;
	protected String devpandroidpwaction;
	protected String devpandroidpwenable;
	protected int devpandroidpwlength;
	protected String devpandroidpwreqalphanumeric;
	protected String devpandroidwipeenable;
	protected int devpandroidwipelocal;
	protected String devpapplbancamera;
	protected String devpapplbancameraaction;
	protected String devpapplbanunsecure;
	protected String devpapplbanunsecureaction;
	protected String devpapplencryption;
	protected int devpapplinactivity;
	protected String devpapplpwaction;
	protected String devpapplpwcomplex;
	protected int devpapplpwcomplexnum;
	protected String devpapplpwenable;
	protected int devpapplpwexpiration;
	protected int devpapplpwhistory;
	protected int devpapplpwlength;
	protected String devpapplpwreqalphanumeric;
	protected String devpappls;
	protected String devpapplwipeenable;
	protected int devpapplwipelocal;
	/**
	 * devpattach is text while devpattachs is an int. The class keeps them independent: setting
	 * one leaves the other untouched, and equals checks each on its own.
	 */
	protected String devpattach;
	protected int devpattachs;
	protected String devpbanunsecure;
	protected String devpbanunsecureaction;
	/**
	 * devpbtrunc and devpbtruncenable are likewise separate. A nonzero devpbtrunc can sit beside a
	 * null or empty devpbtruncenable, because no method reads one of them while setting the other.
	 */
	protected int devpbtrunc;
	protected String devpbtruncenable;
	protected int devpcalf;
	protected String devpcalfenable;
	protected int devpemailf;
	protected int devpcalp;
	protected String devpcalpenable;
	protected String devpemailfenable;
	protected String devpimportance;
	protected int devpinactivity;
	protected int devpjournf;
	protected String devpjournfenable;
	protected String devplogl;
	protected int devplogs;
	protected int devpmailalwaysbccmyself;
	protected int devpmaxatt;
	protected String devppwaction;
	protected String devppwenable;
	protected String devppwinaction;
	protected String devppwstren;
	protected String devppwtaction;
	protected String devppwtype;
	/**
	 * The fields sharing the devps60 prefix split the same way as the other groups: String values
	 * whose getters substitute "" for null, and int values returned as stored. Each of them is
	 * compared in equals and hashed in hashCode, so changing any one of them makes two otherwise
	 * identical instances unequal.
	 */
	protected String devps60banunsecure;
	protected String devps60banunsecureaction;
	protected int devps60inactivity;
	protected String devps60pwaction;
	protected String devps60pwconsecnum;
	protected String devps60pwenable;
	protected int devps60pwexpiration;
	protected int devps60pwhistory;
	protected int devps60pwlength;
	protected int devps60pwmaxrepeatedchar;
	protected String devps60pwreqalphanumeric;
	protected String devps60pwrequpperlower;
	protected String devps60sceaction;
	protected String devps60scencrypt;
	protected String devps60wipeenable;
	protected int devps60wipelocal;
	protected String devpsceaction;
	protected String devpscencrypt;
	protected String devptodof;
	protected String devpwipeenable;
	protected int devpwipelocal;
	/**
	 * fullname and plcydescr are free text as far as this class goes. There is no length limit and
	 * no trimming, and their getters turn null into "". toString prints them raw, so a null shows
	 * as fullname=null.
	 */
	protected String fullname;
	protected String plcydescr;
	protected String devpandroidextdomain;
	protected String devpandroidextdomainmessage;
	protected String devpandroidextdomainvalidation;
	protected String nokiasecurity;
	protected String devps60encryption;
	protected String devpapprovalenable;
	/**
	 * devpapprovalnumber and the ints below it down to devpdisablesyncwhenlowbattery carry no unit
	 * or range in this class, and their values are not interpreted here. Each is compared with !=
	 * in equals and added directly into hashCode.
	 */
	protected int devpapprovalnumber;
	protected int devppeakoperationtype;
	protected int devpoffpeakoperationtype;
	protected int devppeakdays;
	protected int devppeakendtime;
	protected int devppeakstarttime;
	protected int devpallowroaming;
	protected int devpdisablesyncwhenlowbattery;
	/**
	 * This is one of four String[] fields. The array reference itself is kept, so whoever set it
	 * and whoever later reads it through the getter share one array object. Writing into that
	 * array changes this instance's content, its hashCode and its equality with other instances,
	 * without any setter call.
	 */
	protected String[] devpnotifyaddress;

    /**
     * Two more String[] fields, handled like devpnotifyaddress: null is kept in the field, but the
     * getters hand out a new zero-length array for it. Neither array is checked against the other,
     * so one name may appear in both, and duplicates inside one array are kept.
     */
    protected String[] includeNames;
    protected String[] excludeNames;
    
    /**
     * The fourth String[] field follows the same rules: it is stored by reference, null is kept,
     * and the getter reports null as an empty array.
     */
    protected String[] devpandroidextdomainexclude;
    
	/**
	 * Fields ending in ha are all Strings. Their getters map null to "", with one exception:
	 * getMailalwaysbccmyselfha returns its field unchanged. equals, hashCode and toString treat
	 * them like any other String field.
	 */
	protected String applsha;
	protected String peakoperationtypeha;
	protected String offpeakoperationtypeha;
	protected String peakdaysha;
	protected String peakstarttimeha;
	protected String peakendtimeha;
	protected String disablesyncwhenlowbatteryha;
	protected String allowroamingha;
	protected String btruncenableha;
	protected String attachha;
	protected String attachsha;
	protected String emailfenableha;
	protected String importanceha;
	protected String calpenableha;
	protected String calfenableha;
	protected String journfenableha;
	protected String todofha;
	protected String loglha;
	protected String logsha;
	protected String mailalwaysbccmyselfha;
	/**
	 * The limit values are held as text and never parsed here, so a non-numeric value is stored as
	 * readily as a numeric one. Their getters return "" when nothing was set.
	 */
	protected String devpemailflimit;
	protected String devpcalplimit;
	protected String devpcalflimit;
	protected String devpjournallimit;
	/**
	 * devpandroidapppw is text while devpandroidapppwto and devpandroidapppwwipecount are ints.
	 * The getter of the first maps null to "", and the int getters return the stored number, which
	 * is 0 if it was never set.
	 */
	protected String devpandroidapppw;
	protected int devpandroidapppwto;
	protected int devpandroidapppwwipecount;
	/**
	 * The six int counters from devpandroidpwminletters to devpandroidpwminucase are independent
	 * of each other and of devpandroidpwlength. Nothing here relates their values, so any
	 * combination, such as 5, 5 and 4, is stored exactly as given.
	 */
	protected int devpandroidpwminletters;
	protected int devpandroidpwminlcase;
	protected int devpandroidpwnonletters;
	protected int devpandroidpwminnumeric;
	protected int devpandroidpwminsymbols;
	protected int devpandroidpwminucase;
	/**
	 * devpandroidencryption, devpandroidencryptaction, devpandroidpwtype and devpandroidpwtype10
	 * are separate String fields. Setting devpandroidpwtype does not touch devpandroidpwtype10, or
	 * the reverse, and equals compares each on its own.
	 */
	protected String devpandroidencryption;
	protected String devpandroidencryptaction;
	protected String devpandroidpwtype;
	protected String devpandroidpwtype10;
	protected int devpandroidpwhistory;
	protected int devpandroidpwexpiration;
	/**
	 * From devpandroidbancamera through devpandroidbanexportcontacts the String getters map null
	 * to "". The exception is getDevpandroidremoteimages, which returns its field unchanged and so
	 * can yield null.
	 */
	protected String devpandroidbancamera;
	protected String devpandroidlocalpwstorage;
	protected String devpandroidclipboard;
	protected String devpandroidremoteimages;
	protected String devpandroidmamrequired;
	protected String devpandroidmamsignature;
	protected String devpandroidexportattachments;
	protected String devpandroidappwipeenable;
	protected String devpandroidbanexportcalendar;
	protected String devpandroidbanexportcontacts;
	protected String devpandroidbanuntrustedcerts;
	/**
	 * The devpwp group has six String fields whose getters give "" for null and six int fields
	 * returned as stored. A value set here never changes a same-named field of another prefix.
	 */
	protected String devpwppwenable;
	protected String devpwppwaction;
	protected String devpwppwcomplex;
	protected String devpwppwreqalphanumeric;
	protected String devpwpwipeenable;
	protected int devpwpwipelocal;
	protected int devpwppwlength;
	protected int devpwppwcomplexnum;
	protected int devpwpinactivity;
	protected int devpwppwexpiration;
	protected int devpwppwhistory;
	protected String devpwpencryption;

	/**
	 * The devpbb group holds seven String fields, with devpbbmanualroam as the extra one, and six
	 * int fields. String getters map null to "", and the ints come back as stored.
	 */
	protected String devpbbpwenable;
	protected String devpbbpwaction;
	protected String devpbbpwcomplex;
	protected String devpbbpwreqalphanumeric;
	protected String devpbbwipeenable;
	protected int devpbbwipelocal;
	protected int devpbbpwlength;
	protected int devpbbpwcomplexnum;
	protected int devpbbinactivity;
	protected int devpbbpwexpiration;
	protected int devpbbpwhistory;
	protected String devpbbencryption;
	protected String devpbbmanualroam;

	/**
	 * There are six parallel noattachments fields: one without infix and one per prefix. Each has
	 * its own getter with the null-to-"" mapping, and none falls back to another, so setting
	 * devpnoattachments does not fill devpandroidnoattachments.
	 */
	protected String devpwpnoattachments;
	protected String devpapplnoattachments;
	protected String devps60noattachments;
	protected String devpandroidnoattachments;
	protected String devpnoattachments;
	protected String devpbbnoattachments;

	/**
	 * The approved-apps values and their timestamp fields are plain Strings. No parsing, splitting
	 * or date handling happens here, and no setter of one of these fields updates another.
	 */
	protected String devpapplapprovedapps;
	protected String devpandroidapprovedapps;
	protected String devpapplapprovedappstimestamp;
	protected String devpandroidapprovedappstimestamp;

	/**
	 * Every String getter in the devpapplapp group returns its field unchanged, unlike most other
	 * groups. Callers of these getters can therefore receive null and need their own test before
	 * calling String methods on the result.
	 */
	protected String devpapplapppw;
	protected String devpapplapppwcomplex;
	protected String devpapplappwipeenable;
	protected String devpapplappnoattachments;
	protected String devpapplappexportattachments;
	protected String devpapplappbanexportcontacts;
	protected String devpapplappclipboard;
    protected String devpapplappremoteimages;
	protected String devpapplappmamrequired;
	protected String devpapplappmamsignature;
	protected String devpapplapppwtype;
	protected String devpapplapptouchid;
	/**
	 * The devpapplapp int fields default to 0. Like every int here, they are compared in equals
	 * and hashed in hashCode directly.
	 */
	protected int devpapplapppwlength;
	protected int devpapplapppwto;
	protected int devpapplapppwwipecount;
	protected int devpapplapppwexpiration;
	protected int devpapplapppwhistory;
	protected int devpapplapppwminletters;
	protected int devpapplapppwminlcase;
	protected int devpapplapppwnonletters;
	protected int devpapplapppwminnumeric;
	protected int devpapplapppwminsymbols;
	protected int devpapplapppwminucase;


	/**
	 * Returns "" in place of null, so callers can call String methods on the result without a null
	 * check. For example, a new instance returns "". After setDevpandroidbanunsecure("x") it
	 * returns "x", and after setDevpandroidbanunsecure(null) it returns "" again. The field itself
	 * keeps null, which equals, hashCode and toString still see.
	 */
	public String getDevpandroidbanunsecure() {
		return devpandroidbanunsecure==null?"":devpandroidbanunsecure;
	}

	/**
	 * Stores the argument unchanged, with no trimming, no validation and no null replacement, so a
	 * null argument puts the field back in its initial state. Every setter in the class has this
	 * shape and writes only its own field.
	 */
	public void setDevpandroidbanunsecure(String devpandroidbanunsecure) {
		this.devpandroidbanunsecure = devpandroidbanunsecure;
	}

	public String getDevpandroidbanunsecureaction() {
		return devpandroidbanunsecureaction==null?"":devpandroidbanunsecureaction;
	}

	public void setDevpandroidbanunsecureaction(String devpandroidbanunsecureaction) {
		this.devpandroidbanunsecureaction = devpandroidbanunsecureaction;
	}

	/**
	 * Int getters return the field directly. There is nothing to substitute because an int cannot
	 * be null, and a value that was never set reads as 0.
	 */
	public int getDevpandroidinactivity() {
		return devpandroidinactivity;
	}

	/**
	 * Accepts any int, including 0 and negative values. Nothing compares the value with other
	 * fields.
	 */
	public void setDevpandroidinactivity(int devpandroidinactivity) {
		this.devpandroidinactivity = devpandroidinactivity;
	}

	public String getDevpandroidpwaction() {
		return devpandroidpwaction==null?"":devpandroidpwaction;
	}

	public void setDevpandroidpwaction(String devpandroidpwaction) {
		this.devpandroidpwaction = devpandroidpwaction;
	}

	public String getDevpandroidpwenable() {
		return devpandroidpwenable==null?"":devpandroidpwenable;
	}

	public void setDevpandroidpwenable(String devpandroidpwenable) {
		this.devpandroidpwenable = devpandroidpwenable;
	}

	/**
	 * There is no clamping: setDevpandroidpwlength(-1) followed by this getter returns -1.
	 */
	public int getDevpandroidpwlength() {
		return devpandroidpwlength;
	}

	public void setDevpandroidpwlength(int devpandroidpwlength) {
		this.devpandroidpwlength = devpandroidpwlength;
	}

	public String getDevpandroidpwreqalphanumeric() {
		return devpandroidpwreqalphanumeric==null?"":devpandroidpwreqalphanumeric;
	}

	public void setDevpandroidpwreqalphanumeric(String devpandroidpwreqalphanumeric) {
		this.devpandroidpwreqalphanumeric = devpandroidpwreqalphanumeric;
	}

	public String getDevpandroidwipeenable() {
		return devpandroidwipeenable==null?"":devpandroidwipeenable;
	}

	public void setDevpandroidwipeenable(String devpandroidwipeenable) {
		this.devpandroidwipeenable = devpandroidwipeenable;
	}

	public int getDevpandroidwipelocal() {
		return devpandroidwipelocal;
	}

	public void setDevpandroidwipelocal(int devpandroidwipelocal) {
		this.devpandroidwipelocal = devpandroidwipelocal;
	}

	/**
	 * Uses the same null-to-"" mapping. Two instances holding null and "" in devpapplbancamera
	 * read identically here, yet equals reports them different.
	 */
	public String getDevpapplbancamera() {
		return devpapplbancamera==null?"":devpapplbancamera;
	}

	public void setDevpapplbancamera(String devpapplbancamera) {
		this.devpapplbancamera = devpapplbancamera;
	}

	public String getDevpapplbancameraaction() {
		return devpapplbancameraaction==null?"":devpapplbancameraaction;
	}

	public void setDevpapplbancameraaction(String devpapplbancameraaction) {
		this.devpapplbancameraaction = devpapplbancameraaction;
	}

	public String getDevpapplbanunsecure() {
		return devpapplbanunsecure==null?"":devpapplbanunsecure;
	}

	public void setDevpapplbanunsecure(String devpapplbanunsecure) {
		this.devpapplbanunsecure = devpapplbanunsecure;
	}

	public String getDevpapplbanunsecureaction() {
		return devpapplbanunsecureaction==null?"":devpapplbanunsecureaction;
	}

	public void setDevpapplbanunsecureaction(String devpapplbanunsecureaction) {
		this.devpapplbanunsecureaction = devpapplbanunsecureaction;
	}

	public String getDevpapplencryption() {
		return devpapplencryption==null?"":devpapplencryption;
	}

	public void setDevpapplencryption(String devpapplencryption) {
		this.devpapplencryption = devpapplencryption;
	}

	/**
	 * Returns the int as stored; a new instance holds 0.
	 */
	public int getDevpapplinactivity() {
		return devpapplinactivity;
	}

	public void setDevpapplinactivity(int devpapplinactivity) {
		this.devpapplinactivity = devpapplinactivity;
	}

	public String getDevpapplpwaction() {
		return devpapplpwaction==null?"":devpapplpwaction;
	}

	public void setDevpapplpwaction(String devpapplpwaction) {
		this.devpapplpwaction = devpapplpwaction;
	}

	public String getDevpapplpwcomplex() {
		return devpapplpwcomplex==null?"":devpapplpwcomplex;
	}

	public void setDevpapplpwcomplex(String devpapplpwcomplex) {
		this.devpapplpwcomplex = devpapplpwcomplex;
	}

	/**
	 * devpapplpwcomplexnum is an int stored independently of the String devpapplpwcomplex. A
	 * nonzero number beside a null or empty devpapplpwcomplex is accepted.
	 */
	public int getDevpapplpwcomplexnum() {
		return devpapplpwcomplexnum;
	}

	public void setDevpapplpwcomplexnum(int devpapplpwcomplexnum) {
		this.devpapplpwcomplexnum = devpapplpwcomplexnum;
	}

	public String getDevpapplpwenable() {
		return devpapplpwenable==null?"":devpapplpwenable;
	}

	public void setDevpapplpwenable(String devpapplpwenable) {
		this.devpapplpwenable = devpapplpwenable;
	}

	public int getDevpapplpwexpiration() {
		return devpapplpwexpiration;
	}

	public void setDevpapplpwexpiration(int devpapplpwexpiration) {
		this.devpapplpwexpiration = devpapplpwexpiration;
	}

	public int getDevpapplpwhistory() {
		return devpapplpwhistory;
	}

	public void setDevpapplpwhistory(int devpapplpwhistory) {
		this.devpapplpwhistory = devpapplpwhistory;
	}

	public int getDevpapplpwlength() {
		return devpapplpwlength;
	}

	public void setDevpapplpwlength(int devpapplpwlength) {
		this.devpapplpwlength = devpapplpwlength;
	}

	public String getDevpapplpwreqalphanumeric() {
		return devpapplpwreqalphanumeric==null?"":devpapplpwreqalphanumeric;
	}

	public void setDevpapplpwreqalphanumeric(String devpapplpwreqalphanumeric) {
		this.devpapplpwreqalphanumeric = devpapplpwreqalphanumeric;
	}

	public String getDevpappls() {
		return devpappls==null?"":devpappls;
	}

	public void setDevpappls(String devpappls) {
		this.devpappls = devpappls;
	}

	public String getDevpapplwipeenable() {
		return devpapplwipeenable==null?"":devpapplwipeenable;
	}

	public void setDevpapplwipeenable(String devpapplwipeenable) {
		this.devpapplwipeenable = devpapplwipeenable;
	}

	public int getDevpapplwipelocal() {
		return devpapplwipelocal;
	}

	public void setDevpapplwipelocal(int devpapplwipelocal) {
		this.devpapplwipelocal = devpapplwipelocal;
	}

	public String getDevpattach() {
		return devpattach==null?"":devpattach;
	}

	public void setDevpattach(String devpattach) {
		this.devpattach = devpattach;
	}

	public int getDevpattachs() {
		return devpattachs;
	}

	public void setDevpattachs(int devpattachs) {
		this.devpattachs = devpattachs;
	}

	public String getDevpbanunsecure() {
		return devpbanunsecure==null?"":devpbanunsecure;
	}

	public void setDevpbanunsecure(String devpbanunsecure) {
		this.devpbanunsecure = devpbanunsecure;
	}

	public String getDevpbanunsecureaction() {
		return devpbanunsecureaction==null?"":devpbanunsecureaction;
	}

	public void setDevpbanunsecureaction(String devpbanunsecureaction) {
		this.devpbanunsecureaction = devpbanunsecureaction;
	}

	public int getDevpbtrunc() {
		return devpbtrunc;
	}

	public void setDevpbtrunc(int devpbtrunc) {
		this.devpbtrunc = devpbtrunc;
	}

	public String getDevpbtruncenable() {
		return devpbtruncenable==null?"":devpbtruncenable;
	}

	public void setDevpbtruncenable(String devpbtruncenable) {
		this.devpbtruncenable = devpbtruncenable;
	}

	/**
	 * devpcalf holds an int while devpcalfenable holds text. Reading one never consults the other.
	 */
	public int getDevpcalf() {
		return devpcalf;
	}

	public void setDevpcalf(int devpcalf) {
		this.devpcalf = devpcalf;
	}

	public String getDevpcalfenable() {
		return devpcalfenable==null?"":devpcalfenable;
	}

	public void setDevpcalfenable(String devpcalfenable) {
		this.devpcalfenable = devpcalfenable;
	}

	public int getDevpemailf() {
		return devpemailf;
	}

	public void setDevpemailf(int devpemailf) {
		this.devpemailf = devpemailf;
	}

	public int getDevpcalp() {
		return devpcalp;
	}

	public void setDevpcalp(int devpcalp) {
		this.devpcalp = devpcalp;
	}

	public String getDevpcalpenable() {
		return devpcalpenable==null?"":devpcalpenable;
	}

	public void setDevpcalpenable(String devpcalpenable) {
		this.devpcalpenable = devpcalpenable;
	}

	public String getDevpemailfenable() {
		return devpemailfenable==null?"":devpemailfenable;
	}

	public void setDevpemailfenable(String devpemailfenable) {
		this.devpemailfenable = devpemailfenable;
	}

	public String getDevpimportance() {
		return devpimportance==null?"":devpimportance;
	}

	public void setDevpimportance(String devpimportance) {
		this.devpimportance = devpimportance;
	}

	public int getDevpinactivity() {
		return devpinactivity;
	}

	public void setDevpinactivity(int devpinactivity) {
		this.devpinactivity = devpinactivity;
	}

	public int getDevpjournf() {
		return devpjournf;
	}

	public void setDevpjournf(int devpjournf) {
		this.devpjournf = devpjournf;
	}

	public String getDevpjournfenable() {
		return devpjournfenable==null?"":devpjournfenable;
	}

	public void setDevpjournfenable(String devpjournfenable) {
		this.devpjournfenable = devpjournfenable;
	}

	/**
	 * devplogl is a String and devplogs an int. This getter maps null to "", while getDevplogs
	 * returns the number directly.
	 */
	public String getDevplogl() {
		return devplogl==null?"":devplogl;
	}

	public void setDevplogl(String devplogl) {
		this.devplogl = devplogl;
	}

	public int getDevplogs() {
		return devplogs;
	}

	public void setDevplogs(int devplogs) {
		this.devplogs = devplogs;
	}

	/**
	 * Returns the int as stored. The String field mailalwaysbccmyselfha is a different member with
	 * its own accessors, and setting either leaves the other unchanged.
	 */
	public int getDevpmailalwaysbccmyself() {
		return devpmailalwaysbccmyself;
	}

	public void setDevpmailalwaysbccmyself(int devpmailalwaysbccmyself) {
		this.devpmailalwaysbccmyself = devpmailalwaysbccmyself;
	}

	public int getDevpmaxatt() {
		return devpmaxatt;
	}

	public void setDevpmaxatt(int devpmaxatt) {
		this.devpmaxatt = devpmaxatt;
	}

	/**
	 * The devpp String accessors from here through getDevppwtype all map null to "" and store
	 * setter arguments unchanged.
	 */
	public String getDevppwaction() {
		return devppwaction==null?"":devppwaction;
	}

	public void setDevppwaction(String devppwaction) {
		this.devppwaction = devppwaction;
	}

	public String getDevppwenable() {
		return devppwenable==null?"":devppwenable;
	}

	public void setDevppwenable(String devppwenable) {
		this.devppwenable = devppwenable;
	}

	public String getDevppwinaction() {
		return devppwinaction==null?"":devppwinaction;
	}

	public void setDevppwinaction(String devppwinaction) {
		this.devppwinaction = devppwinaction;
	}

	/**
	 * Written on one line, but it behaves like the multi-line getters: null becomes "" and the
	 * field itself is left as it is.
	 */
	public String getDevpwpencryption() { return devpwpencryption == null ? "" : devpwpencryption; }

	public void setDevpwpencryption(String devpwpencryption) { this.devpwpencryption = devpwpencryption; }

	/**
	 * The devpbb encryption value uses the same one-line form; the setter below stores its
	 * argument unchanged.
	 */
	public String getDevpbbencryption() { return devpbbencryption == null ? "" : devpbbencryption; }

	public void setDevpbbencryption(String devpbbencryption) { this.devpbbencryption = devpbbencryption; }

	public String getDevppwstren() {
		return devppwstren==null?"":devppwstren;
	}

	public void setDevppwstren(String devppwstren) {
		this.devppwstren = devppwstren;
	}

	public String getDevppwtaction() {
		return devppwtaction==null?"":devppwtaction;
	}

	public void setDevppwtaction(String devppwtaction) {
		this.devppwtaction = devppwtaction;
	}

	public String getDevppwtype() {
		return devppwtype==null?"":devppwtype;
	}

	public void setDevppwtype(String devppwtype) {
		this.devppwtype = devppwtype;
	}

	public String getDevps60banunsecure() {
		return devps60banunsecure==null?"":devps60banunsecure;
	}

	public void setDevps60banunsecure(String devps60banunsecure) {
		this.devps60banunsecure = devps60banunsecure;
	}

	public String getDevps60banunsecureaction() {
		return devps60banunsecureaction==null?"":devps60banunsecureaction;
	}

	public void setDevps60banunsecureaction(String devps60banunsecureaction) {
		this.devps60banunsecureaction = devps60banunsecureaction;
	}

	public int getDevps60inactivity() {
		return devps60inactivity;
	}

	public void setDevps60inactivity(int devps60inactivity) {
		this.devps60inactivity = devps60inactivity;
	}

	public String getDevps60pwaction() {
		return devps60pwaction==null?"":devps60pwaction;
	}

	public void setDevps60pwaction(String devps60pwaction) {
		this.devps60pwaction = devps60pwaction;
	}

	/**
	 * devps60pwconsecnum is held as a String and returned as "" when null. No conversion to a
	 * number happens in this class, so any numeric reading of the value is left to callers.
	 */
	public String getDevps60pwconsecnum() {
		return devps60pwconsecnum==null?"":devps60pwconsecnum;
	}

	public void setDevps60pwconsecnum(String devps60pwconsecnum) {
		this.devps60pwconsecnum = devps60pwconsecnum;
	}

	public String getDevps60pwenable() {
		return devps60pwenable==null?"":devps60pwenable;
	}

	public void setDevps60pwenable(String devps60pwenable) {
		this.devps60pwenable = devps60pwenable;
	}

	public int getDevps60pwexpiration() {
		return devps60pwexpiration;
	}

	public void setDevps60pwexpiration(int devps60pwexpiration) {
		this.devps60pwexpiration = devps60pwexpiration;
	}

	public int getDevps60pwhistory() {
		return devps60pwhistory;
	}

	public void setDevps60pwhistory(int devps60pwhistory) {
		this.devps60pwhistory = devps60pwhistory;
	}

	public int getDevps60pwlength() {
		return devps60pwlength;
	}

	public void setDevps60pwlength(int devps60pwlength) {
		this.devps60pwlength = devps60pwlength;
	}

	/**
	 * Returns the int as stored. devps60pwmaxrepeatedchar is not compared with devps60pwlength or
	 * any other field.
	 */
	public int getDevps60pwmaxrepeatedchar() {
		return devps60pwmaxrepeatedchar;
	}

	public void setDevps60pwmaxrepeatedchar(int devps60pwmaxrepeatedchar) {
		this.devps60pwmaxrepeatedchar = devps60pwmaxrepeatedchar;
	}

	public String getDevps60pwreqalphanumeric() {
		return devps60pwreqalphanumeric==null?"":devps60pwreqalphanumeric;
	}

	public void setDevps60pwreqalphanumeric(String devps60pwreqalphanumeric) {
		this.devps60pwreqalphanumeric = devps60pwreqalphanumeric;
	}

	public String getDevps60pwrequpperlower() {
		return devps60pwrequpperlower==null?"":devps60pwrequpperlower;
	}

	public void setDevps60pwrequpperlower(String devps60pwrequpperlower) {
		this.devps60pwrequpperlower = devps60pwrequpperlower;
	}

	public String getDevps60sceaction() {
		return devps60sceaction==null?"":devps60sceaction;
	}

	public void setDevps60sceaction(String devps60sceaction) {
		this.devps60sceaction = devps60sceaction;
	}

	public String getDevps60scencrypt() {
		return devps60scencrypt==null?"":devps60scencrypt;
	}

	public void setDevps60scencrypt(String devps60scencrypt) {
		this.devps60scencrypt = devps60scencrypt;
	}

	public String getDevps60wipeenable() {
		return devps60wipeenable==null?"":devps60wipeenable;
	}

	public void setDevps60wipeenable(String devps60wipeenable) {
		this.devps60wipeenable = devps60wipeenable;
	}

	public int getDevps60wipelocal() {
		return devps60wipelocal;
	}

	public void setDevps60wipelocal(int devps60wipelocal) {
		this.devps60wipelocal = devps60wipelocal;
	}

	/**
	 * devpsceaction and devpscencrypt have no prefix of their own and are separate from
	 * devps60sceaction and devps60scencrypt. Setting one pair leaves the other unchanged.
	 */
	public String getDevpsceaction() {
		return devpsceaction==null?"":devpsceaction;
	}

	public void setDevpsceaction(String devpsceaction) {
		this.devpsceaction = devpsceaction;
	}

	public String getDevpscencrypt() {
		return devpscencrypt==null?"":devpscencrypt;
	}

	public void setDevpscencrypt(String devpscencrypt) {
		this.devpscencrypt = devpscencrypt;
	}

	/**
	 * devptodof is a String, unlike the int fields devpcalf, devpemailf and devpjournf, and its
	 * getter returns "" for null.
	 */
	public String getDevptodof() {
		return devptodof==null?"":devptodof;
	}

	public void setDevptodof(String devptodof) {
		this.devptodof = devptodof;
	}

	public String getDevpwipeenable() {
		return devpwipeenable==null?"":devpwipeenable;
	}

	public void setDevpwipeenable(String devpwipeenable) {
		this.devpwipeenable = devpwipeenable;
	}

	public int getDevpwipelocal() {
		return devpwipelocal;
	}

	public void setDevpwipelocal(int devpwipelocal) {
		this.devpwipelocal = devpwipelocal;
	}

	public String getFullname() {
		return fullname==null?"":fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getPlcydescr() {
		return plcydescr==null?"":plcydescr;
	}

	public void setPlcydescr(String plcydescr) {
		this.plcydescr = plcydescr;
	}

	/**
	 * The three devpandroidextdomain String fields map null to "" in their getters. The String[]
	 * devpandroidextdomainexclude has its own accessors further down, and no method combines it
	 * with these.
	 */
	public String getDevpandroidextdomain() {
		return devpandroidextdomain==null?"":devpandroidextdomain;
	}

	public void setDevpandroidextdomain(String devpandroidextdomain) {
		this.devpandroidextdomain = devpandroidextdomain;
	}

	public String getDevpandroidextdomainmessage() {
		return devpandroidextdomainmessage==null?"":devpandroidextdomainmessage;
	}

	public void setDevpandroidextdomainmessage(String devpandroidextdomainmessage) {
		this.devpandroidextdomainmessage = devpandroidextdomainmessage;
	}

	public String getDevpandroidextdomainvalidation() {
		return devpandroidextdomainvalidation==null?"":devpandroidextdomainvalidation;
	}

	public void setDevpandroidextdomainvalidation(
			String devpandroidextdomainvalidation) {
		this.devpandroidextdomainvalidation = devpandroidextdomainvalidation;
	}

	public String getNokiasecurity() {
		return nokiasecurity==null?"":nokiasecurity;
	}

	public void setNokiasecurity(String nokiasecurity) {
		this.nokiasecurity = nokiasecurity;
	}

	public String getDevps60encryption() {
		return devps60encryption==null?"":devps60encryption;
	}

	public void setDevps60encryption(String devps60encryption) {
		this.devps60encryption = devps60encryption;
	}

	/**
	 * devpapprovalenable is text and devpapprovalnumber is an int. A nonzero number is stored even
	 * when the text is empty, since neither setter reads the other field.
	 */
	public String getDevpapprovalenable() {
		return devpapprovalenable==null?"":devpapprovalenable;
	}

	public void setDevpapprovalenable(String devpapprovalenable) {
		this.devpapprovalenable = devpapprovalenable;
	}

	public int getDevpapprovalnumber() {
		return devpapprovalnumber;
	}

	public void setDevpapprovalnumber(int devpapprovalnumber) {
		this.devpapprovalnumber = devpapprovalnumber;
	}

	/**
	 * devppeakoperationtype and devpoffpeakoperationtype are separate ints. The class does not
	 * require them to differ or to fall within any fixed set of values.
	 */
	public int getDevppeakoperationtype() {
		return devppeakoperationtype;
	}

	public void setDevppeakoperationtype(int devppeakoperationtype) {
		this.devppeakoperationtype = devppeakoperationtype;
	}

	public int getDevpoffpeakoperationtype() {
		return devpoffpeakoperationtype;
	}

	public void setDevpoffpeakoperationtype(int devpoffpeakoperationtype) {
		this.devpoffpeakoperationtype = devpoffpeakoperationtype;
	}

	public int getDevppeakdays() {
		return devppeakdays;
	}

	public void setDevppeakdays(int devppeakdays) {
		this.devppeakdays = devppeakdays;
	}

	/**
	 * devppeakendtime is not checked against devppeakstarttime. A start of 100 with an end of 50
	 * is stored exactly as given.
	 */
	public int getDevppeakendtime() {
		return devppeakendtime;
	}

	public void setDevppeakendtime(int devppeakendtime) {
		this.devppeakendtime = devppeakendtime;
	}

	public int getDevppeakstarttime() {
		return devppeakstarttime;
	}

	public void setDevppeakstarttime(int devppeakstarttime) {
		this.devppeakstarttime = devppeakstarttime;
	}

	/**
	 * devpallowroaming and devpdisablesyncwhenlowbattery are ints rather than booleans, so any
	 * value, not only 0 or 1, is stored, compared and hashed.
	 */
	public int getDevpallowroaming() {
		return devpallowroaming;
	}

	public void setDevpallowroaming(int devpallowroaming) {
		this.devpallowroaming = devpallowroaming;
	}

	public int getDevpdisablesyncwhenlowbattery() {
		return devpdisablesyncwhenlowbattery;
	}

	public void setDevpdisablesyncwhenlowbattery(int devpdisablesyncwhenlowbattery) {
		this.devpdisablesyncwhenlowbattery = devpdisablesyncwhenlowbattery;
	}

	/**
	 * When the field is null, this creates and returns a new zero-length array on every call, so
	 * writes into it are lost and two calls return different objects. When the field is set, the
	 * stored array object itself comes back, and writing an element through it changes this
	 * instance, its hashCode and its equals result.
	 */
	public String[] getDevpnotifyaddress() {
		return devpnotifyaddress==null?new String[0]:devpnotifyaddress;
	}

	/**
	 * Keeps the caller's array reference without copying it, so later changes the caller makes to
	 * that array show through the getter and in equals. Passing null clears the field, after which
	 * the getter returns an empty array again.
	 */
	public void setDevpnotifyaddress(String[] devpnotifyaddress) {
		this.devpnotifyaddress = devpnotifyaddress;
	}
	
    /**
     * Follows the null-to-empty rule of getDevpnotifyaddress. getIncludeNames().length is 0 both
     * when nothing was set and when a zero-length array was set, although equals and hashCode tell
     * those two states apart.
     */
    public String[] getIncludeNames() {
        return includeNames==null?new String[0]:includeNames;
    }
    
    /**
     * Stores the reference as given. Duplicate or null elements inside the array are kept, and
     * nothing checks the array against excludeNames.
     */
    public void setIncludeNames(String[] includeNames) {
        this.includeNames = includeNames;
    }
    
    /**
     * Returns a new empty array for null and otherwise the stored array. No filtering against
     * includeNames happens here.
     */
    public String[] getExcludeNames() {
        return excludeNames==null?new String[0]:excludeNames;
    }
    
    /**
     * Stores the reference, so the caller and this instance share one array from here on.
     */
    public void setExcludeNames(String[] excludeNames) {
        this.excludeNames = excludeNames;
    }

    /**
     * Reports null as a new zero-length array, like the other three array getters.
     */
    public String[] getDevpandroidextdomainexclude() {
		return devpandroidextdomainexclude==null?new String[0]:devpandroidextdomainexclude;
	}
    
    public void setDevpandroidextdomainexclude(
			String[] devpandroidextdomainexclude) {
		this.devpandroidextdomainexclude = devpandroidextdomainexclude;
	}

	/**
	 * The ha getters from here on map null to "" like most String getters, except
	 * getMailalwaysbccmyselfha further down.
	 */
	public String getApplsha() {
		return applsha==null?"":applsha;
	}

	public void setApplsha(String applsha) {
		this.applsha = applsha;
	}

	public String getPeakoperationtypeha() {
		return peakoperationtypeha==null?"":peakoperationtypeha;
	}

	public void setPeakoperationtypeha(String peakoperationtypeha) {
		this.peakoperationtypeha = peakoperationtypeha;
	}

	public String getOffpeakoperationtypeha() {
		return offpeakoperationtypeha==null?"":offpeakoperationtypeha;
	}

	public void setOffpeakoperationtypeha(String offpeakoperationtypeha) {
		this.offpeakoperationtypeha = offpeakoperationtypeha;
	}

	public String getPeakdaysha() {
		return peakdaysha==null?"":peakdaysha;
	}

	public void setPeakdaysha(String peakdaysha) {
		this.peakdaysha = peakdaysha;
	}

	public String getPeakstarttimeha() {
		return peakstarttimeha==null?"":peakstarttimeha;
	}

	public void setPeakstarttimeha(String peakstarttimeha) {
		this.peakstarttimeha = peakstarttimeha;
	}

	public String getPeakendtimeha() {
		return peakendtimeha==null?"":peakendtimeha;
	}

	public void setPeakendtimeha(String peakendtimeha) {
		this.peakendtimeha = peakendtimeha;
	}

	public String getDisablesyncwhenlowbatteryha() {
		return disablesyncwhenlowbatteryha==null?"":disablesyncwhenlowbatteryha;
	}

	public void setDisablesyncwhenlowbatteryha(String disablesyncwhenlowbatteryha) {
		this.disablesyncwhenlowbatteryha = disablesyncwhenlowbatteryha;
	}

	public String getAllowroamingha() {
		return allowroamingha==null?"":allowroamingha;
	}

	public void setAllowroamingha(String allowroamingha) {
		this.allowroamingha = allowroamingha;
	}

	public String getBtruncenableha() {
		return btruncenableha==null?"":btruncenableha;
	}

	public void setBtruncenableha(String btruncenableha) {
		this.btruncenableha = btruncenableha;
	}

	public String getAttachha() {
		return attachha==null?"":attachha;
	}

	public void setAttachha(String attachha) {
		this.attachha = attachha;
	}

	public String getAttachsha() {
		return attachsha==null?"":attachsha;
	}

	public void setAttachsha(String attachsha) {
		this.attachsha = attachsha;
	}

	public String getEmailfenableha() {
		return emailfenableha==null?"":emailfenableha;
	}

	public void setEmailfenableha(String emailfenableha) {
		this.emailfenableha = emailfenableha;
	}

	public String getImportanceha() {
		return importanceha==null?"":importanceha;
	}

	public void setImportanceha(String importanceha) {
		this.importanceha = importanceha;
	}

	public String getCalpenableha() {
		return calpenableha==null?"":calpenableha;
	}

	public void setCalpenableha(String calpenableha) {
		this.calpenableha = calpenableha;
	}

	public String getCalfenableha() {
		return calfenableha==null?"":calfenableha;
	}

	public void setCalfenableha(String calfenableha) {
		this.calfenableha = calfenableha;
	}

	public String getJournfenableha() {
		return journfenableha==null?"":journfenableha;
	}

	public void setJournfenableha(String journfenableha) {
		this.journfenableha = journfenableha;
	}

	public String getTodofha() {
		return todofha==null?"":todofha;
	}

	public void setTodofha(String todofha) {
		this.todofha = todofha;
	}

	public String getLoglha() {
		return loglha==null?"":loglha;
	}

	public void setLoglha(String loglha) {
		this.loglha = loglha;
	}

	public String getLogsha() {
		return logsha==null?"":logsha;
	}

	public void setLogsha(String logsha) {
		this.logsha = logsha;
	}

	/**
	 * Unlike the other ha getters, this one returns the field without a null check, so it yields
	 * null on a new instance. Code calling String methods on the result needs its own null test.
	 */
	public String getMailalwaysbccmyselfha() {
		return mailalwaysbccmyselfha;
	}

	public void setMailalwaysbccmyselfha(String mailalwaysbccmyselfha) {
		this.mailalwaysbccmyselfha = mailalwaysbccmyselfha;
	}
	
	/**
	 * The limit getters return the stored text, or "" when nothing was set. devpjournallimit, the
	 * fourth of them, has its accessors further down.
	 */
	public String getDevpemailflimit() {
		return devpemailflimit==null?"":devpemailflimit;
	}

	public void setDevpemailflimit(String devpemailflimit) {
		this.devpemailflimit = devpemailflimit;
	}

	public String getDevpcalplimit() {
		return devpcalplimit==null?"":devpcalplimit;
	}

	public void setDevpcalplimit(String devpcalplimit) {
		this.devpcalplimit = devpcalplimit;
	}

	public String getDevpcalflimit() {
		return devpcalflimit==null?"":devpcalflimit;
	}

	public void setDevpcalflimit(String devpcalflimit) {
		this.devpcalflimit = devpcalflimit;
	}


	public String getDevpandroidapppw() {
		return devpandroidapppw==null?"":devpandroidapppw;
	}

	public void setDevpandroidapppw(String devpandroidapppw) {
		this.devpandroidapppw = devpandroidapppw;
	}

	public int getDevpandroidapppwto() {
		return devpandroidapppwto;
	}

	public void setDevpandroidapppwto(int devpandroidapppwto) {
		this.devpandroidapppwto = devpandroidapppwto;
	}

	/**
	 * There is no lower bound: 0 or a negative count is stored and returned unchanged.
	 */
	public int getDevpandroidapppwwipecount() {
		return devpandroidapppwwipecount;
	}

	public void setDevpandroidapppwwipecount(int devpandroidapppwwipecount) {
		this.devpandroidapppwwipecount = devpandroidapppwwipecount;
	}

	
	/**
	 * @return the devpandroidpwminletters
	 */
	public int getDevpandroidpwminletters() {
		// The Javadoc-commented accessors from here work like the rest. Ints come back as stored,
		// and Strings pass through the null-to-"" check except where the return line reads the
		// field directly.
		return devpandroidpwminletters;
	}

	/**
	 * @param devpandroidpwminletters the devpandroidpwminletters to set
	 */
	public void setDevpandroidpwminletters(int devpandroidpwminletters) {
		this.devpandroidpwminletters = devpandroidpwminletters;
	}

	/**
	 * @return the devpandroidpwminlcase
	 */
	public int getDevpandroidpwminlcase() {
		return devpandroidpwminlcase;
	}

	/**
	 * @param devpandroidpwminlcase the devpandroidpwminlcase to set
	 */
	public void setDevpandroidpwminlcase(int devpandroidpwminlcase) {
		this.devpandroidpwminlcase = devpandroidpwminlcase;
	}

	/**
	 * @return the devpandroidpwnonletters
	 */
	public int getDevpandroidpwnonletters() {
		return devpandroidpwnonletters;
	}

	/**
	 * @param devpandroidpwnonletters the devpandroidpwnonletters to set
	 */
	public void setDevpandroidpwnonletters(int devpandroidpwnonletters) {
		this.devpandroidpwnonletters = devpandroidpwnonletters;
	}

	/**
	 * @return the devpandroidpwminnumeric
	 */
	public int getDevpandroidpwminnumeric() {
		return devpandroidpwminnumeric;
	}

	/**
	 * @param devpandroidpwminnumeric the devpandroidpwminnumeric to set
	 */
	public void setDevpandroidpwminnumeric(int devpandroidpwminnumeric) {
		this.devpandroidpwminnumeric = devpandroidpwminnumeric;
	}

	/**
	 * @return the devpandroidpwminsymbols
	 */
	public int getDevpandroidpwminsymbols() {
		return devpandroidpwminsymbols;
	}

	/**
	 * @param devpandroidpwminsymbols the devpandroidpwminsymbols to set
	 */
	public void setDevpandroidpwminsymbols(int devpandroidpwminsymbols) {
		this.devpandroidpwminsymbols = devpandroidpwminsymbols;
	}

	/**
	 * @return the devpandroidpwminucase
	 */
	public int getDevpandroidpwminucase() {
		return devpandroidpwminucase;
	}

	/**
	 * @param devpandroidpwminucase the devpandroidpwminucase to set
	 */
	public void setDevpandroidpwminucase(int devpandroidpwminucase) {
		this.devpandroidpwminucase = devpandroidpwminucase;
	}

	/**
	 * @return the devpandroidencryption
	 */
	public String getDevpandroidencryption() {
		// Returns "" for null. devpandroidencryption and devpandroidencryptaction are separate
		// members even though toString prints them side by side.
		return devpandroidencryption==null?"":devpandroidencryption;
	}

	/**
	 * @param devpandroidencryption the devpandroidencryption to set
	 */
	public void setDevpandroidencryption(String devpandroidencryption) {
		this.devpandroidencryption = devpandroidencryption;
	}

	/**
	 * @return the devpandroidencryptaction
	 */
	public String getDevpandroidencryptaction() {
		return devpandroidencryptaction==null?"":devpandroidencryptaction;
	}

	/**
	 * @param devpandroidencryptaction the devpandroidencryptaction to set
	 */
	public void setDevpandroidencryptaction(String devpandroidencryptaction) {
		this.devpandroidencryptaction = devpandroidencryptaction;
	}

	/**
	 * @return the devpandroidpwtype
	 */
	public String getDevpandroidpwtype() {
		return devpandroidpwtype==null?"":devpandroidpwtype;
	}

	/**
	 * @param devpandroidpwtype the devpandroidpwtype to set
	 */
	public void setDevpandroidpwtype(String devpandroidpwtype) {
		this.devpandroidpwtype = devpandroidpwtype;
	}

	/**
	 * @return the devpandroidpwtype10
	 */
	public String getDevpandroidpwtype10() {
		// devpandroidpwtype10 has its own field and getter. This method never falls back to
		// devpandroidpwtype, and getDevpandroidpwtype never reads this field.
		return devpandroidpwtype10==null?"":devpandroidpwtype10;
	}

	/**
	 * @param devpandroidpwtype10 the devpandroidpwtype10 to set
	 */
	public void setDevpandroidpwtype10(String devpandroidpwtype10) {
		this.devpandroidpwtype10 = devpandroidpwtype10;
	}

	/**
	 * @return the devpandroidpwhistory
	 */
	public int getDevpandroidpwhistory() {
		return devpandroidpwhistory;
	}

	/**
	 * @param devpandroidpwhistory the devpandroidpwhistory to set
	 */
	public void setDevpandroidpwhistory(int devpandroidpwhistory) {
		this.devpandroidpwhistory = devpandroidpwhistory;
	}

	/**
	 * @return the devpandroidpwexpiration
	 */
	public int getDevpandroidpwexpiration() {
		return devpandroidpwexpiration;
	}

	/**
	 * @param devpandroidpwexpiration the devpandroidpwexpiration to set
	 */
	public void setDevpandroidpwexpiration(int devpandroidpwexpiration) {
		this.devpandroidpwexpiration = devpandroidpwexpiration;
	}

	/**
	 * @return the devpandroidbancamera
	 */
	public String getDevpandroidbancamera() {
		return devpandroidbancamera==null?"":devpandroidbancamera;
	}

	/**
	 * @param devpandroidbancamera the devpandroidbancamera to set
	 */
	public void setDevpandroidbancamera(String devpandroidbancamera) {
		this.devpandroidbancamera = devpandroidbancamera;
	}

	/**
	 * @return the devpandroidlocalpwstorage
	 */
	public String getDevpandroidlocalpwstorage() {
		return devpandroidlocalpwstorage==null?"":devpandroidlocalpwstorage;
	}

	/**
	 * @param devpandroidlocalpwstorage the devpandroidlocalpwstorage to set
	 */
	public void setDevpandroidlocalpwstorage(String devpandroidlocalpwstorage) {
		this.devpandroidlocalpwstorage = devpandroidlocalpwstorage;
	}

	/**
	 * @return the devpandroidclipboard
	 */
	public String getDevpandroidclipboard() {
		// Null becomes "" here; compare getDevpandroidremoteimages just below, which returns its
		// field as it is.
		return devpandroidclipboard==null?"":devpandroidclipboard;
	}

	/**
	 * @param devpandroidclipboard the devpandroidclipboard to set
	 */
	public void setDevpandroidclipboard(String devpandroidclipboard) {
		this.devpandroidclipboard = devpandroidclipboard;
	}

	/**
	 * @return the devpandroidremoteimages
	 */
	public String getDevpandroidremoteimages() {
		// This return reads the field directly, so a null devpandroidremoteimages comes back as
		// null. The neighbouring String getters of that prefix substitute "" instead.
		return devpandroidremoteimages;
	}

    /**
     * @param devpandroidremoteimages the devpandroidremoteimages to set
     */
    public void setDevpandroidremoteimages(String devpandroidremoteimages) {
        this.devpandroidremoteimages = devpandroidremoteimages;
    }

	/**
	 * @return the devpandroidmamrequired
	 */
	public String getDevpandroidmamrequired() {
		return devpandroidmamrequired==null?"":devpandroidmamrequired;
	}

	/**
	 * @param devpandroidmamrequired the devpandroidmamrequired to set
	 */
	public void setDevpandroidmamrequired(String devpandroidmamrequired) {
		this.devpandroidmamrequired = devpandroidmamrequired;
	}

	/**
	 * @return the devpandroidmamsignature
	 */
	public String getDevpandroidmamsignature() {
		return devpandroidmamsignature==null?"":devpandroidmamsignature;
	}

	/**
	 * @param devpandroidmamsignature the devpandroidmamsignature to set
	 */
	public void setDevpandroidmamsignature(String devpandroidmamsignature) {
		this.devpandroidmamsignature = devpandroidmamsignature;
	}

	/**
	 * @return the devpandroidbanexportcalendar
	 */
	public String getDevpandroidbanexportcalendar() {
		return devpandroidbanexportcalendar==null?"":devpandroidbanexportcalendar;
	}

	/**
	 * @param devpandroidbanexportcalendar the devpandroidbanexportcalendar to set
	 */
	public void setDevpandroidbanexportcalendar(String devpandroidbanexportcalendar) {
		this.devpandroidbanexportcalendar = devpandroidbanexportcalendar;
	}

	/**
	 * @return the devpandroidbanexportcontacts
	 */
	public String getDevpandroidbanexportcontacts() {
		return devpandroidbanexportcontacts==null?"":devpandroidbanexportcontacts;
	}

	/**
	 * @param devpandroidbanexportcontacts the devpandroidbanexportcontacts to set
	 */
	public void setDevpandroidbanexportcontacts(String devpandroidbanexportcontacts) {
		this.devpandroidbanexportcontacts = devpandroidbanexportcontacts;
	}

	/**
	 * devpjournallimit behaves like the other limit Strings: it is text only, comes back as "" for
	 * null, and is never parsed.
	 */
	public String getDevpjournallimit() {
		return devpjournallimit==null?"":devpjournallimit;
	}

	public void setDevpjournallimit(String devpjournallimit) {
		this.devpjournallimit = devpjournallimit;
	}

	public String getDevpandroidexportattachments() {
		return devpandroidexportattachments==null?"":devpandroidexportattachments;
	}

	public void setDevpandroidexportattachments(String devpandroidexportattachments) {
		this.devpandroidexportattachments = devpandroidexportattachments;
	}

	public String getDevpandroidappwipeenable() {
		return devpandroidappwipeenable==null?"":devpandroidappwipeenable;
	}

	public void setDevpandroidappwipeenable(String devpandroidappwipeenable) {
		this.devpandroidappwipeenable = devpandroidappwipeenable;
	}

	/**
	 * The devpwp accessors start here. Each String getter maps null to "", and each int getter
	 * returns the stored number, matching the field group declared above.
	 */
	public String getDevpwppwenable() {
		return devpwppwenable==null?"":devpwppwenable;
	}

	public void setDevpwppwenable(String devpwppwenable) {
		this.devpwppwenable = devpwppwenable;
	}

	public String getDevpwppwaction() {
		return devpwppwaction==null?"":devpwppwaction;
	}

	public void setDevpwppwaction(String devpwppwaction) {
		this.devpwppwaction = devpwppwaction;
	}

	public String getDevpwppwcomplex() {
		return devpwppwcomplex==null?"":devpwppwcomplex;
	}

	public void setDevpwppwcomplex(String devpwppwcomplex) {
		this.devpwppwcomplex = devpwppwcomplex;
	}

	public String getDevpwppwreqalphanumeric() {
		return devpwppwreqalphanumeric==null?"":devpwppwreqalphanumeric;
	}

	public void setDevpwppwreqalphanumeric(String devpwppwreqalphanumeric) {
		this.devpwppwreqalphanumeric = devpwppwreqalphanumeric;
	}

	/**
	 * An int with no bound; a fresh instance reports 0.
	 */
	public int getDevpwppwlength() {
		return devpwppwlength;
	}

	public void setDevpwppwlength(int devpwppwlength) {
		this.devpwppwlength = devpwppwlength;
	}

	public int getDevpwppwcomplexnum() {
		return devpwppwcomplexnum;
	}

	public void setDevpwppwcomplexnum(int devpwppwcomplexnum) {
		this.devpwppwcomplexnum = devpwppwcomplexnum;
	}

	public int getDevpwpinactivity() {
		return devpwpinactivity;
	}

	public void setDevpwpinactivity(int devpwpinactivity) {
		this.devpwpinactivity = devpwpinactivity;
	}

	public int getDevpwppwexpiration() {
		return devpwppwexpiration;
	}

	public void setDevpwppwexpiration(int devpwppwexpiration) {
		this.devpwppwexpiration = devpwppwexpiration;
	}

	public int getDevpwppwhistory() {
		return devpwppwhistory;
	}

	public void setDevpwppwhistory(int devpwppwhistory) {
		this.devpwppwhistory = devpwppwhistory;
	}

	public String getDevpwpwipeenable() {
		return devpwpwipeenable==null?"":devpwpwipeenable;
	}

	public void setDevpwpwipeenable(String devpwpwipeenable) {
		this.devpwpwipeenable = devpwpwipeenable;
	}

	public int getDevpwpwipelocal() {
		return devpwpwipelocal;
	}

	public void setDevpwpwipelocal(int devpwpwipelocal) {
		this.devpwpwipelocal = devpwpwipelocal;
	}

	/**
	 * The devpbb accessors follow the devpwp ones in shape, but they work on their own fields, so
	 * a value set in one group never appears in the other.
	 */
	public String getDevpbbpwenable() {
		return devpbbpwenable==null?"":devpbbpwenable;
	}

	public void setDevpbbpwenable(String devpbbpwenable) {
		this.devpbbpwenable = devpbbpwenable;
	}

	public String getDevpbbpwaction() {
		return devpbbpwaction==null?"":devpbbpwaction;
	}

	public void setDevpbbpwaction(String devpbbpwaction) {
		this.devpbbpwaction = devpbbpwaction;
	}

	public String getDevpbbpwcomplex() {
		return devpbbpwcomplex==null?"":devpbbpwcomplex;
	}

	public void setDevpbbpwcomplex(String devpbbpwcomplex) {
		this.devpbbpwcomplex = devpbbpwcomplex;
	}

	public String getDevpbbpwreqalphanumeric() {
		return devpbbpwreqalphanumeric==null?"":devpbbpwreqalphanumeric;
	}

	public void setDevpbbpwreqalphanumeric(String devpbbpwreqalphanumeric) {
		this.devpbbpwreqalphanumeric = devpbbpwreqalphanumeric;
	}

	public int getDevpbbpwlength() {
		return devpbbpwlength;
	}

	public void setDevpbbpwlength(int devpbbpwlength) {
		this.devpbbpwlength = devpbbpwlength;
	}

	public int getDevpbbpwcomplexnum() {
		return devpbbpwcomplexnum;
	}

	public void setDevpbbpwcomplexnum(int devpbbpwcomplexnum) {
		this.devpbbpwcomplexnum = devpbbpwcomplexnum;
	}

	public int getDevpbbinactivity() {
		return devpbbinactivity;
	}

	public void setDevpbbinactivity(int devpbbinactivity) {
		this.devpbbinactivity = devpbbinactivity;
	}

	public int getDevpbbpwexpiration() {
		return devpbbpwexpiration;
	}

	public void setDevpbbpwexpiration(int devpbbpwexpiration) {
		this.devpbbpwexpiration = devpbbpwexpiration;
	}

	public int getDevpbbpwhistory() {
		return devpbbpwhistory;
	}

	public void setDevpbbpwhistory(int devpbbpwhistory) {
		this.devpbbpwhistory = devpbbpwhistory;
	}

	public String getDevpbbwipeenable() {
		return devpbbwipeenable==null?"":devpbbwipeenable;
	}

	public void setDevpbbwipeenable(String devpbbwipeenable) {
		this.devpbbwipeenable = devpbbwipeenable;
	}

	public int getDevpbbwipelocal() {
		return devpbbwipelocal;
	}

	public void setDevpbbwipelocal(int devpbbwipelocal) {
		this.devpbbwipelocal = devpbbwipelocal;
	}

	/**
	 * devpbbmanualroam has no counterpart in the devpwp group, and its getter returns "" for null.
	 */
	public String getDevpbbmanualroam() {
		return devpbbmanualroam==null?"":devpbbmanualroam;
	}

	public void setDevpbbmanualroam(String devpbbmanualroam) {
		this.devpbbmanualroam = devpbbmanualroam;
	}

	public String getDevpnoattachments() {
		return devpnoattachments==null?"":devpnoattachments;
	}

	public void setDevpnoattachments(String devpnoattachments) {
		this.devpnoattachments = devpnoattachments;
	}

	public String getDevpwpnoattachments() {
		return devpwpnoattachments==null?"":devpwpnoattachments;
	}

	public void setDevpwpnoattachments(String devpwpnoattachments) {
		this.devpwpnoattachments = devpwpnoattachments;
	}

	public String getDevps60noattachments() {
		return devps60noattachments==null?"":devps60noattachments;
	}

	public void setDevps60noattachments(String devps60noattachments) {
		this.devps60noattachments = devps60noattachments;
	}

	public String getDevpapplnoattachments() {
		return devpapplnoattachments==null?"":devpapplnoattachments;
	}

	public void setDevpapplnoattachments(String devpapplnoattachments) {
		this.devpapplnoattachments = devpapplnoattachments;
	}

	public String getDevpandroidnoattachments() {
		return devpandroidnoattachments==null?"":devpandroidnoattachments;
	}

	public void setDevpandroidnoattachments(String devpandroidnoattachments) {
		this.devpandroidnoattachments = devpandroidnoattachments;
	}

	public String getDevpbbnoattachments() {
		return devpbbnoattachments==null?"":devpbbnoattachments;
	}

	public void setDevpbbnoattachments(String devpbbnoattachments) {
		this.devpbbnoattachments = devpbbnoattachments;
	}

	/**
	 * The approved-apps getters map null to "" and otherwise return the text exactly as stored,
	 * with no splitting. Any separator inside the value is for callers to handle.
	 */
	public String getDevpapplapprovedapps() {
		return devpapplapprovedapps==null?"":devpapplapprovedapps;
	}

	public void setDevpapplapprovedapps(String devpapplapprovedapps) {
		this.devpapplapprovedapps = devpapplapprovedapps;
	}

	public String  getDevpandroidapprovedapps() {
		return devpandroidapprovedapps==null?"":devpandroidapprovedapps;
	}

	public void setDevpandroidapprovedapps(String devpandroidapprovedapps) {
		this.devpandroidapprovedapps = devpandroidapprovedapps;
	}

	/**
	 * The accessor name uses mixed case (ApprovedAppsTimestamp) while the field is all lower case.
	 * Under JavaBeans naming, the property these methods expose is devpapplApprovedAppsTimestamp,
	 * so anything that binds by property name must use that spelling rather than the field name.
	 */
	public String  getDevpapplApprovedAppsTimestamp() {
		return devpapplapprovedappstimestamp==null?"":devpapplapprovedappstimestamp;
	}

	/**
	 * The parameter name differs in case from the field, but the assignment targets the
	 * all-lower-case field devpapplapprovedappstimestamp, which is the one equals, hashCode and
	 * toString read.
	 */
	public void setDevpapplApprovedAppsTimestamp(String devpapplApprovedAppsTimestamp) {
		this.devpapplapprovedappstimestamp = devpapplApprovedAppsTimestamp;
	}

	/**
	 * Uses the same mixed-case naming as the devpappl pair above. The JavaBeans property is
	 * devpandroidApprovedAppsTimestamp, backed by the field devpandroidapprovedappstimestamp.
	 */
	public String  getDevpandroidApprovedAppsTimestamp() {
		return devpandroidapprovedappstimestamp==null?"":devpandroidapprovedappstimestamp;
	}

	public void setDevpandroidApprovedAppsTimestamp(String devpandroidApprovedAppsTimestamp) {
		this.devpandroidapprovedappstimestamp = devpandroidApprovedAppsTimestamp;
	}

	/**
	 * Returns the field as stored, so the result can be null; every String getter of the
	 * devpapplapp group behaves this way.
	 */
	public String getDevpapplapppw() {
		return devpapplapppw;
	}

	public void setDevpapplapppw(String devpapplapppw) {
		this.devpapplapppw = devpapplapppw;
	}

	public String getDevpapplapppwcomplex() {
		return devpapplapppwcomplex;
	}

	public void setDevpapplapppwcomplex(String devpapplapppwcomplex) {
		this.devpapplapppwcomplex = devpapplapppwcomplex;
	}

	public String getDevpapplappwipeenable() {
		return devpapplappwipeenable;
	}

	public void setDevpapplappwipeenable(String devpapplappwipeenable) {
		this.devpapplappwipeenable = devpapplappwipeenable;
	}

	public String getDevpapplappnoattachments() {
		return devpapplappnoattachments;
	}

	public void setDevpapplappnoattachments(String devpapplappnoattachments) {
		this.devpapplappnoattachments = devpapplappnoattachments;
	}

	public String getDevpapplappexportattachments() {
		return devpapplappexportattachments;
	}

	public void setDevpapplappexportattachments(String devpapplappexportattachments) {
		this.devpapplappexportattachments = devpapplappexportattachments;
	}

	public String getDevpapplappbanexportcontacts() {
		return devpapplappbanexportcontacts;
	}

	public void setDevpapplappbanexportcontacts(String devpapplappbanexportcontacts) {
		this.devpapplappbanexportcontacts = devpapplappbanexportcontacts;
	}

	/**
	 * The getter for devpapplappclipboard sits here, while its setter comes further down, after
	 * getDevpapplapppwlength. Both work on the same field.
	 */
	public String getDevpapplappclipboard() {
		return devpapplappclipboard;
	}

	/**
	 * Returns devpapplappremoteimages directly, null included.
	 */
	public String getDevpapplappremoteimages() {
		return devpapplappremoteimages;
	}

	public void setDevpapplappremoteimages(String devpapplappremoteimages) {
		this.devpapplappremoteimages = devpapplappremoteimages;
	}

	public String getDevpapplappmamrequired() {
		return devpapplappmamrequired;
	}

	public void setDevpapplappmamrequired(String devpapplappmamrequired) {
		this.devpapplappmamrequired = devpapplappmamrequired;
	}

	public String getDevpapplappmamsignature() {
		return devpapplappmamsignature;
	}

	public void setDevpapplappmamsignature(String devpapplappmamsignature) {
		this.devpapplappmamsignature = devpapplappmamsignature;
	}

	/**
	 * devpapplapppwto is an int independent of devpapplapppw and reads 0 until it is set.
	 */
	public int getDevpapplapppwto() {
		return devpapplapppwto;
	}

	public void setDevpapplapppwto(int devpapplapppwto) {
		this.devpapplapppwto = devpapplapppwto;
	}

	public String getDevpapplapppwtype() {
		return devpapplapppwtype;
	}

	public void setDevpapplapppwtype(String devpapplapppwtype) {
		this.devpapplapppwtype = devpapplapppwtype;
	}

	public int getDevpapplapppwwipecount() {
		return devpapplapppwwipecount;
	}

	public void setDevpapplapppwwipecount(int devpapplapppwwipecount) {
		this.devpapplapppwwipecount = devpapplapppwwipecount;
	}

	public int getDevpapplapppwexpiration() {
		return devpapplapppwexpiration;
	}

	public void setDevpapplapppwexpiration(int devpapplapppwexpiration) {
		this.devpapplapppwexpiration = devpapplapppwexpiration;
	}

	public int getDevpapplapppwhistory() {
		return devpapplapppwhistory;
	}

	public void setDevpapplapppwhistory(int devpapplapppwhistory) {
		this.devpapplapppwhistory = devpapplapppwhistory;
	}

	public int getDevpapplapppwminletters() {
		return devpapplapppwminletters;
	}

	public void setDevpapplapppwminletters(int devpapplapppwminletters) {
		this.devpapplapppwminletters = devpapplapppwminletters;
	}

	public int getDevpapplapppwminlcase() {
		return devpapplapppwminlcase;
	}

	public void setDevpapplapppwminlcase(int devpapplapppwminlcase) {
		this.devpapplapppwminlcase = devpapplapppwminlcase;
	}

	public int getDevpapplapppwnonletters() {
		return devpapplapppwnonletters;
	}

	public void setDevpapplapppwnonletters(int devpapplapppwnonletters) {
		this.devpapplapppwnonletters = devpapplapppwnonletters;
	}

	public int getDevpapplapppwminnumeric() {
		return devpapplapppwminnumeric;
	}

	public void setDevpapplapppwminnumeric(int devpapplapppwminnumeric) {
		this.devpapplapppwminnumeric = devpapplapppwminnumeric;
	}

	public int getDevpapplapppwminsymbols() {
		return devpapplapppwminsymbols;
	}

	public void setDevpapplapppwminsymbols(int devpapplapppwminsymbols) {
		this.devpapplapppwminsymbols = devpapplapppwminsymbols;
	}

	public int getDevpapplapppwminucase() {
		return devpapplapppwminucase;
	}

	public void setDevpapplapppwminucase(int devpapplapppwminucase) {
		this.devpapplapppwminucase = devpapplapppwminucase;
	}

	public int getDevpapplapppwlength() {
		return devpapplapppwlength;
	}

	public void setDevpapplapppwlength(int devpapplapppwlength) {
		this.devpapplapppwlength = devpapplapppwlength;
	}

	/**
	 * This is the setter for devpapplappclipboard, placed apart from its getter above. Where it
	 * sits in the class makes no difference at run time.
	 */
	public void setDevpapplappclipboard(String devpapplappclipboard) {
		this.devpapplappclipboard = devpapplappclipboard;
	}

	/**
	 * Returns the raw field, null included, like the other devpapplapp getters.
	 */
	public String getDevpapplapptouchid() {
		return devpapplapptouchid;
	}

	public void setDevpapplapptouchid(String devpapplapptouchid) {
		this.devpapplapptouchid = devpapplapptouchid;
	}

	/**
	 * Returns the raw field, so unlike most getters of the devpandroid prefix it returns null on a
	 * new instance.
	 */
	public String getDevpandroidbanuntrustedcerts() {
		return devpandroidbanuntrustedcerts;
	}

	public void setDevpandroidbanuntrustedcerts(String devpandroidbanuntrustedcerts) {
		this.devpandroidbanuntrustedcerts = devpandroidbanuntrustedcerts;
	}

	/**
	 * Folds the fields into one int in a fixed order using the usual multiply-by-31-then-add
	 * scheme, and reads raw fields rather than getters. Instances that are equal under equals
	 * below must produce equal values here. A field added to equals therefore has to be added here
	 * too, and a field removed from one must go from both.
	 */
	@Override
	public int hashCode() {
		// Worked start: result begins at 1, and each step computes 31 * result + h, where h is the
		// field's contribution. With allowroamingha = "a" ("a".hashCode() is 97), the first step
		// gives 31 * 1 + 97 = 128. If applsha is null, the next step gives 31 * 128 + 0 = 3968.
		final int prime = 31;
		int result = 1;
		// A null String contributes 0, the same amount as a String whose hashCode is 0, such as
		// "". That only makes a collision possible; equals still separates the two cases.
		result = prime * result
				+ ((allowroamingha == null) ? 0 : allowroamingha.hashCode());
		result = prime * result + ((applsha == null) ? 0 : applsha.hashCode());
		result = prime * result + ((attachha == null) ? 0 : attachha.hashCode());
		result = prime * result + ((attachsha == null) ? 0 : attachsha.hashCode());
		result = prime * result
				+ ((btruncenableha == null) ? 0 : btruncenableha.hashCode());
		result = prime * result + ((calfenableha == null) ? 0 : calfenableha.hashCode());
		result = prime * result + ((calpenableha == null) ? 0 : calpenableha.hashCode());
		// Int fields are added as they are, so negative values lower the running total. Products
		// and sums that exceed the int range wrap around silently in Java, which does no harm to a
		// hash.
		result = prime * result + devpallowroaming;
		result = prime * result
				+ ((devpandroidapppw == null) ? 0 : devpandroidapppw.hashCode());
		result = prime * result + devpandroidapppwto;
		result = prime * result + devpandroidapppwwipecount;
		result = prime
				* result
				+ ((devpandroidapprovedapps == null) ? 0 : devpandroidapprovedapps
						.hashCode());
		result = prime
				* result
				+ ((devpandroidapprovedappstimestamp == null) ? 0
						: devpandroidapprovedappstimestamp.hashCode());
		result = prime
				* result
				+ ((devpandroidappwipeenable == null) ? 0 : devpandroidappwipeenable
						.hashCode());
		result = prime
				* result
				+ ((devpandroidbancamera == null) ? 0 : devpandroidbancamera
						.hashCode());
		result = prime
				* result
				+ ((devpandroidbanexportcalendar == null) ? 0
						: devpandroidbanexportcalendar.hashCode());
		result = prime
				* result
				+ ((devpandroidbanexportcontacts == null) ? 0
						: devpandroidbanexportcontacts.hashCode());
		// Every step multiplies what came before by 31, so moving a line changes the resulting
		// numbers. It does not change their consistency with equals.
		result = prime * result
				+ ((devpandroidbanuntrustedcerts == null) ? 0 : devpandroidbanuntrustedcerts.hashCode());
		result = prime * result
				+ ((devpandroidbanunsecure == null) ? 0 : devpandroidbanunsecure
						.hashCode());
		result = prime
				* result
				+ ((devpandroidbanunsecureaction == null) ? 0
						: devpandroidbanunsecureaction.hashCode());
		result = prime * result
				+ ((devpandroidclipboard == null) ? 0 : devpandroidclipboard.hashCode());
		result = prime * result
				+ ((devpandroidremoteimages == null) ? 0 : devpandroidremoteimages.hashCode());
		result = prime * result
				+ ((devpandroidmamrequired == null) ? 0 : devpandroidmamrequired.hashCode());
		result = prime * result
				+ ((devpandroidmamsignature == null) ? 0 : devpandroidmamsignature.hashCode());
		result = prime * result
				+ ((devpapplappremoteimages == null) ? 0 : devpapplappremoteimages.hashCode());
		result = prime * result
				+ ((devpapplappmamrequired == null) ? 0 : devpapplappmamrequired.hashCode());
		result = prime * result
				+ ((devpapplappmamsignature == null) ? 0 : devpapplappmamsignature.hashCode());
		result = prime
				* result
				+ ((devpandroidencryptaction == null) ? 0 : devpandroidencryptaction
						.hashCode());
		result = prime
				* result
				+ ((devpandroidencryption == null) ? 0 : devpandroidencryption
						.hashCode());
		result = prime
				* result
				+ ((devpandroidexportattachments == null) ? 0
						: devpandroidexportattachments.hashCode());
		result = prime
				* result
				+ ((devpandroidextdomain == null) ? 0 : devpandroidextdomain.hashCode());
		// Arrays.hashCode combines the element hashes in order with the same 31 scheme starting
		// from 1, and gives 0 for a null array. A null array therefore hashes as 0, a zero-length
		// array as 1, and {"a"} as 31 * 1 + 97 = 128; reordering the elements changes the value.
		result = prime * result + Arrays.hashCode(devpandroidextdomainexclude);
		result = prime
				* result
				+ ((devpandroidextdomainmessage == null) ? 0
						: devpandroidextdomainmessage.hashCode());
		result = prime
				* result
				+ ((devpandroidextdomainvalidation == null) ? 0
						: devpandroidextdomainvalidation.hashCode());
		result = prime * result + devpandroidinactivity;
		result = prime
				* result
				+ ((devpandroidlocalpwstorage == null) ? 0
						: devpandroidlocalpwstorage.hashCode());
		result = prime
				* result
				+ ((devpandroidnoattachments == null) ? 0 : devpandroidnoattachments
						.hashCode());
		result = prime * result
				+ ((devpandroidpwaction == null) ? 0 : devpandroidpwaction.hashCode());
		result = prime * result
				+ ((devpandroidpwenable == null) ? 0 : devpandroidpwenable.hashCode());
		result = prime * result + devpandroidpwexpiration;
		result = prime * result + devpandroidpwhistory;
		result = prime * result + devpandroidpwlength;
		result = prime * result + devpandroidpwminlcase;
		result = prime * result + devpandroidpwminletters;
		result = prime * result + devpandroidpwminnumeric;
		result = prime * result + devpandroidpwminsymbols;
		result = prime * result + devpandroidpwminucase;
		result = prime * result + devpandroidpwnonletters;
		result = prime
				* result
				+ ((devpandroidpwreqalphanumeric == null) ? 0
						: devpandroidpwreqalphanumeric.hashCode());
		result = prime * result
				+ ((devpandroidpwtype == null) ? 0 : devpandroidpwtype.hashCode());
		result = prime * result
				+ ((devpandroidpwtype10 == null) ? 0 : devpandroidpwtype10.hashCode());
		result = prime
				* result
				+ ((devpandroidwipeenable == null) ? 0 : devpandroidwipeenable
						.hashCode());
		result = prime * result + devpandroidwipelocal;
		result = prime
				* result
				+ ((devpapplappbanexportcontacts == null) ? 0
						: devpapplappbanexportcontacts.hashCode());
		result = prime
				* result
				+ ((devpapplappclipboard == null) ? 0 : devpapplappclipboard.hashCode());
		result = prime
				* result
				+ ((devpapplappexportattachments == null) ? 0
						: devpapplappexportattachments.hashCode());
		result = prime
				* result
				+ ((devpapplappnoattachments == null) ? 0 : devpapplappnoattachments
						.hashCode());
		result = prime * result
				+ ((devpapplapppw == null) ? 0 : devpapplapppw.hashCode());
		result = prime
				* result
				+ ((devpapplapppwcomplex == null) ? 0 : devpapplapppwcomplex.hashCode());
		result = prime * result + devpapplapppwexpiration;
		result = prime * result + devpapplapppwhistory;
		result = prime * result + devpapplapppwlength;
		result = prime * result + devpapplapppwminlcase;
		result = prime * result + devpapplapppwminletters;
		result = prime * result + devpapplapppwminnumeric;
		result = prime * result + devpapplapppwminsymbols;
		result = prime * result + devpapplapppwminucase;
		result = prime * result + devpapplapppwnonletters;
		result = prime * result + devpapplapppwto;
		result = prime * result
				+ ((devpapplapppwtype == null) ? 0 : devpapplapppwtype.hashCode());
		result = prime * result + devpapplapppwwipecount;
		result = prime
				* result
				+ ((devpapplapprovedapps == null) ? 0 : devpapplapprovedapps.hashCode());
		result = prime
				* result
				+ ((devpapplapprovedappstimestamp == null) ? 0
						: devpapplapprovedappstimestamp.hashCode());
		result = prime * result
				+ ((devpapplapptouchid == null) ? 0 : devpapplapptouchid.hashCode());
		result = prime
				* result
				+ ((devpapplappwipeenable == null) ? 0 : devpapplappwipeenable
						.hashCode());
		result = prime * result
				+ ((devpapplbancamera == null) ? 0 : devpapplbancamera.hashCode());
		result = prime
				* result
				+ ((devpapplbancameraaction == null) ? 0 : devpapplbancameraaction
						.hashCode());
		result = prime * result
				+ ((devpapplbanunsecure == null) ? 0 : devpapplbanunsecure.hashCode());
		result = prime
				* result
				+ ((devpapplbanunsecureaction == null) ? 0 : devpapplbanunsecureaction
						.hashCode());
		result = prime * result
				+ ((devpapplencryption == null) ? 0 : devpapplencryption.hashCode());
		result = prime * result + devpapplinactivity;
		result = prime * result
				+ ((devpapplnoattachments == null) ? 0 : devpapplnoattachments.hashCode());
		result = prime * result + ((devpapplpwaction == null) ? 0 : devpapplpwaction.hashCode());
		result = prime * result
				+ ((devpapplpwcomplex == null) ? 0 : devpapplpwcomplex.hashCode());
		result = prime * result + devpapplpwcomplexnum;
		result = prime * result + ((devpapplpwenable == null) ? 0 : devpapplpwenable.hashCode());
		result = prime * result + devpapplpwexpiration;
		result = prime * result + devpapplpwhistory;
		result = prime * result + devpapplpwlength;
		result = prime
				* result
				+ ((devpapplpwreqalphanumeric == null) ? 0
						: devpapplpwreqalphanumeric.hashCode());
		result = prime * result + ((devpappls == null) ? 0 : devpappls.hashCode());
		result = prime * result
				+ ((devpapplwipeenable == null) ? 0 : devpapplwipeenable.hashCode());
		result = prime * result + devpapplwipelocal;
		result = prime
				* result
				+ ((devpapprovalenable == null) ? 0 : devpapprovalenable.hashCode());
		result = prime * result + devpapprovalnumber;
		result = prime * result + ((devpattach == null) ? 0 : devpattach.hashCode());
		result = prime * result + devpattachs;
		result = prime * result + ((devpbanunsecure == null) ? 0 : devpbanunsecure.hashCode());
		result = prime
				* result
				+ ((devpbanunsecureaction == null) ? 0 : devpbanunsecureaction
						.hashCode());
		result = prime * result
				+ ((devpbbencryption == null) ? 0 : devpbbencryption.hashCode());
		result = prime * result + devpbbinactivity;
		result = prime * result
				+ ((devpbbmanualroam == null) ? 0 : devpbbmanualroam.hashCode());
		result = prime * result
				+ ((devpbbnoattachments == null) ? 0 : devpbbnoattachments.hashCode());
		result = prime * result + ((devpbbpwaction == null) ? 0 : devpbbpwaction.hashCode());
		result = prime * result
				+ ((devpbbpwcomplex == null) ? 0 : devpbbpwcomplex.hashCode());
		result = prime * result + devpbbpwcomplexnum;
		result = prime * result + ((devpbbpwenable == null) ? 0 : devpbbpwenable.hashCode());
		result = prime * result + devpbbpwexpiration;
		result = prime * result + devpbbpwhistory;
		result = prime * result + devpbbpwlength;
		result = prime
				* result
				+ ((devpbbpwreqalphanumeric == null) ? 0
						: devpbbpwreqalphanumeric.hashCode());
		result = prime * result
				+ ((devpbbwipeenable == null) ? 0 : devpbbwipeenable.hashCode());
		result = prime * result + devpbbwipelocal;
		result = prime * result + devpbtrunc;
		result = prime * result
				+ ((devpbtruncenable == null) ? 0 : devpbtruncenable.hashCode());
		result = prime * result + devpcalf;
		result = prime * result + ((devpcalfenable == null) ? 0 : devpcalfenable.hashCode());
		result = prime * result
				+ ((devpcalflimit == null) ? 0 : devpcalflimit.hashCode());
		result = prime * result + devpcalp;
		result = prime * result + ((devpcalpenable == null) ? 0 : devpcalpenable.hashCode());
		result = prime * result
				+ ((devpcalplimit == null) ? 0 : devpcalplimit.hashCode());
		result = prime * result + devpdisablesyncwhenlowbattery;
		result = prime * result + devpemailf;
		result = prime * result
				+ ((devpemailfenable == null) ? 0 : devpemailfenable.hashCode());
		result = prime * result
				+ ((devpemailflimit == null) ? 0 : devpemailflimit.hashCode());
		result = prime * result
				+ ((devpimportance == null) ? 0 : devpimportance.hashCode());
		result = prime * result + devpinactivity;
		result = prime * result
				+ ((devpjournallimit == null) ? 0 : devpjournallimit.hashCode());
		result = prime * result + devpjournf;
		result = prime * result
				+ ((devpjournfenable == null) ? 0 : devpjournfenable.hashCode());
		result = prime * result + ((devplogl == null) ? 0 : devplogl.hashCode());
		result = prime * result + devplogs;
		result = prime * result + devpmailalwaysbccmyself;
		result = prime * result + devpmaxatt;
		result = prime * result
				+ ((devpnoattachments == null) ? 0 : devpnoattachments.hashCode());
		// devpnotifyaddress is hashed by content, which matches the Arrays.equals check in equals.
		// Using the array reference instead would let two equal instances hash differently.
		result = prime * result
				+ Arrays.hashCode(devpnotifyaddress);
		result = prime * result + devpoffpeakoperationtype;
		result = prime * result + devppeakdays;
		result = prime * result + devppeakendtime;
		result = prime * result + devppeakoperationtype;
		result = prime * result + devppeakstarttime;
		result = prime * result + ((devppwaction == null) ? 0 : devppwaction.hashCode());
		result = prime * result + ((devppwenable == null) ? 0 : devppwenable.hashCode());
		result = prime * result
				+ ((devppwinaction == null) ? 0 : devppwinaction.hashCode());
		result = prime * result + ((devppwstren == null) ? 0 : devppwstren.hashCode());
		result = prime * result + ((devppwtaction == null) ? 0 : devppwtaction.hashCode());
		result = prime * result + ((devppwtype == null) ? 0 : devppwtype.hashCode());
		result = prime * result
				+ ((devps60banunsecure == null) ? 0 : devps60banunsecure.hashCode());
		result = prime
				* result
				+ ((devps60banunsecureaction == null) ? 0 : devps60banunsecureaction
						.hashCode());
		result = prime * result
				+ ((devps60encryption == null) ? 0 : devps60encryption.hashCode());
		result = prime * result + devps60inactivity;
		result = prime
				* result
				+ ((devps60noattachments == null) ? 0 : devps60noattachments.hashCode());
		result = prime * result
				+ ((devps60pwaction == null) ? 0 : devps60pwaction.hashCode());
		result = prime * result
				+ ((devps60pwconsecnum == null) ? 0 : devps60pwconsecnum.hashCode());
		result = prime * result
				+ ((devps60pwenable == null) ? 0 : devps60pwenable.hashCode());
		result = prime * result + devps60pwexpiration;
		result = prime * result + devps60pwhistory;
		result = prime * result + devps60pwlength;
		result = prime * result + devps60pwmaxrepeatedchar;
		result = prime
				* result
				+ ((devps60pwreqalphanumeric == null) ? 0 : devps60pwreqalphanumeric
						.hashCode());
		result = prime
				* result
				+ ((devps60pwrequpperlower == null) ? 0 : devps60pwrequpperlower
						.hashCode());
		result = prime * result
				+ ((devps60sceaction == null) ? 0 : devps60sceaction.hashCode());
		result = prime * result
				+ ((devps60scencrypt == null) ? 0 : devps60scencrypt.hashCode());
		result = prime * result
				+ ((devps60wipeenable == null) ? 0 : devps60wipeenable.hashCode());
		result = prime * result + devps60wipelocal;
		result = prime * result
				+ ((devpsceaction == null) ? 0 : devpsceaction.hashCode());
		result = prime * result
				+ ((devpscencrypt == null) ? 0 : devpscencrypt.hashCode());
		result = prime * result + ((devptodof == null) ? 0 : devptodof.hashCode());
		result = prime * result
				+ ((devpwipeenable == null) ? 0 : devpwipeenable.hashCode());
		result = prime * result + devpwipelocal;
		result = prime * result
				+ ((devpwpencryption == null) ? 0 : devpwpencryption.hashCode());
		result = prime * result + devpwpinactivity;
		result = prime * result
				+ ((devpwpnoattachments == null) ? 0 : devpwpnoattachments.hashCode());
		result = prime * result
				+ ((devpwppwaction == null) ? 0 : devpwppwaction.hashCode());
		result = prime * result
				+ ((devpwppwcomplex == null) ? 0 : devpwppwcomplex.hashCode());
		result = prime * result + devpwppwcomplexnum;
		result = prime * result
				+ ((devpwppwenable == null) ? 0 : devpwppwenable.hashCode());
		result = prime * result + devpwppwexpiration;
		result = prime * result + devpwppwhistory;
		result = prime * result + devpwppwlength;
		result = prime
				* result
				+ ((devpwppwreqalphanumeric == null) ? 0 : devpwppwreqalphanumeric
						.hashCode());
		result = prime * result
				+ ((devpwpwipeenable == null) ? 0 : devpwpwipeenable.hashCode());
		result = prime * result + devpwpwipelocal;
		result = prime
				* result
				+ ((disablesyncwhenlowbatteryha == null) ? 0
						: disablesyncwhenlowbatteryha.hashCode());
		result = prime * result + ((emailfenableha == null) ? 0 : emailfenableha.hashCode());
		// excludeNames is hashed by content, in step with its Arrays.equals check.
		result = prime * result + Arrays.hashCode(excludeNames);
		result = prime * result + ((fullname == null) ? 0 : fullname.hashCode());
		result = prime * result
				+ ((importanceha == null) ? 0 : importanceha.hashCode());
		// includeNames is hashed by content, in step with its Arrays.equals check.
		result = prime * result + Arrays.hashCode(includeNames);
		result = prime * result + ((journfenableha == null) ? 0 : journfenableha.hashCode());
		result = prime * result + ((loglha == null) ? 0 : loglha.hashCode());
		result = prime * result + ((logsha == null) ? 0 : logsha.hashCode());
		result = prime
				* result
				+ ((mailalwaysbccmyselfha == null) ? 0 : mailalwaysbccmyselfha
						.hashCode());
		result = prime * result
				+ ((nokiasecurity == null) ? 0 : nokiasecurity.hashCode());
		result = prime
				* result
				+ ((offpeakoperationtypeha == null) ? 0 : offpeakoperationtypeha
						.hashCode());
		result = prime * result
				+ ((peakdaysha == null) ? 0 : peakdaysha.hashCode());
		result = prime * result
				+ ((peakendtimeha == null) ? 0 : peakendtimeha.hashCode());
		result = prime
				* result
				+ ((peakoperationtypeha == null) ? 0 : peakoperationtypeha.hashCode());
		result = prime * result
				+ ((peakstarttimeha == null) ? 0 : peakstarttimeha.hashCode());
		result = prime * result
				+ ((plcydescr == null) ? 0 : plcydescr.hashCode());
		// This is the last step. The sequence does not follow field declaration order, which does
		// no harm because only the set of fields must match equals.
		result = prime * result + ((todofha == null) ? 0 : todofha.hashCode());
		// The result depends on mutable fields. An instance changed after being placed in a
		// HashSet or used as a HashMap key will usually no longer be found there, so set its
		// values before such use.
		return result;
	}

	/**
	 * Compares two instances field by field on the raw stored values: the first difference returns
	 * false, and reaching the end returns true. Because getters are not used, a field left null
	 * and one set to "" are unequal here even though both getters return "". Likewise, a null
	 * array differs from a zero-length one.
	 */
	@Override
	public boolean equals(Object obj) {
		// The same reference is trivially equal, which also keeps x.equals(x) true without walking
		// every field.
		if (this == obj)
			return true;
		// The equals contract requires this: no instance equals null.
		if (obj == null)
			return false;
		// Compares exact runtime classes rather than using instanceof. An instance of a subclass
		// never equals a plain DefaultSettings, even when every inherited field matches, which
		// keeps equals symmetric between the two.
		if (getClass() != obj.getClass())
			return false;
		// The cast cannot fail here, because the class check above has already shown that obj has
		// exactly this class.
		DefaultSettings other = (DefaultSettings) obj;
		// This null-aware String comparison repeats for each String field. Both null counts as
		// equal, one null and one not counts as different, and otherwise String.equals decides,
		// case-sensitively. For example, allowroamingha "Yes" against "yes" returns false at this
		// step.
		if (allowroamingha == null) {
			if (other.allowroamingha != null)
				return false;
		} else if (!allowroamingha.equals(other.allowroamingha))
			return false;
		if (applsha == null) {
			if (other.applsha != null)
				return false;
		} else if (!applsha.equals(other.applsha))
			return false;
		if (attachha == null) {
			if (other.attachha != null)
				return false;
		} else if (!attachha.equals(other.attachha))
			return false;
		if (attachsha == null) {
			if (other.attachsha != null)
				return false;
		} else if (!attachsha.equals(other.attachsha))
			return false;
		if (btruncenableha == null) {
			if (other.btruncenableha != null)
				return false;
		} else if (!btruncenableha.equals(other.btruncenableha))
			return false;
		if (calfenableha == null) {
			if (other.calfenableha != null)
				return false;
		} else if (!calfenableha.equals(other.calfenableha))
			return false;
		if (calpenableha == null) {
			if (other.calpenableha != null)
				return false;
		} else if (!calpenableha.equals(other.calpenableha))
			return false;
		// Int fields compare with !=, so any numeric difference ends the comparison, including 0
		// against a set value.
		if (devpallowroaming != other.devpallowroaming)
			return false;
		if (devpandroidapppw == null) {
			if (other.devpandroidapppw != null)
				return false;
		} else if (!devpandroidapppw.equals(other.devpandroidapppw))
			return false;
		if (devpandroidapppwto != other.devpandroidapppwto)
			return false;
		if (devpandroidapppwwipecount != other.devpandroidapppwwipecount)
			return false;
		if (devpandroidapprovedapps == null) {
			if (other.devpandroidapprovedapps != null)
				return false;
		} else if (!devpandroidapprovedapps.equals(other.devpandroidapprovedapps))
			return false;
		if (devpandroidapprovedappstimestamp == null) {
			if (other.devpandroidapprovedappstimestamp != null)
				return false;
		} else if (!devpandroidapprovedappstimestamp
				.equals(other.devpandroidapprovedappstimestamp))
			return false;
		if (devpandroidappwipeenable == null) {
			if (other.devpandroidappwipeenable != null)
				return false;
		} else if (!devpandroidappwipeenable.equals(other.devpandroidappwipeenable))
			return false;
		if (devpandroidbancamera == null) {
			if (other.devpandroidbancamera != null)
				return false;
		} else if (!devpandroidbancamera.equals(other.devpandroidbancamera))
			return false;
		if (devpandroidbanexportcalendar == null) {
			if (other.devpandroidbanexportcalendar != null)
				return false;
		} else if (!devpandroidbanexportcalendar
				.equals(other.devpandroidbanexportcalendar))
			return false;
		if (devpandroidbanexportcontacts == null) {
			if (other.devpandroidbanexportcontacts != null)
				return false;
		} else if (!devpandroidbanexportcontacts
				.equals(other.devpandroidbanexportcontacts))
			return false;
		// The order of these checks only decides which difference is found first, never the
		// boolean result.
		if (devpandroidbanunsecure == null) {
			if (other.devpandroidbanunsecure != null)
				return false;
		} else if (!devpandroidbanunsecure.equals(other.devpandroidbanunsecure))
			return false;
		if (devpandroidbanuntrustedcerts == null) {
			if (other.devpandroidbanuntrustedcerts != null)
				return false;
		} else if (!devpandroidbanuntrustedcerts.equals(other.devpandroidbanuntrustedcerts))
			return false;
		if (devpandroidbanunsecureaction == null) {
			if (other.devpandroidbanunsecureaction != null)
				return false;
		} else if (!devpandroidbanunsecureaction
				.equals(other.devpandroidbanunsecureaction))
			return false;
		if (devpandroidclipboard == null) {
			if (other.devpandroidclipboard != null)
				return false;
		} else if (!devpandroidclipboard.equals(other.devpandroidclipboard))
			return false;
		if (devpandroidremoteimages == null) {
			if (other.devpandroidremoteimages != null)
				return false;
		} else if (!devpandroidremoteimages.equals(other.devpandroidremoteimages))
			return false;
		if (devpandroidmamrequired == null) {
			if (other.devpandroidmamrequired != null)
				return false;
		} else if (!devpandroidmamrequired.equals(other.devpandroidmamrequired))
			return false;
		if (devpandroidmamsignature == null) {
			if (other.devpandroidmamsignature != null)
				return false;
		} else if (!devpandroidmamsignature.equals(other.devpandroidmamsignature))
			return false;
		if (devpapplappremoteimages == null) {
			if (other.devpapplappremoteimages != null)
				return false;
		} else if (!devpapplappremoteimages.equals(other.devpapplappremoteimages))
			return false;
		if (devpapplappmamrequired == null) {
			if (other.devpapplappmamrequired != null)
				return false;
		} else if (!devpapplappmamrequired.equals(other.devpapplappmamrequired))
			return false;
		if (devpapplappmamsignature == null) {
			if (other.devpapplappmamsignature != null)
				return false;
		} else if (!devpapplappmamsignature.equals(other.devpapplappmamsignature))
			return false;
		if (devpandroidencryptaction == null) {
			if (other.devpandroidencryptaction != null)
				return false;
		} else if (!devpandroidencryptaction.equals(other.devpandroidencryptaction))
			return false;
		if (devpandroidencryption == null) {
			if (other.devpandroidencryption != null)
				return false;
		} else if (!devpandroidencryption.equals(other.devpandroidencryption))
			return false;
		if (devpandroidexportattachments == null) {
			if (other.devpandroidexportattachments != null)
				return false;
		} else if (!devpandroidexportattachments
				.equals(other.devpandroidexportattachments))
			return false;
		if (devpandroidextdomain == null) {
			if (other.devpandroidextdomain != null)
				return false;
		} else if (!devpandroidextdomain.equals(other.devpandroidextdomain))
			return false;
		// Arrays.equals treats two null arrays as equal and a null and a non-null array as
		// different. Otherwise it requires the same length and pairwise equal elements in the same
		// order, with nulls inside matching only nulls. So {"a","b"} differs from {"b","a"} and
		// from {"a"}.
		if (!Arrays.equals(devpandroidextdomainexclude,
				other.devpandroidextdomainexclude))
			return false;
		if (devpandroidextdomainmessage == null) {
			if (other.devpandroidextdomainmessage != null)
				return false;
		} else if (!devpandroidextdomainmessage
				.equals(other.devpandroidextdomainmessage))
			return false;
		if (devpandroidextdomainvalidation == null) {
			if (other.devpandroidextdomainvalidation != null)
				return false;
		} else if (!devpandroidextdomainvalidation
				.equals(other.devpandroidextdomainvalidation))
			return false;
		if (devpandroidinactivity != other.devpandroidinactivity)
			return false;
		if (devpandroidlocalpwstorage == null) {
			if (other.devpandroidlocalpwstorage != null)
				return false;
		} else if (!devpandroidlocalpwstorage
				.equals(other.devpandroidlocalpwstorage))
			return false;
		if (devpandroidnoattachments == null) {
			if (other.devpandroidnoattachments != null)
				return false;
		} else if (!devpandroidnoattachments.equals(other.devpandroidnoattachments))
			return false;
		if (devpandroidpwaction == null) {
			if (other.devpandroidpwaction != null)
				return false;
		} else if (!devpandroidpwaction.equals(other.devpandroidpwaction))
			return false;
		if (devpandroidpwenable == null) {
			if (other.devpandroidpwenable != null)
				return false;
		} else if (!devpandroidpwenable.equals(other.devpandroidpwenable))
			return false;
		if (devpandroidpwexpiration != other.devpandroidpwexpiration)
			return false;
		if (devpandroidpwhistory != other.devpandroidpwhistory)
			return false;
		if (devpandroidpwlength != other.devpandroidpwlength)
			return false;
		if (devpandroidpwminlcase != other.devpandroidpwminlcase)
			return false;
		if (devpandroidpwminletters != other.devpandroidpwminletters)
			return false;
		if (devpandroidpwminnumeric != other.devpandroidpwminnumeric)
			return false;
		if (devpandroidpwminsymbols != other.devpandroidpwminsymbols)
			return false;
		if (devpandroidpwminucase != other.devpandroidpwminucase)
			return false;
		if (devpandroidpwnonletters != other.devpandroidpwnonletters)
			return false;
		if (devpandroidpwreqalphanumeric == null) {
			if (other.devpandroidpwreqalphanumeric != null)
				return false;
		} else if (!devpandroidpwreqalphanumeric
				.equals(other.devpandroidpwreqalphanumeric))
			return false;
		if (devpandroidpwtype == null) {
			if (other.devpandroidpwtype != null)
				return false;
		} else if (!devpandroidpwtype.equals(other.devpandroidpwtype))
			return false;
		if (devpandroidpwtype10 == null) {
			if (other.devpandroidpwtype10 != null)
				return false;
		} else if (!devpandroidpwtype10.equals(other.devpandroidpwtype10))
			return false;
		if (devpandroidwipeenable == null) {
			if (other.devpandroidwipeenable != null)
				return false;
		} else if (!devpandroidwipeenable.equals(other.devpandroidwipeenable))
			return false;
		if (devpandroidwipelocal != other.devpandroidwipelocal)
			return false;
		if (devpapplappbanexportcontacts == null) {
			if (other.devpapplappbanexportcontacts != null)
				return false;
		} else if (!devpapplappbanexportcontacts
				.equals(other.devpapplappbanexportcontacts))
			return false;
		if (devpapplappclipboard == null) {
			if (other.devpapplappclipboard != null)
				return false;
		} else if (!devpapplappclipboard.equals(other.devpapplappclipboard))
			return false;
		if (devpapplappexportattachments == null) {
			if (other.devpapplappexportattachments != null)
				return false;
		} else if (!devpapplappexportattachments
				.equals(other.devpapplappexportattachments))
			return false;
		if (devpapplappnoattachments == null) {
			if (other.devpapplappnoattachments != null)
				return false;
		} else if (!devpapplappnoattachments.equals(other.devpapplappnoattachments))
			return false;
		if (devpapplapppw == null) {
			if (other.devpapplapppw != null)
				return false;
		} else if (!devpapplapppw.equals(other.devpapplapppw))
			return false;
		if (devpapplapppwcomplex == null) {
			if (other.devpapplapppwcomplex != null)
				return false;
		} else if (!devpapplapppwcomplex.equals(other.devpapplapppwcomplex))
			return false;
		if (devpapplapppwexpiration != other.devpapplapppwexpiration)
			return false;
		if (devpapplapppwhistory != other.devpapplapppwhistory)
			return false;
		if (devpapplapppwlength != other.devpapplapppwlength)
			return false;
		if (devpapplapppwminlcase != other.devpapplapppwminlcase)
			return false;
		if (devpapplapppwminletters != other.devpapplapppwminletters)
			return false;
		if (devpapplapppwminnumeric != other.devpapplapppwminnumeric)
			return false;
		if (devpapplapppwminsymbols != other.devpapplapppwminsymbols)
			return false;
		if (devpapplapppwminucase != other.devpapplapppwminucase)
			return false;
		if (devpapplapppwnonletters != other.devpapplapppwnonletters)
			return false;
		if (devpapplapppwto != other.devpapplapppwto)
			return false;
		if (devpapplapppwtype == null) {
			if (other.devpapplapppwtype != null)
				return false;
		} else if (!devpapplapppwtype.equals(other.devpapplapppwtype))
			return false;
		if (devpapplapppwwipecount != other.devpapplapppwwipecount)
			return false;
		if (devpapplapprovedapps == null) {
			if (other.devpapplapprovedapps != null)
				return false;
		} else if (!devpapplapprovedapps.equals(other.devpapplapprovedapps))
			return false;
		if (devpapplapprovedappstimestamp == null) {
			if (other.devpapplapprovedappstimestamp != null)
				return false;
		} else if (!devpapplapprovedappstimestamp
				.equals(other.devpapplapprovedappstimestamp))
			return false;
		if (devpapplapptouchid == null) {
			if (other.devpapplapptouchid != null)
				return false;
		} else if (!devpapplapptouchid.equals(other.devpapplapptouchid))
			return false;
		if (devpapplappwipeenable == null) {
			if (other.devpapplappwipeenable != null)
				return false;
		} else if (!devpapplappwipeenable.equals(other.devpapplappwipeenable))
			return false;
		if (devpapplbancamera == null) {
			if (other.devpapplbancamera != null)
				return false;
		} else if (!devpapplbancamera.equals(other.devpapplbancamera))
			return false;
		if (devpapplbancameraaction == null) {
			if (other.devpapplbancameraaction != null)
				return false;
		} else if (!devpapplbancameraaction.equals(other.devpapplbancameraaction))
			return false;
		if (devpapplbanunsecure == null) {
			if (other.devpapplbanunsecure != null)
				return false;
		} else if (!devpapplbanunsecure.equals(other.devpapplbanunsecure))
			return false;
		if (devpapplbanunsecureaction == null) {
			if (other.devpapplbanunsecureaction != null)
				return false;
		} else if (!devpapplbanunsecureaction
				.equals(other.devpapplbanunsecureaction))
			return false;
		if (devpapplencryption == null) {
			if (other.devpapplencryption != null)
				return false;
		} else if (!devpapplencryption.equals(other.devpapplencryption))
			return false;
		if (devpapplinactivity != other.devpapplinactivity)
			return false;
		if (devpapplnoattachments == null) {
			if (other.devpapplnoattachments != null)
				return false;
		} else if (!devpapplnoattachments.equals(other.devpapplnoattachments))
			return false;
		if (devpapplpwaction == null) {
			if (other.devpapplpwaction != null)
				return false;
		} else if (!devpapplpwaction.equals(other.devpapplpwaction))
			return false;
		if (devpapplpwcomplex == null) {
			if (other.devpapplpwcomplex != null)
				return false;
		} else if (!devpapplpwcomplex.equals(other.devpapplpwcomplex))
			return false;
		if (devpapplpwcomplexnum != other.devpapplpwcomplexnum)
			return false;
		if (devpapplpwenable == null) {
			if (other.devpapplpwenable != null)
				return false;
		} else if (!devpapplpwenable.equals(other.devpapplpwenable))
			return false;
		if (devpapplpwexpiration != other.devpapplpwexpiration)
			return false;
		if (devpapplpwhistory != other.devpapplpwhistory)
			return false;
		if (devpapplpwlength != other.devpapplpwlength)
			return false;
		if (devpapplpwreqalphanumeric == null) {
			if (other.devpapplpwreqalphanumeric != null)
				return false;
		} else if (!devpapplpwreqalphanumeric
				.equals(other.devpapplpwreqalphanumeric))
			return false;
		if (devpappls == null) {
			if (other.devpappls != null)
				return false;
		} else if (!devpappls.equals(other.devpappls))
			return false;
		if (devpapplwipeenable == null) {
			if (other.devpapplwipeenable != null)
				return false;
		} else if (!devpapplwipeenable.equals(other.devpapplwipeenable))
			return false;
		if (devpapplwipelocal != other.devpapplwipelocal)
			return false;
		if (devpapprovalenable == null) {
			if (other.devpapprovalenable != null)
				return false;
		} else if (!devpapprovalenable.equals(other.devpapprovalenable))
			return false;
		if (devpapprovalnumber != other.devpapprovalnumber)
			return false;
		if (devpattach == null) {
			if (other.devpattach != null)
				return false;
		} else if (!devpattach.equals(other.devpattach))
			return false;
		if (devpattachs != other.devpattachs)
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
		if (devpbbencryption == null) {
			if (other.devpbbencryption != null)
				return false;
		} else if (!devpbbencryption.equals(other.devpbbencryption))
			return false;
		if (devpbbinactivity != other.devpbbinactivity)
			return false;
		if (devpbbmanualroam == null) {
			if (other.devpbbmanualroam != null)
				return false;
		} else if (!devpbbmanualroam.equals(other.devpbbmanualroam))
			return false;
		if (devpbbnoattachments == null) {
			if (other.devpbbnoattachments != null)
				return false;
		} else if (!devpbbnoattachments.equals(other.devpbbnoattachments))
			return false;
		if (devpbbpwaction == null) {
			if (other.devpbbpwaction != null)
				return false;
		} else if (!devpbbpwaction.equals(other.devpbbpwaction))
			return false;
		if (devpbbpwcomplex == null) {
			if (other.devpbbpwcomplex != null)
				return false;
		} else if (!devpbbpwcomplex.equals(other.devpbbpwcomplex))
			return false;
		if (devpbbpwcomplexnum != other.devpbbpwcomplexnum)
			return false;
		if (devpbbpwenable == null) {
			if (other.devpbbpwenable != null)
				return false;
		} else if (!devpbbpwenable.equals(other.devpbbpwenable))
			return false;
		if (devpbbpwexpiration != other.devpbbpwexpiration)
			return false;
		if (devpbbpwhistory != other.devpbbpwhistory)
			return false;
		if (devpbbpwlength != other.devpbbpwlength)
			return false;
		if (devpbbpwreqalphanumeric == null) {
			if (other.devpbbpwreqalphanumeric != null)
				return false;
		} else if (!devpbbpwreqalphanumeric.equals(other.devpbbpwreqalphanumeric))
			return false;
		if (devpbbwipeenable == null) {
			if (other.devpbbwipeenable != null)
				return false;
		} else if (!devpbbwipeenable.equals(other.devpbbwipeenable))
			return false;
		if (devpbbwipelocal != other.devpbbwipelocal)
			return false;
		if (devpbtrunc != other.devpbtrunc)
			return false;
		if (devpbtruncenable == null) {
			if (other.devpbtruncenable != null)
				return false;
		} else if (!devpbtruncenable.equals(other.devpbtruncenable))
			return false;
		if (devpcalf != other.devpcalf)
			return false;
		if (devpcalfenable == null) {
			if (other.devpcalfenable != null)
				return false;
		} else if (!devpcalfenable.equals(other.devpcalfenable))
			return false;
		if (devpcalflimit == null) {
			if (other.devpcalflimit != null)
				return false;
		} else if (!devpcalflimit.equals(other.devpcalflimit))
			return false;
		if (devpcalp != other.devpcalp)
			return false;
		if (devpcalpenable == null) {
			if (other.devpcalpenable != null)
				return false;
		} else if (!devpcalpenable.equals(other.devpcalpenable))
			return false;
		if (devpcalplimit == null) {
			if (other.devpcalplimit != null)
				return false;
		} else if (!devpcalplimit.equals(other.devpcalplimit))
			return false;
		if (devpdisablesyncwhenlowbattery != other.devpdisablesyncwhenlowbattery)
			return false;
		if (devpemailf != other.devpemailf)
			return false;
		if (devpemailfenable == null) {
			if (other.devpemailfenable != null)
				return false;
		} else if (!devpemailfenable.equals(other.devpemailfenable))
			return false;
		if (devpemailflimit == null) {
			if (other.devpemailflimit != null)
				return false;
		} else if (!devpemailflimit.equals(other.devpemailflimit))
			return false;
		if (devpimportance == null) {
			if (other.devpimportance != null)
				return false;
		} else if (!devpimportance.equals(other.devpimportance))
			return false;
		if (devpinactivity != other.devpinactivity)
			return false;
		if (devpjournallimit == null) {
			if (other.devpjournallimit != null)
				return false;
		} else if (!devpjournallimit.equals(other.devpjournallimit))
			return false;
		if (devpjournf != other.devpjournf)
			return false;
		if (devpjournfenable == null) {
			if (other.devpjournfenable != null)
				return false;
		} else if (!devpjournfenable.equals(other.devpjournfenable))
			return false;
		if (devplogl == null) {
			if (other.devplogl != null)
				return false;
		} else if (!devplogl.equals(other.devplogl))
			return false;
		if (devplogs != other.devplogs)
			return false;
		if (devpmailalwaysbccmyself != other.devpmailalwaysbccmyself)
			return false;
		if (devpmaxatt != other.devpmaxatt)
			return false;
		if (devpnoattachments == null) {
			if (other.devpnoattachments != null)
				return false;
		} else if (!devpnoattachments.equals(other.devpnoattachments))
			return false;
		// devpnotifyaddress is compared by content under the same Arrays.equals rules, so two
		// distinct arrays holding the same Strings in the same order count as equal.
		if (!Arrays.equals(devpnotifyaddress,
				other.devpnotifyaddress))
			return false;
		if (devpoffpeakoperationtype != other.devpoffpeakoperationtype)
			return false;
		if (devppeakdays != other.devppeakdays)
			return false;
		if (devppeakendtime != other.devppeakendtime)
			return false;
		if (devppeakoperationtype != other.devppeakoperationtype)
			return false;
		if (devppeakstarttime != other.devppeakstarttime)
			return false;
		if (devppwaction == null) {
			if (other.devppwaction != null)
				return false;
		} else if (!devppwaction.equals(other.devppwaction))
			return false;
		if (devppwenable == null) {
			if (other.devppwenable != null)
				return false;
		} else if (!devppwenable.equals(other.devppwenable))
			return false;
		if (devppwinaction == null) {
			if (other.devppwinaction != null)
				return false;
		} else if (!devppwinaction.equals(other.devppwinaction))
			return false;
		if (devppwstren == null) {
			if (other.devppwstren != null)
				return false;
		} else if (!devppwstren.equals(other.devppwstren))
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
		if (devps60banunsecure == null) {
			if (other.devps60banunsecure != null)
				return false;
		} else if (!devps60banunsecure.equals(other.devps60banunsecure))
			return false;
		if (devps60banunsecureaction == null) {
			if (other.devps60banunsecureaction != null)
				return false;
		} else if (!devps60banunsecureaction
				.equals(other.devps60banunsecureaction))
			return false;
		if (devps60encryption == null) {
			if (other.devps60encryption != null)
				return false;
		} else if (!devps60encryption.equals(other.devps60encryption))
			return false;
		if (devps60inactivity != other.devps60inactivity)
			return false;
		if (devps60noattachments == null) {
			if (other.devps60noattachments != null)
				return false;
		} else if (!devps60noattachments.equals(other.devps60noattachments))
			return false;
		if (devps60pwaction == null) {
			if (other.devps60pwaction != null)
				return false;
		} else if (!devps60pwaction.equals(other.devps60pwaction))
			return false;
		if (devps60pwconsecnum == null) {
			if (other.devps60pwconsecnum != null)
				return false;
		} else if (!devps60pwconsecnum.equals(other.devps60pwconsecnum))
			return false;
		if (devps60pwenable == null) {
			if (other.devps60pwenable != null)
				return false;
		} else if (!devps60pwenable.equals(other.devps60pwenable))
			return false;
		if (devps60pwexpiration != other.devps60pwexpiration)
			return false;
		if (devps60pwhistory != other.devps60pwhistory)
			return false;
		if (devps60pwlength != other.devps60pwlength)
			return false;
		if (devps60pwmaxrepeatedchar != other.devps60pwmaxrepeatedchar)
			return false;
		if (devps60pwreqalphanumeric == null) {
			if (other.devps60pwreqalphanumeric != null)
				return false;
		} else if (!devps60pwreqalphanumeric
				.equals(other.devps60pwreqalphanumeric))
			return false;
		if (devps60pwrequpperlower == null) {
			if (other.devps60pwrequpperlower != null)
				return false;
		} else if (!devps60pwrequpperlower.equals(other.devps60pwrequpperlower))
			return false;
		if (devps60sceaction == null) {
			if (other.devps60sceaction != null)
				return false;
		} else if (!devps60sceaction.equals(other.devps60sceaction))
			return false;
		if (devps60scencrypt == null) {
			if (other.devps60scencrypt != null)
				return false;
		} else if (!devps60scencrypt.equals(other.devps60scencrypt))
			return false;
		if (devps60wipeenable == null) {
			if (other.devps60wipeenable != null)
				return false;
		} else if (!devps60wipeenable.equals(other.devps60wipeenable))
			return false;
		if (devps60wipelocal != other.devps60wipelocal)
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
		if (devptodof == null) {
			if (other.devptodof != null)
				return false;
		} else if (!devptodof.equals(other.devptodof))
			return false;
		if (devpwipeenable == null) {
			if (other.devpwipeenable != null)
				return false;
		} else if (!devpwipeenable.equals(other.devpwipeenable))
			return false;
		if (devpwipelocal != other.devpwipelocal)
			return false;
		if (devpwpencryption == null) {
			if (other.devpwpencryption != null)
				return false;
		} else if (!devpwpencryption.equals(other.devpwpencryption))
			return false;
		if (devpwpinactivity != other.devpwpinactivity)
			return false;
		if (devpwpnoattachments == null) {
			if (other.devpwpnoattachments != null)
				return false;
		} else if (!devpwpnoattachments.equals(other.devpwpnoattachments))
			return false;
		if (devpwppwaction == null) {
			if (other.devpwppwaction != null)
				return false;
		} else if (!devpwppwaction.equals(other.devpwppwaction))
			return false;
		if (devpwppwcomplex == null) {
			if (other.devpwppwcomplex != null)
				return false;
		} else if (!devpwppwcomplex.equals(other.devpwppwcomplex))
			return false;
		if (devpwppwcomplexnum != other.devpwppwcomplexnum)
			return false;
		if (devpwppwenable == null) {
			if (other.devpwppwenable != null)
				return false;
		} else if (!devpwppwenable.equals(other.devpwppwenable))
			return false;
		if (devpwppwexpiration != other.devpwppwexpiration)
			return false;
		if (devpwppwhistory != other.devpwppwhistory)
			return false;
		if (devpwppwlength != other.devpwppwlength)
			return false;
		if (devpwppwreqalphanumeric == null) {
			if (other.devpwppwreqalphanumeric != null)
				return false;
		} else if (!devpwppwreqalphanumeric
				.equals(other.devpwppwreqalphanumeric))
			return false;
		if (devpwpwipeenable == null) {
			if (other.devpwpwipeenable != null)
				return false;
		} else if (!devpwpwipeenable.equals(other.devpwpwipeenable))
			return false;
		if (devpwpwipelocal != other.devpwpwipelocal)
			return false;
		if (disablesyncwhenlowbatteryha == null) {
			if (other.disablesyncwhenlowbatteryha != null)
				return false;
		} else if (!disablesyncwhenlowbatteryha
				.equals(other.disablesyncwhenlowbatteryha))
			return false;
		if (emailfenableha == null) {
			if (other.emailfenableha != null)
				return false;
		} else if (!emailfenableha.equals(other.emailfenableha))
			return false;
		// excludeNames is compared by content; a null field never equals a zero-length array here.
		if (!Arrays.equals(excludeNames, other.excludeNames))
			return false;
		if (fullname == null) {
			if (other.fullname != null)
				return false;
		} else if (!fullname.equals(other.fullname))
			return false;
		if (importanceha == null) {
			if (other.importanceha != null)
				return false;
		} else if (!importanceha.equals(other.importanceha))
			return false;
		// includeNames is compared by content, element by element and in order.
		if (!Arrays.equals(includeNames, other.includeNames))
			return false;
		if (journfenableha == null) {
			if (other.journfenableha != null)
				return false;
		} else if (!journfenableha.equals(other.journfenableha))
			return false;
		if (loglha == null) {
			if (other.loglha != null)
				return false;
		} else if (!loglha.equals(other.loglha))
			return false;
		if (logsha == null) {
			if (other.logsha != null)
				return false;
		} else if (!logsha.equals(other.logsha))
			return false;
		// mailalwaysbccmyselfha is compared by its raw value here, just as its getter returns it
		// unchanged.
		if (mailalwaysbccmyselfha == null) {
			if (other.mailalwaysbccmyselfha != null)
				return false;
		} else if (!mailalwaysbccmyselfha.equals(other.mailalwaysbccmyselfha))
			return false;
		if (nokiasecurity == null) {
			if (other.nokiasecurity != null)
				return false;
		} else if (!nokiasecurity.equals(other.nokiasecurity))
			return false;
		if (offpeakoperationtypeha == null) {
			if (other.offpeakoperationtypeha != null)
				return false;
		} else if (!offpeakoperationtypeha.equals(other.offpeakoperationtypeha))
			return false;
		if (peakdaysha == null) {
			if (other.peakdaysha != null)
				return false;
		} else if (!peakdaysha.equals(other.peakdaysha))
			return false;
		if (peakendtimeha == null) {
			if (other.peakendtimeha != null)
				return false;
		} else if (!peakendtimeha.equals(other.peakendtimeha))
			return false;
		if (peakoperationtypeha == null) {
			if (other.peakoperationtypeha != null)
				return false;
		} else if (!peakoperationtypeha.equals(other.peakoperationtypeha))
			return false;
		if (peakstarttimeha == null) {
			if (other.peakstarttimeha != null)
				return false;
		} else if (!peakstarttimeha.equals(other.peakstarttimeha))
			return false;
		if (plcydescr == null) {
			if (other.plcydescr != null)
				return false;
		} else if (!plcydescr.equals(other.plcydescr))
			return false;
		if (todofha == null) {
			if (other.todofha != null)
				return false;
		} else if (!todofha.equals(other.todofha))
			return false;
		// This line is reached only when none of the checks above found a difference.
		return true;
	}


	/**
	 * Builds one line of the form DefaultSettings [name=value, name=value, ...] from the raw
	 * fields. It shows null where a getter would give "", prints the array fields through
	 * Arrays.toString, and only reads the instance.
	 */
	@Override
	public String toString() {
		// 8300 is only the starting capacity of the builder in characters. If the text grows past
		// it, the builder enlarges itself, so long values cost a copy but are never cut off.
		StringBuilder builder = new StringBuilder(8300);
		// The opening literal supplies both the class label and the first field name, which is why
		// the next append adds only the value.
		builder.append("DefaultSettings [devpandroidbanunsecure=");
		// StringBuilder.append of a null String writes the four characters null, so a fresh
		// instance begins with DefaultSettings [devpandroidbanunsecure=null.
		builder.append(devpandroidbanunsecure);
		builder.append(", devpandroidbanunsecureaction=");
		builder.append(devpandroidbanunsecureaction);
		builder.append(", devpandroidinactivity=");
		// Int values are written in decimal, so a field that was never set shows as 0, as in ",
		// devpandroidinactivity=0".
		builder.append(devpandroidinactivity);
		builder.append(", devpandroidpwaction=");
		builder.append(devpandroidpwaction);
		builder.append(", devpandroidpwenable=");
		builder.append(devpandroidpwenable);
		builder.append(", devpandroidpwlength=");
		builder.append(devpandroidpwlength);
		builder.append(", devpandroidpwreqalphanumeric=");
		builder.append(devpandroidpwreqalphanumeric);
		builder.append(", devpandroidwipeenable=");
		builder.append(devpandroidwipeenable);
		builder.append(", devpandroidwipelocal=");
		builder.append(devpandroidwipelocal);
		builder.append(", devpapplbancamera=");
		builder.append(devpapplbancamera);
		builder.append(", devpapplbancameraaction=");
		builder.append(devpapplbancameraaction);
		builder.append(", devpapplbanunsecure=");
		builder.append(devpapplbanunsecure);
		builder.append(", devpapplbanunsecureaction=");
		builder.append(devpapplbanunsecureaction);
		builder.append(", devpapplencryption=");
		builder.append(devpapplencryption);
		builder.append(", devpapplinactivity=");
		builder.append(devpapplinactivity);
		builder.append(", devpapplpwaction=");
		builder.append(devpapplpwaction);
		builder.append(", devpapplpwcomplex=");
		builder.append(devpapplpwcomplex);
		builder.append(", devpapplpwcomplexnum=");
		builder.append(devpapplpwcomplexnum);
		builder.append(", devpapplpwenable=");
		builder.append(devpapplpwenable);
		builder.append(", devpapplpwexpiration=");
		builder.append(devpapplpwexpiration);
		builder.append(", devpapplpwhistory=");
		builder.append(devpapplpwhistory);
		builder.append(", devpapplpwlength=");
		builder.append(devpapplpwlength);
		builder.append(", devpapplpwreqalphanumeric=");
		builder.append(devpapplpwreqalphanumeric);
		builder.append(", devpappls=");
		builder.append(devpappls);
		builder.append(", devpapplwipeenable=");
		builder.append(devpapplwipeenable);
		builder.append(", devpapplwipelocal=");
		builder.append(devpapplwipelocal);
		builder.append(", devpattach=");
		builder.append(devpattach);
		builder.append(", devpattachs=");
		builder.append(devpattachs);
		builder.append(", devpbanunsecure=");
		builder.append(devpbanunsecure);
		builder.append(", devpbanunsecureaction=");
		builder.append(devpbanunsecureaction);
		builder.append(", devpbtrunc=");
		builder.append(devpbtrunc);
		builder.append(", devpbtruncenable=");
		builder.append(devpbtruncenable);
		builder.append(", devpcalf=");
		builder.append(devpcalf);
		builder.append(", devpcalfenable=");
		builder.append(devpcalfenable);
		builder.append(", devpemailf=");
		builder.append(devpemailf);
		builder.append(", devpcalp=");
		builder.append(devpcalp);
		builder.append(", devpcalpenable=");
		builder.append(devpcalpenable);
		builder.append(", devpemailfenable=");
		builder.append(devpemailfenable);
		builder.append(", devpimportance=");
		builder.append(devpimportance);
		builder.append(", devpinactivity=");
		builder.append(devpinactivity);
		builder.append(", devpjournf=");
		builder.append(devpjournf);
		builder.append(", devpjournfenable=");
		builder.append(devpjournfenable);
		builder.append(", devplogl=");
		builder.append(devplogl);
		builder.append(", devplogs=");
		builder.append(devplogs);
		builder.append(", devpmailalwaysbccmyself=");
		builder.append(devpmailalwaysbccmyself);
		builder.append(", devpmaxatt=");
		builder.append(devpmaxatt);
		builder.append(", devppwaction=");
		builder.append(devppwaction);
		builder.append(", devppwenable=");
		builder.append(devppwenable);
		builder.append(", devppwinaction=");
		builder.append(devppwinaction);
		builder.append(", devppwstren=");
		builder.append(devppwstren);
		builder.append(", devppwtaction=");
		builder.append(devppwtaction);
		builder.append(", devppwtype=");
		builder.append(devppwtype);
		builder.append(", devps60banunsecure=");
		builder.append(devps60banunsecure);
		builder.append(", devps60banunsecureaction=");
		builder.append(devps60banunsecureaction);
		builder.append(", devps60inactivity=");
		builder.append(devps60inactivity);
		builder.append(", devps60pwaction=");
		builder.append(devps60pwaction);
		builder.append(", devps60pwconsecnum=");
		builder.append(devps60pwconsecnum);
		builder.append(", devps60pwenable=");
		builder.append(devps60pwenable);
		builder.append(", devps60pwexpiration=");
		builder.append(devps60pwexpiration);
		builder.append(", devps60pwhistory=");
		builder.append(devps60pwhistory);
		builder.append(", devps60pwlength=");
		builder.append(devps60pwlength);
		builder.append(", devps60pwmaxrepeatedchar=");
		builder.append(devps60pwmaxrepeatedchar);
		builder.append(", devps60pwreqalphanumeric=");
		builder.append(devps60pwreqalphanumeric);
		builder.append(", devps60pwrequpperlower=");
		builder.append(devps60pwrequpperlower);
		builder.append(", devps60sceaction=");
		builder.append(devps60sceaction);
		builder.append(", devps60scencrypt=");
		builder.append(devps60scencrypt);
		builder.append(", devps60wipeenable=");
		builder.append(devps60wipeenable);
		builder.append(", devps60wipelocal=");
		builder.append(devps60wipelocal);
		builder.append(", devpsceaction=");
		builder.append(devpsceaction);
		builder.append(", devpscencrypt=");
		builder.append(devpscencrypt);
		builder.append(", devptodof=");
		builder.append(devptodof);
		builder.append(", devpwipeenable=");
		builder.append(devpwipeenable);
		builder.append(", devpwipelocal=");
		builder.append(devpwipelocal);
		builder.append(", fullname=");
		builder.append(fullname);
		builder.append(", plcydescr=");
		builder.append(plcydescr);
		builder.append(", devpandroidextdomain=");
		builder.append(devpandroidextdomain);
		builder.append(", devpandroidextdomainmessage=");
		builder.append(devpandroidextdomainmessage);
		builder.append(", devpandroidextdomainvalidation=");
		builder.append(devpandroidextdomainvalidation);
		builder.append(", nokiasecurity=");
		builder.append(nokiasecurity);
		builder.append(", devps60encryption=");
		builder.append(devps60encryption);
		builder.append(", devpapprovalenable=");
		builder.append(devpapprovalenable);
		builder.append(", devpapprovalnumber=");
		builder.append(devpapprovalnumber);
		builder.append(", devppeakoperationtype=");
		builder.append(devppeakoperationtype);
		builder.append(", devpoffpeakoperationtype=");
		builder.append(devpoffpeakoperationtype);
		builder.append(", devppeakdays=");
		builder.append(devppeakdays);
		builder.append(", devppeakendtime=");
		builder.append(devppeakendtime);
		builder.append(", devppeakstarttime=");
		builder.append(devppeakstarttime);
		builder.append(", devpallowroaming=");
		builder.append(devpallowroaming);
		builder.append(", devpdisablesyncwhenlowbattery=");
		builder.append(devpdisablesyncwhenlowbattery);
		builder.append(", devpnotifyaddress=");
		// Arrays.toString writes null for a null array and otherwise the elements in brackets,
		// joined by a comma and a space, so {"x","y"} prints as devpnotifyaddress=[x, y].
		builder.append(Arrays.toString(devpnotifyaddress));
		builder.append(", includeNames=");
		builder.append(Arrays.toString(includeNames));
		builder.append(", excludeNames=");
		builder.append(Arrays.toString(excludeNames));
		builder.append(", devpandroidextdomainexclude=");
		// devpandroidextdomainexclude prints like the other three arrays; a zero-length array
		// shows as [].
		builder.append(Arrays.toString(devpandroidextdomainexclude));
		builder.append(", applsha=");
		builder.append(applsha);
		builder.append(", peakoperationtypeha=");
		builder.append(peakoperationtypeha);
		builder.append(", offpeakoperationtypeha=");
		builder.append(offpeakoperationtypeha);
		builder.append(", peakdaysha=");
		builder.append(peakdaysha);
		builder.append(", peakstarttimeha=");
		builder.append(peakstarttimeha);
		builder.append(", peakendtimeha=");
		builder.append(peakendtimeha);
		builder.append(", disablesyncwhenlowbatteryha=");
		builder.append(disablesyncwhenlowbatteryha);
		builder.append(", allowroamingha=");
		builder.append(allowroamingha);
		builder.append(", btruncenableha=");
		builder.append(btruncenableha);
		builder.append(", attachha=");
		builder.append(attachha);
		builder.append(", attachsha=");
		builder.append(attachsha);
		builder.append(", emailfenableha=");
		builder.append(emailfenableha);
		builder.append(", importanceha=");
		builder.append(importanceha);
		builder.append(", calpenableha=");
		builder.append(calpenableha);
		builder.append(", calfenableha=");
		builder.append(calfenableha);
		builder.append(", journfenableha=");
		builder.append(journfenableha);
		builder.append(", todofha=");
		builder.append(todofha);
		builder.append(", loglha=");
		builder.append(loglha);
		builder.append(", logsha=");
		builder.append(logsha);
		builder.append(", mailalwaysbccmyselfha=");
		builder.append(mailalwaysbccmyselfha);
		builder.append(", devpemailflimit=");
		builder.append(devpemailflimit);
		builder.append(", devpcalplimit=");
		builder.append(devpcalplimit);
		builder.append(", devpcalflimit=");
		builder.append(devpcalflimit);
		builder.append(", devpjournallimit=");
		builder.append(devpjournallimit);
		builder.append(", devpandroidapppw=");
		builder.append(devpandroidapppw);
		builder.append(", devpandroidapppwto=");
		builder.append(devpandroidapppwto);
		builder.append(", devpandroidapppwwipecount=");
		builder.append(devpandroidapppwwipecount);
		builder.append(", devpandroidpwminletters=");
		builder.append(devpandroidpwminletters);
		builder.append(", devpandroidpwminlcase=");
		builder.append(devpandroidpwminlcase);
		builder.append(", devpandroidpwnonletters=");
		builder.append(devpandroidpwnonletters);
		builder.append(", devpandroidpwminnumeric=");
		builder.append(devpandroidpwminnumeric);
		builder.append(", devpandroidpwminsymbols=");
		builder.append(devpandroidpwminsymbols);
		builder.append(", devpandroidpwminucase=");
		builder.append(devpandroidpwminucase);
		builder.append(", devpandroidencryption=");
		builder.append(devpandroidencryption);
		builder.append(", devpandroidencryptaction=");
		builder.append(devpandroidencryptaction);
		builder.append(", devpandroidpwtype=");
		builder.append(devpandroidpwtype);
		builder.append(", devpandroidpwtype10=");
		builder.append(devpandroidpwtype10);
		builder.append(", devpandroidpwhistory=");
		builder.append(devpandroidpwhistory);
		builder.append(", devpandroidpwexpiration=");
		builder.append(devpandroidpwexpiration);
		builder.append(", devpandroidbancamera=");
		builder.append(devpandroidbancamera);
		builder.append(", devpandroidlocalpwstorage=");
		builder.append(devpandroidlocalpwstorage);
		builder.append(", devpandroidclipboard=");
		builder.append(devpandroidclipboard);
		builder.append(", devpandroidremoteimages=");
		builder.append(devpandroidremoteimages);
		builder.append(", devpandroidexportattachments=");
		builder.append(devpandroidexportattachments);
		builder.append(", devpandroidappwipeenable=");
		builder.append(devpandroidappwipeenable);
		builder.append(", devpandroidbanexportcalendar=");
		builder.append(devpandroidbanexportcalendar);
		builder.append(", devpandroidbanexportcontacts=");
		builder.append(devpandroidbanexportcontacts);
		builder.append(", devpwppwenable=");
		builder.append(devpwppwenable);
		builder.append(", devpwppwaction=");
		builder.append(devpwppwaction);
		builder.append(", devpwppwcomplex=");
		builder.append(devpwppwcomplex);
		builder.append(", devpwppwreqalphanumeric=");
		builder.append(devpwppwreqalphanumeric);
		builder.append(", devpwpwipeenable=");
		builder.append(devpwpwipeenable);
		builder.append(", devpwpwipelocal=");
		builder.append(devpwpwipelocal);
		builder.append(", devpwppwlength=");
		builder.append(devpwppwlength);
		builder.append(", devpwppwcomplexnum=");
		builder.append(devpwppwcomplexnum);
		builder.append(", devpwpinactivity=");
		builder.append(devpwpinactivity);
		builder.append(", devpwppwexpiration=");
		builder.append(devpwppwexpiration);
		builder.append(", devpwppwhistory=");
		builder.append(devpwppwhistory);
		builder.append(", devpwpencryption=");
		builder.append(devpwpencryption);
		builder.append(", devpbbpwenable=");
		builder.append(devpbbpwenable);
		builder.append(", devpbbpwaction=");
		builder.append(devpbbpwaction);
		builder.append(", devpbbpwcomplex=");
		builder.append(devpbbpwcomplex);
		builder.append(", devpbbpwreqalphanumeric=");
		builder.append(devpbbpwreqalphanumeric);
		builder.append(", devpbbwipeenable=");
		builder.append(devpbbwipeenable);
		builder.append(", devpbbwipelocal=");
		builder.append(devpbbwipelocal);
		builder.append(", devpbbpwlength=");
		builder.append(devpbbpwlength);
		builder.append(", devpbbpwcomplexnum=");
		builder.append(devpbbpwcomplexnum);
		builder.append(", devpbbinactivity=");
		builder.append(devpbbinactivity);
		builder.append(", devpbbpwexpiration=");
		builder.append(devpbbpwexpiration);
		builder.append(", devpbbpwhistory=");
		builder.append(devpbbpwhistory);
		builder.append(", devpbbencryption=");
		builder.append(devpbbencryption);
		builder.append(", devpbbmanualroam=");
		builder.append(devpbbmanualroam);
		builder.append(", devpwpnoattachments=");
		builder.append(devpwpnoattachments);
		builder.append(", devpapplnoattachments=");
		builder.append(devpapplnoattachments);
		builder.append(", devps60noattachments=");
		builder.append(devps60noattachments);
		builder.append(", devpandroidnoattachments=");
		builder.append(devpandroidnoattachments);
		builder.append(", devpnoattachments=");
		builder.append(devpnoattachments);
		builder.append(", devpbbnoattachments=");
		builder.append(devpbbnoattachments);
		builder.append(", devpapplapprovedapps=");
		builder.append(devpapplapprovedapps);
		builder.append(", devpandroidapprovedapps=");
		builder.append(devpandroidapprovedapps);
		builder.append(", devpapplapprovedappstimestamp=");
		// The timestamp values are printed from their all-lower-case fields rather than through
		// the mixed-case getters, so a null shows as null.
		builder.append(devpapplapprovedappstimestamp);
		builder.append(", devpandroidapprovedappstimestamp=");
		builder.append(devpandroidapprovedappstimestamp);
		builder.append(", devpandroidbanuntrustedcerts=");
		builder.append(devpandroidbanuntrustedcerts);
		builder.append(", devpapplapppw=");
		builder.append(devpapplapppw);
		builder.append(", devpapplapppwcomplex=");
		builder.append(devpapplapppwcomplex);
		builder.append(", devpapplappwipeenable=");
		builder.append(devpapplappwipeenable);
		builder.append(", devpapplappnoattachments=");
		builder.append(devpapplappnoattachments);
		builder.append(", devpapplappexportattachments=");
		builder.append(devpapplappexportattachments);
		builder.append(", devpapplappbanexportcontacts=");
		builder.append(devpapplappbanexportcontacts);
		builder.append(", devpapplappclipboard=");
		builder.append(devpapplappclipboard);
		builder.append(", devpapplappremoteimages=");
		builder.append(devpapplappremoteimages);
		builder.append(", devpapplapppwtype=");
		builder.append(devpapplapppwtype);
		builder.append(", devpapplapptouchid=");
		builder.append(devpapplapptouchid);
		builder.append(", devpapplapppwlength=");
		builder.append(devpapplapppwlength);
		builder.append(", devpapplapppwto=");
		builder.append(devpapplapppwto);
		builder.append(", devpapplapppwwipecount=");
		builder.append(devpapplapppwwipecount);
		builder.append(", devpapplapppwexpiration=");
		builder.append(devpapplapppwexpiration);
		builder.append(", devpapplapppwhistory=");
		builder.append(devpapplapppwhistory);
		builder.append(", devpapplapppwminletters=");
		builder.append(devpapplapppwminletters);
		builder.append(", devpapplapppwminlcase=");
		builder.append(devpapplapppwminlcase);
		builder.append(", devpapplapppwnonletters=");
		builder.append(devpapplapppwnonletters);
		builder.append(", devpapplapppwminnumeric=");
		builder.append(devpapplapppwminnumeric);
		builder.append(", devpapplapppwminsymbols=");
		builder.append(devpapplapppwminsymbols);
		builder.append(", devpapplapppwminucase=");
		builder.append(devpapplapppwminucase);
		// This closing bracket matches the one opened in the first literal; the char overload
		// appends a single character.
		builder.append(']');
		return builder.toString();
	}
}
