/*
 * Keeps several BlockEditors scrolled in step by mapping matching blocks of each editor onto one
 * shared virtual line space. rebuildBlocks turns a sequence of per-editor block keys into
 * VirtualBlocks laid out back to back. The ScrollTarget's top value plus centerOffset is then read
 * as the virtual line at the center of the view. syncEditors maps that center line through its
 * block into each editor's range by linear interpolation, and alignToEditor goes the other way,
 * moving the target from one editor's position. Both depend on rebuildAndScroll having set blocks
 * and centerOffset, and they do nothing while the target is not ready.
 */
package norterex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.ToIntFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class VirtualBlockManager
{
	private static final Logger LOG = LoggerFactory.getLogger("sc.styledText.virtualBlockManager");

	/**
	 * Kept in ascending order of virtual range with no gaps; every rebuild replaces the whole
	 * list.
	 */
	private final List blocks = new ArrayList<>();
	private final ScrollTarget scrollTarget;
	private final List editors;
	private int totalLines;
	/**
	 * Distance from the scroll target's top value to the virtual line at the center, set by
	 * scrollToActive.
	 */
	private int centerOffset;

	/// Maps [value], clamped to the source range, linearly onto the target range.
	/// Returns the middle of the target range if the source range is empty.
	static int interpolate(int value, int sourceMin, int sourceMax, int rangeMin, int rangeMax)
	{
		if (sourceMax == sourceMin)
		{
			return (rangeMin + rangeMax) / 2;
		}

		// Values outside the source range land on the nearest end of the target range.
		var sourceValue = Math.clamp(value, sourceMin, sourceMax);

		var scale = (float) (rangeMax - rangeMin) / (sourceMax - sourceMin);
		// Example: value 5 in 0..10 mapped to 100..200 gives scale 10 and 10 * 5 + 100 = 150.
		var rangeValue = scale * sourceValue + (rangeMin - scale * sourceMin);

		return Math.round(rangeValue);
	}

	public VirtualBlockManager(ScrollTarget scrollTarget, @NotNull List editors)
	{
		Check.assertTrue(!editors.isEmpty());

		this.editors = editors;
		this.scrollTarget = scrollTarget;
	}

	public void rebuildAndScroll(boolean removingFilePathLine, Iterator blockIds)
	{
		rebuildBlocks(blockIds);
		scrollToActive(removingFilePathLine);
	}

	public void scrollToCenter()
	{
		scrollToActive(false);
	}

	/// Syncs all editors to the current scroll position.
	public void syncEditorPositions()
	{
		syncEditors(null);
	}

	/// Such that lines at the center of all editors match it.
	public void alignToEditor(@NotNull BlockEditor editor)
	{
		var editorIndex = editors.indexOf(editor);
		Check.assertTrue(editorIndex >= 0);

		if(!scrollTarget.isReady() || !editor.isReady())
		{
			return;
		}

		VirtualBlock virtualBlock = findBlockForEditor(editor);
		if(virtualBlock == null)
		{
			return;
		}

		// The editor index also selects this block's range because rebuildBlocks adds one range
		// per editor in list order.
		BlockRange blockRange = (BlockRange) virtualBlock.rangesPerEditor.get(editorIndex);
		IntRange virtualRange = virtualBlock.range;

		int top = getEditorTopLine(editor);
		int center = (editor.getHeight() + top) / 2; // line index for center lines
		int centerOffset = editor.getScrollOffset();
		int lineIndex = centerOffset + center - top;

		// At a scroll limit the editor cannot center the block line, so the target is only pushed
		// in the direction the editor can still move.
		boolean canScrollUp = centerOffset > 0;
		boolean canScrollDown = centerOffset < editor.getMaxScroll();

		int currentTarget = this.scrollTarget.getTopPixel() + this.centerOffset;
		int scrollTarget = currentTarget;

		// A block with no lines in this editor has nothing to interpolate, so the current target
		// is only kept inside the block's virtual range, with the side the editor cannot scroll
		// toward left open.
		if(blockRange.virtualStart == blockRange.virtualEnd)
		{
			// special handling for deleted blocks

			var min = canScrollUp ? virtualRange.start : this.centerOffset;
			var max = canScrollDown ? virtualRange.end : Integer.MAX_VALUE;
			var clamped = Math.clamp(scrollTarget, min, max);

			if(scrollTarget != clamped)
			{
				scrollTarget = clamped;
				// Passes the target minus centerOffset, the top value that puts the target at the
				// center.
				this.scrollTarget.scrollBy(scrollTarget - this.centerOffset);
			}
		}
		else
		{
			// If both directions are free, the target is the interpolated line exactly; at the
			// bottom only a larger target and at the top only a smaller one is forced; if neither
			// is free, the target stays.
			if(canScrollUp)
			{
				int interpolation = interpolate(lineIndex,
					blockRange.virtualStart,
					blockRange.virtualEnd,
					virtualRange.start,
					virtualRange.end);

				if(canScrollDown)
				{
					scrollTarget = interpolation;
				}
				else
				{
					scrollTarget = Math.clamp(scrollTarget, interpolation, Integer.MAX_VALUE);
				}
			}
			else if(canScrollDown)
			{
				scrollTarget = Math.clamp(scrollTarget, 0,
					interpolate(lineIndex,
						blockRange.virtualStart,
						blockRange.virtualEnd,
						virtualRange.start,
						virtualRange.end));
			}

			if(scrollTarget != currentTarget)
			{
				this.scrollTarget.scrollBy(scrollTarget - this.centerOffset);
			}
		}

		// The aligned editor is skipped so that its own scroll offset is not overwritten.
		syncEditors(editor);
	}

	/**
	 * Record the current viewport center position in terms of virtual line index.
	 * @return the [VirtualBlock] for the center line and the line index.
	**/
	@Nullable
	public ChangeBatch getCurrentBlockPosition()
	{
		int lineIndex = scrollTarget.getTopPixel() + centerOffset; // virtual line index at the center
		VirtualBlock virtualBlock = findBlockForLine(lineIndex);
		if(virtualBlock == null)
		{
			return null;
		}

		return new ChangeBatch(virtualBlock, lineIndex);
	}

	/// Such that [lineIndex] is at the center of the scroll target.
	public void scrollToPosition(ChangeBatch virtualIndexPair)
	{
		// The pair holds a VirtualBlock and a boxed virtual line index, as getCurrentBlockPosition
		// builds it.
		VirtualBlock virtualBlock = (VirtualBlock) virtualIndexPair.first;
		int virtualLineIndex = (Integer) virtualIndexPair.second;

		// Find a good editor to use for getting the delta from the block to the line.
		int editorIndex = findLargestBlockIndex(virtualBlock.rangesPerEditor);
		// All ranges of the block are empty, so no editor line can anchor the position.
		if(editorIndex < 0)
		{
			return;
		}

		// Find the line to center based on the given virtual line.
		BlockRange blockRange = (BlockRange) virtualBlock.rangesPerEditor.get(editorIndex);
		int lineIndex = interpolate(virtualLineIndex,
			virtualBlock.range.start, virtualBlock.range.end,
			blockRange.lineStart, blockRange.lineEnd);
		// The stored block may not belong to the current blocks after a rebuild, so the real line
		// is looked up again; the comparator is positive when the line lies before a block,
		// negative when after it and zero inside it.
		int blockIndex = BinarySearch.search(blocks, (ToIntFunction<VirtualBlock>) (block) -> {
			// We compare with `lI`, not `vLI`, now.
			var blockRange2 = (BlockRange) block.rangesPerEditor.get(editorIndex);
			if(lineIndex < blockRange2.lineStart)
			{
				return 1;
			}
			else if(lineIndex >= blockRange2.lineEnd)
			{
				return -1;
			}
			else
			{
				return 0;
			}
		});
		if(blockIndex < 0) return;

		// Scroll the scroll target, then sync the editors.
		virtualBlock = (VirtualBlock) blocks.get(blockIndex);
		blockRange = (BlockRange) virtualBlock.rangesPerEditor.get(editorIndex);
		virtualLineIndex = interpolate(lineIndex,
			blockRange.lineStart, blockRange.lineEnd,
			virtualBlock.range.start, virtualBlock.range.end);
		scrollTarget.scrollBy(virtualLineIndex - centerOffset);
		syncEditors(null);
	}

	/**
	 * Finds the editor whose range in a virtual block has the most lines.
	 * @param rangesPerEditor the [BlockRange]s of one virtual block, one for each editor.
	 * @return the index of the editor with the most lines, or `-1` if all ranges are empty.
	 */
	private int findLargestBlockIndex(List rangesPerEditor)
	{
		int largestIndex = -1;
		int largestLength = 0;

		for(int blockIndex = 0; blockIndex < rangesPerEditor.size(); blockIndex++)
		{
			BlockRange range = (BlockRange) rangesPerEditor.get(blockIndex);
			int length = range.lineEnd - range.lineStart;
			// The strict comparison keeps the first editor on ties.
			if(length > largestLength)
			{
				largestLength = length;
				largestIndex = blockIndex;
			}
		}

		return largestIndex;
	}

	private void scrollToActive(boolean positionMayHaveChanged)
	{
		if(!scrollTarget.isReady()) return;
		BlockEditor activeEditor = getActiveEditor();

		// getEditorCenter adds padding and height, so centerOffset is half of that; e.g. padding 0
		// and height 40 give 20.
		var centerLineIndex = getEditorCenter(activeEditor);

		// The buffer distance used for position-centering.
		centerOffset = centerLineIndex / 2;

		int contentHeight = totalLines;
		int targetBottomOffset;

		// When the virtual content is within two lines of that value, the total line count is
		// passed instead.
		if(Math.abs(contentHeight - centerLineIndex) < 3)
		{
			targetBottomOffset = contentHeight;
		}
		else
		{
			targetBottomOffset = centerLineIndex;
		}

		scrollTarget.updateScroll(
			positionMayHaveChanged,
			activeEditor.getTopLine(),
			centerLineIndex,
			targetBottomOffset,
			totalLines);
	}

	/**
	 * Finds the [VirtualBlock] containing the virtual line [lineIndex].
	 */
	@Nullable
	private VirtualBlock findBlockForLine(int lineIndex)
	{
		// Linear scan that returns the first block whose virtual range contains the line.
		for(VirtualBlock virtualBlock : (List<VirtualBlock>) blocks)
		{
			if(virtualBlock.range.contains(lineIndex))
			{
				return virtualBlock;
			}
		}

		return null;
	}

	/// Syncs the scroll positions of all editors except [source].
	private void syncEditors(@Nullable BlockEditor source)
	{
		if(!scrollTarget.isReady()) return;
		int lineIndex = this.scrollTarget.getTopPixel() + centerOffset; // virtual line index at the center

		VirtualBlock virtualBlock = findBlockForLine(lineIndex);
		if(virtualBlock == null)
		{
			return;
		}

		IntRange vRange = virtualBlock.range;

		// Sync the other editors to the same "block."
		for(int i = 0; i < editors.size(); i++)
		{
			BlockEditor editor = (BlockEditor) editors.get(i);
			// The source editor is matched by identity.
			if(editor == source) continue;

			BlockRange rangeI = (BlockRange) virtualBlock.rangesPerEditor.get(i);

			// The local scrollTarget and centerOffset hide the fields and hold this editor's
			// values.
			int scrollTarget = interpolate(lineIndex,
				vRange.start, vRange.end,
				rangeI.virtualStart, rangeI.virtualEnd);

			int topLineIndex = getEditorTopLine(editor);
			int editorCenter = (topLineIndex + editor.getHeight()) / 2;
			int centerOffset = scrollTarget - editorCenter + topLineIndex;

			int maxScroll = editor.getMaxScroll();
			if(centerOffset >= maxScroll - 2)
			{
				// snap to the bottom when within two lines of it
				centerOffset = maxScroll;
			}

			editor.setScrollOffset(centerOffset);
		}
	}

	/// Converts a key->line mapping to virtual lines containing line regions.
	private void rebuildBlocks(Iterator blockIds)
	{
		// Clearing first means a not-ready editor leaves no blocks, while a later early return
		// keeps the blocks built so far; totalLines stays 0 in both cases.
		blocks.clear();

		int virtualTo = -1;
		totalLines = 0;

		// Cancel rebuild if any editor doesn't know its own status yet.
		for(BlockEditor e : (List<BlockEditor>) editors)
		{
			if(!e.isReady()) return;
		}

		// The last real line used so far by each editor; -1 before the first block.
		var realTos = new int[editors.size()];
		Arrays.fill(realTos, -1);

		while(blockIds.hasNext())
		{
			// Each element holds one block key per editor, in the order of editors.
			var ids = (Object[]) blockIds.next();

			List rangesPerEditor = new ArrayList<>();

			var blockVirtualLineCount = 0;

			for(var i = 0; i < ids.length; i++)
			{
				var editor = (BlockEditor) editors.get(i);
				var blockId = ids[i];
				var realFrom2 = editor.getStartLine(blockId);
				var realTo2 = editor.getEndLine(blockId);
				// A negative line stops the rebuild; the debug log lists at most the last ten
				// completed blocks.
				if(realFrom2 < 0 || realTo2 < 0)
				{
					var message = new StringBuilder();
					message.append("Virtual block rebuild stopped: ");
					message.append("editorIndex=").append(i).append(", ");
					message.append("block=").append(blockId).append(", ");
					message.append("startLine=").append(realFrom2).append(", ");
					message.append("endLine=").append(realTo2).append(", ");
					message.append("completedVirtualBlocks=");
					for(int j = Math.max(0, blocks.size() - 10); j < blocks.size(); j++)
					{
						VirtualBlock block = (VirtualBlock) blocks.get(j);
						message.append("\n  ").append(j).append(": ").append(block);
					}
					LOG.debug(message.toString());
					return;
				}

				// Each editor's range starts right after its range in the previous block, so every
				// editor's lines are tiled without gaps.
				int realFrom = realTos[i] + 1;

				// An empty range ends just before its start.
				int to;

				if(realFrom2 >= realTo2)
				{
					// This gives a height of -1, and the next block in this editor starts at the
					// same line.
					to = realFrom - 1;
				}
				else
				{
					to = editor.getVisualLineOf(realTo2 - 1); // `- 1` as the end line is exclusive
					if(to < realFrom)
					{
						LOG.error("to < from");
						LOG.error("to=" + to);
						LOG.error("from=" + realFrom);
						LOG.error("realTos=" + Arrays.toString(realTos) + "\n");
						LOG.error("realRanges=" + rangesPerEditor);
						LOG.error("i=" + i);
						to = realFrom;
					}
				}

				realTos[i] = to;

				rangesPerEditor.add(new BlockRange(blockId, realFrom2, realTo2, realFrom, Math.max(realFrom, to)));

				blockVirtualLineCount = Math.max(blockVirtualLineCount, to - realFrom);
			}

			int virtualFrom = virtualTo + 1;
			virtualTo = virtualFrom + blockVirtualLineCount;

			var block = new VirtualBlock(virtualFrom, virtualTo, rangesPerEditor);

			blocks.add(block);
		}

		// This is the last block's virtual end, or -1 when no block keys were given.
		totalLines = virtualTo;
	}

	/// Get the focused editor or the first editor.
	private BlockEditor getActiveEditor()
	{
		for(BlockEditor editor : (List<BlockEditor>) editors)
		{
			if(editor.hasFocus())
			{
				return editor;
			}
		}

		return (BlockEditor) editors.getFirst();
	}

	@Nullable
	private VirtualBlock findBlockForEditor(BlockEditor editor)
	{
		int topLineIndex = getEditorTopLine(editor);
		// Half of height plus top, measured from the top line; e.g. top 0 and height 40 give 20,
		// used as a view-relative offset.
		int centerLineIndex = (editor.getHeight() + topLineIndex) / 2 - topLineIndex;

		int lineIndex = editor.getLineAtOffset(centerLineIndex);
		if(lineIndex < 0)
		{
			return null;
		}

		int editorIndex = editors.indexOf(editor);
		Check.assertTrue(editorIndex >= 0);

		var virtualBlockIndex = BinarySearch.search(blocks, (ToIntFunction<VirtualBlock>) (block) -> {
			BlockRange blockRange = (BlockRange) block.rangesPerEditor.get(editorIndex);
			if(lineIndex < blockRange.lineStart)
			{
				return 1;
			}
			else if(lineIndex >= blockRange.lineEnd)
			{
				return -1;
			}
			else
			{
				return 0;
			}
		});

		if(virtualBlockIndex < 0)
		{
			// A center line that lies in no block is accepted only when there are no blocks.
			Check.assertTrue(blocks.isEmpty(), () -> {
				var message = new StringBuilder();
				message.append("No virtual block at center: ");
				message.append("editor=").append(editor).append(", ");
				message.append("editorIndex=").append(editorIndex).append(", ");
				message.append("lineIndex=").append(lineIndex).append(", ");
				message.append("lineRanges=").append("\n");
				for(VirtualBlock virtualBlock : (List<VirtualBlock>) blocks)
				{
					BlockRange blockRange = (BlockRange) virtualBlock.rangesPerEditor.get(editorIndex);
					message.append("[").append(blockRange.lineStart).append(", ")
						.append(blockRange.lineEnd).append(")").append("\n");
				}
				return message.toString();
			});
			return null;
		}
		VirtualBlock virtualBlock = (VirtualBlock) blocks.get(virtualBlockIndex);

		BlockRange blockRange = (BlockRange) virtualBlock.rangesPerEditor.get(editorIndex);
		// The line at the center must carry the same block key that the rebuild recorded for this
		// range.
		Check.assertTrue(editor.getLineKey(lineIndex) == blockRange.key);

		if(centerLineIndex > 0 && blockRange.lineStart == blockRange.lineEnd
			&& virtualBlockIndex > 0)
		{
			VirtualBlock pv = (VirtualBlock) blocks.get(virtualBlockIndex - 1);
			BlockRange pr = (BlockRange) pv.rangesPerEditor.get(editorIndex);

			// Use the block above if the current block is empty in this editor and the one above isn't.
			if(pr.lineStart < pr.lineEnd)
			{
				return pv;
			}
		}

		return virtualBlock;
	}

	private static int getEditorCenter(@NotNull BlockEditor editor)
	{
		// Padding plus height, unlike the (padding + height) / 2 center that the other methods
		// use.
		return getEditorTopLine(editor) + editor.getHeight();
	}

	/// Returns the editor's padding, which must not be negative.
	private static int getEditorTopLine(@NotNull BlockEditor editor)
	{
		var topPixel = editor.getPadding();
		Check.assertTrue(topPixel >= 0);

		return topPixel;
	}
}
