package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The graph view's state as its links read it (Context's "ViewState"; that name is the window's state
 * here): the links it hides, which FilteredPropertyStore then doesn't open.
 */
interface LinkViewState {
    boolean isHidden(@NotNull String href);
}
