package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/** What the config file editor works with: the executor it checks an edited file on before it is saved. */
public record EditContext(@NotNull Executor executor) {
}
