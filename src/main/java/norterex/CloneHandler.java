/*
 * Adapts a clone started in a StandardView to the RepositoryCloner callbacks. Each callback
 * forwards to the owning view or to the tab's RepoControls. Stores, sessions and error reporting
 * come from the view and its app, listeners become the controls' clone progress, and the clone
 * operation itself is built by the controls. StandardView.cloneRepository creates the tab first
 * and then builds this handler with that tab, the repository and a fresh progress context.
 */
package norterex;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

class CloneHandler implements RepositoryCloner {
  final RepoControls repoHolder;
  final Repository5 repository;
  final ProgressContext context;
  final PathChange tab;
  final StandardView owner;

  CloneHandler(StandardView owner, RepoControls repoHolder, Repository5 repository, ProgressContext context, PathChange tab) {
    this.owner = owner;
    this.repoHolder = repoHolder;
    this.repository = repository;
    this.context = context;
    this.tab = tab;
  }

  @NotNull
  @Override
  public ProgressSink getProgressContext() {
    
    return context;
  }

  @NotNull
  @Override
  public DataStore getStore() {
    final DataStore store = owner.app.getStore();
    
    return store;
  }

  @NotNull
  @Override
  public PathCallback createNoOpCallback() {
    // The returned callback ignores every path it receives.
    final PathCallback callback = path -> {};
    
    return callback;
  }

  @NotNull
  @Override
  public ErrorReporter getProgress() {
    final ErrorReporter progress = owner.getErrorReporter();
    
    return progress;
  }

  @Override
  public void attachListener(@NotNull TaskListener listener) {
    
    repoHolder.setCloneProgress(listener);
  }

  @NotNull
  @Override
  public Session createSession(boolean reuse) {
    final Session session = owner.app.createSession(reuse, getProgress());
    
    return session;
  }

  @NotNull
  @Override
  public CloneOperation cloneRepository() {
    // The callback given to the controls passes only this repository to activateRepositories,
    // which closes the tab that is open for it.
    return repoHolder.createCloneOperation(() -> owner.activateRepositories(Collections.singleton(repository)));
  }

  @Override
  public void reloadTab(@NotNull Repository5 newRepo) {
    // Closes the tab stored at construction.
    owner.tabBar.closeRepository(tab);
  }

  @Override
  public DisposableTarget createProgressHandler() {
    // Builds a new ControlTarget on every call.
    return new ControlTarget(owner, owner.getErrorReporter());
  }
}
