/*
 * Joins three strings in order using plain string concatenation.
 */
package util;

/** Plain string helpers. */
public final class TextUtil {
    private TextUtil() {
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }
}
