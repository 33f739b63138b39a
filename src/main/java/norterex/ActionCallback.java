package norterex;

import org.jetbrains.annotations.NotNull;

/** A checked action on an on/off option: running it turns the option over and runs the callback (the compare again). */
final class ActionCallback extends Action2 {
    @NotNull
    private final DiffSettings option;
    @NotNull
    private final Runnable callback;

    ActionCallback(@NotNull DiffSettings option, @NotNull Runnable callback) {
        this.option = option;
        this.callback = callback;
        setCheckable(true);
        setChecked(option.getValue());
    }

    @Override
    protected void execute() {
        option.setIgnoreWhitespace(!option.getValue());
        setChecked(option.getValue());
        callback.run();
    }
}
