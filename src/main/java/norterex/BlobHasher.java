/*
 * Computes a blob's object id: the digest covers a "blob SIZE\0" header followed by the content.
 * consumeSource first uses the source's text mode, ident flag and working-tree encoding to decide
 * how the bytes reach the consumer. They may pass through unchanged, be streamed through a
 * StreamWrapper, or be read into memory and rewritten (StreamWrapper, $Id$ collapsing, re-encoding
 * to UTF-8). hashContent then digests whatever stream results. The digest and buffer are instance
 * state shared by every call, and the last source/result pair is cached.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.security.MessageDigest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility functions to hash a given blob.
 *
 */
class BlobHasher {
  private static final Logger log = LoggerFactory.getLogger("norterex.status.index");
  private static final byte[] blobType = "blob".getBytes(StandardCharsets.US_ASCII);
  /**
   * ASCII digits indexed by value, used to write the decimal size into the header.
   */
  private static final byte[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

  // Stuff for digest
  private final MessageDigest digest;
  /**
   * Shared by hashContent for both the size digits and the content chunks, so 8092 bytes bounds
   * each read.
   */
  private final byte[] buffer;
  private final boolean convertLineEndings;

  /**
   * Cache of the last hashed source and its id. hashSource returns lastResult directly when the
   * next source has an equal entry.
   */
  @Nullable
  private BlobSource lastSource;
  @Nullable
  private CommitId lastResult;

  private final Repository6 repository;

  public BlobHasher(Repository6 repository, boolean convertLineEndings) {
    this.repository = repository;
    // The digest algorithm comes from the repository's ref parser, which also turns the final
    // digest bytes back into a CommitId.
    digest = repository.getRefParser().newDigest();
    buffer = new byte[8092];
    this.convertLineEndings = convertLineEndings;
  }

  public boolean getConvertLineEndings() {
    return convertLineEndings;
  }

  @Nullable
  public CommitId hashSource(@NotNull BlobSource source, @NotNull CommitId headId,
                            @NotNull CancelToken cancelToken, @Nullable Logger logger,
                            @Nullable ByteArrayOutputStream copyOut)
      throws IOException, RepositoryException {
    // A hit compares entries only, and it also replays a cached null result.
    if (lastSource != null && lastSource.entry().equals(source.entry())) {
      return lastResult;
    }

    // consumeSource prepares the content and hands the resulting stream and its length to
    // hashContent.
    CommitId id = (CommitId)consumeSource(source, headId, cancelToken,
        (content, length) -> hashContent(content, length, cancelToken, copyOut), logger);

    lastSource = source;
    lastResult = id;
    return id;
  }

  @Nullable
  public CommitId hashStream(@NotNull ContentReader reader,
                             @NotNull CancelToken cancelToken,
                             @Nullable ByteArrayOutputStream copyOut)
      throws IOException, RepositoryException {
    final long size = reader.size();

    // Hashes the reader's bytes as they are, with no attribute-driven conversion, using the size
    // the reader reports for the header.
    return (CommitId)reader.read(StreamFunctions.wrap((StreamFn)stream -> hashContent(stream, size, cancelToken, copyOut)));
  }

  @Nullable
  Object consumeSource(@NotNull BlobSource source, @Nullable CommitId headId,
                              @NotNull CancelToken cancelToken,
                              @NotNull SizedStreamConsumer consumer, @Nullable Logger logger)
      throws IOException, RepositoryException {
    final TextMode textMode = source.textMode();
    final boolean isIdent = source.isIdent();
    final String workingTreeEncoding = source.workingTreeEncoding();
    final ContentReader reader = source.reader(logger);
    // A source without a reader yields null, which hashSource then caches.
    if (reader == null) {
      log.debug("No more reader for " + source);
      return null;
    }

    // Fast path. No conversion applies when text is off, or is unspecified with line-ending
    // conversion disabled. If neither ident nor an encoding is set either, the raw stream and its
    // reported size go straight to the consumer.
    if (((textMode == null && !convertLineEndings) || textMode == TextMode.FALSE) && !isIdent && workingTreeEncoding == null) {
      final long size = reader.size();
      return reader.read(StreamFunctions.wrap((StreamFn)stream -> consumer.consume(stream, size)));
    }

    // Only an explicit TRUE forces text handling; AUTO and null fall through to the content checks
    // below.
    final boolean isText = textMode == TextMode.TRUE;
    final long size = reader.size();

    // large content is streamed instead of being read into memory
    if (size > 65536L && !isIdent && workingTreeEncoding == null) {
      // Content over 64 KiB is streamed when neither ident nor an encoding needs the whole buffer.
      // It goes through a StreamWrapper when text is forced, or when isTextStream is false and the
      // blob at headId (if any) has no carriage return. Otherwise the raw reader is used.
      final ContentReader reader2;
      if (isText || !isTextStream(reader) && (headId == null || !containsCarriageReturn(headId, cancelToken))) {
        reader2 = new StreamWrapper(reader);
      } else {
        reader2 = reader;
      }

      // The consumer gets the size reported by whichever reader was chosen.
      final long size2 = reader2.size();

      return reader2.read(StreamFunctions.wrap((StreamFn)stream -> consumer.consume(stream, size2)));

    } else {
      // Small content, or content needing ident or re-encoding, is read fully. size is only the
      // initial buffer length; readFully grows past it if the stream is longer.
      ByteBuffer bb = (ByteBuffer)reader.read(StreamFunctions.wrap((StreamFn)s -> readFully(s, (int)size)));


      byte[] buf = bb.array();
      int length = bb.limit();
      // Unless text is forced, the bytes stay unchanged when the binary check on the buffer hits
      // or the blob at headId contains a carriage return. Otherwise they are passed through
      // StreamWrapper via readBytes.
      if (!isText && (Repository6.isBinaryWithin(buf, length) || (headId != null && containsCarriageReturn(headId, cancelToken)))) {
        // noop, "as is"

      } else {
        bb = readBytes(buf, length);
        buf = bb.array();
        length = bb.limit();
      }


      // Ident collapsing runs after the StreamWrapper step and before re-encoding.
      if (isIdent) {
        final byte[] buf2 = collapseIdKeywords(buf, length);
        buf = buf2;
        length = buf2.length;
      }

      // Decodes from the named charset and re-encodes as UTF-8, so the length changes with the
      // text.
      if (workingTreeEncoding != null) {
        try {
          final Charset fromEnc = Charset.forName(workingTreeEncoding);
          final byte[] buf2 = new String(buf, 0, length, fromEnc).getBytes(StandardCharsets.UTF_8);
          buf = buf2;
          length = buf2.length;
        } catch (UnsupportedCharsetException e) {
          // An unknown charset name is logged, and the bytes are hashed without conversion.
          log.error("failed to encode '" + source.entry().path() + "' from " + workingTreeEncoding + " to UTF-8");
        }
      }

      // The consumer receives the final length, so the header size matches the converted bytes.
      return consumer.consume(new ByteArrayInputStream(buf, 0, length), length);
    }
  }

  /**
   * Feeds the header and content into the digest and, when copyOut is given, mirrors every byte
   * there, so copyOut ends up holding the full blob object. Returns null when the stream length
   * differs from size.
   */
  @Nullable
  public CommitId hashContent(InputStream content, long size, CancelToken cancelToken,
                               @Nullable ByteArrayOutputStream copyOut)
      throws IOException, GraphException {

    // Specification of Blob = 'blob' ' ' SIZE '\0' CONTENT
    // Write 'blob' ' ' SIZE '\0' into digest (ASCII only).
    digest.reset();
    updateDigest(blobType, copyOut);
    updateDigestByte((byte)' ', copyOut);
    long remaining = size;
    // Zero is written directly as the single digit '0'.
    if (remaining == 0) {
      updateDigestByte((byte)'0', copyOut);

    } else {
      // Writes the decimal digits of size right to left at the end of buffer. For 305, '5', '0'
      // and '3' land in the last three slots and digitPos ends at buffer.length - 3, so the range
      // reads "305".
      int digitPos = buffer.length;
      try {
        do {
          buffer[--digitPos] = digits[(int)(remaining % 10)];
          remaining /= 10;
        } while (remaining > 0);
      } catch (ArrayIndexOutOfBoundsException e) {
        // A negative size gives a negative remainder, and indexing digits with it throws. That is
        // reported as a ConsistencyException carrying size, remaining and digitPos.
        throw new ConsistencyException(size + " " + remaining + " " + digitPos);
      }
      updateDigestRange(buffer, digitPos, buffer.length - digitPos, copyOut);
    }

    updateDigestByte((byte)'\0', copyOut);

    // Feed content; 'remaining' is 0 here and counts the bytes read from now on.
    do {
      // remaining is 0 after the digit loop and now counts content bytes. The id is returned only
      // when the stream ends after exactly size bytes; a 10-byte stream announced as 12 returns
      // null.
      final int read = content.read(buffer);
      if (read <= 0) {
        // the content length differs from the announced size
        if (remaining != size) {
          return null;
        }
        return repository.getRefParser().fromBytes(digest.digest());
      }

      updateDigestRange(buffer, 0, read, copyOut);
      remaining += read;

      // Cancellation is checked after each chunk and aborts with GraphException.
      if (cancelToken.isCancelled()) { throw new GraphException(); }
    } while (true);
  }

  // --

  private void updateDigest(@SuppressWarnings("SameParameterValue") byte[] blob, @Nullable ByteArrayOutputStream copyOut) {
    updateDigestRange(blob, 0, blob.length, copyOut);
  }

  /**
   * Every header and content byte goes through here or updateDigestByte, which keeps the digest
   * and copyOut in step.
   */
  private void updateDigestRange(byte[] buf, int pos, int len, @Nullable ByteArrayOutputStream copyOut) {
    digest.update(buf, pos, len);
    if (copyOut != null) {
      copyOut.write(buf, pos, len);
    }
  }

  private void updateDigestByte(byte c, @Nullable ByteArrayOutputStream copyOut) {
    digest.update(c);
    if (copyOut != null) {
      copyOut.write(c);
    }
  }

  /**
   * Returns the result of Repository6.isBinaryStream on the reader's stream. The reader is read
   * again afterwards, so ContentReader.read must be repeatable.
   */
  private boolean isTextStream(@NotNull ContentReader reader) throws RepositoryException {
    return (Boolean)reader.read(Repository6::isBinaryStream);
  }

  private ByteBuffer readBytes(byte[] buf, int length) throws IOException {
    // Runs the in-memory bytes through StreamWrapper.wrap and reads the result fully, using length
    // as the starting buffer size.
    return readFully(wrapInput(new ByteArrayInputStream(buf)), length);
  }

  /**
   * Scans for a 'd' preceded by "$I", then skips to the next '$', so "$Id: a.c 5 $" becomes
   * "$Id$". If no closing '$' follows, the text is copied unchanged.
   */
  private byte[] collapseIdKeywords(byte[] buf, int len) {
    // collapses "$Id...$" keywords to "$Id$"
    final ByteArrayOutputStream out2 = new ByteArrayOutputStream();
    for (int i = 0; i < len; i++) {
      out2.write(buf[i]);

      if (i >= 2 && buf[i - 2] == '$' && buf[i - 1] == 'I' && buf[i] == 'd') {
        int j = i;
        while (j < buf.length && buf[j] != '$') { j++; }
        if (j != buf.length) {
          out2.write('$');
          i = j;
        }
      }
    }

    return out2.toByteArray();
  }

  private boolean containsCarriageReturn(CommitId headId, CancelToken cancelToken)
      throws RepositoryException {
    // Streams the object at headId and reports whether any byte is '\r'. The cancel check runs
    // once before scanning; its null result becomes a GraphException.
    Boolean r = (Boolean)Repository6.readObject(repository, headId, StreamFunctions.wrap((StreamFn)in -> {
      if (cancelToken.isCancelled()) {
        return null;
      }

      int c = in.read();
      while (c != -1) {
        if (c == '\r') {
          return true;
        }
        c = in.read();
      }

      return false;
    }));

    if (r == null) { throw new GraphException(); }
    return r;
  }

  private InputStream wrapInput(InputStream in) {
    return StreamWrapper.wrap(in);
  }

  /**
   * Reads up to truncateHint bytes into an array. A shorter stream returns a buffer limited to the
   * bytes read: hint 100 and 40 bytes gives a 100-byte array with limit 40. A longer stream is
   * detected by one extra read and completed with CanonicalPaths.readAll.
   */
  private static ByteBuffer readFully(InputStream in, int truncateHint) throws IOException {
    byte[] buf = new byte[truncateHint];
    int i = 0;
    while (i < buf.length) {
      final int r = in.read(buf, i, buf.length - i);
      if (r < 0) { return ByteBuffer.wrap(buf, 0, i); }
      i += r;
    }

    int c = in.read();
    if (c < 0) {
      return ByteBuffer.wrap(buf, 0, i);
    }

    try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
      bos.write(buf);
      bos.write(c);

      bos.write(CanonicalPaths.readAll(in));
      return ByteBuffer.wrap(bos.toByteArray());
    }
  }
}
