/*
 * Ask target built from the diff between two commits. It serves as its own single commit and takes
 * its base and commit from the wrapped CommitDiff.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class CommitRangeDiff implements AskTarget, AskCommit {
   @NotNull
   final CommitDiff diff;

   public static CommitRangeDiff forCommits(@NotNull Commit2 oldCommit, @NotNull Commit2 newCommit, @NotNull Repository6 repository) throws RepositoryException {
      CommitDiff diffData = CommitDiff.of(oldCommit, newCommit, repository);
      return new CommitRangeDiff(diffData);
   }

   CommitRangeDiff(@NotNull CommitDiff diff) {
      this.diff = diff;
   }

   @Override
   @NotNull
   public List getCommits() {
      // The target lists only itself as a commit.
      return List.of(this);
   }

   @Override
   @NotNull
   public Commit2 getBaseCommit() {
      return this.diff.getParent();
   }

   @Override
   @Nullable
   public List getDiffScope() {
      // Null means no narrowed scope is given for the diff.
      return null;
   }

   @Override
   @Nullable
   public Commit2 getCommit() {
      return this.diff.getCommit();
   }

   @Override
   public String getDescription() {
      return "diff between both commits";
   }
}
