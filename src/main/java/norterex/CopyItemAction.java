package norterex;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/** A copy item of a changes view's context menu: runs its copy through the runner; disabled with nothing to copy. */
final class CopyItemAction extends Action2 {
    private final Consumer<Runnable> runner;
    @Nullable
    private final Runnable copy;

    CopyItemAction(String caption, @Nullable Runnable copy) {
        this(caption, Runnable::run, copy);
    }

    CopyItemAction(String caption, Consumer<Runnable> runner, @Nullable Runnable copy) {
        super(caption);
        this.runner = runner;
        this.copy = copy;
        setEnabled(copy != null);
    }

    @Override
    protected void execute() {
        runner.accept(copy);
    }
}
