/*
 * Finds the notes attached to one commit and to the refs indexed against it, and turns each note's
 * text into workflow entries. CommitNotes.createMatcher builds the instance with the ref index,
 * the per-commit note lists, the always-checked notes and their sort order. notesFor runs
 * collectNotes first for the commit itself and then for each (id, ref) pair stored under it,
 * passing one growing list through every call. Only the thread that constructed the matcher may
 * call notesFor.
 */
package norterex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommitNoteMatcher {
    private final NotesConfig notes;
    @NotNull
    private final KeyedSets commitRefs;
    private final KeyedSets messageNotes;
    private final List<NoteDefinition> baseNotes;
    private final Map<NoteDefinition, Integer> noteOrder;
    private final boolean includeAll;
    private final NotesReader matcher;
    private final Thread ownerThread;

    CommitNoteMatcher(
            @NotNull NotesConfig notes,
            @NotNull KeyedSets commitRefs,
            KeyedSets messageNotes,
            List<NoteDefinition> baseNotes,
            Map<NoteDefinition, Integer> noteOrder,
            NotesReader matcher,
            boolean includeAll
    ) {
        this.notes = notes;
        this.commitRefs = commitRefs;
        this.messageNotes = messageNotes;
        this.baseNotes = baseNotes;
        this.noteOrder = noteOrder;
        this.includeAll = includeAll;
        this.matcher = matcher;
        this.ownerThread = Thread.currentThread();
    }

    @NotNull
    public CommitNotes notesFor(@NotNull CommitId commit) throws RepositoryException {
        // The current thread is compared with the one captured in the constructor, so calls from
        // any other thread fail this check.
        Check.isTrue(Thread.currentThread() == this.ownerThread);

        // Starting with an empty list rather than null means entries from the commit and from its
        // refs collect in one list, with the commit's own entries first.
        List<WorkflowScope> context = this.collectNotes(commit, null, new ArrayList<>());

        // Each pair stored under the commit supplies the id to read notes from and the ref that
        // its entries record.
        for (ChangeBatch p : (Set<ChangeBatch>) commitRefs.get(commit)) {
            context = this.collectNotes((CommitId) p.first, (BranchRef2) p.second, context);
        }

        // A commit with no kept entries gets the shared EMPTY instance instead of a new empty
        // object.
        return context != null && !context.isEmpty() ? new CommitNotes(context) : CommitNotes.EMPTY;
    }

    @Nullable
    private List<WorkflowScope> collectNotes(
            @NotNull CommitId commit,
            @Nullable BranchRef2 commitRef,
            @Nullable List<WorkflowScope> context
    ) throws RepositoryException {
        // The candidates are the notes checked on every commit plus those collected for this
        // commit, sorted by configured position; for example, a per-commit note at position 0 is
        // read before a base note at position 2.
        List<NoteDefinition> noteDefinitions = new ArrayList<>(this.baseNotes);
        noteDefinitions.addAll(this.messageNotes.get(commit));
        noteDefinitions.sort(Comparator.comparingInt(noteOrder::get));
        // The results list is created only when the first note is found, so a commit without notes
        // allocates nothing.
        List<NoteEntry> results = null;

        for (NoteDefinition note : noteDefinitions) {
            NoteEntry r = this.matcher.readNote(commit, note.getRef());
            if (r != null) {
                if (results == null) {
                    results = new ArrayList<>();
                }

                results.add(r);
            }
        }

        if (results == null) {
            // With no notes found, the caller's list comes back unchanged.
            return context;
        } else {
            if (context == null) {
                context = new ArrayList<>();
            }

            for (NoteEntry result : results) {
                // Entries whose ref has no definition in the configuration are dropped.
                NoteDefinition note = this.notes.getNote(result.getRef());
                if (note != null) {
                    String label = CommitNotes.matchLabel(result, note);
                    WorkflowAttributes status = WorkflowAttributes.parse(result.getText());
                    // Unless includeAll is set, only statuses that report themselves relevant
                    // become entries.
                    if (this.includeAll || status.isRelevant()) {
                        context.add(new WorkflowScope(note, commit, commitRef, status, label));
                    }
                }
            }

            return context;
        }
    }
}
