package norterex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The fields a log filter searches (author, message, ...) and which of them are switched on. The
 * stored value lists the switched-on fields, comma-separated; fields not stored keep their
 * default.
 */
public final class FilterConfig implements RowSource {
    @Nullable
    private final Set<String> stored;
    private final List<String> fields = new ArrayList<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();

    public FilterConfig(@Nullable Object storedValue) {
        stored = storedValue instanceof String text && !text.isBlank()
                 ? Arrays.stream(text.split(",")).map(String::trim).collect(Collectors.toSet())
                 : null;
    }

    /**
     * @param persist true if the field's state is stored, so a stored value decides it
     */
    public void addField(@NotNull String name, boolean enabledByDefault, boolean persist) {
        fields.add(name);
        enabled.put(name, persist && stored != null ? stored.contains(name) : enabledByDefault);
    }

    /** The fields a filter field searches (the log view hands them to its filter panel). */
    @Override
    @NotNull
    public List getRows() {
        return getFields();
    }

    @NotNull
    public List<String> getFields() {
        return Collections.unmodifiableList(fields);
    }

    /**
     * Each field mapped to whether it is switched on.
     */
    @NotNull
    public Map<String, Boolean> getOptions() {
        return Collections.unmodifiableMap(enabled);
    }
}
