package norterex;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/** An external tool's command: the program and its argument line, both of which may use {@code ${variable}}s. */
public final class Command {
    @NotNull
    private final String program;
    @NotNull
    private final String arguments;

    public Command(@NotNull String program, @NotNull String arguments) {
        this.program = program;
        this.arguments = arguments;
    }

    @NotNull
    public String getProgram() {
        return program;
    }

    @NotNull
    public String getArguments() {
        return arguments;
    }

    /**
     * The command line to run: the program and the arguments, each variable replaced by its value from the resolver;
     * an error if a variable has none or the line can't be split.
     */
    @NotNull
    public String[] expand(@NotNull Function resolver) throws IOException {
        final Function<String, String> values = name -> (String) resolver.apply(name);
        try {
            final List<String> line = new ArrayList<>();
            final List<String> exe = JsonUtils.parseArgs(JsonUtils.quote(Strings.unquote(program)), values, null);
            line.addAll(exe);
            line.addAll(JsonUtils.parseArgs(arguments, values, null));
            return line.toArray(new String[0]);
        } catch (ParseException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return program + (arguments.isEmpty() ? "" : " " + arguments);
    }
}
