package norterex;

import java.util.function.BiConsumer;

import org.jetbrains.annotations.Nullable;

/** Applies a finished model refresh in the UI thread and then hands the model to the callback, if any. */
interface GuiUpdate {
    void build(@Nullable BiConsumer<RepoModel, ErrorReporter> callback);
}
