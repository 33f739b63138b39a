package norterex;

import org.jetbrains.annotations.NotNull;

/** What could not be deleted of an Agent conversation, and why. */
public record ErrorContext(@NotNull DeletionRequest request, @NotNull ArtifactKind kind, @NotNull String message) {
    public @NotNull DeletionRequest getRequest() {
        return request;
    }

    public @NotNull String getMessage() {
        return message;
    }
}
