/*
 * Keeps a two-way table between integer MIB enumeration values and character set names, filled
 * once by a static initializer that calls addMIBEnum for each value with its list of names. Name
 * lookups ignore letter case: every name is lowercased with the English locale before it is stored
 * or looked up, and a lowercased name may belong to only one value, or class initialization fails.
 * The reverse map keeps only the first name of each list, so for a registered value name(int)
 * returns that preferred spelling. enumeration(String) accepts any listed alias and returns 0 for
 * names it does not know. Both maps are static and are written only while the class initializes.
 */
package com.pelrara.sync.TSS.SyncMLServer.parser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Preferred MIB enumeration values during enumeration/string
 * conversions.
 * <p>
 * The first name listed will be treated as a preferred name for
 * the MIB enumeration.
 */
final public class MIBEnum
{
    /**
     * Maps every listed name, lowercased with the English locale, to its enumeration value, so it
     * holds one entry per alias rather than one per value. addMIBEnum rejects a second value for a
     * key it already holds, which ties each lowercased name to exactly one value. The synchronized
     * wrapper routes each get and put through the wrapper's lock.
     */
    private static final Map<String, Integer> byNames =
        Collections.synchronizedMap(new HashMap<String, Integer>());
    /**
     * Maps each registered value to the first name of its list, in its original case; it is the
     * only source for name(int). Unlike byNames, its put is not checked, so a second registration
     * of the same value would replace the stored name with the later list's first entry rather
     * than fail.
     */
    private static final Map<Integer, String> byEnum =
        Collections.synchronizedMap(new HashMap<Integer, String>());
    
