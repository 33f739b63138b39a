/*
 * Supplies the history panel of a StandardView with an error reporter, sessions and the data
 * store. Sessions and the store come from the owning view's app.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class StandardContext implements SessionProvider {
  final ErrorReporter progress;
  final StandardView owner;

  StandardContext(StandardView owner, ErrorReporter progress) {
    this.owner = owner;
    this.progress = progress;
  }

  @Override
  @NotNull
  public ErrorReporter getProgress() {
    return progress;
  }

  @NotNull
  @Override
  public Session createSession(boolean reuse) {
    // The reuse flag is passed through unchanged, paired with this context's error reporter.
    final Session session = owner.app.createSession(reuse, getProgress());
    
    return session;
  }

  @NotNull
  @Override
  public DataStore getStore() {
    final DataStore store = owner.app.getStore();
    
    return store;
  }
}
