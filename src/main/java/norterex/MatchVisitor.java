/*
 * Change visitor that ORs the predicate's result for each visited update's repo path into a
 * caller-shared flag, and aborts the walk with GraphException once the cancel token is set.
 */
package norterex;

import java.util.function.Predicate;

class MatchVisitor
    implements ChangeVisitor {
  final boolean[] matched;
  final Predicate matcher;
  final CancelToken cancelToken;

  MatchVisitor(boolean[] matched, Predicate matcher, CancelToken cancelToken) {
    this.matched = matched;
    this.matcher = matcher;
    this.cancelToken = cancelToken;
  }

  @Override
  public void visit(RefUpdate update) {
    // The flag is ORed in, so once a path matches it stays true for the rest of the walk.
    matched[0] |= this.matcher.test(update.getRepo().getPath());
  }

  @Override
  public void checkCancelled()
      throws GraphException {
    if (this.cancelToken.isCancelled()) {
      throw new GraphException();
    }
  }
}
