/*
 * Works out the person column's text for one log row. The config picks the person shown (author or
 * committer). With only-if-changed on, the row above is compared so that repeats go blank. The
 * author style then turns the name into initials, a short form, the full name or the name with
 * email.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The log's person column: the author or committer the config picks, in its style, optionally only where it changes. */
final class CommitPersonColumn extends LogColumn {
    @NotNull private final LogColumnConfig config;

    CommitPersonColumn(@NotNull LogColumnConfig config) {
        super("Author", 140);
        this.config = config;
    }

    void setAuthorVisible(boolean visible) {
        setVisible(visible);
    }

    @NotNull
    @Override
    public String getText(@NotNull CommitView row, @Nullable CommitView previous) {
        final CommandArgs person = config.selectDisplayedUser(row);
        if (person == null) {
            return "";
        }
        // A row goes blank only when both name and email equal the row above; the first row has no
        // previous row, so it always shows.
        if (config.isOnlyIfChanged() && previous != null) {
            final CommandArgs above = config.selectDisplayedUser(previous);
            if (above != null && java.util.Objects.equals(above.getName(), person.getName())
                && java.util.Objects.equals(above.getEmail(), person.getEmail())) {
                return "";
            }
        }
        // Falls back to the email when the name is missing, so initials or the short form are then
        // made from the email.
        final String name = person.getName() != null ? person.getName() : person.getEmail() != null ? person.getEmail() : "";
        return switch (config.getAuthorStyle()) {
            case avatar -> initials(name);
            case compact -> abbreviated(name);
            case full -> name;
            // The email is appended only when name and email both exist; otherwise name already
            // holds whichever of the two is present.
            case withEmail -> person.getEmail() != null && person.getName() != null ? name + " <" + person.getEmail() + ">" : name;
        };
    }

    /** "Jane Q. Doe" → "JD", as an avatar shows a person. */
    @NotNull
    private static String initials(@NotNull String name) {
        // Trimming first keeps leading spaces from making an empty first word: "  Ada Byron King "
        // gives "AK", and a one-word name gives a single letter.
        final String[] words = name.trim().split("\\s+");
        // A blank name splits into one empty word, which this check catches.
        if (words.length == 0 || words[0].isEmpty()) {
            return "";
        }
        final StringBuilder initials = new StringBuilder();
        initials.appendCodePoint(Character.toUpperCase(words[0].codePointAt(0)));
        if (words.length > 1) {
            initials.appendCodePoint(Character.toUpperCase(words[words.length - 1].codePointAt(0)));
        }
        return initials.toString();
    }

    /** "Jane Q. Doe" → "Jane D." */
    @NotNull
    private static String abbreviated(@NotNull String name) {
        final String[] words = name.trim().split("\\s+");
        // A one-word name is returned trimmed and unchanged, e.g. "Ada" stays "Ada".
        if (words.length < 2) {
            return name.trim();
        }
        return words[0] + " " + new StringBuilder().appendCodePoint(words[words.length - 1].codePointAt(0)) + ".";
    }
}
