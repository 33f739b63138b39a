package norterex;

/** Reads and writes the text of a file in its encoding, with its line separator. */
public interface TextCodec extends ReaderFactory, WriterFactory, LineSeparatorWriterProvider {
}
