package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** An edit of a config file: its text as read, how it is checked before it is saved, and what runs once it is saved. */
final class ConfigEdits {
    @NotNull
    final Path file;
    @NotNull
    final Language language;
    @NotNull
    final EditContext context;
    @NotNull
    final String text;
    @NotNull
    private final ConfigValidator validator;
    @NotNull
    private final Runnable onSaved;

    private ConfigEdits(@NotNull Path file, @NotNull Language language, @NotNull EditContext context, @NotNull String text,
                        @NotNull ConfigValidator validator, @NotNull Runnable onSaved) {
        this.file = file;
        this.language = language;
        this.context = context;
        this.text = text;
        this.validator = validator;
        this.onSaved = onSaved;
    }

    /** Reads the file (a missing one is empty). */
    @NotNull
    static ConfigEdits create(@NotNull Path file, @NotNull Language language, @NotNull EditContext context,
                              @NotNull ConfigValidator validator, @NotNull Runnable onSaved) throws RepositoryException {
        try {
            String text = Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
            return new ConfigEdits(file, language, context, text, validator, onSaved);
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    /** Checks the text (written to a temporary file beside the file) and saves it; fails with the check's message. */
    void save(@NotNull String newText) throws IOException {
        Path check = Files.createTempFile(file.toAbsolutePath().getParent(), file.getFileName().toString(), ".check");
        try {
            Files.writeString(check, newText, StandardCharsets.UTF_8);
            validator.validate(check);
        } finally {
            Files.deleteIfExists(check);
        }
        Files.writeString(file, newText, StandardCharsets.UTF_8);
        onSaved.run();
    }
}
