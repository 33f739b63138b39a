/*
 * A stored preset: either a model entry or a user-named preset, each with settings and a default
 * flag. `findDefault` requires exactly one default in the list.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public sealed interface Preset permits
    ModelEntry,
    NamedPreset
{
  static @NotNull Preset findDefault(final @NotNull List presets) {
    final List<Preset> defaults = ((List<Preset>) presets).stream()
        .filter(Preset::isDefault)
        .toList();
    Check.that(defaults.size() == 1);

    return defaults.getFirst();
  }

  @NotNull String getName();

  @NotNull EditRequest getSettings();

  boolean isDefault();
}
