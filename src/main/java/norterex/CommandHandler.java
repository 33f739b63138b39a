/*
 * Forwards each command event to the owning tree's command runner, passing null for both optional
 * arguments and false for both flags.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class CommandHandler implements CommandListener {
    final RepositoryTree owner;

    CommandHandler(RepositoryTree model) {
        this.owner = model;
    }

    @Override
    public void onEvent(@NotNull Command command) {
        this.owner.commandRunner.run(command, null, null, false, false);
    }
}
