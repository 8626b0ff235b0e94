/*
 * Normalizes phone numbers to bare digits that start with a country code, and turns such numbers
 * back into a readable local or plus-prefixed form. The shorter overloads fill in the defaults
 * "46", "0" and "00", and null arguments get the same values.
 */
package se.obvonia.util;

import java.util.regex.Pattern;

public class PhoneNumberUtils {
	protected static final Pattern NUMBER_PATTERN = Pattern
			.compile("[^0-9]");

	protected static final Pattern DIG_PATTERN = Pattern
	.compile("[^0-9]");

	private PhoneNumberUtils() {		
	}

	public static String filterNumber(String number) {
		return filterNumber(number, "46");
	}
	
	public static String filterNumber(String number, String prefixCountryCode) {
		return filterNumber(number, prefixCountryCode, "0", "00");
	}

	public static String filterNumber(String number, String prefixCountryCode,
			String prefixTypeToRemove, String prefixInternational) {
		if (prefixCountryCode == null) {
			prefixCountryCode = "46";
		}

		if (prefixTypeToRemove == null) {
			prefixTypeToRemove = "0";
		}

		if (prefixInternational == null) {
			prefixInternational = "00";
		}

		boolean isInternational = false;
		number = number.trim();

		String newNumber = NUMBER_PATTERN.matcher(number).replaceAll("");
		
		int len = number.length();
		// The '+' is looked for in the trimmed text because the digit filter above has already
		// removed it from newNumber.
		if (len >= 1 && number.charAt(0) == '+') {
			isInternational = true;
		}

		if (newNumber.startsWith(prefixInternational)) {
			newNumber = newNumber.substring(prefixInternational.length());
			isInternational = true;
		}

		// With the defaults, "070-123 45" filters to "07012345"; because it starts with "0", it
		// drops its first character and becomes "467012345". "0046..." only loses "00". Exactly
		// one character is removed whatever the length of prefixTypeToRemove. An empty
		// prefixTypeToRemove instead prepends the country code to any number that is not
		// international.
		if (prefixTypeToRemove.length() == 0 && !isInternational) {
			newNumber = prefixCountryCode + newNumber;
		} else if (prefixTypeToRemove.length() > 0) {
			if (newNumber.startsWith(prefixTypeToRemove)) {
				newNumber = prefixCountryCode
						+ newNumber.substring(1);
			}
		}

		return newNumber;
	}

	public static boolean isValidLength(String number) {
		return isValidLength(number, 0);
	}

	public static boolean isValidLength(String number, int minNrOfDigits) {
		// Zero selects the default of 10. The check counts every character, not only digits.
		if (minNrOfDigits == 0) {
			minNrOfDigits = 10;
		}

		if (number.length() >= minNrOfDigits) {
			return true;
		} else {
			return false;
		}
	}

	public static String getNiceNumber(String number) {
		return getNiceNumber(number, "46");
	}

	public static String getNiceNumber(String number, String natPrefix) {
		return getNiceNumber(number, natPrefix, "0");
	}

	public static String getNiceNumber(String number, String natPrefix,
			String cityPrefix) {
		if (natPrefix == null) {
			natPrefix = "46";
		}

		if (cityPrefix == null) {
			cityPrefix = "0";
		}

		// Reverses filterNumber for the home country: "46701234" becomes "0701234". Any other
		// number starting with a digit gets a leading "+", and an empty string is returned
		// unchanged.
		if (number.startsWith(natPrefix)) {
			number = cityPrefix + number.substring(natPrefix.length());
		} else {
			int len = number.length();
			if (len >= 1) {
				char firstChar = number.charAt(0);

				if (Character.isDigit(firstChar)) {
					number = "+" + number;
				}
			}
		}

		return number;
	}
}
