/*
 * Turns the argument list git hands its ssh program into a target, an optional port, a remote
 * command and environment entries. parse walks the leading options in both OpenSSH spellings (-p
 * 22, -p22) and plink ones (-P 22, -pw). It keeps only port, user and the -o SendEnv/SetEnv
 * settings, and logs every other option through the given consumer. The first non-option argument
 * is the host, and the rest is joined into the command.
 */
package com.miratra.norterex.transport.ssh;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The arguments git passes to its ssh program, in the OpenSSH form or the PuTTY plink form. */
final class SshArguments {
    // single-letter ssh options that take a value
    private static final String OPTIONS_WITH_VALUE = "BbcDEeFIiJLlmOoPpQRSWw";

    final String userAndHost;
    @Nullable
    final String port;
    final String command;
    /** Variables to pass on; a null value means "take it from this process's environment". */
    final Map<String, String> environment;

    private SshArguments(String userAndHost, @Nullable String port, String command, Map<String, String> environment) {
        this.userAndHost = userAndHost;
        this.port = port;
        this.command = command;
        this.environment = environment;
    }

    /** Returns null if the arguments hold no host and command. */
    @Nullable
    static SshArguments parse(@NotNull String[] args, @NotNull Consumer<String> log) {
        String user = null;
        String port = null;
        Map<String, String> environment = new LinkedHashMap<>();
        int i = 0;
        // The loop stops at the first argument that is not a dash followed by something, so a lone
        // "-" is taken as the host.
        for (; i < args.length && args[i].startsWith("-") && args[i].length() > 1; i++) {
            String option = args[i];
            String value;
            // -pw and two-letter options listed in OPTIONS_WITH_VALUE take the next argument as
            // their value; if none is left, the whole parse returns null.
            if (option.equals("-pw") || option.length() == 2 && OPTIONS_WITH_VALUE.indexOf(option.charAt(1)) >= 0) {
                if (++i >= args.length) {
                    return null;
                }
                value = args[i];
            } else if (option.length() > 2 && !option.startsWith("-batch") && OPTIONS_WITH_VALUE.indexOf(option.charAt(1)) >= 0) {
                value = option.substring(2);
                option = option.substring(0, 2);
            } else {
                log.accept("ignoring option " + option);
                continue;
            }

            switch (option) {
                case "-p", "-P" -> port = value;
                case "-l" -> user = value;
                case "-o" -> addOption(value, environment, log);
                default -> log.accept("ignoring option " + option + " " + value);
            }
        }

        // A host and at least one command word must follow the options; for example, a host alone
        // yields null.
        if (args.length - i < 2) {
            return null;
        }

        String host = args[i];
        // -l is applied only when the host carries no user@ part of its own.
        String userAndHost = user != null && host.indexOf('@') < 0 ? user + "@" + host : host;
        String command = String.join(" ", Arrays.copyOfRange(args, i + 1, args.length));
        return new SshArguments(userAndHost, port, command, environment);
    }

    private static void addOption(String option, Map<String, String> environment, Consumer<String> log) {
        int equals = option.indexOf('=');
        String name = equals > 0 ? option.substring(0, equals).trim() : option;
        String value = equals > 0 ? option.substring(equals + 1).trim() : "";
        if (name.equalsIgnoreCase("SendEnv")) {
            for (String variable : value.split("\\s+")) {
                environment.put(variable, null);
            }
        } else if (name.equalsIgnoreCase("SetEnv") && value.indexOf('=') > 0) {
            // Splits at the first '=' of the value, e.g. "-o SetEnv=A=b=c" stores A with value
            // "b=c".
            environment.put(value.substring(0, value.indexOf('=')), value.substring(value.indexOf('=') + 1));
        } else {
            log.accept("ignoring option -o " + option);
        }
    }
}
