/*
 * Editor contract read by VirtualBlockManager: view geometry, scroll offset and limit, line
 * mapping, and the start and end line of each block key, where a negative line stops a rebuild.
 */
package norterex;

/// One side/view that participates in virtual-block scrolling.
///
/// Editors provide structural information only:
/// - viewport/padding geometry
/// - line mapping and scroll offset
/// - block key -> line range mapping
public interface BlockEditor
{
	int getHeight();

	default int getPadding()
	{
		return 0;
	}

	int getTopLine();

	boolean hasFocus();

	int getScrollOffset();

	void setScrollOffset(int offset);

	int getMaxScroll();

	int getVisualLineOf(int realLine);

	int getLineAtOffset(int offset);

	int getStartLine(Object blockKey);

	int getEndLine(Object blockKey);

	boolean isReady();

	Object getLineKey(int lineIndex);
}
