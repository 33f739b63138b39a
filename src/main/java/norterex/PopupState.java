/*
 * Lists the display states of a popup: hidden, shown by hover, shown by keyboard, or pinned open.
 */
package norterex;

enum PopupState {
    HIDDEN, HOVERED, KEYBOARD, PINNED
}
