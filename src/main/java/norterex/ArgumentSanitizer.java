/*
 * Brings a command line's transcript in line with an agent run's status. TranscriptItems first
 * refreshes tool statuses from the status. When the run is still active but no item is marked in
 * progress, the last content item accepted by isNotAssistant is switched to in progress in a fresh
 * CommandLine. Every other case returns the refreshed command line as it is.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class ArgumentSanitizer {

    @NotNull
    static CommandLine sanitizeArgs(@NotNull CommandLine commandLine, @NotNull AgentRunStatus status) {
        if (commandLine == null) throwNullCheck(0);
        if (status == null) throwNullCheck(1);
        CommandLine normalized = TranscriptItems.updateToolStatuses(commandLine, status);
        // Only a running status with no item in progress goes further, so a finished run or one
        // already showing progress is never changed here.
        if (!status.isRunning() || TranscriptItems.hasInProgress(normalized.getItems())) {
            CommandLine resultCommandLine = normalized;
            if (resultCommandLine == null) throwNullCheck(2);
            return resultCommandLine;
        }

        // Later matches overwrite earlier ones, so this ends on the last qualifying item, or stays
        // -1 if there is none.
        int toolUseIndex = -1;
        for (int i = 0; i < normalized.getItems().size(); i++) {
            if (normalized.getItems().get(i) instanceof ContentItem && TranscriptItems.isNotAssistant((ContentItem) normalized.getItems().get(i))) {
                toolUseIndex = i;
            }
        }

        if (toolUseIndex < 0) {
            CommandLine resultCommandLine2 = normalized;
            if (resultCommandLine2 == null) throwNullCheck(3);
            return resultCommandLine2;
        }

        // The items are copied into a new ArrayList, so set() replaces the entry in the copy and
        // not in the list held by normalized.
        List<ConversationItem> updated = new ArrayList<>(normalized.getItems());
        updated.set(toolUseIndex, TranscriptItems.toInProgress((ContentItem) updated.get(toolUseIndex)));
        return new CommandLine(normalized.getId(), normalized.getTitle(), updated);
    }

    private static void throwNullCheck(int n) {
        // Codes 2 and 3 are return-value checks and take no format argument. Other codes name a
        // parameter: 1 gives "1" and 0 gives "0", for example "Argument 1 for @NotNull parameter
        // must not be null".
        Object[] objArr = new Object[switch (n) {
            case 2, 3 -> 0;
            default -> 1;
        }];
        switch (n) {
        case 1:
            objArr[0] = "1";
            break;
        case 2:
        case 3:
            break;
        default:
            objArr[0] = "0";
            break;
        }

        String str = String.format(switch (n) {
            case 2, 3 -> "@NotNull method must not return null";
            default -> "Argument %s for @NotNull parameter must not be null";
        }, objArr);
        switch (n) {
        case 2:
        case 3:
            throw new IllegalStateException(str);
        default:
            throw new IllegalArgumentException(str);
        }
    }
}
