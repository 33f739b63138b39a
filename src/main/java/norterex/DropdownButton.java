/*
 * Dropdown button whose click toggles the owning conversation pane's session popup.
 */
package norterex;

class DropdownButton extends Action2 {
    final ConversationPane owner;

    DropdownButton(ConversationPane owner, String text) {
        super(text);
        this.owner = owner;
    }

    @Override
    protected void execute() {
        this.owner.toggleDropdown();
    }
}
