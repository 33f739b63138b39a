package norterex;

import org.jetbrains.annotations.NotNull;

/** Splits a text into styled tokens. */
public interface Styler {
    boolean isEnabled();

    /** Hands the tokens of the text to the sink; returns whether the text was highlighted. */
    boolean highlight(@NotNull String text, @NotNull TokenSink sink);
}
