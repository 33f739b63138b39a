/*
 * Turns every CR, CRLF, NEL, LINE SEPARATOR and PARAGRAPH SEPARATOR break into \n, then splits
 * text into lines or joins lines with \n.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class LineText {
  public static @NotNull String normalizeLineEndings(@NotNull String text) {
    // Allocated only at the first break, with the prefix copied; text without breaks reaches
    // Strings.normalize unchanged.
    StringBuilder builder = null;
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (isLineBreak(ch)) {
        if (builder == null) {
          builder = new StringBuilder(text.length());
          builder.append(text, 0, i);
        }
        // CRLF becomes one \n by skipping the \n, so "a\r\nb\rc" yields "a\nb\nc".
        if (ch == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
          i++;
        }
        builder.append('\n');
      } else if (builder != null) {
        builder.append(ch);
      }
    }
    return Strings.normalize(builder != null ? builder.toString() : text);
  }

  public static @NotNull List<String> splitLines(@NotNull String text) {
    String normalized = normalizeLineEndings(text).stripTrailing();
    // Trailing whitespace goes first and limit -1 keeps inner empty lines, so "a\n\nb\n" gives [a,
    // , b].
    return normalized.isEmpty() ? List.of() : List.of(normalized.split("\\n", -1));
  }

  public static @NotNull String joinLines(@NotNull List<@NotNull String> lines) {
    return String.join("\n", lines);
  }

  private static boolean isLineBreak(char ch) {
    return switch (ch) {
      case '\r', '\u0085', '\u2028', '\u2029' -> true;
      default -> false;
    };
  }
}
