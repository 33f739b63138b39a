/*
 * A checked exception that wraps a causing exception together with an ErrorContext, which callers
 * read back through getContext.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class ContextualException extends Exception {
  @NotNull
  private final ErrorContext context;

  public ContextualException(@NotNull ErrorContext context, @NotNull Exception exception) {
    super(exception);
    this.context = context;
  }

  @NotNull
  public ErrorContext getContext() {
    return this.context;
  }
}
