/*
 * Tracks how a popup is being shown and decides whether each event should show or hide it. Hover
 * cannot override a keyboard-opened or pinned popup, and leaving only hides a hover-opened one. A
 * repeated keyboard request with replace, or any keyboard request while pinned, hides the popup.
 * Pin toggling hides only when already pinned and allowHide is true; otherwise it pins.
 */
package norterex;

final class PopupVisibility {

    private PopupState state = PopupState.HIDDEN;

    boolean showOnHover() {
        // Returns false and keeps the state when the popup was opened by keyboard or is pinned, so
        // hovering cannot downgrade it.
        if (this.state == PopupState.KEYBOARD || this.state == PopupState.PINNED) {
            return false;
        } else {
            this.state = PopupState.HOVERED;
            return true;
        }
    }

    boolean hideOnLeave(boolean keep) {
        // keep lets the caller hold a hover popup open; no other state is closed by leaving.
        if (this.state == PopupState.HOVERED && !keep) {
            this.state = PopupState.HIDDEN;
            return true;
        }
        return false;
    }

    boolean showKeyboard(final boolean replace) {
        // Pinned always goes to hidden; keyboard goes to hidden only with replace. Both cases
        // return false, and every other state becomes KEYBOARD.
        if (this.state == PopupState.PINNED || this.state == PopupState.KEYBOARD && replace) {
            this.state = PopupState.HIDDEN;
            return false;
        } else {
            this.state = PopupState.KEYBOARD;
            return true;
        }
    }

    boolean togglePinned(final boolean allowHide) {
        return togglePin(allowHide);
    }

    boolean dismissKeyboard() {
        return this.hideKeyboard();
    }

    boolean hideUnlessForced(final boolean force) {
        // With force true this returns false at once and the state is left unchanged.
        return !force && this.hideKeyboard();
    }

    boolean togglePopup(final boolean allowHide) {
        // Hiding is only allowed from a visible state: when allowHide is true, the popup must not
        // currently be hidden.
        Check.require(this.state != PopupState.HIDDEN || !allowHide);
        return this.togglePin(allowHide);
    }

    boolean isPinned() {
        return this.state == PopupState.PINNED;
    }

    void reset() {
        this.state = PopupState.HIDDEN;
    }

    private boolean togglePin(final boolean allowHide) {
        // Goes from pinned to hidden only when allowHide is true; every other combination ends
        // pinned. The return value tells whether the popup is now pinned.
        this.state = this.state != PopupState.PINNED || !allowHide ? PopupState.PINNED : PopupState.HIDDEN;
        return this.isPinned();
    }

    private boolean hideKeyboard() {
        // Only a keyboard-opened popup is closed here; hover and pinned states are left as they
        // are.
        if (this.state == PopupState.KEYBOARD) {
            this.state = PopupState.HIDDEN;
            return true;
        } else {
            return false;
        }
    }
}
