/*
 * Sets a node's text, which may be null; noOp ignores every call.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TextSetter {

  TextSetter noOp = (t, txt) -> {};

  void setText(@NotNull LogCache nodeIndex, @Nullable String text);
}
