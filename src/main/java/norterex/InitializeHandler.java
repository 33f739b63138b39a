/*
 * Adapts a repository initialization started in a StandardView to the RepositoryInitializer
 * callbacks. Listeners are registered with the action handler of the tab's RepoControls, and the
 * init operation is built by those controls. Closing the tab and reporting errors go through the
 * owning view. StandardView.initializeRepository creates the tab and this handler together.
 */
package norterex;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

class InitializeHandler implements RepositoryInitializer {
  final RepoControls repoHolder;
  final Repository5 repository;
  final ProgressContext context;
  final PathChange tab;
  final StandardView owner;

  InitializeHandler(StandardView owner, RepoControls repoHolder, Repository5 repository, ProgressContext context, PathChange tab) {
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

  @Override
  public void attachListener(@NotNull TaskListener listener) {
    
    // Unlike the clone handler, the listener goes to the action handler rather than to the
    // controls' clone progress.
    repoHolder.getActionHandler().register(listener);
  }

  @NotNull
  @Override
  public InitOperation initialize() {
    // The callback passes only this repository to activateRepositories, which closes its tab.
    return repoHolder.createInitOperation(() -> owner.activateRepositories(Collections.singleton(repository)));
  }

  @Override
  public void reloadTab(@NotNull Repository5 newRepo) {
    owner.tabBar.closeRepository(tab);
  }

  @Override
  public DisposableTarget createProgressHandler() {
    return new ControlTarget(owner, owner.getErrorReporter());
  }
}
