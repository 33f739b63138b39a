package norterex;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a link in a text does when clicked, hovered and right-clicked. The link is its href; the data is what its
 * owner passes along, such as the link's shown text.
 */
public interface LinkActions {
    /** Opens a link in the browser and offers to copy it. */
    LinkActions DEFAULT = new LinkActions() {
        @Override
        public void open(@NotNull String href, @Nullable Object data) {
            UrlOpener.open(href);
        }

        @Override
        public String getTooltip(@NotNull String href) {
            return href;
        }

        @Override
        public void populateMenu(@NotNull String href, @Nullable Object data, @NotNull ActionSink menu, @NotNull Control parent) {
            menu.addDefault(Action2.create("Open in Browser", () -> UrlOpener.open(href)));
            menu.add(Action2.create("Copy URL", () -> Cleanup.copyToClipboard(href)));
        }
    };

    void open(@NotNull String href, @Nullable Object data);

    @Nullable
    String getTooltip(@NotNull String href);

    void populateMenu(@NotNull String href, @Nullable Object data, @NotNull ActionSink menu, @NotNull Control parent);
}
