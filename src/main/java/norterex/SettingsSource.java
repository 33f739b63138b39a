/*
 * Tool scope handed to the external tool config. Each call builds a new ScopeLoader from the
 * page's current app settings and the host environment, so the values are read when they are asked
 * for and are not cached.
 */
package norterex;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

class SettingsSource
  implements ToolScope
{
  final HostEnvironment settings;
  final PreferencesPage page;

  SettingsSource(PreferencesPage page, HostEnvironment settings)
  {
    this.page = page;
    this.settings = settings;
  }

  @Override
  @NotNull
  public Map getVariables() {
    return new ScopeLoader(this.page.app, this.settings).getVariables();
  }

  @Override
  @NotNull
  public Collection getNames() {
    return new ScopeLoader(this.page.app, this.settings).getNames();
  }

  @Override
  public String getTitle() {
    return new ScopeLoader(this.page.app, this.settings).getTitle();
  }
}
