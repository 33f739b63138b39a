package norterex;

import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Filter text that is a regular expression, found anywhere in a string.
 */
public final class RegexSyntax implements PatternSyntax {
    private final int flags;

    /**
     * @param flags Pattern flags, null for none
     */
    public RegexSyntax(@Nullable Integer flags) {
        this.flags = flags != null ? flags : 0;
    }

    @NotNull
    @Override
    public Predicate<String> createPattern(@NotNull String text, boolean ignoreCase) {
        Pattern pattern = Pattern.compile(text, ignoreCase ? flags | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : flags);
        return value -> pattern.matcher(value).find();
    }
}
