/*
 * Always returns ActionKind.NONE, without using its arguments or checking the monitor.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The singleton {@link MoveDetector#DEFAULT}; detects nothing.
 */
class NoOpMoveDetector extends MoveDetector {
	@NotNull
	@Override
	public ActionKind detect(
			@NotNull Object session,
			@NotNull FileContents2 contents,
			@NotNull Monitor2 monitor) {
		return ActionKind.NONE;
	}
}
