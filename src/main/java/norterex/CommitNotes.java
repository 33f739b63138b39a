/*
 * Holds the workflow entries found for one commit and builds the matcher that finds them.
 * createMatcher indexes commit-typed tag infos by their target id and numbers the configured notes
 * in iteration order. It also asks a NotesReader to list the commits of each note ref: notes it
 * can list are indexed per commit, and the rest go to a list checked on every commit. matchLabel
 * is called by the matcher to derive an optional bracketed label from a note's text.
 */
package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommitNotes implements Iterable<WorkflowScope> {
    public static final CommitNotes EMPTY = new CommitNotes(List.of());

    public static CommitNoteMatcher createMatcher(
            @NotNull Repository6 repository,
            @NotNull RefStore refStore,
            @NotNull NotesConfig notes,
            boolean includeAll
    ) throws RepositoryException {
        Map<BranchRef2, TagInfo> allRefs = refStore.getTagInfos();

        KeyedSets commitRefs = KeyedSets.create();
        for (BranchRef2 ref : allRefs.keySet()) {
            TagInfo ti = allRefs.get(ref);
            // Only refs whose tag info is of commit type are indexed, keyed by the target id and
            // storing the tag info's own id with the ref, so the matcher can reach them from a
            // commit.
            if (ti.getType() == ObjectType.commit) {
                commitRefs.add(ti.getTargetId(), new ChangeBatch(ti.getId(), ref));
            }
        }

        // This counter gives each note its sort key in configuration order: the first note gets 0,
        // the next 1, and so on.
        int noteOrder = 0;
        KeyedSets messageNotes = KeyedSets.create();
        List<NoteDefinition> baseNotes = new ArrayList<>();
        Map<NoteDefinition, Integer> noteOrderMap = new HashMap<>();
        NotesReader matcher = new NotesReader(repository);
        for (NoteDefinition note : notes) {
            noteOrderMap.put(note, noteOrder++);
            // notes whose commits cannot be collected up front are checked on every commit
            if (!matcher.collectCommits(note.getRef(), commit -> {
                messageNotes.add(commit, note);
            })) {
                baseNotes.add(note);
            }
        }

        return new CommitNoteMatcher(notes, commitRefs, messageNotes, baseNotes, noteOrderMap, matcher, includeAll);
    }
    @NotNull
    private final List<WorkflowScope> notes;

    CommitNotes(@NotNull List<WorkflowScope> notes) {
        this.notes = notes;
    }

    @Override
    public @NotNull Iterator<WorkflowScope> iterator() {
        return this.notes.iterator();
    }

    public Stream<WorkflowScope> stream() {
        return this.notes.stream();
    }

    @Nullable
    static String matchLabel(NoteEntry p, NoteDefinition note) {
        // The label is null when the note has no pattern, the text does not match, or the pattern
        // has no capture group; for example, pattern "ticket (\d+)" on text "ticket 42 done" gives
        // "[42]".
        Pattern pattern = note.getMessagePattern();
        if (pattern == null) {
            return null;
        } else {
            Matcher matcher = pattern.matcher(p.getText());
            return !matcher.find() || matcher.groupCount() < 1 ? null : "[" + matcher.group(1) + "]";
        }
    }
}
