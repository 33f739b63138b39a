package norterex;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** String helpers. */
public final class Strings {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s<>]+@[^@\\s<>]+\\.[^@\\s<>.]+");

    private Strings() {
    }

    /** A hidden string of the program; it is used as given. */
    @NotNull
    public static String decode(@NotNull String text) {
        return text;
    }

    /** Encodes {@code text} for a URL query or form value (UTF-8). */
    @NotNull
    public static String encode(@NotNull String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    public static boolean containsChar(@NotNull String text, char c) {
        return text.indexOf(c) >= 0;
    }

    public static boolean contains(@NotNull String text, char c) {
        return containsChar(text, c);
    }

    /** The index of the first character of the text that is one of the given characters, or -1. */
    public static int indexOfAny(@NotNull String text, @NotNull String chars) {
        for (int i = 0; i < text.length(); i++) {
            if (chars.indexOf(text.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

    public static int countChar(@NotNull CharSequence text, char c) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    public static int count(@NotNull String text, char c) {
        return countChar(text, c);
    }

    /** The number of line separators {@code separator} in {@code text}, i.e. the index of its last line. */
    public static int countLines(@NotNull CharSequence text, char separator) {
        return countChar(text, separator);
    }

    public static boolean endsWithSlash(@NotNull String text) {
        return text.endsWith("/");
    }

    public static boolean isEmpty(@Nullable String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNullOrEmpty(@Nullable String text) {
        return isEmpty(text);
    }

    public static boolean isNotEmpty(@Nullable String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(@Nullable String text) {
        return text == null || text.isBlank();
    }

    @Nullable
    public static String emptyToNull(@Nullable String text) {
        return isEmpty(text) ? null : text;
    }

    @Nullable
    public static String nullIfBlank(@Nullable String text) {
        return isBlank(text) ? null : text;
    }

    @Nullable
    public static String defaultIfBlank(@Nullable String text) {
        return nullIfBlank(text);
    }

    @Nullable
    public static String trimToNull(@Nullable String text) {
        return text == null ? null : emptyToNull(text.trim());
    }

    @NotNull
    public static String nullToEmpty(@Nullable String text) {
        return text == null ? "" : text;
    }

    @NotNull
    public static String orEmpty(@Nullable String text) {
        return nullToEmpty(text);
    }

    @NotNull
    public static String emptyIfNull(@Nullable String text) {
        return nullToEmpty(text);
    }

    /**
     * Splits {@code text} at every character found in {@code delimiters}; empty parts are kept only if
     * {@code keepEmpty}.
     */
    @NotNull
    public static List<String> split(@NotNull String text, @NotNull String delimiters, boolean keepEmpty) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || delimiters.indexOf(text.charAt(i)) >= 0) {
                if (keepEmpty || i > start) {
                    parts.add(text.substring(start, i));
                }
                start = i + 1;
            }
        }
        return parts;
    }

    /** Removes {@code c} from both ends of {@code text}. */
    @NotNull
    public static String stripChar(@NotNull String text, char c) {
        int start = 0;
        int end = text.length();
        while (start < end && text.charAt(start) == c) {
            start++;
        }
        while (end > start && text.charAt(end - 1) == c) {
            end--;
        }
        return text.substring(start, end);
    }

    @NotNull
    public static String stripTrailing(@NotNull String text, char c) {
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == c) {
            end--;
        }
        return text.substring(0, end);
    }

    /** Removes the characters of {@code leadingChars} from the start and those of {@code trailingChars} from the end. */
    @NotNull
    public static String trimChars(@NotNull String text, @NotNull String leadingChars, @NotNull String trailingChars) {
        int start = 0;
        int end = text.length();
        while (start < end && leadingChars.indexOf(text.charAt(start)) >= 0) {
            start++;
        }
        while (end > start && trailingChars.indexOf(text.charAt(end - 1)) >= 0) {
            end--;
        }
        return text.substring(start, end);
    }

    /** Removes the characters of {@code chars} from the start if {@code leading} and from the end if {@code trailing}. */
    @NotNull
    public static String trimChars(@NotNull String text, @NotNull String chars, boolean leading, boolean trailing) {
        return trimChars(text, leading ? chars : "", trailing ? chars : "");
    }

    /** {@code null} stays {@code null}. */
    public static String trim(@Nullable String text, @NotNull String chars, boolean leading, boolean trailing) {
        return text != null ? trimChars(text, chars, leading, trailing) : null;
    }

    /** {@code null} stays {@code null}. */
    public static String strip(@Nullable String text, @NotNull String chars, boolean leading, boolean trailing) {
        return text != null ? trimChars(text, chars, leading, trailing) : null;
    }

    @NotNull
    public static String stripChars(@NotNull String text, @NotNull String chars, boolean leading, boolean trailing) {
        return trimChars(text, chars, leading, trailing);
    }

    /** Removes one pair of double quotes around {@code text}. */
    @Nullable
    public static String unquote(@Nullable String text) {
        if (text != null && text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

    /** The text between the first {@code open} and the next {@code close}, or null. */
    @Nullable
    public static String substringBetween(@NotNull String text, @NotNull String open, @NotNull String close) {
        int start = text.indexOf(open);
        if (start < 0) {
            return null;
        }
        start += open.length();
        int end = text.indexOf(close, start);
        return end < 0 ? null : text.substring(start, end);
    }

    /** Replaces every occurrence of {@code target} (taken literally). */
    @NotNull
    public static String replaceAll(@NotNull String text, @NotNull String target, @NotNull String replacement) {
        return text.replace(target, replacement);
    }

    /** Appends {@code c} to {@code text} up to {@code width} characters. */
    @NotNull
    public static String pad(@NotNull String text, int width, char c) {
        StringBuilder builder = new StringBuilder(text);
        while (builder.length() < width) {
            builder.append(c);
        }
        return builder.toString();
    }

    /** The characters {@code start} to {@code end} of {@code text}, filled up with spaces where it is shorter. */
    @NotNull
    public static String paddedSubstring(@NotNull String text, int start, int end) {
        String part = text.substring(Math.min(start, text.length()), Math.min(end, text.length()));
        return pad(part, end - start, ' ');
    }

    /** The characters {@code start} to {@code end} of {@code text}, as far as it reaches. */
    @NotNull
    public static String truncate(@NotNull String text, int start, int end) {
        return text.substring(Math.min(start, text.length()), Math.min(end, text.length()));
    }

    @NotNull
    public static String truncate(@NotNull String text, int maxLength) {
        return truncate(text, 0, maxLength);
    }

    /** Cuts {@code text} in place to {@code maxLength} characters, ending with {@code ellipsis} if it was cut. */
    public static void truncate(@NotNull StringBuilder text, int maxLength, @NotNull String ellipsis) {
        if (text.length() > maxLength) {
            text.setLength(Math.max(0, maxLength - ellipsis.length()));
            text.append(ellipsis);
        }
    }

    /** Cuts {@code text} to {@code maxLength} characters, keeping its end. */
    @NotNull
    public static String shorten(@NotNull String text, int maxLength) {
        if (text.length() <= maxLength) {
            return text;
        }
        return "..." + text.substring(text.length() - Math.max(0, maxLength - 3));
    }

    public static int commonPrefixLength(@NotNull CharSequence a, @NotNull CharSequence b) {
        int max = Math.min(a.length(), b.length());
        int i = 0;
        while (i < max && a.charAt(i) == b.charAt(i)) {
            i++;
        }
        return i;
    }

    public static int commonSuffixLength(@NotNull CharSequence a, @NotNull CharSequence b) {
        int max = Math.min(a.length(), b.length());
        int i = 0;
        while (i < max && a.charAt(a.length() - 1 - i) == b.charAt(b.length() - 1 - i)) {
            i++;
        }
        return i;
    }

    /** Whether a surrogate pair starts at {@code index}. */
    public static boolean isSurrogateAt(@NotNull CharSequence text, int index) {
        return index >= 0 && index + 1 < text.length()
               && Character.isHighSurrogate(text.charAt(index)) && Character.isLowSurrogate(text.charAt(index + 1));
    }

    /** Unicode canonical composition (NFC). */
    @NotNull
    public static String normalize(@NotNull String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFC);
    }

    public static boolean isValidEmail(@Nullable String text) {
        return text != null && EMAIL.matcher(text).matches();
    }

    /** Shows control characters as their Unicode control pictures. */
    @Nullable
    public static String toVisible(@Nullable String text) {
        if (text == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            builder.append(c < 0x20 ? (char) (0x2400 + c) : c == 0x7f ? '\u2421' : c);
        }
        return builder.toString();
    }

    /** {@code text} with every character that may not appear in a settings key replaced by '_'. */
    @NotNull
    public static String toKey(@NotNull String text) {
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            builder.append(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' ? c : '_');
        }
        return builder.toString();
    }

    /** {@code text} as a capitalised camel-case identifier part: "commit message" becomes "CommitMessage". */
    @NotNull
    public static String toIdentifier(@NotNull String text) {
        StringBuilder builder = new StringBuilder(text.length());
        boolean upper = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                builder.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            } else {
                upper = true;
            }
        }
        return builder.toString();
    }

    /** {@code value} as {@code digits} lower-case hex digits. */
    @NotNull
    public static String toHex(int value, int digits) {
        StringBuilder builder = new StringBuilder(Integer.toHexString(value));
        while (builder.length() < digits) {
            builder.insert(0, '0');
        }
        return builder.length() > digits ? builder.substring(builder.length() - digits) : builder.toString();
    }

    @NotNull
    public static String toHex(@NotNull byte[] bytes, boolean upperCase) {
        return toHex(bytes, upperCase, "");
    }

    /** Two hex digits a byte, with {@code separator} between bytes. */
    @NotNull
    public static String toHex(@NotNull byte[] bytes, boolean upperCase, @NotNull String separator) {
        String digits = upperCase ? "0123456789ABCDEF" : "0123456789abcdef";
        StringBuilder builder = new StringBuilder(bytes.length * (2 + separator.length()));
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(digits.charAt((bytes[i] >> 4) & 0xf)).append(digits.charAt(bytes[i] & 0xf));
        }
        return builder.toString();
    }

    /** Appends {@code bytes} as space-separated hex pairs. */
    @NotNull
    public static StringBuilder appendBytes(@NotNull byte[] bytes, @NotNull StringBuilder builder) {
        return builder.append(toHex(bytes, false, " "));
    }
}
