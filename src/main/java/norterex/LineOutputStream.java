/*
 * Splits a byte stream into lines and hands each one to a CommandOutput, as stdout or stderr
 * depending on the flag given at construction. Bytes collect in a buffer until CR or LF arrives,
 * and then the buffer is decoded, trimmed of an erase-line sequence at either end, and emitted.
 * close emits any unterminated remainder.
 */
package norterex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class LineOutputStream extends OutputStream {
  private static final boolean useUtf8 = Settings.getBoolean("outputParser.useUtf8", true);
  private final boolean isStdout;
  private final CommandOutput target;
  private int previousByte;
  private ByteArrayOutputStream buffer;

  public LineOutputStream(CommandOutput target, boolean isStdout) {
    this.target = target;
    this.isStdout = isStdout;
    this.buffer = new ByteArrayOutputStream();
  }

  @Override
  public void write(int b) {
    if (b != 13 && b != 10) {
      this.previousByte = 0;
      this.buffer.write(b);
    } else {
      // A LF right after a CR only clears the marker, so CRLF yields one line. For 'a', CR, LF the
      // CR emits "a" and stores 13, and the LF emits nothing. CR CR still yields an empty second
      // line.
      boolean isWindowsLineBreak = this.previousByte == 13 && b == 10;
      if (isWindowsLineBreak) {
        this.previousByte = 0;
      } else {
        this.previousByte = b;
        this.flushLine();
      }
    }
  }

  @Override
  public void close() throws IOException {
    super.close();
    if (this.buffer.size() > 0) {
      this.flushLine();
    }

  }

  private void flushLine() {
    // The setting picks UTF-8 or the platform default charset, read once per class load.
    String output = useUtf8 ? this.buffer.toString(StandardCharsets.UTF_8) : this.buffer.toString();
    // strip the terminal's erase-line escape sequence
    if (output.endsWith("\u001b[K")) {
      output = output.substring(0, output.length() - "\u001b[K".length());
    }

    if (output.startsWith("\u001b[K")) {
      output = output.substring("\u001b[K".length());
    }

    if (this.isStdout) {
      this.target.writeStdout(output);
    } else {
      this.target.writeStderr(output);
    }

    // A fresh buffer per line keeps the next line from inheriting bytes already emitted.
    this.buffer = new ByteArrayOutputStream();
  }
}
