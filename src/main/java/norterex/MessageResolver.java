/*
 * Breaks a message into pieces for a MessageWriter. DEFAULT writes each http or https address as a
 * link whose text and href are both the address, and writes everything between the addresses as
 * plain text.
 */
package norterex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/** Splits a commit message into plain text and links. */
interface MessageResolver {
    /** Links the web addresses of the message. */
    MessageResolver DEFAULT = new MessageResolver() {
        private final Pattern url = Pattern.compile("\\bhttps?://[^\\s<>\"]*[^\\s<>\".,;:!?)\\]']");

        @Override
        public void resolve(@NotNull String message, @NotNull MessageWriter writer) {
            Matcher matcher = url.matcher(message);
            int start = 0;
            while (matcher.find()) {
                // No empty piece is written when an address starts the message or comes straight
                // after another address.
                if (matcher.start() > start) {
                    writer.write(message.substring(start, matcher.start()));
                }
                writer.writePair(matcher.group(), matcher.group());
                start = matcher.end();
            }
            if (start < message.length()) {
                writer.write(message.substring(start));
            }
        }
    };

    void resolve(@NotNull String message, @NotNull MessageWriter writer);
}
