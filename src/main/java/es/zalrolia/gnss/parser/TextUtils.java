package es.zalrolia.gnss.parser;

import java.util.Locale;

/**
 * Basic statements to replace critical areas of the Android framework
 */
public class TextUtils {

	/**
	 * Check if a string is null or has length equals to 0.
	 * 
	 * @param string the string to check
	 * @return true if the string is null or 0-length
	 */
	public static boolean isEmpty(String string) {
		return string == null || string.length() == 0;
	}
	
	public static String formatGPSCoordinate(Double coord, boolean isLatitude) {
		if (coord == null)
			return "--";

		// The char is widened to int and then printed with %c.
		int dir = isLatitude ? (coord < 0) ? 'S' : 'N' : (coord < 0) ? 'W' : 'E';

		coord = Math.abs(coord);

		double degrees = Math.floor(coord);

		// Example: 40.5 gives degrees 40 and minutes 30.000.
		double minutes = Math.abs((coord - degrees) * 60);

		return String.format(Locale.US, "%c %02d\u00ba %06.3f\'", dir, (int) degrees, minutes);
	}

}
