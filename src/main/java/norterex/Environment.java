package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** The environment variables of the programs this program starts. */
public final class Environment {
    @NotNull
    private final Map<String, String> variables;

    private Environment(@NotNull Map<String, String> variables) {
        this.variables = variables;
    }

    /** This process's environment. */
    @NotNull
    public static Environment current() {
        return new Environment(System.getenv());
    }

    @NotNull
    public Map<String, String> getVariables() {
        return variables;
    }
}
