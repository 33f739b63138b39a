/*
 * Adapts a SettingsHolder to the ThemeContext interface, and every getter reads from the delegate
 * at call time instead of caching. Listeners are kept in a plain list. The constructor subscribes
 * to the "settings.preferences.textcomponents" event, and each such event pushes fresh text
 * component settings to every registered listener and then asks it to refresh.
 */
package com.miratra.norterex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

import norterex.ThemeSettings;
import norterex.Settings2;
import norterex.SettingsSource2;
import norterex.SettingsHolder;
import norterex.ThemeListener;
import norterex.PanelEnvironment;
import norterex.Palette;
import norterex.Renderer;
import norterex.RendererFactory2;
import norterex.Preferences;

final class ThemeContextImpl implements PanelEnvironment {
  private final Executor executor;
  private final SettingsHolder delegate;
  /**
   * A raw list with no duplicate check: a listener registered twice is notified twice, and one
   * unregister call removes only one occurrence.
   */
  private final List listeners = new ArrayList();

  public ThemeContextImpl(Executor executor, SettingsHolder delegate, Preferences eventBus) {
    this.executor = executor;
    this.delegate = delegate;

    eventBus.listen("settings.preferences.textcomponents", properties -> notifyListeners());
  }

  @Override
  public Executor getExecutor() {
    return executor;
  }

  @Override
  public Settings2 getSettings() {
    return delegate.getPreferences();
  }

  @Override
  public SettingsSource2 getOptions() {
    return delegate.getPreferences();
  }

  @Override
  public Renderer createRenderer(Display display) {
    return RendererFactory2.create(delegate.getRendererSettings());
  }

  @Override
  public void register(ThemeListener listener) {
    // The listener receives the current settings before it is added, so it starts in step without
    // waiting for the next event.
    listener.update(delegate.getTextComponentSettings());
    listeners.add(listener);
  }

  @Override
  public void unregister(ThemeListener listener) {
    listeners.remove(listener);
  }

  @Override
  public ThemeSettings getThemeSettings() {
    return delegate.getPreferences().getThemeSettings();
  }

  @Override
  public int getRevision() {
    return delegate.getPreferences().getRevision();
  }



  @Override
  @NotNull
  public Palette getTheme() {
    return delegate.getPalette();
  }

  private void notifyListeners() {
    for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
      ThemeListener listener = (ThemeListener)iterator.next();

      // Settings are fetched again for each listener, and update always precedes refresh.
      listener.update(delegate.getTextComponentSettings());
      listener.refresh();
    }
  }
}
