/*
 * Menu entry for one submodule; running it opens that submodule's path through the owning menu's
 * opener.
 */
package norterex;

class SubmoduleMenuItem extends Action2 {
    final SubmoduleEntry item;
    final SubmoduleStatusMenu owner;

    SubmoduleMenuItem(final SubmoduleStatusMenu owner, final String text, final SubmoduleEntry item) {
        super(text);

        this.owner = owner;
        this.item = item;
    }

    @Override
    protected void execute() {
        this.owner.opener.open(this.item.getRepository(), this.item.getPath());
    }
}
