package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Provides the options and side descriptions used by the matcher.
 */
public interface MoveMatchSource {

	/**
	 * Returns the options in use.
	 */
	@NotNull
	FileContents2 getOptions();

	/**
	 * Describes a side.
	 *
	 * @param side the side
	 * @return a description of the side
	 */
	@NotNull
	String describe(@NotNull Side2 side);

}
