/*
 * Action that opens the first selected file entry of a commit selection through an Opener. It is
 * applicable only when that entry is in an openable state. Enablement follows the inherited
 * default.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OpenChangeAction extends SelectionAction {
    private final Opener opener;

    public OpenChangeAction(@NotNull final Opener opener, @NotNull final StateProvider stateProvider) {
        super(stateProvider);

        this.opener = opener;
    }

    @Override
    protected boolean isApplicable(
            @NotNull final Commit selection, @NotNull final ActionContext model) {
        // Only the first selected item is considered; with no selection the action does not apply.
        final FileEntry item = (FileEntry) selection.getSelection().getFirst();
        if (item == null)
            return false;

        final FileState changeKind = item.getState();
        // A state counts as openable if it is OPENABLE itself or one of OPENABLE_STATES.
        return changeKind == FileState.OPENABLE
                || FileState.OPENABLE_STATES.contains(changeKind);
    }

    @Override
    protected boolean isEnabledFor(
            @NotNull final Commit selection, @Nullable final ActionContext model) {
        return this.isEnabledByDefault(selection, model);
    }

    @Override
    protected void openSelected(
            @NotNull final Commit selection, @NotNull final ActionContext model) {
        // Opening is skipped quietly when nothing is selected.
        final FileEntry item = (FileEntry) selection.getSelection().getFirst();
        if (item != null) {
            this.opener.open(item.getRepository(), item.getPath());
        }
    }
}
