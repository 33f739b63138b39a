/*
 * Toolbar action showing how many submodules are modified, as a badge and tooltip, with a
 * drop-down menu that opens a submodule. It registers itself with the StateProvider on
 * construction. Each stateChanged call, which must run on the UI thread, fetches the current view
 * state, refreshes enablement and recounts. The badge, tooltip and menu are all derived from that
 * cached ViewState. Change listeners fire only when the count actually changes.
 */
package norterex;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SubmoduleStatusMenu extends Action2 implements StateChangeListener, Action, CellPainter, StatusIndicator {
    /**
     * Package-visible so that SubmoduleMenuItem can open entries through it.
     */
    final Opener opener;
    private final StateProvider repositoryModel;

    @Nullable
    private ViewState selection;
    private int modifiedSubmoduleCount;

    /**
     * No-op until setChangeListener installs one, so execute does nothing before then.
     */
    private Runnable changeListener = Runnables.NOOP;

    public SubmoduleStatusMenu(@NotNull final Opener opener, @NotNull final StateProvider repositoryModel) {
        this.opener = opener;
        this.repositoryModel = repositoryModel;

        this.repositoryModel.addListener(this);
    }

    @Override
    public void stateChanged() {
        Cleanup.assertEdt();

        this.selection = this.repositoryModel.getViewState();

        updateEnabled();
        this.setSubmoduleCount(countModified(this.selection));
    }

    @Override
    protected boolean hasContent() {
        // True whenever the view state lists any submodule, modified or not.
        return !getModifiedItems(this.selection).isEmpty();
    }

    @Override
    public void setChangeListener(final Runnable changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    protected void execute() {
        this.changeListener.run();
    }

    /**
     * Lists every submodule of the cached state, ordered by path text. Modified ones get a "* "
     * prefix, so "lib/core" becomes "* lib/core". Entries without a status are shown but disabled.
     */
    @Override
    public void fillMenu(@NotNull final ActionSink sink) {
        if (this.selection == null)
            return;

        final List<SubmoduleEntry> items = Joiner.sortedList(getModifiedItems(this.selection), Comparator.comparing(LogItem2::getHash));
        items.sort(Comparator.comparing((Function<SubmoduleEntry, String>) entry -> entry.getPath().getPath()));
        for (SubmoduleEntry item : items) {
            String path = item.getPath().getPath();

            final SubmoduleStatus status = item.getStatus();
            if (status != null && status.isModified()) {
                path = "* " + path;
            }

            final Action2 menuItem = new SubmoduleMenuItem(this, path, item);
            menuItem.setEnabled(status != null);

            sink.add(menuItem);
        }
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void paint(final int x, final int y, final int cellWidth, final int cellHeight, final int offset,
                      final int textWidth, final GC gc, final Display display) {
        // A zero count draws no badge at all.
        if (this.modifiedSubmoduleCount != 0) {
            IconSupport.drawBadge(
                    String.valueOf(this.modifiedSubmoduleCount), x, y, cellWidth, cellHeight, textWidth,
                    ColorKeys.getBadgeBackground(display), this.isEnabled(), gc);
        }
    }

    @Override
    @Nullable
    public String getTooltip() {
        // Null gives no tooltip; 1 yields "1 submodule modified" and 3 yields "3 submodules
        // modified".
        if (this.modifiedSubmoduleCount == 0)
            return null;

        final StringBuilder sb = new StringBuilder();
        sb.append(this.modifiedSubmoduleCount);
        sb.append(" submodule");
        if (this.modifiedSubmoduleCount > 1)
            sb.append("s");
        sb.append(" modified");
        return sb.toString();
    }

    @Override
    public boolean isExpandable() {
        return false;
    }

    @Override
    public boolean isActive() {
        return this.isEnabled();
    }

    @Override
    protected void onVisibilityChanged() {
        super.onVisibilityChanged();

        // The property event is fired after the base class has handled the visibility change.
        this.firePropertyChanged("visibility-changed");
    }

    /**
     * The change event is skipped when the count is unchanged, which avoids repaints on every
     * state notification.
     */
    private void setSubmoduleCount(final int submoduleCount) {
        if (submoduleCount == this.modifiedSubmoduleCount)
            return;

        this.modifiedSubmoduleCount = submoduleCount;
        this.fireChanged();
    }

    /**
     * Counts only entries whose status exists and reports modified; a null state counts 0.
     */
    private static int countModified(@Nullable final ViewState selection) {
        int count = 0;
        if (selection != null) {
            for (final SubmoduleEntry item : getModifiedItems(selection)) {
                final SubmoduleStatus status = item.getStatus();
                if (status != null && status.isModified())
                    count++;
            }
        }
        return count;
    }

    /**
     * Returns every submodule of the state, or an empty set when there is no state or no submodule
     * list.
     */
    private static Set<SubmoduleEntry> getModifiedItems(@Nullable final ViewState selection) {
        if (selection == null)
            return Set.of();

        final SubmoduleList ref = SubmoduleList.of(selection);
        if (ref == null)
            return Set.of();

        return ref.getSubmodules();
    }
}
