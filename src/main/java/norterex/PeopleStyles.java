package norterex;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * The program's styles of the people (authors, committers) its log views show: it remembers the people it has a style
 * for, and its views draw again when the display settings change.
 */
public final class PeopleStyles implements LogStyleCache {
    @NotNull
    private final ChangeNotifier displayChanges;
    private final Set<Object> known = new HashSet<>();

    public PeopleStyles(@NotNull ChangeNotifier displayChanges) {
        this.displayChanges = displayChanges;
    }

    @Override
    public void addListener(@NotNull Control owner, @NotNull Runnable listener) {
        displayChanges.addListener(owner, listener);
    }

    /** The number of the people; with {@code onlyIfChanged}, only of those that had no style yet (they have one now). */
    @Override
    public synchronized int count(@NotNull Set people, boolean onlyIfChanged) {
        if (!onlyIfChanged) {
            known.addAll(people);
            return people.size();
        }
        int added = 0;
        for (Object person : people) {
            if (known.add(person)) {
                added++;
            }
        }
        return added;
    }
}
