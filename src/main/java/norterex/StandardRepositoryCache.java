/*
 * Tool cache for a StandardView: each configured Tool becomes a ToolAction bound to the app and to
 * the view's history panel, and starting a cached entry starts that action.
 */
package norterex;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;

class StandardRepositoryCache extends ToolCache<ToolAction> {
  final AppContext app;
  final StandardView owner;

  StandardRepositoryCache(StandardView owner, ToolConfig config, AppContext app) {
    super(config);

    this.owner = owner;
    this.app = app;
  }

  @Override
  protected ToolAction createRepository(@NotNull Tool configuration) {
    
    // The history panel is read when the entry is created, not when the action runs.
    return ToolAction.create(configuration, app, owner.historyPanel);
  }

  @Override
  protected void startRepository(@NotNull ToolAction item) {
    
    item.start();
  }
}
