/*
 * Builds and fills the scrolling commit details view: a HeaderView showing the user, then a header
 * StyledText and a body StyledText, laid out by DetailsLayout inside a vertically scrolling
 * composite. createPanel must run first, because it creates the widgets the other methods use and
 * binds the text areas to the ChangeSet and to the link click handler. showContent renders each
 * side into a fresh StyledTextBuilder and copies it into its text area, then recomputes the scroll
 * size; a resize listener also keeps that size current.
 */
package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ScrollBar;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CommitDetailsPanel {

  private final ViewSettings settings;
  private final ChangeSet resources;
  private ScrolledComposite scroller;
  Composite content;
  private HeaderView pageView;
  StyledText headerText;
  StyledText bodyText;

  @NotNull
  public static StyledText createTextArea(@NotNull Composite parent, boolean multipleLines) {
    int style = multipleLines ? SWT.MULTI | SWT.WRAP : SWT.SINGLE;
    StyledText text = new StyledText(parent, style | SWT.READ_ONLY);
    Cleanup.getTheme().apply(text);
    text.setCaret(null);
    ControlThemes.applySkinClass("commit.info", text);
    return text;
  }

  public CommitDetailsPanel(ViewSettings settings, ChangeSet resources) {
    this.settings = settings;
    this.resources = resources;
  }

  @NotNull
  public Composite createPanel(@NotNull DetailsActionProvider actions, @NotNull Composite parent) {
    // The provider gets the parent, not the scroller, as the control that revealCommit later
    // passes to Cleanup.asyncExec.
    actions.setControl(parent);

    int style = SWT.V_SCROLL;
    // The border is added only when the parent's border data entry is exactly Boolean.TRUE; any
    // other value, null included, leaves it off.
    if (parent.getData("miratra.border") == Boolean.TRUE) {
      style |= SWT.BORDER;
    }

    scroller = new DetailsScrolledComposite(this, parent, style, parent);

    // The content fills the viewport in both directions, while the minimum size set in
    // updateScrollSize decides when scrolling starts.
    scroller.setExpandHorizontal(true);
    scroller.setExpandVertical(true);
    ControlThemes.applySkinClass("list", scroller);
    scroller.setBackgroundMode(SWT.INHERIT_FORCE);

    content = WidgetSetup.createComposite(scroller);
    scroller.setContent(content);
    ControlThemes.applySkinClass("inherit", content);

    // The view's control becomes the action bar that DetailsLayout receives below.
    pageView = new HeaderView(settings, ViewSettings.BASE_SIZE, content, resources);
    pageView.create();
    Control actionBar = pageView.getControl();

    headerText = createTextArea(content, true);
    headerText.setLineSpacing(3);
    headerText.setCursor(null);
    // Both text areas are registered with the ChangeSet and get a LinkClickHandler bound to the
    // same DetailsActionProvider.
    resources.setControl(headerText);
    LinkClickHandler.create(headerText, actions);

    bodyText = createTextArea(content, true);
    bodyText.setCursor(null);
    resources.setControl(bodyText);
    LinkClickHandler.create(bodyText, actions);

    content.setLayout(new DetailsLayout(this, actionBar));

    // A width change alters text wrapping, so the minimum scroll size is recomputed on every
    // resize.
    scroller.addListener(SWT.Resize, event -> updateScrollSize());
    return scroller;
  }

  public Control getControl() {
    return scroller;
  }

  public void clearDetails() {
    // The content stays hidden until the next showContent call. This needs createPanel to have
    // run, since these fields are set there.
    content.setVisible(false);

    pageView.setUser(null, null);
    headerText.setText("");
    bodyText.setText("");
  }

  public void showCommit(@Nullable Commit2 revision,
                         @Nullable String commitUrl,
                         @NotNull CommitDetails formatter,
                         @NotNull Consumer action) {
    // A null revision shows an empty header but still runs the body action.
    if (revision == null) {
      showContent(null, null, (Consumer<RichTextSink>) sink -> {}, action);
      return;
    }

    final String author = revision.getAuthorName();
    final String committer = revision.getCommitterName();
    // The header lambda runs inside showContent, with signed and shallow off, no replacing commit,
    // and the summary as the link title.
    showContent(author, revision.getAuthorEmail(),
                (Consumer<RichTextSink>) sink -> formatter.formatDetails(
                                false,
                                revision.getId(),
                                commitUrl,
                                false,
                                author, revision.getAuthorEmail(), revision.getAuthorDate(),
                                committer, revision.getCommitterEmail(), revision.getCommitterDate(),
                                revision.getSummary(),
                                null,
                                sink),
                action);
  }

  public void showContent(@Nullable String author,
                          @Nullable String email,
                          @NotNull Consumer<RichTextSink> headerAction,
                          @NotNull Consumer<RichTextSink> bodyAction) {
    // Both texts are filled before the content is shown and laid out. The scroll size is computed
    // last so that it reflects the new text.
    pageView.setUser(author, email);

    StyledTextBuilder header = new StyledTextBuilder();
    headerAction.accept(header);
    header.applyTo(headerText);

    StyledTextBuilder body = new StyledTextBuilder();
    bodyAction.accept(body);
    body.applyTo(bodyText);

    content.setVisible(true);
    content.requestLayout();

    updateScrollSize();
  }

  private void updateScrollSize() {
    Rectangle clientArea = scroller.getClientArea();
    // Height is measured at the current client width, with -1 leaving it free, so wrapped text
    // gives its real height. For example, content 900 tall in a 400 viewport becomes scrollable.
    Point size = content.computeSize(clientArea.width, -1);
    scroller.setMinSize(size);

    ScrollBar verticalBar = scroller.getVerticalBar();
    if (verticalBar != null) {
      // Arrow steps move 6 units and page steps move 10 × 6 = 60.
      int increment = 6;
      verticalBar.setIncrement(increment);
      verticalBar.setPageIncrement(10 * increment);
    }
  }
}
