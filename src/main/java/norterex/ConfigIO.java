/*
 * Reads and writes a small subset of YAML. parse flattens the text into Line records holding the
 * row number, the indent and the stripped text, and drops blank, comment and "---" rows. A Parser
 * then walks those lines with a cursor, and parseMap and parseList recurse by indentation into
 * nodes and lists. writeNode does the reverse: it indents two spaces per level and puts a list
 * item's first key on its "- " line. writeFile writes a temporary file and moves it over the
 * target.
 */
package norterex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes the settings files (tools.yml, ai.yml, repositories.yml): a settings node as block-style YAML.
 * Nodes are maps, lists hold nodes, values are strings (double-quoted), booleans and whole numbers.
 */
public final class ConfigIO {
    private ConfigIO() {
    }

    /** The node the file holds; an error if it can't be read or is no settings file. */
    @NotNull
    public static AgentEnvironment readFile(@NotNull Path file) throws IOException {
        // Read as UTF-8. Any parse problem becomes an IOException whose message starts with the
        // row number.
        return parse(Files.readString(file, StandardCharsets.UTF_8));
    }

    /** Writes the node to the file, replacing it as a whole. */
    public static void writeFile(@NotNull AgentEnvironment node, @NotNull Path file) {
        writeFile(node, file, ConfigFormat.YAML);
    }

    /**
     * The whole text is built in memory before the disk is touched, so a failure while rendering
     * leaves the file as it was.
     */
    static void writeFile(@NotNull AgentEnvironment node, @NotNull Path file, @NotNull ConfigFormat format) {
        final StringBuilder text = new StringBuilder();
        switch (format) {
            case YAML -> writeNode(node, 0, text);
        }
        try {
            final Path dir = file.toAbsolutePath().getParent();
            Files.createDirectories(dir);
            // The temporary file sits in the target's directory, so the move stays on one file
            // system, where ATOMIC_MOVE can succeed.
            final Path temp = Files.createTempFile(dir, file.getFileName().toString(), ".tmp");
            try {
                Files.writeString(temp, text, StandardCharsets.UTF_8);
                // With ATOMIC_MOVE, a file system that cannot move atomically makes the move
                // throw, and the target keeps its old content.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException | RuntimeException e) {
                try {
                    // A failed write or move removes the temporary file; if removing it also
                    // fails, that failure is attached to the first error instead of replacing it.
                    Files.deleteIfExists(temp);
                } catch (IOException suppressed) {
                    e.addSuppressed(suppressed);
                }
                throw e;
            }
        } catch (IOException e) {
            // Callers get an unchecked exception; ConfigFileBase.save catches and logs it.
            throw new UncheckedIOException("Could not write " + file, e);
        }
    }

    // writing

    private static void writeNode(@NotNull AgentEnvironment node, int indent, @NotNull StringBuilder out) {
        // first marks the node's first key, which may follow a "- " already written on the current
        // line.
        boolean first = true;
        for (Map.Entry<String, Object> entry : node.toMap().entrySet()) {
            // the first key of a list item stands on the item's "- " line
            if (!(first && indent > 0 && out.length() > 0 && out.charAt(out.length() - 1) == ' ')) {
                // Example: an item {a: 1, b: 2} in the list of key k at indent 0 writes "k:", then
                // "  - a: 1", then "    b: 2". Only the first key skips its indent.
                out.append(" ".repeat(indent));
            }
            first = false;
            out.append(key(entry.getKey())).append(':');
            final Object value = entry.getValue();
            if (value instanceof AgentEnvironment child) {
                // Empty maps and lists are written inline as {} and [], so parse reads them back
                // as an empty child or list, not as a key without a value.
                if (child.toMap().isEmpty()) {
                    out.append(" {}\n");
                } else {
                    out.append('\n');
                    writeNode(child, indent + 2, out);
                }
            } else if (value instanceof ConfigList list) {
                if (list.isEmpty()) {
                    out.append(" []\n");
                } else {
                    out.append('\n');
                    for (AgentEnvironment item : list.getItems()) {
                        out.append(" ".repeat(indent + 2)).append("- ");
                        if (item.toMap().isEmpty()) {
                            out.append("{}\n");
                        } else {
                            writeNode(item, indent + 4, out);
                        }
                    }
                }
            } else if (value instanceof String text) {
                // Strings are always quoted, so a string such as "true" or "12" reads back as a
                // string, not as a boolean or a number.
                out.append(' ').append(JsonUtils.quote(text)).append('\n');
            } else {
                // Booleans and numbers are written through their toString.
                out.append(' ').append(value).append('\n');
            }
        }
    }

    @NotNull
    private static String key(@NotNull String key) {
        // Keys made only of letters, digits, '_', '.' and '-' stay bare; any other key, such as
        // one with a space or a colon, is quoted.
        return key.matches("[A-Za-z0-9_.\\-]+") ? key : JsonUtils.quote(key);
    }

