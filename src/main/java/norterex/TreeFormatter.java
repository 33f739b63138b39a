/*
 * Builds the body of a git tree object in memory: each append adds one entry as octal mode, a
 * space, the name, a zero byte and the raw id, and toByteArray returns everything appended so far.
 */
package norterex;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * Writes the content of a tree object; entries must be appended in git's tree order.
 */
final class TreeFormatter {
    @NotNull private final CommitLabels labels;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    TreeFormatter(@NotNull CommitLabels labels) {
        this.labels = labels;
    }

    void append(byte @NotNull [] name, @NotNull FileModeType mode, @NotNull CommitId id) {
        // The mode is written in octal without leading zeros, so mode bits of octal 40000 give the
        // text "40000".
        out.writeBytes(Integer.toOctalString(mode.getBits()).getBytes(StandardCharsets.US_ASCII));
        out.write(' ');
        out.writeBytes(name);
        out.write(0);
        // The id is written as raw bytes, labels.getIdLength() of them, not as hex text.
        byte[] raw = new byte[labels.getIdLength()];
        id.copyRawTo(raw, 0);
        out.writeBytes(raw);
    }

    byte @NotNull [] toByteArray() {
        return out.toByteArray();
    }
}
