/*
 * Creates a TextFileSupport for a tree key, optionally using attributes and preferring the
 * attribute encoding.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Creates initialized {@link TextFileSupport}.
 */
public interface TextFileSupportFactory
{
	@NotNull
	TextFileSupport createTextFileSupport( @NotNull TreeKey key, boolean useAttributes, boolean preferAttributeEncoding );
}
