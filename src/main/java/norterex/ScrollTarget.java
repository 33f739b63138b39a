/*
 * Vertical scroll position that VirtualBlockManager reads and moves, used only while isReady is
 * true.
 */
package norterex;

public interface ScrollTarget
{
	int getTopPixel();

	void scrollBy(int offset);

	void updateScroll(boolean reposition, int topLine, int center, int topLine2, int totalLines);

	boolean isReady();
}
