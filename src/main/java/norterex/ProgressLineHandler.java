package norterex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/** Reads git's progress lines of one phase ("Checking out files:  45% (9/20)") and shows them on a progress. */
public final class ProgressLineHandler {
    private static final Pattern COUNT = Pattern.compile("\\((\\d+)/(\\d+)\\)");

    @NotNull
    private final Action3 progress;
    @NotNull
    private final String prefix;

    public ProgressLineHandler(@NotNull Action3 progress, @NotNull String prefix) {
        this.progress = progress;
        this.prefix = prefix;
    }

    /** Whether the line is a progress line of this phase; if so, the progress shows it. */
    public boolean handle(@NotNull String line) {
        final String text = line.strip();
        if (!text.startsWith(prefix)) {
            return false;
        }
        progress.setText(prefix.endsWith(":") ? prefix.substring(0, prefix.length() - 1) : prefix);
        final Matcher matcher = COUNT.matcher(text);
        if (matcher.find()) {
            progress.setProgress(Long.parseLong(matcher.group(1)), Long.parseLong(matcher.group(2)));
        }
        return true;
    }
}
