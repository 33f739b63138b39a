/*
 * Lists four artifact kinds: preparation, worktree, note and metadata.
 */
package norterex;

public enum ArtifactKind {
  PREPARATION,
  WORKTREE,
  NOTE,
  METADATA,
}
