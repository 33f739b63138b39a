/*
 * Loads FileContents, optionally guessing encodings; may fail or be cancelled.
 */
package norterex;

import java.io.IOException;

public interface FileReader
  {
    FileContents read( boolean guessEncodings ) throws IOException, CancellationException2;
  }
