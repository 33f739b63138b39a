/*
 * Rewrites transcript item lists so that tool and command items still marked in progress get a
 * final status once a turn ends. updateToolStatuses groups items by keyOf and uses finish to
 * rebuild the stuck ones as completed or failed. toInProgress marks a single item as running.
 * Assistant text passes through every transform unchanged, and replaced items are rebuilt as new
 * objects instead of being changed.
 */
package norterex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/// Transcript-item transforms owned by transcript processing.
public final class TranscriptItems
{
	/// Completes the items that are still in progress once the turn has finished.
	public static @NotNull CommandLine updateToolStatuses(
		@NotNull final CommandLine commandLine,
		@NotNull final AgentRunStatus status)
	{
		// Works on a new list, so the caller's item list keeps its entries.
		final List<ConversationItem> updated = new ArrayList<>(commandLine.getItems());
		// Holds the index of the latest item for each key. A later item with the same key that is
		// not in progress drops the key, so tool:a in progress at index 2 and done at index 5
		// leaves nothing to finish.
		final Map<String, Integer> openToolIndexes = new LinkedHashMap<>();
		for (var index = 0; index < updated.size(); index++)
		{
			if (!(updated.get(index) instanceof ContentItem item))
				continue;
			final var key = keyOf(item);
			if (isInProgress(item))
				openToolIndexes.put(key, index);
			else
				openToolIndexes.remove(key);
		}
		// While the run is still going, no item is changed and only the wrapper is rebuilt.
		if (status.isNotRunning())
			for (final var index : openToolIndexes.values())
				updated.set(index, finish((ContentItem)updated.get(index), status));
		return new CommandLine(commandLine.getId(), commandLine.getTitle(), updated);
	}

	/**
	 * Uses the same in-progress test as the scan above, and skips entries that are not
	 * ContentItem.
	 */
	public static boolean hasInProgress(@NotNull final List<ConversationItem> items)
	{
		return items.stream()
			.filter(ContentItem.class::isInstance)
			.map(ContentItem.class::cast)
			.anyMatch(TranscriptItems::isInProgress);
	}

	public static boolean isNotAssistant(@NotNull final ContentItem item)
	{
		return !(item.getContent() instanceof AssistantText);
	}

	/// Returns a copy of the item marked as in progress; assistant text is returned unchanged.
	public static @NotNull ContentItem toInProgress(@NotNull final ContentItem item)
	{
		// The phase becomes UPDATED, and the output, result and details are carried over.
		return switch (item.getContent())
		{
			case AssistantText ignored -> item;
			case ToolUse toolUse -> new ContentItem(
				item.getId(),
				ProgressPhase.UPDATED,
				new ToolUse(
					toolUse.getId(),
					toolUse.getName(),
					toolUse.getTitle(),
					toolUse.getInput(),
					toolUse.getOutput(),
					toolUse.getDetails(),
					RunStatus.IN_PROGRESS,
					toolUse.getResult()));
			case CommandItem commandLine -> new ContentItem(
				item.getId(),
				ProgressPhase.UPDATED,
				new CommandItem(
					commandLine.getId(),
					commandLine.getKind(),
					commandLine.getCommand(),
					RunStatus.IN_PROGRESS,
					commandLine.getOutput()));
		};
	}

	private static boolean isInProgress(@NotNull final ContentItem item)
	{
		return switch (item.getContent())
		{
			case AssistantText ignored -> false;
			case ToolUse toolUse -> toolUse.getStatus() == RunStatus.IN_PROGRESS;
			case CommandItem commandLine -> commandLine.getStatus() == RunStatus.IN_PROGRESS;
		};
	}

	private static @NotNull String keyOf(@NotNull final ContentItem item)
	{
		final var toolUseId = item.getContent().getId();
		final String prefix;
		prefix = switch (item.getContent())
		{
			case AssistantText assistantText -> "assistant";
			case ToolUse toolUse -> "tool";
			case CommandItem commandLine -> commandLine.getKind().name();
		};
		// The prefix keeps tools and each command kind apart. A blank content id falls back to the
		// item id, giving for example tool:7 instead of a bare tool: shared by many items.
		return toolUseId.isBlank() ? prefix + ":" + item.getId() : prefix + ":" + toolUseId;
	}

	private static @NotNull ContentItem finish(
		@NotNull final ContentItem item,
		@NotNull final AgentRunStatus status)
	{
		return switch (item.getContent())
		{
			case AssistantText ignored -> item;
			// Any run status other than COMPLETED turns the item FAILED.
			case ToolUse toolUse -> new ContentItem(
				item.getId(),
				ProgressPhase.COMPLETED,
				new ToolUse(
					toolUse.getId(),
					toolUse.getName(),
					toolUse.getTitle(),
					toolUse.getInput(),
					toolUse.getOutput(),
					toolUse.getDetails(),
					status == AgentRunStatus.COMPLETED ? RunStatus.COMPLETED : RunStatus.FAILED,
					toolUse.getResult()));
			case CommandItem commandLine -> new ContentItem(
				item.getId(),
				ProgressPhase.COMPLETED,
				new CommandItem(
					commandLine.getId(),
					commandLine.getKind(),
					commandLine.getCommand(),
					status == AgentRunStatus.COMPLETED ? RunStatus.COMPLETED : RunStatus.FAILED,
					commandLine.getOutput()));
		};
	}
}
