package norterex;

import org.jetbrains.annotations.NotNull;

/** An Azure DevOps organization the program talks to: its base URL (e.g. https://dev.azure.com/&lt;organization&gt;). */
public final class AzureConfig {
    @NotNull
    private final String baseUrl;

    public AzureConfig(@NotNull String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    @NotNull
    public String getBaseUrl() {
        return baseUrl;
    }
}