    // reading

    private record Line(int number, int indent, @NotNull String text) {
    }

    /**
     * Cursor over the prepared lines: pos is the next unread line, and parseMap and parseList
     * advance it as they consume lines.
     */
    private static final class Parser {
        private final List<Line> lines;
        private int pos;

        Parser(@NotNull List<Line> lines) {
            this.lines = lines;
        }

        @Nullable
        Line peek() {
            // null marks the end of the input.
            return pos < lines.size() ? lines.get(pos) : null;
        }

        @NotNull
        AgentEnvironment parseMap(int indent, @NotNull AgentEnvironment node) throws IOException {
            // Reads keys at exactly this indent. It stops at a list item or at a shallower line,
            // which belongs to an enclosing map.
            for (Line line = peek(); line != null && line.indent() == indent && !isItem(line.text()); line = peek()) {
                pos++;
                final int colon = keyEnd(line);
                // A quoted key has its escapes decoded.
                final String key = unquoteKey(line.text().substring(0, colon).trim(), line);
                final String rest = stripComment(line.text().substring(colon + 1)).trim();
                // An empty value opens a block. Following items at the same or a deeper indent
                // form a list, and deeper keys form a child map, so "tools:" followed by "- name:
                // x" at the same indent still gives a list.
                if (rest.isEmpty()) {
                    final Line next = peek();
                    if (next != null && isItem(next.text()) && next.indent() >= indent) {
                        parseList(next.indent(), node.getOrCreateList(key));
                    } else if (next != null && next.indent() > indent) {
                        parseMap(next.indent(), node.getOrCreateChild(key));
                    }
                    // a key without a value holds none
                } else if (rest.equals("{}")) {
                    node.getOrCreateChild(key);
                } else if (rest.equals("[]")) {
                    node.getOrCreateList(key);
                } else {
                    setScalar(node, key, rest, line);
                }
            }
            // A line that is deeper than this map but was not consumed is an error rather than
            // being dropped. Example: "a: 1" followed by "  b: 2".
            final Line line = peek();
            if (line != null && line.indent() > indent) {
                throw error(line, "unexpected indentation");
            }
            return node;
        }

        void parseList(int indent, @NotNull ConfigList list) throws IOException {
            // Reads items at exactly this indent; a line that is not an item, or sits at another
            // indent, ends the list.
            for (Line line = peek(); line != null && line.indent() == indent && isItem(line.text()); line = peek()) {
                // Drops the leading '-'; isItem guarantees that it stands alone or is followed by
                // a space.
                final String rest = line.text().substring(1);
                final String content = rest.strip();
                final AgentEnvironment item = list.add();
                // A bare "-" takes its map from the deeper lines after it; with none, the item
                // stays empty.
                if (content.isEmpty()) {
                    pos++;
                    final Line next = peek();
                    if (next != null && next.indent() > indent) {
                        parseMap(next.indent(), item);
                    }
                } else if (!content.equals("{}")) {
                    // the item's first key stands on its "- " line: read that line as if it were the key's own
                    final int column = indent + 1 + (rest.length() - rest.stripLeading().length());
                    // Example: "- name: x" at indent 2 gives column 2+1+1 = 4. The cursor line is
                    // replaced in place by "name: x" at indent 4 without advancing pos, so
                    // parseMap reads it and the following keys at indent 4 as the item's map. A
                    // scalar item such as "- foo" has no key, so keyEnd rejects it.
                    lines.set(pos, new Line(line.number(), column, content));
                    parseMap(column, item);
                } else {
                    // "- {}" is an empty item, so only its line is consumed.
                    pos++;
                }
            }
        }

        private void setScalar(@NotNull AgentEnvironment node, @NotNull String key, @NotNull String text, @NotNull Line line) throws IOException {
            // Double-quoted text is unescaped and must end at its closing quote.
            if (text.startsWith("\"")) {
                node.setString(key, unescape(text, line));
            } else if (text.startsWith("'")) {
                // Single quotes take no escapes; a doubled '' stands for one quote, so 'it''s'
                // gives it's.
                if (text.length() < 2 || !text.endsWith("'")) {
                    throw error(line, "missing closing quote");
                }
                node.setString(key, text.substring(1, text.length() - 1).replace("''", "'"));
            } else if (text.equals("true") || text.equals("false")) {
                node.setBoolean(key, Boolean.parseBoolean(text));
            } else if (text.matches("-?[0-9]+")) {
                // Optionally negative digits are read as a long; a number too large for a long,
                // such as 99999999999999999999, stays a string.
                try {
                    node.setLong(key, Long.parseLong(text));
                } catch (NumberFormatException e) {
                    node.setString(key, text);
                }
            } else if (!text.equals("null") && !text.equals("~")) {
                // Reached for bare text other than null and ~, which leave the key unset.
                node.setString(key, text);
            }
        }
    }

