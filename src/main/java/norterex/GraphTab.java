/*
 * Non-closable tab that stores its controls back into the view's package fields. createContent
 * creates the filter panel and the author, date, path and optional branch filter bars.
 * createHeader then places the filter control beside the layout holder that updateLayout fills
 * later.
 */
package norterex;

import java.util.Collections;
import java.util.Set;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

class GraphTab extends ViewTab {
  final LogGraphView view;

  GraphTab(LogGraphView view, String title, String description, TabHost host) {
    super(title, description, host);
    this.view = view;
  }

  @Override
  public boolean isCloseable() {
    return false;
  }

  @Override
  @NotNull
  protected Control createHeader(@NotNull Composite composite) {
    // This dereferences view.filterPanel, which only createContent assigns, so the content must be
    // created before the header.
    Composite container = WidgetSetup.createComposite(composite);
    this.view.graphCache.onDispose();
    this.view.controller.setLoadState(this.view.filterPanel);
    this.view.filterControl = this.view.filterPanel.createControl(container, this.view.model.getControl());
    this.view.layoutHolder = LayoutHolder.create(container);
    SideLayout sideLayout = SideLayout.create(container);
    sideLayout.add(this.view.filterControl);
    sideLayout.addSpacer();
    sideLayout.add(this.view.layoutHolder.getControl());
    return container;
  }

  @Override
  @NotNull
  protected Control createContent(@NotNull Composite composite) {
    // The filter panel shares graphCache and the model. Every later filter call from the view and
    // from GraphTabListener goes through this instance.
    this.view.filterPanel = new FilterPanel(this.view.graphCache, this.view.graphCache.getRepo(), this.view.model);
    // The toolbar's focus callback goes to the model, a FocusAwareGraphModel, which skips it while
    // the filter field has focus.
    this.view.toolbar = new ViewBuilder(composite, () -> this.view.model.restoreFocus());
    PanelBuilder panel = PanelBuilder.of(this.view.toolbar.getComposite());
    this.view.authorFilter = this.view.toolbar.add(new AuthorFilter(new GraphTabListener(this), this.view.graphCache,
                                                this.view.model.getViewModel()));
    this.view.dateFilter = this.view.toolbar.add(new DateFilter());
    this.view.pathFilter = this.view.toolbar.add(new PathFilterBar());
    // The branch filter bar is created only when filterType is null.
    this.view.branchFilterPanel = this.view.filterType == null ? this.view.toolbar.add(new BranchFilterPanel()) : null;
    this.view.controller.attachTo(panel.getComposite());
    this.view.model.attachTo(this.view.graphOptions);
    return this.view.toolbar.build(panel.getComposite(), true);
  }

  @Override
  protected Set getPrimaryControls() {
    return Collections.singleton(this.view.model.getControl());
  }

  @Override
  protected Set getSecondaryControls() {
    return ControlSets.of(this.view.filterPanel.getControl(), new Control[0]);
  }
}
