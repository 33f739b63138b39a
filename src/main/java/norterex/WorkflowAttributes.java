package norterex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The text of a workflow note: a message, then after a blank line one {@code key: value} line per attribute. A value
 * that spans lines goes on in lines that start with a space.
 */
public final class WorkflowAttributes {
    private static final Pattern ATTRIBUTE = Pattern.compile("[A-Za-z0-9][A-Za-z0-9-]*: .*|[A-Za-z0-9][A-Za-z0-9-]*:");

    private final @NotNull String message;
    private final @NotNull Map<String, String> attributes;

    private WorkflowAttributes(@NotNull String message, @NotNull Map<String, String> attributes) {
        this.message = message;
        this.attributes = attributes;
    }

    /** A note with the given message and no attributes yet. */
    public static @NotNull WorkflowAttributes of(@NotNull String message) {
        return new WorkflowAttributes(message, Map.of());
    }

    public static @NotNull WorkflowAttributes parse(@NotNull String text) {
        List<String> lines = text.replace("\r\n", "\n").stripTrailing().lines().toList();
        int start = lines.size();
        while (start > 0 && !lines.get(start - 1).isEmpty()) {
            String line = lines.get(start - 1);
            if (!line.startsWith(" ") && !ATTRIBUTE.matcher(line).matches()) {
                return of(String.join("\n", lines));
            }
            start--;
        }
        if (start < lines.size() && lines.get(start).startsWith(" ")) {
            return of(String.join("\n", lines));
        }
        Map<String, String> attributes = new LinkedHashMap<>();
        String key = null;
        for (String line : lines.subList(start, lines.size())) {
            if (line.startsWith(" ")) {
                attributes.merge(key, line.substring(1), (value, more) -> value + "\n" + more);
            } else {
                int colon = line.indexOf(':');
                key = line.substring(0, colon);
                attributes.put(key, line.substring(Math.min(colon + 2, line.length())));
            }
        }
        String message = String.join("\n", lines.subList(0, Math.max(0, start - 1)));
        return new WorkflowAttributes(message, attributes);
    }

    public @NotNull String getMessage() {
        return message;
    }

    public @Nullable String get(@NotNull String key) {
        return attributes.get(key);
    }

    /** Whether the note is shown; one marked invisible ({@code visible: false}) only when all notes are asked for. */
    public boolean isRelevant() {
        return !"false".equals(attributes.get("visible"));
    }

    /** These attributes with the given value, or without the key if the value is null. */
    public @NotNull WorkflowAttributes with(@NotNull String key, @Nullable String value) {
        Map<String, String> changed = new LinkedHashMap<>(attributes);
        if (value == null) {
            changed.remove(key);
        } else {
            changed.put(key, value);
        }
        return new WorkflowAttributes(message, changed);
    }

    /** These attributes with another message. */
    public @NotNull WorkflowAttributes withMessage(@NotNull String message) {
        return new WorkflowAttributes(message, attributes);
    }

    public @NotNull WorkflowAttributes withType(@NotNull String type) {
        return with("type", type);
    }

    public @NotNull String toText() {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            lines.add(attribute.getKey() + ": " + attribute.getValue().replace("\n", "\n "));
        }
        String block = String.join("\n", lines);
        if (block.isEmpty()) {
            return message + "\n";
        }
        return message.isEmpty() ? block + "\n" : message + "\n\n" + block + "\n";
    }
}
