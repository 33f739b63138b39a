/*
 * Immutable value holding a title, a visible flag, a property map, a description and required and
 * enabled flags. The map is wrapped in an unmodifiable view. equals and hashCode leave the
 * properties out, so two instances that differ only in properties are equal and hash alike.
 */
package norterex;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LogOptions {
  @NotNull
  private final String title;
  private final boolean visible;
  @NotNull
  private final Map properties;
  @NotNull
  private final String description;
  private final boolean required;
  private final boolean enabled;

  public LogOptions(@NotNull String title, boolean visible, @NotNull Map properties, @NotNull String description, boolean required, boolean enabled) {
    this.title = title;
    this.visible = visible;
    // Collections.unmodifiableMap gives a read-only view backed by the passed map, so later
    // changes to that map still show through getProperties.
    this.properties = Collections.unmodifiableMap(properties);
    this.description = description;
    this.required = required;
    this.enabled = enabled;
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.title, this.visible, this.description, this.required, this.enabled);
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    // Equality needs exactly the same runtime class; a subclass instance never equals a
    // LogOptions.
    if (obj != null && obj.getClass() == this.getClass()) {
      LogOptions other = (LogOptions) obj;
      return Objects.equals(this.title, other.title) && Objects.equals(this.visible, other.visible) && Objects.equals(this.description, other.description) && Objects.equals(this.required, other.required) && Objects.equals(this.enabled, other.enabled);
    } else {
      return false;
    }
  }

  @NotNull
  public String getTitle() {
    return this.title;
  }

  public boolean isVisible() {
    return this.visible;
  }

  public boolean isRequired() {
    return this.required;
  }

  @NotNull
  public Map getProperties() {
    return this.properties;
  }
}
