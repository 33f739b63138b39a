/*
 * Gathers, inside one repository session, what an Ask AI page needs. This covers the selected
 * annotations, a commit target chosen by how many commits there are, and the ids of commits that
 * already carry an ASK note. It then returns a task that builds the page with these and runs an
 * AskAiJob. The repository work finishes before the returned task runs, because the client is
 * closed at the end of the try block.
 */
package norterex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

class DiffViewFactory implements ViewFactory {
   final AskAiTask task;

   DiffViewFactory(final AskAiTask task) {
      this.task = task;
   }

   @Override
   @NotNull
   public EdtTask run(@NotNull final ClientEnvironmentFactory clientFactory, @NotNull final Action3 action, @NotNull final CancelToken cancelToken, @NotNull final ErrorReporter errorReporter) throws RepositoryException {
      // Each target holder stays empty unless its commit-count branch sets it, and the page
      // receives the empty ones as null.
      final LazyRef singleCommitSource = new LazyRef();
      final LazyRef rangeDiff = new LazyRef();
      final LazyRef commitListSource = new LazyRef();
      final Set matchingCommitIds = new HashSet();
      Set selectedAnnotations;
      try (Repository7 client = clientFactory.createClientEnvironment(this.task.project)) {
         Repository6 repository = client.getConfig().getRepository();
         // Explicit annotations win. With exactly one commit, the annotations come from walking
         // that commit, and otherwise the set is empty.
         if (this.task.annotations != null) {
            selectedAnnotations = new HashSet(this.task.annotations);
         } else if (this.task.commits.size() == 1) {
            selectedAnnotations = TreeWalker2.walk((Commit2)this.task.commits.getFirst(), false, repository);
         } else {
            selectedAnnotations = Set.of();
         }

         // One commit gives a single-commit target. Two give both a range diff, from the first to
         // the second, and a notes target. Any other count, including zero, gives only the notes
         // target.
         if (this.task.commits.size() == 1) {
            singleCommitSource.set(new SingleCommitTarget((Commit2)this.task.commits.getFirst(), this.task.annotations));
         } else if (this.task.commits.size() == 2) {
            rangeDiff.set(CommitRangeDiff.forCommits((Commit2)this.task.commits.get(0), (Commit2)this.task.commits.get(1), repository));
            commitListSource.set(new CommitNotesTarget(this.task.commits));
         } else {
            commitListSource.set(new CommitNotesTarget(this.task.commits));
         }

         NoteIndex filter = NoteIndex.of(client, Set.of(AiConfigEntry.ASK));

         for(Commit2 commit : (List<Commit2>)this.task.commits) {
            CommitId commitId = commit.getId();
            // Collects commits that already have an ASK note, so the page can tell them apart.
            if (filter.hasNote(AiConfigEntry.ASK, commitId)) {
               matchingCommitIds.add(commitId);
            }
         }
      }

      // Task fields are read into locals now so the returned task uses these values.
      AiConfigEntry settings = this.task.settings;
      AiSettings promptStore = this.task.promptStore;
      GitContext gitContext = this.task.gitContext;
      ConversationRef project = this.task.project;
      ExecutionContext options = this.task.options;
      EditorListener executor = this.task.executor;
      RepoRefresher notesWriter = this.task.notesWriter;
      EdtTask edtTask = taskContext -> {
         AskAiPage page = new AskAiPage(settings, promptStore, selectedAnnotations, (SingleCommitTarget)singleCommitSource.get(), (CommitRangeDiff)rangeDiff.get(), (CommitNotesTarget)commitListSource.get(), matchingCommitIds, gitContext, taskContext);
         page.run(new AskAiJob(this, page, project, options, executor, gitContext, notesWriter));
      };
      return edtTask;
   }
}
