/*
 * Handles a change block; by default no block is accepted and onDefault does nothing.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

interface SelectionHandler {

  void handle(@NotNull ChangeBlock content);

  default void onDefault(@NotNull ChangeBlock block) {
  }

  default boolean accepts(@NotNull ChangeBlock block) {
    return false;
  }

}
