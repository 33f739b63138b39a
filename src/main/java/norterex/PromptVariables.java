package norterex;

import org.jetbrains.annotations.NotNull;

/** How an AI prompt names a variable: {{ name }}, as the Pebble templates write it; ${name} is the old syntax. */
final class PromptVariables {
    private PromptVariables() {
    }

    @NotNull
    static String variable(@NotNull String name) {
        return "{{ " + name + " }}";
    }

    @NotNull
    static String legacyVariable(@NotNull String name) {
        return "${" + name + "}";
    }
}
