package com.pelrara.sync.caf.util;

import java.util.Locale;
import java.util.StringTokenizer;

public final class SyncLocale {

	/**
	 * English string.
	 */
	public static Locale ENGLISH = Locale.ENGLISH;

	public static Locale ENGLISH_UK = Locale.UK;

	/**
	 * Traditional Chinese string.
	 */
	public static Locale TRADITIONAL_CHINESE = Locale.TRADITIONAL_CHINESE;

	/**
	 * Simplified Chinese string.
	 */
	public static Locale SIMPLIFIED_CHINESE = Locale.SIMPLIFIED_CHINESE;

	/**
	 * French String.
	 */
	public static Locale FRENCH = Locale.FRENCH;

	/**
	 * German String.
	 */
	public static Locale GERMAN = Locale.GERMAN;

	/**
	 * Korean String.
	 */
	public static Locale KOREAN = Locale.KOREAN;

	/**
	 * Japanese String.
	 */
	public static Locale JAPANESE = Locale.JAPANESE;

	/**
	 * Italian String.
	 */
	public static Locale ITALIAN = Locale.ITALIAN;
	/**
	 * Spanish String.
	 */
	public static Locale SPANISH = new Locale("es", "", "");
	/**
	 * Portugese String.
	 */
	public static Locale PORTUGUESE = new Locale("pt", "", "");
	/**
	 * Brazilian Portugese String.
	 */
	public static Locale BRAZILIAN_PORTUGUESE = new Locale("pt", "BR", "");

	/**
	 * Arabic String.
	 */
	public static Locale ARABIC = new Locale("ar", "", "");

	/**
	 * Catalan String.
	 */
	public static Locale CATALAN = new Locale("ca", "", "");

	/**
	 * Danish String.
	 */
	public static Locale DANISH = new Locale("da", "", "");

	/**
	 * Dutch String.
	 */
	public static Locale DUTCH = new Locale("nl", "", "");

	/**
	 * Finnish String.
	 */
	public static Locale FINNISH = new Locale("fi", "", "");

	/**
	 * Greek String.
	 */
	public static Locale GREEK = new Locale("el", "", "");

	/**
	 * Hebrew String.
	 */
	public static Locale HEBREW = new Locale("he", "", "");

	/**
	 * Norwegian String.
	 */
	public static Locale NORWEGIAN = new Locale("no", "", "");
	/**
	 * Norwegian Bokmal String.
	 */
	public static Locale NORWEGIAN_BOKMAL = new Locale("nb", "NO", "");

	/**
	 * Swedish String.
	 */
	public static Locale SWEDISH = new Locale("sv", "", "");

	/**
	 * Thai String.
	 */
	public static Locale THAI = new Locale("th", "", "");

	/**
	 * Turkish String.
	 */
	public static Locale TURKISH = new Locale("tr", "", "");

	/**
	 * Czech String.
	 */
	public static Locale CZECH = new Locale("cs", "", "");

	/**
	 * Hungarian String.
	 */
	public static Locale HUNGARIAN = new Locale("hu", "", "");

	/**
	 * Polish String.
	 */
	public static Locale POLISH = new Locale("pl", "", "");

	/**
	 * Russian String.
	 */
	public static Locale RUSSIAN = new Locale("ru", "", "");

	/**
	 * Slovak String.
	 */
	public static Locale SLOVAK = new Locale("sk", "", "");

	/**
	 * Slovenian String.
	 */
	public static Locale SLOVENIAN = new Locale("sl", "", "");

	/**
	 * Croatian String.
	 */
	public static Locale CROATIAN = new Locale("hr", "", "");

	/**
	 * Romanian String.
	 */
	public static Locale ROMANIAN = new Locale("ro", "", "");

	/**
	 * Serbian String.
	 */
	public static Locale SERBIAN = new Locale("sr", "", "");

	/**
	 * Macedonian String.
	 */
	public static Locale MACEDONIAN = new Locale("mk", "", "");

