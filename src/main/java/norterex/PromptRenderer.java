/*
 * Renders a prompt template's text with Pebble, filling its variables from an AgentRequest2. The
 * text must contain a prompt placeholder and is compiled from the string itself. Evaluation errors
 * are reported as IOException naming the template file, and @SneakyThrows lets these checked
 * exceptions leave render without a throws clause.
 */
package norterex;

import io.pebbletemplates.pebble.PebbleEngine;
import io.pebbletemplates.pebble.loader.StringLoader;
import io.pebbletemplates.pebble.template.PebbleTemplate;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Locale;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;

final class PromptRenderer {
    @NotNull
    @SneakyThrows
    static String render(@NotNull Path template,
                         @NotNull String prompt,
                         @NotNull AgentRequest2 request,
                         @NotNull String value,
                         boolean followUpPrompt) {
        // CRLF is replaced before a lone CR, otherwise each CRLF would become two newlines.
        final String normalized = prompt.replace("\r\n", "\n").replace('\r', '\n');
        // The template path only names the file in messages, since the template text arrives in
        // prompt.
        if (!containsPromptPlaceholder(normalized)) {
            throw new IOException(template.getFileName() + " must contain {{ prompt }}.");
        }
        // Compilation happens outside the try, so errors from getTemplate propagate as they are
        // rather than wrapped.
        final PebbleTemplate compiled = new PebbleEngine.Builder()
                .loader(new StringLoader())
                .newLineTrimming(false)
                .build()
                .getTemplate(normalized);
        try {
            final StringWriter writer = new StringWriter();
            // value, not prompt, becomes the prompt variable, and followUpPrompt is passed through
            // as a boolean.
            compiled.evaluate(
                    writer,
                    request.toVariables(value, followUpPrompt)
            );
            return writer.toString();
        } catch (RuntimeException e) {
            throw new IOException("Failed to render " + template.getFileName(), e);
        }
    }

    private static boolean containsPromptPlaceholder(@NotNull String text) {
        // Ignores spaces and case, so "{{PROMPT}}" and "{{prompt}}" both pass, but tabs inside the
        // braces do not.
        final String normalized = text.replace(" ", "").toLowerCase(Locale.ROOT);
        final String placeholder = "{{ prompt }}".replace(" ", "");
        return normalized.contains(placeholder);
    }
}
