/*
 * Receives overlap calculation results for the log view. On completion it asks the view's
 * controller to redraw. On a RepositoryException it shows a fixed error dialog suggesting that the
 * overlap column be disabled.
 */
package norterex;

class OverlapErrorHandler implements ResultListener {
  final ErrorReporter errorReporter;
  final LogGraphView view;

  OverlapErrorHandler(LogGraphView view, ErrorReporter errorReporter) {
    this.view = view;
    this.errorReporter = errorReporter;
  }

  @Override
  public void onCompleted() {
    this.view.controller.redrawView();
  }

  @Override
  public void onError(RepositoryException exception) {
    ErrorDialogs.showError("sgLogGraphOverlapError", "Overlaps", "Error calculating overlaps of commits.",
                           "If the error persists, consider " +
                               "disabling overlap calculation by disabling the column in the graph.",
                           false, this.errorReporter, new DialogOption[0]);
  }
}
