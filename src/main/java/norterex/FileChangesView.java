package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The changes view of a details pane (DiffText): the unified or side-by-side changes of the pane's changes model, with
 * the status row's Force Compare link and change summary. Applying the data compares the file again; refreshing
 * compares it with no size limit; the context menu ends with the pane's own items.
 */
final class FileChangesView extends ChangesViewBase {
    private final Runnable compareAgain;
    private final Runnable forceCompare;
    private final Consumer<ActionSink> menuItems;

    FileChangesView(@NotNull ViewSession session, @NotNull ConfigStore settings, @NotNull Runnable compareAgain, @NotNull Runnable forceCompare,
                    @NotNull Consumer<ActionSink> menuItems) {
        super(new EditorFactory() {
            @Override
            public ColorScheme2 createColors(Display display) {
                return new ColorScheme2(display);
            }

            @Override
            public Settings2 getEditorSettings() {
                return new Settings2();
            }
        }, new DisplayTheme(), session, settings);
        this.compareAgain = compareAgain;
        this.forceCompare = forceCompare;
        this.menuItems = menuItems;
    }

    @NotNull
    @Override
    protected String getTitle() {
        return "Changes";
    }

    @Override
    protected void applyData(@NotNull Language language) {
        compareAgain.run();
    }

    @Override
    protected void refresh() {
        forceCompare.run();
    }

    @Override
    protected boolean isUnifiedSupported() {
        return true;
    }

    @Override
    protected void validateMenu(@NotNull ChangeRef change, int line, @NotNull DiffViewMode mode, ActionSink sink) {
        menuItems.accept(sink);
    }

    /** The colours of the display's theme. */
    private static final class DisplayTheme implements ThemeProvider {
        @Nullable
        @Override
        public Color getColor(String name) {
            return ControlThemes.findThemeColor(name, Display.getCurrent());
        }

        @Nullable
        @Override
        public Color getColor(String name, @Nullable String skinClass, @Nullable Color defaultColor) {
            final Color color = getColor(name);
            return color != null ? color : defaultColor;
        }
    }
}
