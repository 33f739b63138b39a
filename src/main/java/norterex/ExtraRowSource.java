package norterex;

import org.jetbrains.annotations.NotNull;

/** Makes the extra column a graph table shows beside its own (the overlap column), once per table. */
public interface ExtraRowSource {
    @NotNull
    ExtraRowProvider createProvider();
}
