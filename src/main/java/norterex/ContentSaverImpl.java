package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Saves one side of the file shown by an {@link InnerChangesModel}: the left side through
 * {@link ChangeSource#apply}, the right side through {@link ChangeSource#applyReverse}.
 */
final class ContentSaverImpl implements ContentSaver {
    @NotNull
    private final InnerChangesModel model;
    @NotNull
    private final DiffViewModel item;
    @NotNull
    private final Side2 side;

    ContentSaverImpl(@NotNull InnerChangesModel model, @NotNull DiffViewModel item, @NotNull Side2 side) {
        this.model = model;
        this.item = item;
        this.side = side;
    }

    @Override
    public TreeKey getContentKey() {
        return ((InnerChangesState) item.getContents()).getContentKey();
    }

    /**
     * Saves the side as the model now shows it, unless that version is {@code pointer}, the one
     * saved last. Returns the version saved, or {@code null} when there is nothing (more) to save.
     */
    @Override
    @Nullable
    public KeyedValue loadNext(@NotNull Repository7 location, @Nullable KeyedValue pointer) throws IOException {
        DiffViewModel current = model.getCurrentContents();
        if (current == null || current.key != item.key) {
            return null;
        }
        KeyedValue next = new KeyedValue(current.key, current.version);
        if (KeyedValue.sameKey(pointer, next) && pointer.version == next.version) {
            return null;
        }
        FileContents contents = current.getContents();
        ChangeSource change = ((InnerChangesState) contents).move;
        if (side.isLeft()) {
            change.apply(contents.leftContents.getLines(), contents.leftRange, contents.leftPatch, location);
        } else {
            change.applyReverse(contents.rightContents.getLines(), contents.rightRange, contents.rightPatch, location);
        }
        return next;
    }
}
