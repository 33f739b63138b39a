package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// Sandbox modes, each with a configuration value and a display description.
enum SandboxMode {
    NO_SANDBOX(
        "no-sandbox",
        "No sandbox (permission-mode auto)",
        false,
        true
    ),
    WRITE_RESTRICTED(
        "profile-write-restricted",
        "Write access restricted to workspace",
        true,
        true
    ),
    WRITE_RESTRICTED_NO_NETWORK(
        "profile-write-restricted-no-network",
        "Write access restricted to workspace, network disabled",
        true,
        false
    );

    private final String configValue;
    private final String description;
    private final boolean restrictsWrites;
    private final boolean allowsNetwork;

    SandboxMode(@NotNull String configValue, @NotNull String description, boolean restrictsWrites, boolean allowsNetwork) {
        this.configValue = configValue;
        this.description = description;
        this.restrictsWrites = restrictsWrites;
        this.allowsNetwork = allowsNetwork;
    }

    @NotNull String getConfigValue() {
        return configValue;
    }

    @NotNull String getDescription() {
        return description;
    }

    /// Whether this mode restricts writes to the workspace (vs allowing arbitrary
    /// writes).
    boolean getRestrictsWrites() {
        return restrictsWrites;
    }

    /// Whether this mode allows network access from inside the sandbox.
    boolean getAllowsNetwork() {
        return allowsNetwork;
    }

    /// Whether this mode is the strictest tier — restricted writes + no network.
    boolean isWriteRestrictedNoNetwork() {
        return restrictsWrites && !allowsNetwork;
    }

    /// Unknown or missing values fall back to the strictest mode.
    static @NotNull SandboxMode fromConfigValue(@Nullable String configValue) {
        if (configValue != null) {
            for (var m : values()) {
                if (m.configValue.equals(configValue)) return m;
            }
        }
        return WRITE_RESTRICTED_NO_NETWORK;
    }
}
