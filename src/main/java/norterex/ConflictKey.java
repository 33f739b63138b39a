/*
 * Value key identifying a conflict by its branch refs, a start and end line, and an optional
 * commit id; equals and hashCode cover all seven fields, so instances work as map or set keys.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConflictKey {

  private final BranchRef2 ref;

  private final BranchRef2 upstreamRef;

  private final BranchRef2 remoteRef;

  private final int startLine;

  private final int endLine;

  private final BranchRef2 baseRef;

  private final CommitId extra;

  /**
   * Package-private, so only code in norterex builds keys; ref must be non-null because equals
   * calls ref.equals directly.
   */
  ConflictKey(
      @NotNull final BranchRef2 ref,
      @Nullable final BranchRef2 upstreamRef, @Nullable final BranchRef2 remoteRef, final int startLine,
      final int endLine, @Nullable final BranchRef2 baseRef, @Nullable final CommitId extra) {
    this.ref = ref;
    this.upstreamRef = upstreamRef;
    this.remoteRef = remoteRef;
    this.startLine = startLine;
    this.endLine = endLine;
    this.baseRef = baseRef;
    this.extra = extra;
  }

  @Override
  public boolean equals(@Nullable final Object o) {
    if (this == o) return true;
    // Requires the exact same class rather than instanceof, so a subclass instance never equals a
    // ConflictKey.
    if (o == null || getClass() != o.getClass()) return false;

    final ConflictKey item = (ConflictKey) o;

    return this.startLine == item.startLine && this.endLine == item.endLine
        && this.ref.equals(item.ref) && Objects.equals(this.upstreamRef, item.upstreamRef)
        && Objects.equals(this.remoteRef, item.remoteRef) && Objects.equals(this.baseRef, item.baseRef)
        && Objects.equals(this.extra, item.extra);
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields that equals compares, so equal keys always hash alike; null
    // fields are accepted by Objects.hash.
    return Objects.hash(ref, upstreamRef, remoteRef, startLine, endLine, baseRef, extra);
  }

  @NotNull
  public BranchRef2 getRef() {
    return ref;
  }

  @Nullable
  public BranchRef2 getUpstreamRef() {
    return upstreamRef;
  }

  @Nullable
  public BranchRef2 getRemoteRef() {
    return remoteRef;
  }

  public int getStartLine() {
    return startLine;
  }

  public int getEndLine() {
    return endLine;
  }

  @Nullable
  public BranchRef2 getBaseRef() {
    return baseRef;
  }

  @Nullable
  public CommitId getExtra() {
    return extra;
  }
}
