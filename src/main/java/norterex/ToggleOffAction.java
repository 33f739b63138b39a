/*
 * An action that turns the holder's ignore-whitespace flag off each time it executes.
 */
package norterex;

class ToggleOffAction extends Action2 {
    final IgnoreWhitespaceHolder owner;

    ToggleOffAction(IgnoreWhitespaceHolder owner) {
        this.owner = owner;
    }

    @Override
    protected void execute() {
        this.owner.setIgnoreWhitespace(false);
    }
}