    @NotNull
    static AgentEnvironment parse(@NotNull String text) throws IOException {
        final List<Line> lines = new ArrayList<>();
        // The -1 limit keeps trailing empty rows so that every row is counted, and \r?\n accepts
        // both line endings.
        final String[] rows = text.split("\r?\n", -1);
        for (int i = 0; i < rows.length; i++) {
            final String row = rows[i];
            final String stripped = row.strip();
            // Skipped rows never become Lines, but later lines still carry their real row number,
            // i + 1.
            if (stripped.isEmpty() || stripped.startsWith("#") || stripped.equals("---")) {
                continue;
            }
            if (row.startsWith("\t")) {
                throw new IOException("Line " + (i + 1) + ": tabs can't indent");
            }
            // The indent is the count of leading whitespace characters, and the stored text is
            // stripped at both ends.
            lines.add(new Line(i + 1, row.length() - row.stripLeading().length(), row.strip()));
        }
        final Parser parser = new Parser(lines);
        final AgentEnvironment root = new AgentEnvironment();
        final Line first = parser.peek();
        // An empty file, or one with only comments, gives an empty node.
        if (first == null) {
            return root;
        }
        if (isItem(first.text())) {
            throw error(first, "a settings file holds keys, not a list");
        }
        // The top-level map may itself be indented, since its first line sets the indent.
        parser.parseMap(first.indent(), root);
        final Line rest = parser.peek();
        // Any line left over is an error, such as one indented less than the first key.
        if (rest != null) {
            throw error(rest, "unexpected line");
        }
        return root;
    }

    private static boolean isItem(@NotNull String text) {
        // "-5" and "-key" are not items; only "-" alone or "- " followed by text is.
        return text.equals("-") || text.startsWith("- ");
    }

    private static int keyEnd(@NotNull Line line) throws IOException {
        final String text = line.text();
        int start = 0;
        // For a quoted key the search starts after its closing quote, so colons inside the quotes
        // do not end the key.
        if (text.startsWith("\"")) {
            start = quotedEnd(text, line);
        }
        for (int i = start; i < text.length(); i++) {
            // A ':' ends the key only at the end of the text or before a space, so in "a:b: c" the
            // key is "a:b".
            if (text.charAt(i) == ':' && (i + 1 == text.length() || text.charAt(i + 1) == ' ')) {
                return i;
            }
        }
        throw error(line, "key expected");
    }

    @NotNull
    private static String unquoteKey(@NotNull String key, @NotNull Line line) throws IOException {
        return key.startsWith("\"") ? unescape(key, line) : key;
    }

    // the index after the closing quote of the string the text starts with
    private static int quotedEnd(@NotNull String text, @NotNull Line line) throws IOException {
        for (int i = 1; i < text.length(); i++) {
            final char c = text.charAt(i);
            // A backslash skips the next character, so an escaped quote does not close the string.
            if (c == '\\') {
                i++;
            } else if (c == '"') {
                return i + 1;
            }
        }
        throw error(line, "missing closing quote");
    }

    @NotNull
    private static String stripComment(@NotNull String value) {
        final String text = value.strip();
        // Quoted values are returned as they are, so a '#' inside the quotes stays part of the
        // value.
        if (text.startsWith("\"") || text.startsWith("'")) {
            return text;
        }
        // Only " #" starts a comment, so "a#b" keeps its '#'; a value that begins with '#' is all
        // comment.
        final int comment = text.indexOf(" #");
        return comment >= 0 ? text.substring(0, comment) : text.startsWith("#") ? "" : text;
    }

    @NotNull
    private static String unescape(@NotNull String text, @NotNull Line line) throws IOException {
        // The text must be exactly one quoted string, apart from trailing whitespace.
        final int end = quotedEnd(text, line);
        if (!text.substring(end).isBlank()) {
            throw error(line, "unexpected text after the string");
        }
        final StringBuilder builder = new StringBuilder();
        // Walks the characters between the two quotes.
        for (int i = 1; i < end - 1; i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                c = text.charAt(++i);
                switch (c) {
                    case 'n' -> builder.append('\n');
                    case 'r' -> builder.append('\r');
                    case 't' -> builder.append('\t');
                    case 'u' -> {
                        if (i + 4 >= end) {
                            throw error(line, "bad escape");
                        }
                        try {
                            builder.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                        } catch (NumberFormatException e) {
                            throw error(line, "bad escape");
                        }
                        i += 4;
                    }
                    // Any other escaped character stands for itself, so \" and \\ give " and \.
                    default -> builder.append(c);
                }
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    @NotNull
    private static IOException error(@NotNull Line line, @NotNull String message) {
        // The number is the row in the original text, counting skipped rows.
        return new IOException("Line " + line.number() + ": " + message);
    }
}
