/*
 * Wraps another ItemWriter so that each write that returns normally is followed by a
 * content-change notification for the written tree file and a refresh of all views; if the
 * delegate throws, neither happens.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public final class ChangeTrackingWriter implements ItemWriter {
    private final ItemWriter delegate;
    private final TreeKey file;

    public ChangeTrackingWriter(ItemWriter delegate, TreeKey file) {
        this.delegate = delegate;
        this.file = file;
    }

    @Override
    public WriterState getState() {
        return this.delegate.getState();
    }

    @Override
    public void write(@NotNull ItemList itemList, @NotNull LineSeparatorWriter colorScheme) throws IOException {
        this.delegate.write(itemList, colorScheme);
        RefreshController.fireChange(java.nio.file.Path.of(TreeKey.toFullPath(this.file)), WatchScope.CONTENT);
        RefreshController.refreshAll();
    }
}