    static {
        // Static field initializers and static blocks run in textual order, so both maps above
        // already exist when these calls run; placing this block before the field declarations
        // would hand addMIBEnum null maps. For this entry, keys such as "us-ascii", "ascii" and
        // "ibm367" all map to 3, and name(3) returns "US-ASCII". The calls are not sorted by
        // value, and their order matters only for which duplicate name would be reported first.
        addMIBEnum(3, new String[]{
            "US-ASCII",
            "ANSI_X3.4-1968",
            "iso-ir-6",
            "ANSI_X3.4-1986",
            "ISO_646.irv:1991",
            "ASCII",
            "ISO646-US",
            "us",
            "IBM367",
            "cp367",
            "csASCII"
          }
      );
        // A value may carry just two names; enumeration("csISO10646UTF1") and
        // enumeration("iso-10646-utf-1") both return 27, and name(27) returns the first spelling
        // unchanged.
        addMIBEnum(27, new String[]{
            "ISO-10646-UTF-1",
            "csISO10646UTF1"
          }
      );
        addMIBEnum(28, new String[]{
            "ISO_646.basic:1983",
            "ref",
            "csISO646basic1983"
          }
      );
        addMIBEnum(29, new String[]{
            "INVARIANT",
            "csINVARIANT"
          }
      );
        addMIBEnum(30, new String[]{
            "ISO_646.irv:1983",
            "iso-ir-2",
            "irv",
            "csISO2IntlRefVersion"
          }
      );
        // Values need not rise through the block: 20 is registered after 30, and lookups are
        // unaffected because both maps are hashed, not ordered.
        addMIBEnum(20, new String[]{
            "BS_4730",
            "iso-ir-4",
            "ISO646-GB",
            "gb",
            "uk",
            "csISO4UnitedKingdom"
          }
      );
        addMIBEnum(31, new String[]{
            "NATS-SEFI",
            "iso-ir-8-1",
            "csNATSSEFI"
          }
      );
        addMIBEnum(32, new String[]{
            "NATS-SEFI-ADD",
            "iso-ir-8-2",
            "csNATSSEFIADD"
          }
      );
        addMIBEnum(33, new String[]{
            "NATS-DANO",
            "iso-ir-9-1",
            "csNATSDANO"
          }
      );
        addMIBEnum(34, new String[]{
            "NATS-DANO-ADD",
            "iso-ir-9-2",
            "csNATSDANOADD"
          }
      );
        // Short aliases become lowercase keys like every other name, so "FI" is stored as "fi" and
        // enumeration("Fi") also returns 35. Because of this folding, no other list in the block
        // may contain "fi", "se" or any case variant of them without failing initialization.
        addMIBEnum(35, new String[]{
            "SEN_850200_B",
            "iso-ir-10",
            "FI",
            "ISO646-FI",
            "ISO646-SE",
            "se",
            "csISO10Swedish"
          }
      );
        addMIBEnum(21, new String[]{
            "SEN_850200_C",
            "iso-ir-11",
            "ISO646-SE2",
            "se2",
            "csISO11SwedishForNames"
          }
      );
        addMIBEnum(36, new String[]{
            "KS_C_5601-1987",
            "iso-ir-149",
            "KS_C_5601-1989",
            "KSC_5601",
            "korean",
            "csKSC56011987"
          }
      );
        addMIBEnum(37, new String[]{
            "ISO-2022-KR",
            "csISO2022KR"
          }
      );
        addMIBEnum(38, new String[]{
            "EUC-KR",
            "csEUCKR"
          }
      );
        addMIBEnum(39, new String[]{
            "ISO-2022-JP",
            "csISO2022JP"
          }
      );
        addMIBEnum(40, new String[]{
            "ISO-2022-JP-2",
            "csISO2022JP2"
          }
      );
        // Java accepts a trailing comma in an array initializer without adding an element, so this
        // array has length 1 and its single name is both the only lookup key and the preferred
        // name returned by name(104).
        addMIBEnum(104, new String[] {
            "ISO-2022-CN",
          }
      );
        addMIBEnum(105, new String[] {
            "ISO-2022-CN-EXT",
          }
      );
        addMIBEnum(41, new String[]{
            "JIS_C6220-1969-jp",
            "JIS_C6220-1969",
            "iso-ir-13",
            "katakana",
            "x0201-7",
            "csISO13JISC6220jp"
          }
      );
        addMIBEnum(42, new String[]{
            "JIS_C6220-1969-ro",
            "iso-ir-14",
            "jp",
            "ISO646-JP",
            "csISO14JISC6220ro"
          }
      );
        // Two-letter names such as "IT" here and "ES" below are stored as "it" and "es"; they
        // differ from "ES2" and "ISO646-IT", so no key collides.
        addMIBEnum(22, new String[]{
            "IT",
            "iso-ir-15",
            "ISO646-IT",
            "csISO15Italian"
          }
      );
        addMIBEnum(43, new String[]{
            "PT",
            "iso-ir-16",
            "ISO646-PT",
            "csISO16Portuguese"
          }
      );
        addMIBEnum(23, new String[]{
            "ES",
            "iso-ir-17",
            "ISO646-ES",
            "csISO17Spanish"
          }
      );
        addMIBEnum(44, new String[]{
            "greek7-old",
            "iso-ir-18",
            "csISO18Greek7Old"
          }
      );
        addMIBEnum(45, new String[]{
            "latin-greek",
            "iso-ir-19",
            "csISO19LatinGreek"
          }
      );
        addMIBEnum(24, new String[]{
            "DIN_66003",
            "iso-ir-21",
            "de",
            "ISO646-DE",
            "csISO21German"
          }
      );
        addMIBEnum(46, new String[]{
            "NF_Z_62-010_(1973)",
            "iso-ir-25",
            "ISO646-FR1",
            "csISO25French"
          }
      );
        addMIBEnum(47, new String[]{
            "Latin-greek-1",
            "iso-ir-27",
            "csISO27LatinGreek1"
          }
      );
        addMIBEnum(48, new String[]{
            "ISO_5427",
            "iso-ir-37",
            "csISO5427Cyrillic"
          }
      );
        addMIBEnum(49, new String[]{
            "JIS_C6226-1978",
            "iso-ir-42",
            "csISO42JISC62261978"
          }
      );
        addMIBEnum(50, new String[]{
            "BS_viewdata",
            "iso-ir-47",
            "csISO47BSViewdata"
          }
      );
        addMIBEnum(51, new String[]{
            "INIS",
            "iso-ir-49",
            "csISO49INIS"
          }
      );
        addMIBEnum(52, new String[]{
            "INIS-8",
            "iso-ir-50",
            "csISO50INIS8"
          }
      );
        addMIBEnum(53, new String[]{
            "INIS-cyrillic",
            "iso-ir-51",
            "csISO51INISCyrillic"
          }
      );
        addMIBEnum(54, new String[]{
            "ISO_5427:1981",
            "iso-ir-54",
            "ISO5427Cyrillic1981"
          }
      );
        addMIBEnum(55, new String[]{
            "ISO_5428:1980",
            "iso-ir-55",
            "csISO5428Greek"
          }
      );
        addMIBEnum(56, new String[]{
            "GB_1988-80",
            "iso-ir-57",
            "cn",
            "ISO646-CN",
            "csISO57GB1988"
          }
      );
        addMIBEnum(57, new String[]{
            "GB_2312-80",
            "iso-ir-58",
            "chinese",
            "csISO58GB231280"
          }
      );
        // This list has two cs aliases, so both "csiso60danishnorwegian" and "csiso60norwegian1"
        // resolve to 25, as does the two-letter "no".
        addMIBEnum(25, new String[]{
            "NS_4551-1",
            "iso-ir-60",
            "ISO646-NO",
            "no",
            "csISO60DanishNorwegian",
            "csISO60Norwegian1"
          }
      );
        // The preferred name is whichever element comes first, not the shortest or most common
        // one; swapping "NS_4551-2" and "ISO646-NO2" would change what name(58) returns while
        // leaving every enumeration() result the same.
        addMIBEnum(58, new String[]{
            "NS_4551-2",
            "ISO646-NO2",
            "iso-ir-61",
            "no2",
            "csISO61Norwegian2"
          }
      );
        addMIBEnum(26, new String[]{
            "NF_Z_62-010",
            "iso-ir-69",
            "ISO646-FR",
            "fr",
            "csISO69French"
          }
      );
        addMIBEnum(59, new String[]{
            "videotex-suppl",
            "iso-ir-70",
            "csISO70VideotexSupp1"
          }
      );
        addMIBEnum(60, new String[]{
            "PT2",
            "iso-ir-84",
            "ISO646-PT2",
            "csISO84Portuguese2"
          }
      );
        addMIBEnum(61, new String[]{
            "ES2",
            "iso-ir-85",
            "ISO646-ES2",
            "csISO85Spanish2"
          }
      );
        addMIBEnum(62, new String[]{
            "MSZ_7795.3",
            "iso-ir-86",
            "ISO646-HU",
            "hu",
            "csISO86Hungarian"
          }
      );
        addMIBEnum(63, new String[]{
            "JIS_C6226-1983",
            "iso-ir-87",
            "x0208",
            "JIS_X0208-1983",
            "csISO87JISX0208"
          }
      );
        addMIBEnum(64, new String[]{
            "greek7",
            "iso-ir-88",
            "csISO88Greek7"
          }
      );
        addMIBEnum(65, new String[]{
            "ASMO_449",
            "ISO_9036",
            "arabic7",
            "iso-ir-89",
            "csISO89ASMO449"
          }
      );
        // Here the first element is a registration label, so name(66) returns "iso-ir-90" in
        // lowercase, exactly as written.
        addMIBEnum(66, new String[]{
            "iso-ir-90",
            "csISO90"
          }
      );
        addMIBEnum(67, new String[]{
            "JIS_C6229-1984-a",
            "iso-ir-91",
            "jp-ocr-a",
            "csISO91JISC62291984a"
          }
      );
        addMIBEnum(68, new String[]{
            "JIS_C6229-1984-b",
            "iso-ir-92",
            "ISO646-JP-OCR-B",
            "jp-ocr-b",
            "csISO92JISC62991984b"
          }
      );
        addMIBEnum(69, new String[]{
            "JIS_C6229-1984-b-add",
            "iso-ir-93",
            "jp-ocr-b-add",
            "csISO93JIS62291984badd"
          }
      );
        addMIBEnum(70, new String[]{
            "JIS_C6229-1984-hand",
            "iso-ir-94",
            "jp-ocr-hand",
            "csISO94JIS62291984hand"
          }
      );
        addMIBEnum(71, new String[]{
            "JIS_C6229-1984-hand-add",
            "iso-ir-95",
            "jp-ocr-hand-add",
            "csISO95JIS62291984handadd"
          }
      );
        addMIBEnum(72, new String[]{
            "JIS_C6229-1984-kana",
            "iso-ir-96",
            "csISO96JISC62291984kana"
          }
      );
        addMIBEnum(73, new String[]{
            "ISO_2033-1983",
            "iso-ir-98",
            "e13b",
            "csISO2033"
          }
      );
        addMIBEnum(74, new String[]{
            "ANSI_X3.110-1983",
            "iso-ir-99",
            "CSA_T500-1983",
            "NAPLPS",
            "csISO99NAPLPS"
          }
      );
        // Any of these nine spellings resolves to 4 in any case: enumeration("LATIN1") lowercases
        // to "latin1" and returns 4, and name(4) then returns "ISO-8859-1", which is how an alias
        // is turned into its preferred form.
        addMIBEnum(4, new String[]{
            "ISO-8859-1",
            "ISO_8859-1:1987",
            "iso-ir-100",
            "ISO_8859-1",
            "latin1",
            "l1",
            "IBM819",
            "CP819",
            "csISOLatin1"
          }
      );
        addMIBEnum(5, new String[]{
            "ISO-8859-2",
            "ISO_8859-2:1987",
            "iso-ir-101",
            "ISO_8859-2",
            "latin2",
            "l2",
            "csISOLatin2"
          }
      );
        addMIBEnum(75, new String[]{
            "T.61-7bit",
            "iso-ir-102",
            "csISO102T617bit"
          }
      );
        addMIBEnum(76, new String[]{
            "T.61-8bit",
            "T.61",
            "iso-ir-103",
            "csISO103T618bit"
          }
      );
        // Two names sharing one source line are still two array elements; this array has seven
        // entries and each becomes its own key.
        addMIBEnum(6, new String[]{
            "ISO-8859-3",
            "ISO_8859-3:1988",
            "iso-ir-109",
            "ISO_8859-3",
            "latin3",
            "l3","csISOLatin3"
          }
      );
        addMIBEnum(7, new String[]{
            "ISO-8859-4",
            "ISO_8859-4:1988",
            "iso-ir-110",
            "ISO_8859-4",
            "latin4",
            "l4",
            "csISOLatin4"
          }
      );
        addMIBEnum(77, new String[]{
            "ECMA-cyrillic",
            "iso-ir-111",
            "csISO111ECMACyrillic"
          }
      );
        addMIBEnum(78, new String[]{
            "CSA_Z243.4-1985-1",
            "iso-ir-121",
            "ISO646-CA",
            "csa7-1",
            "ca",
            "csISO121Canadian1"
          }
      );
        addMIBEnum(79, new String[]{
            "CSA_Z243.4-1985-2",
            "iso-ir-122",
            "ISO646-CA2",
            "csa7-2",
            "csISO122Canadian2"
          }
      );
        addMIBEnum(80, new String[]{
            "CSA_Z243.4-1985-gr",
            "iso-ir-123",
            "csISO123CSAZ24341985gr"
          }
      );
        // name(9) returns "ISO-8859-6"; the aliases "arabic" and "ASMO-708" are only accepted by
        // enumeration() and never returned.
        addMIBEnum(9, new String[]{
            "ISO-8859-6",
            "ISO_8859-6:1987",
            "iso-ir-127",
            "ISO_8859-6",
            "ECMA-114",
            "ASMO-708",
            "arabic",
            "csISOLatinArabic"
          }
      );
        addMIBEnum(81, new String[]{
            "ISO-8859-6-E",
            "ISO_8859-6-E",
            "csISO88596E"
          }
      );
        addMIBEnum(82, new String[]{
            "ISO-8859-6-I",
            "ISO_8859-6-I",
            "csISO88596I"
          }
      );
        addMIBEnum(10, new String[]{
            "ISO-8859-7",
            "ISO_8859-7:1987",
            "iso-ir-126",
            "ISO_8859-7",
            "ELOT_928",
            "ECMA-118",
            "greek",
            "greek8",
            "csISOLatinGreek"
          }
      );
        addMIBEnum(83, new String[]{
            "T.101-G2",
            "iso-ir-128",
            "csISO128T101G2"
          }
      );
        addMIBEnum(11, new String[]{
            "ISO-8859-8",
            "ISO_8859-8:1988",
            "iso-ir-138",
            "ISO_8859-8",
            "hebrew",
            "csISOLatinHebrew"
          }
      );
        addMIBEnum(84, new String[]{
            "ISO-8859-8-E",
            "ISO_8859-8-E",
            "csISO88598E"
          }
      );
        addMIBEnum(85, new String[]{
            "ISO-8859-8-I",
            "ISO_8859-8-I",
            "csISO88598I"
          }
      );
        addMIBEnum(86, new String[]{
            "CSN_369103",
            "iso-ir-139",
            "csISO139CSN369103"
          }
      );
        addMIBEnum(87, new String[]{
            "JUS_I.B1.002",
            "iso-ir-141",
            "ISO646-YU",
            "js",
            "yu",
            "csISO141JUSIB1002"
          }
      );
        addMIBEnum(14, new String[]{
            "ISO_6937-2-add",
            "iso-ir-142",
            "csISOTextComm"
          }
      );
        addMIBEnum(88, new String[]{
            "IEC_P27-1",
            "iso-ir-143",
            "csISO143IECP271"
          }
      );
        addMIBEnum(8, new String[]{
            "ISO-8859-5",
            "ISO_8859-5:1988",
            "iso-ir-144",
            "ISO_8859-5",
            "cyrillic",
            "csISOLatinCyrillic"
          }
      );
        addMIBEnum(89, new String[]{
            "JUS_I.B1.003-serb",
            "iso-ir-146",
            "serbian",
            "csISO146Serbian"
          }
      );
        addMIBEnum(90, new String[]{
            "JUS_I.B1.003-mac",
            "macedonian",
            "iso-ir-147",
            "csISO147Macedonian"
          }
      );
        addMIBEnum(12, new String[]{
            "ISO-8859-9",
            "ISO_8859-9:1989",
            "iso-ir-148",
            "ISO_8859-9",
            "latin5",
            "l5",
            "csISOLatin5"
          }
      );
        addMIBEnum(91, new String[]{
            "greek-ccitt",
            "iso-ir-150",
            "csISO150",
            "csISO150GreekCCITT"
          }
      );
        addMIBEnum(92, new String[]{
            "NC_NC00-10:81",
            "cuba",
            "iso-ir-151",
            "ISO646-CU",
            "csISO151Cuba"
          }
      );
        addMIBEnum(93, new String[]{
            "ISO_6937-2-25",
            "iso-ir-152",
            "csISO6937Add"
          }
      );
        addMIBEnum(94, new String[]{
            "GOST_19768-74",
            "ST_SEV_358-88",
            "iso-ir-153",
            "csISO153GOST1976874"
          }
      );
        addMIBEnum(95, new String[]{
            "ISO_8859-supp",
            "iso-ir-154",
            "latin1-2-5",
            "csISO8859Supp"
          }
      );
        addMIBEnum(96, new String[]{
            "ISO_10367-box",
            "iso-ir-155",
            "csISO10367Box"
          }
      );
        // Alias order inside a list affects nothing but the preferred name; "latin6" sitting last
        // still maps to 13 exactly like "l6".
        addMIBEnum(13, new String[]{
            "ISO-8859-10",
            "iso-ir-157",
            "l6",
            "ISO_8859-10:1992",
            "csISOLatin6",
            "latin6"
          }
      );
        addMIBEnum(97, new String[]{
            "latin-lap",
            "lap",
            "iso-ir-158",
            "csISO158Lap"
          }
      );
        addMIBEnum(98, new String[]{
            "JIS_X0212-1990",
            "x0212",
            "iso-ir-159",
            "csISO159JISX02121990"
          }
      );
        addMIBEnum(99, new String[]{
            "DS_2089",
            "DS2089",
            "ISO646-DK",
            "dk",
            "csISO646Danish"
          }
      );
        addMIBEnum(100, new String[]{
            "us-dk",
            "csUSDK"
          }
      );
        addMIBEnum(101, new String[]{
            "dk-us",
            "csDKUS"
          }
      );
        addMIBEnum(15, new String[]{
            "JIS_X0201",
            "X0201",
            "csHalfWidthKatakana"
          }
      );
        addMIBEnum(102, new String[]{
            "KSC5636",
            "ISO646-KR",
            "csKSC5636"
          }
      );
        // Keys are matched whole, so "csunicode" here and "csunicode11" registered for 1010 are
        // separate entries, and neither lookup finds the other's value.
        addMIBEnum(1000, new String[]{
            "ISO-10646-UCS-2",
            "csUnicode"
          }
      );
        addMIBEnum(1001, new String[]{
            "ISO-10646-UCS-4",
            "csUCS4"
          }
      );
        addMIBEnum(2008, new String[]{
            "DEC-MCS",
            "dec",
            "csDECMCS"
          }
      );
        addMIBEnum(2004, new String[]{
            "hp-roman8",
            "roman8",
            "r8",
            "csHPRoman8"
          }
      );
        // Both "mac" and "macintosh" map to 2027; the key "jus_i.b1.003-mac" elsewhere is
        // unrelated because only whole strings are compared.
        addMIBEnum(2027, new String[]{
            "macintosh",
            "mac",
            "csMacintosh"
          }
      );
        // Seven spellings, four of them region-style "ebcdic-cp-" aliases, all collapse to 2028,
        // and name(2028) returns "IBM037".
        addMIBEnum(2028, new String[]{
            "IBM037",
            "cp037",
            "ebcdic-cp-us",
            "ebcdic-cp-ca",
            "ebcdic-cp-wt",
            "ebcdic-cp-nl",
            "csIBM037"
          }
      );
        addMIBEnum(2029, new String[]{
            "IBM038",
            "EBCDIC-INT",
            "cp038",
            "csIBM038"
          }
      );
        addMIBEnum(2030, new String[]{
            "IBM273",
            "CP273",
            "csIBM273"
          }
      );
        addMIBEnum(2031, new String[]{
            "IBM274",
            "EBCDIC-BE",
            "CP274",
            "csIBM274"
          }
      );
        addMIBEnum(2032, new String[]{
            "IBM275",
            "EBCDIC-BR",
            "cp275",
            "csIBM275"
          }
      );
        addMIBEnum(2033, new String[]{
            "IBM277",
            "EBCDIC-CP-DK",
            "EBCDIC-CP-NO",
            "csIBM277"
          }
      );
        addMIBEnum(2034, new String[]{
            "IBM278",
            "CP278",
            "ebcdic-cp-fi",
            "ebcdic-cp-se",
            "csIBM278"
          }
      );
        addMIBEnum(2035, new String[]{
            "IBM280",
            "CP280",
            "ebcdic-cp-it",
            "csIBM280"
          }
      );
        addMIBEnum(2036, new String[]{
            "IBM281",
            "EBCDIC-JP-E",
            "cp281",
            "csIBM281"
          }
      );
        addMIBEnum(2037, new String[]{
            "IBM284",
            "CP284",
            "ebcdic-cp-es",
            "csIBM284"
          }
      );
        addMIBEnum(2038, new String[]{
            "IBM285",
            "CP285",
            "ebcdic-cp-gb",
            "csIBM285"
          }
      );
        addMIBEnum(2039, new String[]{
            "IBM290",
            "cp290",
            "EBCDIC-JP-kana",
            "csIBM290"
          }
      );
        addMIBEnum(2040, new String[]{
            "IBM297",
            "cp297",
            "ebcdic-cp-fr",
            "csIBM297"
          }
      );
        addMIBEnum(2041, new String[]{
            "IBM420",
            "cp420",
            "ebcdic-cp-ar1",
            "csIBM420"
          }
      );
        addMIBEnum(2042, new String[]{
            "IBM423",
            "cp423",
            "ebcdic-cp-gr",
            "csIBM423"
          }
      );
        addMIBEnum(2043, new String[]{
            "IBM424",
            "cp424",
            "ebcdic-cp-he",
            "csIBM424"
          }
      );
        // Purely numeric aliases are stored unchanged, since lowercasing leaves digits alone;
        // enumeration("437") returns 2011 and name(2011) gives "IBM437". The string must match
        // exactly, so "0437" returns 0.
        addMIBEnum(2011, new String[]{
            "IBM437",
            "cp437",
            "437",
            "csPC8CodePage437"
          }
      );
        addMIBEnum(2044, new String[]{
            "IBM500",
            "CP500",
            "ebcdic-cp-be",
            "ebcdic-cp-ch",
            "csIBM500"
          }
      );
        addMIBEnum(2087, new String[]{
            "IBM775",
            "cp775",
            "csPC775Baltic"
          }
      );
        // As with "437", the bare "850" key is distinct from "cp850" and "ibm850", and all three
        // return 2009.
        addMIBEnum(2009, new String[]{
            "IBM850",
            "cp850",
            "850",
            "csPC850Multilingual"
          }
      );
        addMIBEnum(2045, new String[]{
            "IBM851",
            "cp851",
            "851",
            "csIBM851"
          }
      );
        addMIBEnum(2010, new String[]{
            "IBM852",
            "cp852",
            "852",
            "csPCp852"
          }
      );
        addMIBEnum(2046, new String[]{
            "IBM855",
            "cp855",
            "855",
            "csIBM855"
          }
      );
        addMIBEnum(2047, new String[]{
            "IBM857",
            "cp857",
            "857",
            "csIBM857"
          }
      );
        addMIBEnum(2048, new String[]{
            "IBM860",
            "cp860",
            "860",
            "csIBM860"
          }
      );
        addMIBEnum(2049, new String[]{
            "IBM861",
            "cp861",
            "861",
            "cp-is",
            "csIBM861"
          }
      );
        addMIBEnum(2013, new String[]{
            "IBM862",
            "cp862",
            "862",
            "csPC862LatinHebrew"
          }
      );
        addMIBEnum(2050, new String[]{
            "IBM863",
            "cp863",
            "863",
            "csIBM863"
          }
      );
        addMIBEnum(2051, new String[]{
            "IBM864",
            "cp864",
            "csIBM864"
          }
      );
        addMIBEnum(2052, new String[]{
            "IBM865",
            "cp865",
            "865",
            "csIBM865"
          }
      );
        addMIBEnum(2086, new String[]{
            "IBM866",
            "cp866",
            "866",
            "csIBM866"
          }
      );
        addMIBEnum(2053, new String[]{
            "IBM868",
            "CP868",
            "cp-ar",
            "csIBM868"
          }
      );
        addMIBEnum(2054, new String[]{
            "IBM869",
            "cp869",
            "869",
            "cp-gr",
            "csIBM869"
          }
      );
        addMIBEnum(2055, new String[]{
            "IBM870",
            "CP870",
            "ebcdic-cp-roece",
            "ebcdic-cp-yu",
            "csIBM870"
          }
      );
        addMIBEnum(2056, new String[]{
            "IBM871",
            "CP871",
            "ebcdic-cp-is",
            "csIBM871"
          }
      );
        addMIBEnum(2057, new String[]{
            "IBM880",
            "cp880",
            "EBCDIC-Cyrillic",
            "csIBM880"
          }
      );
        addMIBEnum(2058, new String[]{
            "IBM891",
            "cp891",
            "csIBM891"
          }
      );
        addMIBEnum(2059, new String[]{
            "IBM903",
            "cp903",
            "csIBM903"
          }
      );
        addMIBEnum(2060, new String[]{
            "IBM904",
            "cp904",
            "904",
            "csIBBM904"
          }
      );
        addMIBEnum(2061, new String[]{
            "IBM905",
            "CP905",
            "ebcdic-cp-tr",
            "csIBM905"
          }
      );
        addMIBEnum(2062, new String[]{
            "IBM918",
            "CP918",
            "ebcdic-cp-ar2",
            "csIBM918"
          }
      );
        addMIBEnum(2063, new String[]{
            "IBM1026",
            "CP1026",
            "csIBM1026"
          }
      );
        // The EBCDIC-xx entries from here through 2078 each carry just a name and a cs alias, two
        // keys apiece, with the value rising by one per call.
        addMIBEnum(2064, new String[]{
            "EBCDIC-AT-DE",
            "csIBMEBCDICATDE"
          }
      );
        addMIBEnum(2065, new String[]{
            "EBCDIC-AT-DE-A",
            "csEBCDICATDEA"
          }
      );
        addMIBEnum(2066, new String[]{
            "EBCDIC-CA-FR",
            "csEBCDICCAFR"
          }
      );
        addMIBEnum(2067, new String[]{
            "EBCDIC-DK-NO",
            "csEBCDICDKNO"
          }
      );
        addMIBEnum(2068, new String[]{
            "EBCDIC-DK-NO-A",
            "csEBCDICDKNOA"
          }
      );
        addMIBEnum(2069, new String[]{
            "EBCDIC-FI-SE",
            "csEBCDICFISE"
          }
      );
        addMIBEnum(2070, new String[]{
            "EBCDIC-FI-SE-A",
            "csEBCDICFISEA"
          }
      );
        addMIBEnum(2071, new String[]{
            "EBCDIC-FR",
            "csEBCDICFR"
          }
      );
        addMIBEnum(2072, new String[]{
            "EBCDIC-IT",
            "csEBCDICIT"
          }
      );
        addMIBEnum(2073, new String[]{
            "EBCDIC-PT",
            "csEBCDICPT"
          }
      );
        addMIBEnum(2074, new String[]{
            "EBCDIC-ES",
            "csEBCDICES"
          }
      );
        addMIBEnum(2075, new String[]{
            "EBCDIC-ES-A",
            "csEBCDICESA"
          }
      );
        addMIBEnum(2076, new String[]{
            "EBCDIC-ES-S",
            "csEBCDICESS"
          }
      );
        addMIBEnum(2077, new String[]{
            "EBCDIC-UK",
            "csEBCDICUK"
          }
      );
        addMIBEnum(2078, new String[]{
            "EBCDIC-US",
            "csEBCDICUS"
          }
      );
        // This gives "UNKNOWN-8BIT" a real value, 2079, which differs from the 0 that
        // enumeration() returns for names missing from the table; a caller testing for 0 does not
        // treat this name as unknown.
        addMIBEnum(2079, new String[]{
            "UNKNOWN-8BIT",
            "csUnknown8BiT"
          }
      );
        addMIBEnum(2080, new String[]{
            "MNEMONIC",
            "csMnemonic"
          }
      );
        addMIBEnum(2081, new String[]{
            "MNEM",
            "csMnem"
          }
      );
        addMIBEnum(2082, new String[]{
            "VISCII",
            "csVISCII"
          }
      );
        addMIBEnum(2083, new String[]{
            "VIQR",
            "csVIQR"
          }
      );
        addMIBEnum(2084, new String[]{
            "KOI8-R",
            "csKOI8R"
          }
      );
        // The trailing comma again leaves a one-element array, so "KOI8-U" is its own preferred
        // name.
        addMIBEnum(2088, new String[]{
            "KOI8-U",
          }
      );
        // Each of these four-name lists keeps the "IBM" form first, so enumeration("cp00858") or
        // enumeration("ccsid00858") returns 2089 and name(2089) returns "IBM00858".
        addMIBEnum(2089, new String[]{
            "IBM00858",
            "CCSID00858",
            "CP00858",
            "PC-Multilingual-850+euro"
          }
      );
        addMIBEnum(2090, new String[]{
            "IBM00924",
            "CCSID00924",
            "CP00924",
            "ebcdic-Latin9--euro"
          }
      );
        addMIBEnum(2091, new String[]{
            "IBM01140",
            "CCSID01140",
            "CP01140",
            "ebcdic-us-37+euro"
          }
      );
        addMIBEnum(2092, new String[]{
            "IBM01141",
            "CCSID01141",
            "CP01141",
            "ebcdic-de-273+euro"
          }
      );
        addMIBEnum(2093, new String[]{
            "IBM01142",
            "CCSID01142",
            "CP01142",
            "ebcdic-dk-277+euro",
            "ebcdic-no-277+euro"
          }
      );
        addMIBEnum(2094, new String[]{
            "IBM01143",
            "CCSID01143",
            "CP01143",
            "ebcdic-fi-278+euro",
            "ebcdic-se-278+euro"
          }
      );
        addMIBEnum(2095, new String[]{
            "IBM01144",
            "CCSID01144",
            "CP01144",
            "ebcdic-it-280+euro"
          }
      );
        addMIBEnum(2096, new String[]{
            "IBM01145",
            "CCSID01145",
            "CP01145",
            "ebcdic-es-284+euro"
          }
      );
        addMIBEnum(2097, new String[]{
            "IBM01146",
            "CCSID01146",
            "CP01146",
            "ebcdic-gb-285+euro"
          }
      );
        addMIBEnum(2098, new String[]{
            "IBM01147",
            "CCSID01147",
            "CP01147",
            "ebcdic-fr-297+euro"
          }
      );
        addMIBEnum(2099, new String[]{
            "IBM01148",
            "CCSID01148",
            "CP01148",
            "ebcdic-international-500+euro"
          }
      );
        addMIBEnum(2100, new String[]{
            "IBM01149",
            "CCSID01149",
            "CP01149",
            "ebcdic-is-871+euro"
          }
      );
        // "big5-hkscs" and the "big5" key added for 2026 further down are different strings, so
        // the two values are looked up independently.
        addMIBEnum(2101, new String[]{
            "Big5-HKSCS",
          }
      );    
        addMIBEnum(1010, new String[]{
            "UNICODE-1-1",
            "csUnicode11"
          }
      );
        addMIBEnum(1011, new String[]{
            "SCSU"
          }
      );
        // enumeration("utf-7") returns 1012 while "unicode-1-1-utf-7" further down returns 103;
        // similar-looking names resolve only by their exact lowercased text.
        addMIBEnum(1012, new String[]{
            "UTF-7"
          }
      );
        // The three UTF-16 spellings each get their own value, 1013, 1014 and 1015, so the
        // byte-order suffix changes the result.
        addMIBEnum(1013, new String[]{
            "UTF-16BE"
          }
      );
        addMIBEnum(1014, new String[]{
            "UTF-16LE"
          }
      );
        addMIBEnum(1015, new String[]{
            "UTF-16"
          }
      );
        addMIBEnum(103, new String[]{
            "UNICODE-1-1-UTF-7",
            "csUnicode11UTF7"
          }
      );
        // enumeration("Utf-8") lowercases to "utf-8" and returns 106, and name(106) returns
        // "UTF-8".
        addMIBEnum(106, new String[]{
            "UTF-8"
          }
      );
        addMIBEnum(109, new String[]{
            "ISO-8859-13"
          }
      );
        addMIBEnum(110, new String[]{
            "ISO-8859-14",
            "iso-ir-199",
            "ISO_8859-14:1998",
            "ISO_8859-14",
            "latin8",
            "iso-celtic",
            "l8"
          }
      );
        addMIBEnum(111, new String[]{
            "ISO-8859-15",
            "ISO_8859-15"
          }
      );
        addMIBEnum(112, new String[]{
            "ISO-8859-16"
          }
      );
        // enumeration("csjisencoding") returns 16; the lookup never splits or parses a name, it
        // only compares the whole lowercased string.
        addMIBEnum(16, new String[]{
            "JIS_Encoding",
            "csJISEncoding"
          }
      );
        addMIBEnum(17, new String[]{
            "Shift_JIS",
            "MS_Kanji ",
            "csShiftJIS"
          }
      );
        addMIBEnum(18, new String[]{
            "EUC-JP",
            "Extended_UNIX_Code_Packed_Format_for_Japanese",
            "csEUCPkdFmtJapanese"
          }
      );
        addMIBEnum(19, new String[]{
            "Extended_UNIX_Code_Fixed_Width_for_Japanese",
            "csEUCFixWidJapanese"
          }
      );
        addMIBEnum(1002, new String[]{
            "ISO-10646-UCS-Basic",
            "csUnicodeASCII"
          }
      );
        // The bare alias "ISO-10646" belongs to this list, so enumeration("iso-10646") returns
        // 1003 rather than the 1000 registered for "ISO-10646-UCS-2".
        addMIBEnum(1003, new String[]{
            "ISO-10646-Unicode-Latin1",
            "csUnicodeLatin1",
            "ISO-10646"
          }
      );
        addMIBEnum(1004, new String[]{
            "ISO-10646-J-1"
          }
      );
        addMIBEnum(1005, new String[]{
            "ISO-Unicode-IBM-1261",
            "csUnicodeIBM1261"
          }
      );
        addMIBEnum(1006, new String[]{
            "ISO-Unicode-IBM-1268",
            "csUnidoceIBM1268"
          }
      );
        addMIBEnum(1007, new String[]{
            "ISO-Unicode-IBM-1276",
            "csUnicodeIBM1276"
          }
      );
        addMIBEnum(1008, new String[]{
            "ISO-Unicode-IBM-1264",
            "csUnicodeIBM1264"
          }
      );
        addMIBEnum(1009, new String[]{
            "ISO-Unicode-IBM-1265",
            "csUnicodeIBM1265"
          }
      );
        // These long names are matched in full after lowercasing; the shorter "iso-8859-1" still
        // resolves to 4, not to 2000.
        addMIBEnum(2000, new String[]{
            "ISO-8859-1-Windows-3.0-Latin-1",
            "csWindows30Latin1"
          }
      );
        addMIBEnum(2001, new String[]{
            "ISO-8859-1-Windows-3.1-Latin-1",
            "csWindows31Latin1"
          }
      );
        addMIBEnum(2002, new String[]{
            "ISO-8859-2-Windows-Latin-2",
            "csWindows31Latin2"
          }
      );
        addMIBEnum(2003, new String[]{
            "ISO-8859-9-Windows-Latin-5",
            "csWindows31Latin5"
          }
      );
        addMIBEnum(2005, new String[]{
            "Adobe-Standard-Encoding",
            "csAdobeStandardEncoding"
          }
      );
        addMIBEnum(2006, new String[]{
            "Ventura-US",
            "csVenturaUS  "
          }
      );
        addMIBEnum(2007, new String[]{
            "Ventura-International",
            "csVenturaInternational"
          }
      );
        addMIBEnum(2012, new String[]{
            "PC8-Danish-Norwegian",
            "csPC8DanishNorwegian"
          }
      );
        addMIBEnum(2014, new String[]{
            "PC8-Turkish",
            "csPC8Turkish"
          }
      );
        addMIBEnum(2015, new String[]{
            "IBM-Symbols",
            "csIBMSymbols"
          }
      );
        addMIBEnum(2016, new String[]{
            "IBM-Thai",
            "csIBMThai"
          }
      );
        addMIBEnum(2017, new String[]{
            "HP-Legal",
            "csHPLegal"
          }
      );
        addMIBEnum(2018, new String[]{
            "HP-Pi-font",
            "csHPPiFont"
          }
      );
        addMIBEnum(2019, new String[]{
            "HP-Math8",
            "csHPMath8"
          }
      );
        addMIBEnum(2020, new String[]{
            "Adobe-Symbol-Encoding",
            "csHPPSMath"
          }
      );
        addMIBEnum(2021, new String[]{
            "HP-DeskTop",
            "csHPDesktop"
          }
      );
        addMIBEnum(2022, new String[]{
            "Ventura-Math",
            "csVenturaMath"
          }
      );
        addMIBEnum(2023, new String[]{
            "Microsoft-Publishing",
            "csMicrosoftPublishing"
          }
      );
        addMIBEnum(2024, new String[]{
            "Windows-31J",
            "csWindows31J"
          }
      );
        // "GB2312" and the "GB_2312-80" registered for 57 earlier are different keys, so they
        // yield different values, 2025 and 57.
        addMIBEnum(2025, new String[]{
            "GB2312",
            "csGB2312"
          }
      );
        addMIBEnum(2026, new String[]{
            "Big5",
            "csBig5"
          }
      );
        // From here on each list holds a single name, so each call adds exactly one key to byNames
        // and one entry to byEnum.
        addMIBEnum(2250, new String[] {
            "windows-1250"
          }
      );
        // The closing parenthesis and the semicolon split across lines still form one addMIBEnum
        // statement, the same as the calls above.
        addMIBEnum(2251, new String[] {
            "windows-1251"
          })
        ;
        addMIBEnum(2252, new String[] {
            "windows-1252"
          })
        ;
        addMIBEnum(2253, new String[] {
            "windows-1253"
          })
        ;
        addMIBEnum(2254, new String[] {
            "windows-1254"
          })
        ;
        addMIBEnum(2255, new String[] {
            "windows-1255"
          })
        ;
        addMIBEnum(2256, new String[] {
            "windows-1256"
          })
        ;
        addMIBEnum(2257, new String[] {
            "windows-1257"
          })
        ;
        addMIBEnum(2258, new String[] {
            "windows-1258",
          })
        ;
        addMIBEnum(2259, new String[] {
            "TIS-620",
          })
        ;
        // Last registration: once it returns without throwing, every name in the block has been
        // checked against all earlier ones, and both maps stay as they are for the rest of the
        // program.
        addMIBEnum(2085, new String[] {
            "HZ-GB-2312",
          })
        ;
    }

