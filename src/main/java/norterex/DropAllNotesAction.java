package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Deletes the notes refs of the repository's commit annotations, after asking. */
final class DropAllNotesAction extends Action2 {
    @NotNull
    private final CommitAnnotator annotator;

    DropAllNotesAction(@NotNull CommitAnnotator annotator, @NotNull String text) {
        super(text);
        this.annotator = annotator;
    }

    @Override
    protected void execute() {
        AnnotationState state = annotator.repoState;
        if (state == null) {
            return;
        }
        List<String> refs = state.getConfig().getEntries().stream().map(AnnotationConfig::getNotesRef)
                .filter(ref -> ref != null).map(NoteIndex::forRef).distinct().toList();
        if (refs.isEmpty()) {
            return;
        }
        ConversationRef root = state.root();
        new ConfirmDialog("sgAiCommitAnnotatorDropNotes", "Drop All Notes", "Drop all notes of " + String.join(", ", refs) + "?",
                          "The AI notes of all commits are deleted.", "Drop", false, annotator.context.getErrorReporter())
                .show(option -> {
                    if (option != ConfirmDialog.CONFIRMED) {
                        return;
                    }
                    annotator.context.getDispatcher().execute(() -> {
                        try (Repository7 repo = annotator.context.openRepository(root)) {
                            for (String ref : refs) {
                                repo.run(CommandOutput.NULL, CancelToken.NONE, "update-ref", "-d", ref);
                            }
                        } catch (RepositoryException e) {
                            annotator.context.reportFailure(e.getMessage(), annotator);
                        }
                        annotator.context.getEdtExecutor().execute(() -> annotator.context.refresh(root));
                    });
                });
    }
}
