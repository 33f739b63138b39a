package norterex;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** The variables an external tool's command may use, with their values (ToolConfig, VariableResolver). */
public interface ToolScope {
    /** The scope before the preferences set one: no variable has a value. */
    ToolScope DEFAULT = new ToolScope() {
        @NotNull
        @Override
        public Map getVariables() {
            return Map.of();
        }

        @NotNull
        @Override
        public Collection getNames() {
            return List.of();
        }

        @Override
        public String getTitle() {
            return "";
        }
    };

    @NotNull
    Map getVariables();

    @NotNull
    Collection getNames();

    String getTitle();
}