	/**
	 * Supported locales
	 * 
	 */
	public static Locale[] supportedLocales = { ENGLISH, ENGLISH_UK, TRADITIONAL_CHINESE, SIMPLIFIED_CHINESE, FRENCH, GERMAN, KOREAN, JAPANESE, ITALIAN, SPANISH, PORTUGUESE,
			BRAZILIAN_PORTUGUESE, ARABIC, CATALAN, DANISH, DUTCH, FINNISH, GREEK, HEBREW, NORWEGIAN, NORWEGIAN_BOKMAL, SWEDISH, THAI, TURKISH, CZECH, SLOVAK, SLOVENIAN, RUSSIAN,
			POLISH, HUNGARIAN, CROATIAN, ROMANIAN, SERBIAN, MACEDONIAN };

	/**
	 * private empty constructor
	 * 
	 */
	private SyncLocale() {
	}

	/**
	 * Get a supported Locale from a given locale specifier string.
	 * 
	 * A specifier string consists of Locale tags that appear in a
	 * comma-separated list: <language>[-<region>] e.g. fr
	 * <language>[-<region>[-<variant>]] e.g. fr-CA Some tags within a particular
	 * specifier may be unsupported, such as "TCH". They are
	 * ignored. Non-supported specifiers are ignored. The Locale chosen is that
	 * of the first supported specifier in the list.
	 * 
	 * @param langString
	 *            The specifier string
	 * 
	 * @return The Locale to be used for message resources.
	 */
	public static Locale getLocaleFromString(final String langString) {
		Locale theLocale = null;

		// Null, empty or fully unsupported input returns null, not a default locale.
		if (null != langString && !langString.isEmpty()) {
			StringTokenizer st = new StringTokenizer(langString, ",");
			while (st.hasMoreTokens()) {
				String token = st.nextToken().trim();
				Locale tokenLocale = getLocaleFromToken(token);
				if (null != tokenLocale) {
					Locale supportedLocale = supportedLocale(tokenLocale);
					if (null != supportedLocale) {
						// A plain "no" match is reported as Bokmal (nb-NO).
						if (NORWEGIAN.equals(supportedLocale)) {
							theLocale = NORWEGIAN_BOKMAL;
						} else {
							theLocale = supportedLocale;
						}
						break;
					}
				}
			}
		}

		return theLocale;
	}

	/**
	 * Obtain a supported Locale object from the Locale list that matches the
	 * given Locale.
	 * 
	 * @param locale
	 *            The locale to match
	 * 
	 * @return The matched Locale, or null if none is found.
	 */
	private static Locale supportedLocale(Locale locale) {
		// An exact language and country match is tried first, then a language-only match against
		// the first entry in list order. For example, en-AU gives ENGLISH, because ENGLISH comes
		// before ENGLISH_UK.
		if (null != locale) {
			for (int i = 0; i < SyncLocale.supportedLocales.length; i++) {
				if (SyncLocale.supportedLocales[i].equals(locale)) {
					return SyncLocale.supportedLocales[i];
				}
			}
			for (int i = 0; i < SyncLocale.supportedLocales.length; i++) {
				if (SyncLocale.supportedLocales[i].getLanguage().equalsIgnoreCase(locale.getLanguage())) {
					return SyncLocale.supportedLocales[i];
				}
			}
		}
		return null;
	}

