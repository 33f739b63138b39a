package norterex;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/** The change views' base: the navigators run the action they find with DEFAULT_EXECUTOR unless given another. */
abstract class ChangeViewBase {
    /** Runs a navigation action at once (on the UI thread the action was invoked on). */
    @NotNull
    static final Consumer<Runnable> DEFAULT_EXECUTOR = Runnable::run;
}
