/*
 * A toggle whose checked state mirrors the holder's ignore-whitespace flag and which is enabled
 * only while auto-reset is off; applying it switches auto-reset off.
 */
package norterex;

class IgnoreWhitespaceToggle extends ToggleAction {
    final IgnoreWhitespaceHolder owner;

    IgnoreWhitespaceToggle(IgnoreWhitespaceHolder owner, boolean smaller) {
        super(owner, smaller);
        this.owner = owner;
    }

    @Override
    protected void updateState() {
        this.setChecked(this.owner.isIgnoreWhitespace());
        this.setEnabled(!this.owner.isAutoResetEnabled());
    }

    @Override
    protected void applyValue() {
        this.owner.setAutoReset(false);
    }
}
