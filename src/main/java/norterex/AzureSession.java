package norterex;

import org.jetbrains.annotations.NotNull;

/** A signed-in Azure DevOps session: the Authorization header its requests carry. */
public final class AzureSession {
    @NotNull
    private final String authorization;

    AzureSession(@NotNull String authorization) {
        this.authorization = authorization;
    }

    @NotNull
    String getAuthorization() {
        return authorization;
    }
}
