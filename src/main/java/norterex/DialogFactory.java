package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Makes the question dialogs whose answers are one of several buttons. */
final class DialogFactory {
    private DialogFactory() {
    }

    /**
     * A question with a button for each label; the listener given to {@link QuestionDialog#onResult} gets the index of
     * the pressed button, or {@link Task#CANCEL} when the dialog is closed without one.
     */
    @NotNull
    static QuestionDialog createQuestion(@NotNull String id, @NotNull String title, @NotNull String question, @Nullable String hint,
                                         @NotNull List<String> buttonLabels, int defaultIndex, @NotNull ErrorReporter reporter) {
        return new QuestionDialog(id, title, question, hint, buttonLabels, defaultIndex, reporter);
    }
}
