/*
 * Renders a commit's header, message and link lists into a RichTextSink, using hrefs of the kinds
 * that DetailsActionProvider handles. formatDetails writes the "Commit" line and then the author
 * and committer lines, joined by the configured separator. loadDetails streams the message through
 * a MessageResolver so that only its first line is bold. The appendCommits overloads add parent
 * links, or the entries of a CommitNotes collection, after a blank line. Dates are formatted
 * through the injected DateFormatProvider, and SHA_PATTERN and isShaAt decide which words count as
 * commit ids.
 */
package norterex;

import com.miratra.q.core.prop.StringProperty;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CommitDetails {

  private static final StringProperty separatorProp = new LogHeaderSeparatorOption();
  /**
   * Matches lowercase hex only, with a length from the smaller of the abbreviated label length and
   * CommitLabels.MIN_LENGTH up to the full id length. revealCommit applies it with matches(), so
   * the whole string must fit, while isShaAt applies it to single tokens.
   */
  public static final Pattern SHA_PATTERN = Pattern.compile("\\b[0-9a-f]{" + Math.min(CommitLabels.ABBREVIATED.getLength(), CommitLabels.MIN_LENGTH)
                                                            + "," + CommitLabels.FULL.getLength() + "}\\b");
  /**
   * Colour key for the labels "Commit ", "by " and "committed " and for the shallow marker.
   */
  private static final ColorKey foregroundDark = new ColorKey("table.auxiliary.foregroundDark");

  /**
   * Holds one MessageResolver per ResolverKey for loadDetails; a null range uses
   * MessageResolver.DEFAULT instead of the cache.
   */
  private final MessageResolverCache colorCache;
  private final DateFormatProvider dateFormats;

  /**
   * CopySmartLinkAction calls this from the function it hands to SmartLinkCopier, once for the
   * options it is given.
   */
  @NotNull
  public static String formatSmartLink(@NotNull CommitId sha,
                                 @NotNull Remotes repositoryContext,
                                 @Nullable String forge,
                                 @NotNull LinkOptions linkOptions) {
    return SmartLink.create(sha, repositoryContext, forge, linkOptions).buildLink();
  }

  public CommitDetails(@NotNull DateFormatProvider dateFormats) {
    colorCache = new MessageResolverCache();
    this.dateFormats = dateFormats;
  }

  /**
   * Writes the commit header and returns the configured header value separator.
   */
  public String formatDetails(boolean signed,
                              CommitId sha,
                              @Nullable String commitUrl,
                              boolean shallow,
                              @Nullable String authorName,
                              @Nullable String authorEmail,
                              @Nullable Date authoredDate,
                              @Nullable String committerName,
                              @Nullable String committerEmail,
                              @Nullable Date committedDate,
                              @Nullable String title,
                              @Nullable CommitId replaceHead,
                              RichTextSink writer) {
    // The option is read on every call, so a changed separator takes effect on the next render.
    final String separator = separatorProp.getValue();

    // Each label is written at indent -1 and its value at indent 0; every later label repeats this
    // switch.
    writer.setIndent(-1);
    if (signed) {
      writer.appendText("Signed ");
    }
    writer.appendColored("Commit ", foregroundDark);
    writer.setIndent(0);

    writer.appendLink(CommitLabels.format(sha), CommitRef.createHref(sha.toHexString(), title));
    // For example, with both extras set this writes "(replaced by <id2>, open)", with only one it
    // writes "(open)" or "(replaced by <id2>)", and with neither it writes no parentheses.
    if (commitUrl != null || replaceHead != null) {
      writer.appendText(" (");

      if (replaceHead != null) {
        writer.appendText("replaced by " + CommitLabels.format(replaceHead));
        if (commitUrl != null) {
          writer.appendText(", ");
        }
      }

      if (commitUrl != null) {
        writer.appendLink("open", commitUrl);
      }

      writer.appendText(")");
    }

    if (shallow) {
      writer.appendColored(" (shallow)", foregroundDark);
    }

    // A side counts as present if any of its three parts is non-null. When neither side is
    // present, no separator and no "by" line are written.
    final boolean hasAuthor = authorName != null
                              || authorEmail != null
                              || authoredDate != null;
    final boolean hasCommitter = committerName != null
                                 || committerEmail != null
                                 || committedDate != null;
    if (hasAuthor || hasCommitter) {
      writer.appendText(separator);
      writer.setIndent(-1);
      writer.appendColored("by ", foregroundDark);
      writer.setIndent(0);

      appendAuthor(authorName, authorEmail, authoredDate, sha, title, writer);

      // Dates are compared after formatting, so two instants that the formatter renders alike
      // count as equal. A missing date on either side counts as different.
      boolean hasDifferentDate = authoredDate == null
                                 || committedDate == null
                                 || !formatDate(authoredDate).equals(formatDate(committedDate));
      boolean hasDifferentName = !Objects.equals(authorName, committerName);
      // Example: the same name with different formatted dates gives "<sep>committed <date>",
      // because the committer name and email are cleared below. Different names with equal dates
      // give "<sep>committed by <name>" with no date. The same name and the same date write no
      // committed line.
      if (hasDifferentDate || hasDifferentName) {
        writer.setIndent(-1);
        writer.appendText(separator);
        writer.appendColored("committed ", foregroundDark);

        if (hasDifferentName) {
          // "by " is skipped when there is no committer name or email, so only the date follows
          // "committed ".
          if (committerName != null || committerEmail != null) {
            writer.appendColored("by ", foregroundDark);
          }
        } else {
          committerName = null;
          committerEmail = null;
        }

        writer.setIndent(0);
        Date subject = hasDifferentDate ? committedDate : null;
        appendAuthor(committerName, committerEmail, subject, sha, title, writer);
      }
    }

    return separator;
  }

  public void loadDetails(@Nullable String commitUrl,
                          @Nullable ResolverKey commitRange,
                          @Nullable Function smartLinkerTitleSource,
                          @NotNull RichTextSink writer) {
    // A null URL becomes the empty string before it is resolved.
    final String url = Strings.nullToEmpty(commitUrl);
    final MessageResolver colorResolver = commitRange != null ? colorCache.get(commitRange) : MessageResolver.DEFAULT;

    // FirstLineWriter turns bold off at the first newline. The final setBold(false) covers a
    // message that has no newline.
    writer.setBold(true);

    final FirstLineWriter firstLineWriter = new FirstLineWriter(this, writer);
    colorResolver.resolve(url, new CommitLinkWriter(this, smartLinkerTitleSource, firstLineWriter));

    writer.setBold(false);
  }

  /** The parents of a commit as links that reveal them ("parent ..." / "parents ..., ..."). */
  public void appendCommits(@NotNull List<CommitEntry> parents, @NotNull RichTextSink writer) {
    // No parents writes nothing, not even the blank-line spacing.
    if (parents.isEmpty()) {
      return;
    }
    writer.ensureNewlines(2);
    writer.appendColored(parents.size() == 1 ? "parent " : "parents ", foregroundDark);
    for (int i = 0; i < parents.size(); i++) {
      final CommitId parent = parents.get(i).getCommitId();
      if (i > 0) {
        writer.appendText(", ");
      }
      // A null id still gets its separating comma but no link; for example, ids A, null, C give
      // "parents A, , C".
      if (parent != null) {
        writer.appendLink(CommitLabels.format(parent), CommitRef.createRevealHref(parent.toHexString(), null));
      }
    }
  }

  public void appendCommits(@NotNull CommitNotes commits, @NotNull RichTextSink writer) {
    // Every entry, the first included, is preceded by ensureNewlines(2).
    for (WorkflowScope commit : commits) {
      writer.ensureNewlines(2);
      WorkflowScope.appendTo(commit, writer);
    }
  }

  /**
   * Writes the name as a link to a mail href when both name and email exist. It writes the email
   * itself as the link when only the email exists, and the plain name when only the name exists,
   * then appends ", <date>". With neither name nor email it writes the bare date with no comma.
   * The email first passes through Strings.emptyToNull.
   */
  private void appendAuthor(@Nullable String name,
                            @Nullable String email,
                            @Nullable Date date,
                            @NotNull CommitId sha,
                            @Nullable String title,
                            RichTextSink writer) {
    email = Strings.emptyToNull(email);
    if (name == null) {
      if (email == null) {
        if (date != null) {
          writer.appendText(formatDate(date));
        }
        return;
      } else {
        writer.appendLink(email, formatCommitTitle(email, sha, title));
      }
    } else {
      if (email == null) {
        writer.appendText(name);
      } else {
        writer.appendLink(name, formatCommitTitle(email, sha, title));
      }
    }

    if (date != null) {
      writer.appendText(", ");
      writer.appendText(formatDate(date));
    }
  }

  private String formatDate(Date date) {
    return dateFormats.getDateFormatter().format(date);
  }

  @NotNull
  private static String formatCommitTitle(@NotNull String email, @NotNull CommitId sha, @Nullable String title) {
    StringBuilder text = new StringBuilder();
    text.append("Commit ");
    text.append(CommitLabels.format(sha));
    text.append(": ");
    text.append(Strings.nullToEmpty(title));
    Strings.truncate(text, 76, "...");

    return MailRef.createMailHref(email, text.toString());
  }

  // A token counts as a SHA only if the following token does not continue it with a letter or digit.
  static boolean isShaAt(List words, int index) {
    final String token = (String) words.get(index);
    if (!SHA_PATTERN.matcher(token).matches()) {
      return false;
    }
    // Example: a matching token that is last in the list counts as a SHA. So does one followed by
    // "." or by an empty token. One followed by a token that starts with a letter or digit does
    // not.
    if (index >= words.size() - 1) {
      return true;
    }
    final String next = (String) words.get(index + 1);
    return next.isEmpty() || !Character.isLetterOrDigit(next.charAt(0));
  }
}
