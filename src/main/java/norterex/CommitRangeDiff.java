package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class CommitRangeDiff implements DiffItemProvider, CommitDiffInfo {
   @NotNull
   final CommitDiffData diff;

   public static CommitRangeDiff forCommits(@NotNull Commit2 oldCommit, @NotNull Commit2 newCommit, @NotNull Repository6 repository) throws RepositoryException {
      CommitDiffData diffData = CommitDiffData.create(oldCommit, newCommit, repository);
      return new CommitRangeDiff(diffData);
   }

   CommitRangeDiff(@NotNull CommitDiffData diff) {
      this.diff = diff;
   }

   @Override
   @NotNull
   public List getItems() {
      return List.of(this);
   }

   @Override
   @NotNull
   public Commit2 getOldCommit() {
      return this.diff.getOldCommit();
   }

   @Override
   @Nullable
   public List getSubItems() {
      return null;
   }

   @Override
   @Nullable
   public Commit2 getNewCommit() {
      return this.diff.getNewCommit();
   }

   @Override
   public String getDescription() {
      return "diff between both commits";
   }
}