	/**
	 * Get a Locale from a single valid Locale tag extracted from a specifier.
	 * 
	 * e.g. "fr" or "fr-CA"
	 * 
	 * @param token
	 *            The token to evaluate.
	 * @return The Locale or null
	 */
	private static Locale getLocaleFromToken(final String token) {
		Locale theLocale = null;

		if (null != token && !token.isEmpty()) {
			// Bare "zh" is taken as Simplified Chinese.
			if ("zh".equalsIgnoreCase(token) || "hans".equalsIgnoreCase(token) || token.toLowerCase(Locale.ENGLISH).startsWith("zh-hans")
					|| token.toLowerCase(Locale.ENGLISH).startsWith("zh_hans")) {
				theLocale = Locale.SIMPLIFIED_CHINESE;
			} else if ("hant".equalsIgnoreCase(token) || token.toLowerCase(Locale.ENGLISH).startsWith("zh-hant")
					|| token.toLowerCase(Locale.ENGLISH).startsWith("zh_hant")) {
				theLocale = Locale.TRADITIONAL_CHINESE;
			} else if (2 == token.length()) {
				// Two letters are read as a bare language code, such as "fr".
				theLocale = new Locale(token);
			} else if (3 == token.length()) {
				// special tags... PTB is pt-BR, PTG is pt.
				// other 3 chars are from ISO639-2
				if ("USA".equalsIgnoreCase(token)) {
					theLocale = ENGLISH;
				} else if ("JPN".equalsIgnoreCase(token)) {
					theLocale = JAPANESE;
				} else if ("PTB".equalsIgnoreCase(token)) {
					theLocale = BRAZILIAN_PORTUGUESE;
				} else if ("PTG".equalsIgnoreCase(token)) {
					theLocale = PORTUGUESE;
				} else if ("CHT".equalsIgnoreCase(token)) {
					theLocale = TRADITIONAL_CHINESE;
				} else if ("CHS".equalsIgnoreCase(token)) {
					theLocale = SIMPLIFIED_CHINESE;
				} else if ("ZHH".equalsIgnoreCase(token)) {
					theLocale = SIMPLIFIED_CHINESE;
				} else if ("ZHM".equalsIgnoreCase(token)) {
					theLocale = SIMPLIFIED_CHINESE;
				} else if ("ZHI".equalsIgnoreCase(token)) {
					theLocale = SIMPLIFIED_CHINESE;
				} else if ("NOR".equalsIgnoreCase(token) || "NOB".equalsIgnoreCase(token) || "NNO".equalsIgnoreCase(token)) {
					theLocale = NORWEGIAN_BOKMAL;
				} else {
					// Other three-letter tags fall back to their first two letters. "fra" gives
					// "fr", but tags whose first two letters are not a language code do not match.
					theLocale = getLocaleFromToken(token.substring(0, 2));
				}
			} else if (5 == token.length()) {
				// Assumes the form xx-YY or xx_YY. The character at index 2 is skipped, so "fr-CA"
				// gives language fr and country CA.
				theLocale = new Locale(token.substring(0, 2), token.substring(3, 5));
			} else if (5 < token.length()) { // Must be at least xx-XX to be
												// valid.
				final int indexFirstDash = (token.length() > 6) ? token.indexOf('-') : -1;
				final int indexSecondDash = (0 < indexFirstDash) ? token.indexOf('-', indexFirstDash + 1) : -1;
				if ((0 < indexFirstDash) && (indexFirstDash < indexSecondDash)) {
					theLocale = getLocaleFromToken(token.substring(0, 2) + "-" + token.substring(indexSecondDash + 1));
				} else {
					theLocale = getLocaleFromToken(token.substring(0, 5));
				}
			}
		}
		return theLocale;
	}

	/**
	 * Check if a given locale should be displayed as right-to-left text.
	 * 
	 * @param locale
	 * @return boolean Returns true if locale is not null and is right to left
	 */
	public static boolean isLocaleRightToLeft(Locale locale) {
		// The only two supported languages using a right-to-left text method
		// are Arabic and Hebrew:
		if (null == locale) {
			return false;
		}
		return (ARABIC.equals(locale) || HEBREW.equals(locale));
	}

	/**
	 * The cached default locale, or null if it has not been determined yet
	 */
	private static Locale defaultLocale = null;

	/**
	 * Determine the default Locale for the NTS installation
	 * 
	 * @return a supported Locale derived from the default locale of the Java
	 *         virtual machine
	 */
	public static Locale getDefault() {
		// The result is cached in a static field with no locking. clearDefault makes the next call
		// work it out again.
		if (null == defaultLocale) {
			Locale osDefault = Locale.getDefault();
			// Locale.toString uses an underscore, as in "fr_CA". getLocaleFromToken handles that
			// because it ignores the separator character.
			defaultLocale = SyncLocale.getLocaleFromString(osDefault.toString());

			if (null == defaultLocale) {
				defaultLocale = SyncLocale.getLocaleFromString(osDefault.getLanguage());
				if (null == defaultLocale) {
					defaultLocale = Locale.ENGLISH;
				}
			}
		}
		return defaultLocale;
	}

	/**
	 * Clear the default Locale for the NTS installation to force re-evaluation
	 */
	public static void clearDefault() {
		defaultLocale = null;
	}

}
