package norterex;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The commit table a CommitGraphController installs its graphs into. */
public interface CommitPanel extends EdtExecutor, RevealContext {
    void attach(@NotNull Composite parent);

    void initHandle();

    /** The tree state of the table's expanded rows; the callback runs when it is reloaded. */
    @NotNull
    TreeExpansionModel createTreeState(@NotNull Runnable onReload);

    @NotNull
    CallbackHolder getCallback();

    Context getViewModel();

    @NotNull
    HeadState getSelectedRef();

    List getItemList();

    List getVisibleItems();

    List getSelectedItems();

    void replaceItems(@NotNull List items, boolean reveal);

    void refreshSelection();

    boolean isOnlySelected();

    @Nullable
    GraphLayout2 getCurrentState();

    void setGraph(@Nullable GraphLayout2 graph);

    /** The colours the table shows the graph with. */
    @NotNull
    ColorScheme3 buildState(@Nullable GraphLayout2 graph);

    /** The colours prepared for the graph the table shows. */
    @NotNull
    ColorScheme3 getPendingQuery();

    @NotNull
    InstallResult install(@Nullable GraphLayout2 graph, @Nullable NoteEntry note, boolean noSavedNote, boolean onlySelected,
                          @NotNull ColorScheme3 colors, @Nullable ExpansionPolicy hint);

    boolean isLoading();

    void setLoadingState(boolean loading);

    void addContentListener(@NotNull ContentListener listener);

    void reload();

    void refresh();

    void flush();
}
