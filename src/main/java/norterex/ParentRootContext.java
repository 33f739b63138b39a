/*
 * Conversation reference built from one directory (mainDir) but reporting a separate directory as
 * its repo dir. AgentCleanup uses it to re-root a conversation away from its worktree.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

final class ParentRootContext extends ConversationRef {

  private final @NotNull Path root;

  ParentRootContext(@NotNull Path mainDir, @NotNull Path root, @NotNull FileSystemAccess context) {
    super(rootFor(mainDir, context, OpenMode2.DEFAULT));
    this.root = root;
  }

  @Override
  public @NotNull Path getRepoDir() {
    return root;
  }
}
