package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * How one output item is drawn on its first line: its header and detail, the status text, whether it is the result
 * or a prompt (framed), whether it can be expanded and is, whether it is plain text without a header row, and the theme
 * colour of its gutter.
 */
record RenderedBlock(@NotNull String id, @NotNull String header, @NotNull String detail, @NotNull String statusText,
                     @NotNull TaskStatus status, boolean result, boolean prompt, boolean expandable, boolean expanded,
                     boolean plain, @NotNull String colorKey) {
    @NotNull String getItemId() {
        return id;
    }

    @NotNull String getId() {
        return id;
    }

    /** The block's text as a screen reader reads it: its header, or its status where it has none. */
    @NotNull String getText() {
        return header.isEmpty() ? statusText : header;
    }

    boolean isExpandable() {
        return expandable;
    }

    /** A block that can be expanded can be toggled (collapsed again). */
    boolean isToggleable() {
        return expandable;
    }

    boolean isExpanded() {
        return expanded;
    }

    /** The conversational text blocks other than prompts are markdown. */
    boolean isMarkdown() {
        return plain && expandable && !prompt;
    }
}
