package norterex;

import org.jetbrains.annotations.NotNull;

/** The click on a moved block's arrow: hands the block to the pane's selection handler. */
final class ChangeTask implements Runnable {
    @NotNull
    private final SelectionHandler handler;
    @NotNull
    private final ChangeBlock block;

    ChangeTask(@NotNull SelectionHandler handler, @NotNull ChangeBlock block) {
        this.handler = handler;
        this.block = block;
    }

    @Override
    public void run() {
        handler.handle(block);
    }
}
