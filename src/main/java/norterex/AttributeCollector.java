/*
 * Records the checkout-related attributes of a path as they are fed in one at a time: text and eol
 * become TextMode values, filter and working-tree-encoding keep their string value, and ident
 * becomes a flag. A later call for the same key overwrites the earlier result, and clearAll resets
 * every field to null or false.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class AttributeCollector extends CollectorBase {
  @Nullable
  TextMode textMode;
  @Nullable
  TextMode eolMode;
  @Nullable
  String filterName;
  @Nullable
  String workingTreeEncoding;

  boolean ident;

  public AttributeCollector() {
    super("text", "eol", "filter", "ident", "working-tree-encoding");
  }

  @Override
  public boolean collect(@NotNull Attribute attribute, @Nullable RelativePath path) {
    final String key = attribute.name();
    if ("filter".equals(key)) {
      final AttributeValue d = attribute.value();
      // Only a string value names a filter. A bare set or unset attribute, or one without a value,
      // clears the name.
      filterName = d == null || d == AttributeValue.SET || d == AttributeValue.UNSET ? null : d.value();

    } else if ("ident".equals(key)) {
      ident = (attribute.value() == AttributeValue.SET);

    } else if ("text".equals(key)) {
      final AttributeValue d = attribute.value();
      if (d == AttributeValue.SET) {
        textMode = TextMode.TRUE;
      } else if (d == AttributeValue.UNSET) {
        textMode = TextMode.FALSE;
      } else if (d != null) {
        final String s = d.value();
        // text=input counts as TRUE, like a bare set. Any other string value, or no value at all,
        // leaves the previous mode untouched.
        if ("auto".equals(s)) {
          textMode = TextMode.AUTO;
        } else if ("input".equals(s)) {
          textMode = TextMode.TRUE;
        }
      }

    } else if ("eol".equals(key)) {
      final AttributeValue d = attribute.value();
      // Any value other than unset and auto switches eol to TRUE, including a bare set. A missing
      // value keeps the previous mode.
      if (d == AttributeValue.UNSET) {
        eolMode = TextMode.FALSE;
      } else if (d != null) {
        if ("auto".equals(d.value())) {
          eolMode = TextMode.AUTO;
        } else {
          eolMode = TextMode.TRUE;
        }
      }

    } else if ("working-tree-encoding".equals(key)) {
      final AttributeValue d = attribute.value();
      workingTreeEncoding = d == null || d == AttributeValue.SET || d == AttributeValue.UNSET ? null : d.value();
    }

    // Returns true for every attribute, whatever the key.
    return true;
  }

  /**
   * Sets all with null, false.
   */
  public void clearAll() {
    textMode = null;
    eolMode = null;
    filterName = null;
    ident = false;
    workingTreeEncoding = null;
  }
}
