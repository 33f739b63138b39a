package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The mouse cursor of a group of controls. Parts of a view ask for a cursor (an SWT cursor id, a
 * priority and a name) through {@link #track}; while a request is active, the active request of
 * the highest priority, here or in an attached child group, decides the cursor of every control
 * of the group. With no active request the controls show their default cursor.
 */
public class ChangeSet {
    private final String name;
    private final List<Control> controls = new ArrayList<>();
    private final List<CursorState> requests = new ArrayList<>();
    private final List<CursorState> children = new ArrayList<>();
    @Nullable private CursorState parent;

    public ChangeSet() {
        this("");
    }

    public ChangeSet(@NotNull String name) {
        this.name = name;
    }

    /** Adds a control whose cursor this group sets. */
    public void setControl(@NotNull Control control) {
        controls.add(control);
        apply();
    }

    /** The changes view's names (ChangesViewBase.saveLayout) for setControl and attach. */
    public void addControl(@NotNull Control control) {
        setControl(control);
    }

    public void addParent(@NotNull ChangeSet child, int priority, @NotNull String name) {
        attach(child, priority, name);
    }

    @NotNull
    public CursorState track(int cursor, int priority, @NotNull String name) {
        final CursorState request = new CursorState(this, cursor, priority, name, null);
        requests.add(request);
        return request;
    }

    /** A cursor request of a group of its own for one control. */
    @NotNull
    public static CursorState track(int cursor, @NotNull Control control) {
        final ChangeSet changeSet = new ChangeSet();
        changeSet.setControl(control);
        return changeSet.track(cursor, 0, "");
    }

    /** Lets the child group's active request count here with the given priority. */
    public void attach(@NotNull ChangeSet child, int priority, @NotNull String name) {
        final CursorState link = new CursorState(this, -1, priority, name, child);
        children.add(link);
        child.parent = link;
        link.set(child.findActive() != null);
    }

    @Nullable
    private CursorState findActive() {
        CursorState best = null;
        int bestPriority = 0;
        for (CursorState request : requests) {
            if (request.active && (best == null || request.priority > bestPriority)) {
                best = request;
                bestPriority = request.priority;
            }
        }
        for (CursorState link : children) {
            final CursorState active = link.child.findActive();
            if (active != null && (best == null || link.priority > bestPriority)) {
                best = active;
                bestPriority = link.priority;
            }
        }
        return best;
    }

    void apply() {
        final CursorState active = findActive();
        for (Control control : controls) {
            if (!control.isDisposed()) {
                control.setCursor(active == null ? null : control.getDisplay().getSystemCursor(active.cursor));
            }
        }
        if (parent != null) {
            parent.active = active != null;
            parent.owner.apply();
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
