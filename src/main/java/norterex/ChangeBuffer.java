/*
 * Thread-safe change accumulator with a version counter for optimistic hand-off: a caller takes a
 * snapshot, processes it outside the lock, and commits only if no add happened in between.
 */
package norterex;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

class ChangeBuffer {
	private ChangeMap changes = new ChangeMap();
	private long version;

	public synchronized void add(@NotNull final Set change) {
		if (change.isEmpty()) {
			return;
		}

		++version;
		// Root with infinite scope already covers the whole tree, so later adds only bump the
		// version, which still makes an older snapshot fail to commit.
		if (changes.get(RelativePath.ROOT) == WatchScope.INFINITY) { // situation without additional info
			return;
		}

		changes.addAll(change);
		// Reaching maxCacheSize collapses all entries to root with infinite scope.
		if (changes.size() >= RefreshController.maxCacheSize) {
			changes = new ChangeMap();
			// no need to reset `version`
			changes.put(RelativePath.ROOT, WatchScope.INFINITY);
			return;
		}
	}

	public synchronized boolean isEmpty() {
		return changes.isEmpty();
	}

	public synchronized ChangeSnapshot snapshot() {
		return new ChangeSnapshot(new HashSet<>(changes.getChanges()), version);
	}

	public synchronized boolean commit(final ChangeSnapshot snapshot) {
		// A mismatch means changes arrived after the snapshot, so everything is kept for a later
		// refresh.
		if (snapshot.version != version) {
			return false;
		}

		changes = new ChangeMap();
		++version;

		return true;
	}
}
