package norterex;

/** A provider of text lines by index. */
public interface TextLineSource {
	/** Returns the number of text lines in the provider. */
	int getLineCount();

	/** Returns the line of text at the given line-index. */
	String getLineText(final int line); }
