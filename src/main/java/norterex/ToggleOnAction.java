/*
 * An action that turns the holder's ignore-whitespace flag on each time it executes.
 */
package norterex;

class ToggleOnAction extends Action2 {
    final IgnoreWhitespaceHolder owner;

    ToggleOnAction(IgnoreWhitespaceHolder owner) {
        this.owner = owner;
    }

    @Override
    protected void execute() {
        this.owner.setIgnoreWhitespace(true);
    }
}
