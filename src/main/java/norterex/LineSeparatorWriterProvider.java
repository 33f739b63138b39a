package norterex;

import org.jetbrains.annotations.Nullable;

/** Gives the line separator that lines are written with. */
public interface LineSeparatorWriterProvider {
    @Nullable
    LineSeparatorWriter supplyLineSeparatorWriter();
}
