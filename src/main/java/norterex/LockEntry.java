/*
 * Pairs a shared ReentrantLock with a count of its current users.
 */
package norterex;

import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;

final class LockEntry {
  final @NotNull ReentrantLock lock = new ReentrantLock();
  int refCount;
}
