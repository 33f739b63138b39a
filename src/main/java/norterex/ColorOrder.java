/*
 * Every ordering goes through compare, and ORDER and comparator expose it as the same comparator.
 * orient flips a result for descending sorts. Strings go to compareNatural, which walks both
 * strings together. Digit runs are measured with digitsEnd and compared as numbers after
 * stripZeros, and other characters are compared ignoring case.
 */
package norterex;

import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

/**
 * Null-safe natural ordering: null sorts first, and strings compare runs of digits by their
 * numeric value, so "v1.9" sorts before "v1.10".
 */
public final class ColorOrder {
    public static final Comparator<String> ORDER = ColorOrder::compare;
    public static final Comparator<String> comparator = ORDER;

    public static int compare(@Nullable Object a, @Nullable Object b) {
        if (a == null || b == null) {
            // A null sorts before any non-null value, and two nulls are equal.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof String s1 && b instanceof String s2) {
            return compareNatural(s1, s2);
        }
        // Non-string values compare naturally only when b is an instance of a's class. Any other
        // mix counts as equal.
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return 0;
    }

    public static int orient(int compare, boolean reverse) {
        return reverse ? -compare : compare;
    }

    private static int compareNatural(String s1, String s2) {
        int i = 0;
        int j = 0;
        while (i < s1.length() && j < s2.length()) {
            char c1 = s1.charAt(i);
            char c2 = s2.charAt(j);
            if (Character.isDigit(c1) && Character.isDigit(c2)) {
                int end1 = digitsEnd(s1, i);
                int end2 = digitsEnd(s2, j);
                String n1 = stripZeros(s1.substring(i, end1));
                String n2 = stripZeros(s2.substring(j, end2));
                // A longer stripped number is larger, and equal lengths compare digit by digit.
                // For example, "0010" strips to "10", which has length 2, so it sorts after "9".
                int result = n1.length() != n2.length() ? Integer.compare(n1.length(), n2.length()) : n1.compareTo(n2);
                if (result != 0) {
                    return result;
                }
                i = end1;
                j = end2;
            } else {
                int result = Character.compare(Character.toLowerCase(c1), Character.toLowerCase(c2));
                if (result != 0) {
                    return result;
                }
                i++;
                j++;
            }
        }
        // When one string runs out, the one with fewer characters left sorts first, so "ab"
        // precedes "abc". A remaining tie falls back to case-sensitive compareTo, so "a01" and
        // "a1" differ: "a01" sorts first because '0' < '1'.
        int result = Integer.compare(s1.length() - i, s2.length() - j);
        return result != 0 ? result : s1.compareTo(s2);
    }

    private static int digitsEnd(String s, int start) {
        int end = start;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end;
    }

    private static String stripZeros(String digits) {
        int start = 0;
        // The loop stops one short of the end, so an all-zero run such as "000" keeps one digit
        // and becomes "0".
        while (start < digits.length() - 1 && digits.charAt(start) == '0') {
            start++;
        }
        return digits.substring(start);
    }

    private ColorOrder() {
    }
}
