package norterex;

import org.jetbrains.annotations.Nullable;

/** Applies a widget's selection (its selection model) where a rule hands it. */
interface SelectionHelper {
    void apply(@Nullable SelectionModel selection);
}
