package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The window kinds the program can open at start, with the names the "User Interface" page shows for them. */
public final class SettingsCatalog {
    @NotNull
    public List<TabMode> getStartupModes() {
        return List.of(TabMode.standard, TabMode.log, TabMode.wt);
    }

    @NotNull
    public String getLabel(@NotNull TabMode mode) {
        return switch (mode) {
            case standard -> "Standard Window";
            case log -> "Log Window";
            case wt -> "Working Tree Window";
            default -> mode.name();
        };
    }
}
