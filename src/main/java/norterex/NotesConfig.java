/*
 * Holds the configured note definitions keyed by ref, in configuration order. load builds one
 * definition (ref, message regex, colour) from each subsection of the "norterex-notes" section.
 * When there are none, it falls back to a single "Notes" definition for the default ref if that
 * ref exists, and otherwise returns EMPTY. Visibility flags are computed once in the constructor.
 * merge combines two configs, and the first one wins on a shared ref.
 */
package norterex;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.SequencedMap;
import java.util.SequencedSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NotesConfig implements Iterable<NoteDefinition> {
    public static final NotesConfig EMPTY = new NotesConfig(new LinkedHashMap<>());
    @NotNull
    private final SequencedMap<RelativePath, NoteDefinition> notesByRef;
    private final boolean hasVisible;
    private final boolean hasHidden;

    public static NotesConfig load(@NotNull Repository config, @NotNull RefStore refStore) throws AiConfigException {
        SequencedSet<String> notesConfigs = config.getSubsections("norterex-notes");
        // With no configured subsections, notes are shown only when the default notes ref is
        // present in the ref store.
        if (notesConfigs.isEmpty()) {
            if (refStore.findRef(NotesRefNames.toRefName(NoteDefinition.DEFAULT_REF)) != null) {
                SequencedMap<RelativePath, NoteDefinition> byRef = new LinkedHashMap<>();
                byRef.put(
                        NoteDefinition.DEFAULT_REF,
                        new NoteDefinition("Notes", NoteDefinition.DEFAULT_REF, null, null)
                );
                return new NotesConfig(byRef);
            } else {
                return EMPTY;
            }
        } else {
            SequencedMap<RelativePath, NoteDefinition> map = new LinkedHashMap<>();

            for (String id : notesConfigs) {
                // Without a "ref" key the subsection id serves as the ref, so a subsection
                // "review" with no ref reads notes from "review".
                RelativePath ref = readRef("norterex-notes", id, "ref", id, config);
                String pattern = config.getString("norterex-notes", id, "graphMessageRegex");
                Integer color = parseColor(config.getString("norterex-notes", id, "color"));
                // The regex is compiled here, so a malformed "graphMessageRegex" makes load throw
                // a PatternSyntaxException.
                Pattern compiledPattern = pattern != null ? Pattern.compile(pattern) : null;
                // If two subsections name the same ref, the later definition replaces the earlier
                // one, but the key keeps its first position in the map.
                map.put(ref, new NoteDefinition(id, ref, compiledPattern, color));
            }

            return new NotesConfig(map);
        }
    }

    @Nullable
    public static Integer parseColor(@Nullable String value) throws AiConfigException {
        try {
            // The value is read as hexadecimal, and intValue keeps only the low 32 bits: "ff0000"
            // gives 16711680, and "1ffffffff" gives -1. Text that is not hex is rethrown as a
            // configuration error.
            return value != null ? new BigInteger(value, 16).intValue() : null;
        } catch (NumberFormatException e) {
            throw new AiConfigException(e);
        }
    }

    @Nullable
    @Contract("_, _, _, !null, _ -> !null")
    public static RelativePath readRef(
            @NotNull String section,
            @NotNull String subsection,
            @NotNull String name,
            @Nullable String defaultValue,
            @NotNull Repository config
    ) {
        String uri = config.getString(section, subsection, name);
        // Removing the prefix makes "refs/notes/review" and "review" produce the same path.
        if (uri != null && uri.startsWith("refs/notes/")) {
            uri = uri.substring("refs/notes/".length());
        }

        if (uri != null) {
            return RelativePath.of(uri);
        } else {
            // When the key is absent the default is used, so a non-null default always yields a
            // non-null result, as the contract states.
            return defaultValue != null ? RelativePath.of(defaultValue) : null;
        }
    }

    public static NotesConfig of(@NotNull SequencedMap<RelativePath, NoteDefinition> notesByRef) {
        return new NotesConfig(notesByRef);
    }

    public static NotesConfig merge(@NotNull NotesConfig one, @NotNull NotesConfig two) {
        SequencedMap<RelativePath, NoteDefinition> merged = new LinkedHashMap<>(one.notesByRef);

        // Entries from the first config keep their values and order, and refs found only in the
        // second are appended after them.
        for (RelativePath ref : two.notesByRef.keySet()) {
            if (!merged.containsKey(ref)) {
                merged.put(ref, two.getNote(ref));
            }
        }

        return new NotesConfig(merged);
    }

    private NotesConfig(@NotNull SequencedMap<RelativePath, NoteDefinition> notesByRef) {
        this.notesByRef = notesByRef;
        // Both flags are fixed at construction, so hasNotes does not rescan the map.
        this.hasVisible = notesByRef.values().stream().anyMatch(x -> !x.isHidden());
        this.hasHidden = notesByRef.values().stream().anyMatch(NoteDefinition::isHidden);
    }

    @Override
    public @NotNull Iterator<NoteDefinition> iterator() {
        return this.notesByRef.values().iterator();
    }

    public boolean hasNotes(boolean includeHidden) {
        // If every note is hidden, hasNotes(false) is false and hasNotes(true) is true.
        return this.hasVisible || includeHidden && this.hasHidden;
    }

    public SequencedSet<NoteDefinition> getNotes(boolean includeHidden) {
        // Each call builds a new set in configuration order, leaving out hidden notes unless
        // includeHidden is set.
        return this.notesByRef.sequencedValues()
                .stream()
                .filter(x -> includeHidden || !x.isHidden())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Nullable
    public NoteDefinition getNote(@NotNull RelativePath ref) {
        return this.notesByRef.get(ref);
    }

    public int size() {
        return this.notesByRef.size();
    }
}
