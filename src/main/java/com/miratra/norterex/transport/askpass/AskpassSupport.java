package com.miratra.norterex.transport.askpass;

import org.jetbrains.annotations.NotNull;

import norterex.Platform;

/** Command-line texts for the helper programs git starts. */
public final class AskpassSupport {
    private AskpassSupport() {
    }

    /** The argument as git's shell reads it back: as it is when plain, else double-quoted with the shell's specials escaped. */
    @NotNull
    public static String quoteArgument(@NotNull String argument) {
        if (!argument.isEmpty() && argument.chars().allMatch(c -> Character.isLetterOrDigit(c) || "/\\:._-+=@,".indexOf(c) >= 0)) {
            return argument;
        }
        if (Platform.isWindows()) {
            return "\"" + argument.replace("\"", "\\\"") + "\"";
        }
        return "\"" + argument.replaceAll("([\"\\\\$`])", "\\\\$1") + "\"";
    }
}
