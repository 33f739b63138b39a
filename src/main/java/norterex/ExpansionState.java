/*
 * A three-way expansion choice. resolve returns the caller's automatic value for AUTO and a fixed
 * value otherwise; stateFor turns a collapsed flag into an explicit state.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

enum ExpansionState {
  AUTO,
  EXPANDED,
  COLLAPSED;

  final boolean resolve(boolean auto) {
    return switch (this) {
      case AUTO -> auto;
      case EXPANDED -> true;
      case COLLAPSED -> false;
    };
  }

  @NotNull
  final ExpansionState stateFor(boolean collapsed) {
    return collapsed ? COLLAPSED : EXPANDED;
  }
}
