/*
 * Shapes commit messages for squashing and starts squash workflows. Static helpers add or strip
 * the configured prefixes and join several commits' messages into one, dropping duplicates.
 * findSquashable checks that a selection is a chain of at least two combinable commits. squash
 * opens a SquashSession with the joined message and hands it a SquashTask, which later asks the
 * subclass's createSquash for the command spanning the first and last commits.
 */
package norterex;

import com.miratra.norterex.AppContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SquashSupport {

  private static final com.miratra.q.core.prop.StringProperty squashPrefixesProp = new SquashPrefixesToIgnoreProp();
  public static final com.miratra.q.core.prop.StringProperty useCommitMessagePrefixProp = new CommitMessagePrefixProp();
  public static final com.miratra.q.core.prop.StringProperty splitOffPrefixProp = new SplitOffPrefixProp();

  @NotNull
  public static String ensurePrefix(@NotNull String message) {
    String useCommitMessagePrefix = useCommitMessagePrefixProp.getValue();

    if (!message.startsWith(useCommitMessagePrefix))
      message = useCommitMessagePrefix + message;
    return message;
  }

  @NotNull
  public static String trimMessage(@NotNull String message) {
    return Strings.trimChars(stripPrefixes(message), " ", " \r\n\t");
  }

  @NotNull
  public static String cleanMessage(@NotNull String message) {
    String result = stripPrefixes(message);

    // Each listed entry is removed at most once, in list order, and only if the text starts with
    // it at that moment. With the default list, "fixup! fix" loses "fixup!" and leaves " fix" for
    // the final trim. "squash! fixup! a" loses only "squash!", because fixup! was checked first.
    for (String prefix : squashPrefixesProp.getValue().split(","))
      result = removePrefix(result, prefix);

    return Strings.trimChars(result, " ", " \r\n\t");
  }

  @NotNull
  public static String stripPrefixes(@NotNull String message) {
    message = stripPrefix(message, useCommitMessagePrefixProp);
    message = stripPrefix(message, splitOffPrefixProp);
    return message;
  }

  @NotNull
  private static String stripPrefix(@NotNull String message, @NotNull com.miratra.q.core.prop.StringProperty prefixProp) {
    return removePrefix(message, prefixProp.getValue());
  }

  private static String removePrefix(@NotNull String message, String prefix) {
    if (prefix.length() > 0 && message.startsWith(prefix))
      message = message.substring(prefix.length());
    return message;
  }

  @NotNull
  public static CommitMessage joinMessages(@NotNull List<? extends SquashableCommit> commits, @NotNull ItemFormatter<SquashableCommit> messageGetter) {
    StringBuilder sb = new StringBuilder();
    Set<String> usedMessages = new HashSet<String>();
    String lastCommitMessage = null;

    for (SquashableCommit commit : commits) {
      lastCommitMessage = trimMessage(messageGetter.toString(commit));

      if (usedMessages.add(lastCommitMessage)) {
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n')
          sb.append('\n');

        sb.append(lastCommitMessage);
      }
    }

    String result = sb.toString();

    // When the last commit's message is the tail of the result, the range runs from 0 to where it
    // starts: "a", "b" gives "a\nb" and 0 to 2. For "a", "b", "a" the result ends in b, not the
    // skipped duplicate, so the range is 0 to 0, as it is for an empty list.
    if (lastCommitMessage != null && result.endsWith(lastCommitMessage))
      return CommitMessage.of(result, new IntRange(0, result.length() - lastCommitMessage.length()), "\n");
    else
      return CommitMessage.of(result, new IntRange(0, 0), "\n");
  }

  @Nullable
  public static List<SquashableCommit> findSquashable(@Nullable SquashSelection commits, boolean requireSquashable) {
    if (commits == null)
      return null;

    List<? extends SquashableCommit> entries = commits.getCommits();

    if (entries.size() < 2)
      return null;

    List<SquashableCommit> result = new ArrayList<SquashableCommit>();

    for (SquashableCommit entry : entries) {
      if (requireSquashable && !entry.isSquashable())
        return null;

      if (result.size() > 0) {
        SquashableCommit last = Joiner.last(result);
        if (!last.canSquashWith(entry))
          return null;
      }

      result.add(entry);
      if (entries.isEmpty())
        break;
    }

    // Holds because a list of at least two entries got this far with every entry added.
    Check.that(result.size() >= 2);
    return result;
  }

  final WorkflowStore workflowRepo;

  private final AppContext context;

  protected SquashSupport(@NotNull WorkflowStore workflowRepo, @NotNull AppContext context) {
    this.workflowRepo = workflowRepo;
    this.context = context;
  }

  /**
   * commits must not be empty, since getFirst throws on an empty list. The session starts from
   * each commit's raw message joined by joinMessages.
   */
  public void squash(@NotNull List<? extends SquashableCommit> commits, @NotNull EditorListener callback, @NotNull ErrorReporter reporter) {
    SquashableCommit first = commits.getFirst();
    DateFormatProvider dateFormats = context.getDateFormatProvider();
    SquashSession workflow = new SquashSession(commits, joinMessages(commits, commit -> commit.getCommit().getMessage()), context, dateFormats, reporter);
    workflow.start(new SquashTask(this, workflow, callback, first, commits));
  }

  /**
   * SquashTask calls this with the first and last commits, the session's current message and its
   * optional arguments.
   */
  protected abstract SquashCommand createSquash(@NotNull SquashableCommit from, @NotNull SquashableCommit to, @NotNull String message, @Nullable CommandArgs historyEntry, @NotNull WorkflowStore workflowRepo);
}
