package norterex;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;

/** Where a conflict solver's second window (CommonBaseOpener's) is made: the main window, the preferences and the program's context. */
final class OpenerOwner {
    @NotNull
    final Page registry;
    @NotNull
    final Preferences shell;
    @NotNull
    final AppContext context;

    OpenerOwner(@NotNull Page registry, @NotNull Preferences shell, @NotNull AppContext context) {
        this.registry = registry;
        this.shell = shell;
        this.context = context;
    }
}