    // don't allow instances
    private MIBEnum() {}

    /**
     * Autoboxes the argument and reads byEnum, so for a registered value the result is the first
     * name of its list in original case; name(2011) returns "IBM437". A value with no
     * registration, including the 0 that enumeration() gives for unknown names, yields null, so
     * callers that chain enumeration() into name() must handle null.
     */
    public static String name(int enumeration) {
        return byEnum.get(enumeration);
    }

    /**
     * Resolves any registered alias, in any letter case, to its value. The name is lowercased
     * before the lookup, so a null argument throws NullPointerException rather than returning 0.
     * Surrounding whitespace is not trimmed, so " UTF-8" misses the "utf-8" key and returns 0.
     */
    public static int enumeration(String name) {

        Integer enumeration =
            byNames.get(name.toLowerCase(Locale.ENGLISH));
        // A null result means no key matched. No registration uses 0, so returning 0 here cannot
        // be confused with a real value.
        if (enumeration == null) {
            // unknown names yield 0
            return 0;
        } else {
            return enumeration.intValue();
        }
        
    }
    
    /**
     * Registers one value and all its names, and is called only from the static block. The array
     * must have at least one element, since names[0] is read at the end, and no element may be
     * null, since toLowerCase is called on each. Either failure, like the duplicate check below,
     * throws during class initialization, which surfaces as ExceptionInInitializerError and leaves
     * the class unusable afterwards.
     */
    private static void addMIBEnum(Integer enumeration,
                                   String[] names)
    {
        int i;
        
        // Every name is stored before the preferred name is recorded, so byEnum gets an entry only
        // for a list whose names were all accepted.
        for (i = 0;i < names.length;i++) {
            // put returns the value the key held before, or null for a new key, so one call both
            // stores the name and detects a clash. Because keys are lowercased first, "Shift_JIS"
            // and "shift_jis" count as the same name, and a repeat inside one array fails just as
            // a repeat across calls does.
            Object prev = byNames.put(names[i].toLowerCase(Locale.ENGLISH), enumeration);
            if (prev != null) {
                // The message gives the name's original spelling and both values, for example
                // "multiple enum for X: 27 and 3" if a name already held by 3 were listed again
                // for 27. The put above has already overwritten the earlier mapping, but the
                // exception aborts class initialization, so that state is never read.
                throw new RuntimeException("multiple enum for " +
                                           names[i] + ": " +
                                           enumeration + " and " +
                                           prev);
            }
        }
        // Records the first element in its original case, so name(17) returns "Shift_JIS" rather
        // than the lowercased key "shift_jis".
        byEnum.put(enumeration, names[0]);
    }
}
