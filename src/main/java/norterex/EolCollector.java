/*
 * Keeps the string value of the last eol attribute seen. Unset clears it, a value is stored as is,
 * and a missing value leaves it unchanged.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collector to observe "eol=..." attribute.
 */
class EolCollector extends CollectorBase {
  @Nullable
  private String eolValue;

  public EolCollector() {
    super("eol");
  }

  @Override
  public boolean collect(@NotNull Attribute attribute, @Nullable RelativePath path) {
    final String key = attribute.name();
    // Other attribute names return true, while an eol attribute returns false.
    if (!"eol".equals(key)) {
      return true;
    }

    final AttributeValue d = attribute.value();
    if (d == AttributeValue.UNSET) {
      eolValue = null;
    } else if (d != null) {
      eolValue = d.value();
    }

    return false;
  }

  @Nullable
  protected String getEolValue() {
    return eolValue;
  }

  public void clearEolValue() {
    eolValue = null;
  }
}
