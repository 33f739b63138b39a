/*
 * Models one branch, tag, remote branch, HEAD or other ref as a row in an SWT branch tree, and
 * renders its label, tooltip text and detail rows. The immutable ref data comes in through the
 * constructor, while ahead/behind counts, tag, fixed text, commit lookup and decorator are set
 * later through package-private setters and guarded by the item's monitor. describeRow picks a
 * label renderer by ref kind, and addChildren builds the expandable detail rows (LogItem,
 * CommitsItem, TagItem, RemoteItem) that call back into the static describe* helpers. paintCounts
 * draws ahead/behind badges from the same counts that appendTrackingDetails renders as text.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import norterex.ColorKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BranchListItem extends RefListItem implements DragItem
{
  /**
   * Both lengths are read once, when the class is initialized, and are shared by all items.
   */
  private static final int maxMessageLength =
    Settings.getInt("branches.tag.maxMessageLength", 0, 1000, 100);
  private static final int maxMessageTooltipLength =
    Settings.getInt("branches.tag.maxMessageTooltipLength", 0, 4096, 1024);

  /**
   * Switches between count rendering styles: when set, the counts are written into the row text,
   * and paintCounts draws no badges.
   */
  private static final BooleanProp tagTooltipFlag = new TagTooltipPrefs();

  private final RefLocation refInfo;
  private final BranchRef2 upstreamRef;
  /**
   * Package-private so that RemoteItem can read the push ref directly; null means no tracking data
   * for this ref.
   */
  final RefTrackingInfo trackingInfo;
  private final boolean head;
  private final @NotNull BranchStatus branchStatus;
  private final @Nullable MergeBase basedOn;
  private final @Nullable WorktreeInfo worktree;
  private final boolean tracked;
  private final boolean compact;

  /**
   * Both counts stay null until setCounts runs and are always read and written under the item's
   * monitor, so readers see a matching pair.
   */
  private @Nullable Integer behindCount = null;
  private @Nullable Integer aheadCount = null;

  private BranchSet commitLookup = null;
  private @Nullable TagInfo tag = null;
  private @Nullable RowDecorator extraDecorator;
  private @Nullable String fixedText = null;

  /**
   * Only the constructor-set fields below take part; counts, tag, fixed text, commit lookup,
   * decorator and branchStatus are not compared.
   */
  public static boolean sameBranchItem(@Nullable BranchListItem b1, @Nullable BranchListItem b2)
  {
    if (ColorOrder.compare(b1, b2) != 0)
      return false;

    // Reached only when ColorOrder.compare reports equal order, so a null side then counts as the
    // same item without further checks.
    if (b1 == null || b2 == null)
      return true;

    if (!Objects.equals(b1.refInfo.getCommitId(), b2.refInfo.getCommitId()))
      return false;

    if (!Objects.equals(b1.refInfo.getRef(), b2.refInfo.getRef()))
      return false;

    if (!Objects.equals(b1.trackingInfo, b2.trackingInfo))
      return false;

    if (!Objects.equals(b1.upstreamRef, b2.upstreamRef))
      return false;

    if (b1.head != b2.head)
      return false;

    if (b1.tracked != b2.tracked)
      return false;

    if (b1.compact != b2.compact)
      return false;

    if (!Objects.equals(b1.basedOn, b2.basedOn))
      return false;

    if (!Objects.equals(b1.worktree, b2.worktree))
      return false;

    return true;
  }

  public static void describeLocal(@NotNull BranchRef2 branch, @NotNull RichTextSink rt)
  {
    if (!branch.isLocalBranch())
      return;

    rt.ensureNewlines(1);
    Headers.appendTitle("Local Branch", rt);
    rt.appendText(branch.getShortName());
  }

  /**
   * With a tracked ref present it prints that name; otherwise a configured but absent upstream
   * gets warning text; with both null only a newline is ensured.
   */
  public static void describeTracking(
    @NotNull BranchRef2 branch,
    @Nullable BranchRef2 tracked,
    @Nullable BranchRef2 configured,
    @NotNull RichTextSink rt)
  {
    rt.ensureNewlines(1);

    if (tracked != null)
    {
      Headers.appendTitle("Tracked Branch", rt);
      appendSameName(branch.getShortName(), tracked.getShortName(), rt);
    }
    else if (configured != null)
    {
      Headers.appendTitle("Tracked Branch", rt);
      rt.appendBold(configured.getShortName());
      rt.appendColored(" (just configured)", ColorKey.WARNING);
      rt.ensureNewlines(1);
      rt.appendColored("Tracking is configured in .git/config but the tracked branch is not present (any more).", ColorKey.WARNING);
      rt.ensureNewlines(1);
      rt.appendColored("You may consider to invoke Stop Tracking to fix the configuration.", ColorKey.WARNING);
    }
  }

  public static void describePushTarget(
    @NotNull BranchRef2 branch,
    @Nullable BranchRef2 push,
    @Nullable BranchRef2 tracking,
    @NotNull RichTextSink rt)
  {
    // The push target is shown only when it differs from the tracked branch, so the common case of
    // pushing to the tracked branch adds nothing.
    if (push != null && !Objects.equals(tracking, push))
    {
      rt.ensureNewlines(1);
      Headers.appendTitle("Push Target", rt);
      appendSameName(branch.getShortName(), push.getShortName(), rt);
    }
  }

  /**
   * Example: ahead 2, behind 1, with a tracked ref gives "2 commits pushable, 1 commit behind"; 0
   * and 0 gives "identical".
   */
  public static void describeTrackingState(
    @Nullable BranchRef2 branch,
    @Nullable BranchRef2 tracked,
    @Nullable Integer ahead,
    @Nullable Integer behind,
    @NotNull RichTextSink rt)
  {
    if (branch == null && tracked == null)
      return;

    rt.ensureNewlines(1);

    // The ahead count is labelled "pushable" for remote branches or when a tracked ref exists, and
    // "ahead" otherwise.
    String to = branch != null && branch.isRemoteBranch() || tracked != null ? "pushable" : "ahead";
    if (ahead == null)
      return;

    Headers.appendTitle("Tracking State", rt);
    // With ahead known but behind null, only the title is written.
    if (behind == null)
      return;

    int ahd = ahead;
    int bhd = behind;
    if (ahd > 0)
    {
      rt.appendText(String.valueOf(ahd));
      rt.appendText(" commit");
      if (ahd > 1)
        rt.appendText("s");
      rt.appendText(" ");
      rt.appendText(to);
    }

    if (bhd > 0)
    {
      if (ahd > 0)
        rt.appendText(", ");

      rt.appendText(String.valueOf(bhd));
      rt.appendText(" commit");
      if (bhd > 1)
        rt.appendText("s");

      rt.appendText(" behind");
    }

    if (ahd == 0 && bhd == 0)
      rt.appendText("identical");
  }

  /**
   * Each element must be a BranchListItem; any other element fails the cast with a
   * ClassCastException.
   */
  public static List collectRefs(Collection items)
  {
    List refs = new ArrayList();

    for (BranchListItem item : (Collection<BranchListItem>) items)
      refs.add(item.getRef());

    return refs;
  }

  /**
   * Unlike collectRefs, this builds snapshots that also carry tracking ref, head flag and counts.
   */
  public static List listRefs(List _items)
  {
    final List items = _items;
    final List refs = new ArrayList();

    for (BranchListItem item : (List<BranchListItem>) items)
      refs.add(createSnapshot(item));

    return refs;
  }

  /**
   * Local branches are resolved through the repository's tracking configuration, not through this
   * item's trackingInfo; tags and other refs give null.
   */
  @Nullable
  public static BranchRef2 findRemoteRef(@NotNull BranchListItem item, @NotNull RepositoryState state)
  {
    BranchRef2 ref = item.getRef();
    if (ref.isRemoteBranch())
      return ref;

    if (!ref.isLocalBranch())
      return null;

    TrackingPair pair = state.getTrackingConfig().find(item.getRef());
    if (pair == null)
      return null;

    return pair.getRemoteRef();
  }

  public static int drawAheadBehind(int aheadCount, int behindCount, Event e, Rectangle actualClientArea, boolean paintBackground)
  {
    return BranchBadges.drawAheadBehind(aheadCount, behindCount, e, actualClientArea, paintBackground);
  }

  public static int drawBadge(String text, Color background, Color foreground, boolean paintBackground,
    Rectangle bounds, GC gc, Display display)
  {
    return BranchBadges.drawBadge(text, background, foreground, paintBackground, bounds, gc, display);
  }

  public static void appendWorktreeInfo(@Nullable WorktreeInfo worktree, @NotNull RichTextSink rt)
  {
    BranchBadges.appendWorktreeInfo(worktree, rt);
  }

  /**
   * Short and long variants differ only in the configured length limit; both return whether any
   * text was appended.
   */
  public static boolean appendTagMessageShort(@Nullable TagInfo tag, @NotNull RichTextSink rt)
  {
    return appendTagLine(tag, maxMessageLength, rt);
  }

  public static boolean appendTagMessageLong(@Nullable TagInfo tag, @NotNull RichTextSink rt)
  {
    return appendTagLine(tag, maxMessageTooltipLength, rt);
  }

  public BranchListItem(
    @NotNull RefLocation branch,
    @NotNull Commit2 commit,
    @Nullable BranchRef2 upstreamRef,
    @Nullable RefTrackingInfo trackingInfo,
    boolean head,
    boolean tracked,
    boolean compact,
    @NotNull BranchStatus status,
    @Nullable MergeBase basedOn,
    @Nullable WorktreeInfo worktree)
  {
    super(commit);

    this.refInfo = branch;
    this.branchStatus = status;
    this.basedOn = basedOn;
    this.upstreamRef = upstreamRef;
    this.trackingInfo = trackingInfo;
    this.head = head;
    this.tracked = tracked;
    this.worktree = worktree;
    // The HEAD item is never compact, whatever the caller passes.
    this.compact = compact && !head;
  }

  @Override
  public String getKey()
  {
    BranchRef2 branch = this.refInfo.getRef();
    // Every HEAD item gets the same key, and other refs add their full name after the separator.
    if (branch.isHead())
    {
      return "ref\0";
    }

    return "ref\0" + branch.getName();
  }

  @Override
  public boolean isHeadRef()
  {
    return this.head;
  }

  @Override
  public String toString()
  {
    return this.refInfo.toString();
  }

  @Override
  public Brush populateCommand(@NotNull RefIconBuilder mc)
  {
    BranchRef2 branch = this.getRef();
    if (this.head)
      mc.setHead(true);

    // HEAD gets only the head flag; other refs also get the compact flag, tags report whether tag
    // data is present, and branches report whether their status is known, while other refs get no
    // extra flag.
    if (!branch.isHead())
    {
      mc.setCompact(this.compact);

      if (branch.isTag())
      {
        mc.setHasTag(TagInfo.isPresent(this.tag));
      }
      else if (branch.isRemoteBranch() || branch.isLocalBranch())
      {
        mc.setStatusKnown(!this.branchStatus.isUnknown());
      }
    }

    return mc.build();
  }

  /**
   * Synchronized so that fixedText, tag and extraDecorator are read consistently;
   * appendTrackingDetails locks the item again, which Java's reentrant monitors allow.
   */
  @Override
  public synchronized void describeRow(@NotNull RowLookup lookup, @NotNull RichTextSink rt, @NotNull DateFormatProvider df)
  {
    BranchRef2 ref = this.refInfo.getRef();

    // Fixed text replaces the ref-specific label, but any tag message is still appended after it.
    if (this.fixedText != null)
    {
      rt.appendText(this.fixedText);
      appendTagMessageShort(this.tag, rt);
    }
    else if (ref.isHead())
    {
      appendHead(this.refInfo, rt);
    }
    else
    {
      CommitSubject subjectI = (CommitSubject) lookup.get(CommitSubject.class);
      String subject = subjectI != null ? subjectI.getPrefix() : null;

      if (ref.isRemoteBranch())
      {
        TrackedRefInfo tracked = (TrackedRefInfo) lookup.get(TrackedRefInfo.class);
        String tracking = null;
        if (tracked != null)
        {
          tracking = tracked.getPrefix();
        }

        // A remote branch is drawn in the secondary color when the item is marked tracked or the
        // lookup supplies a tracking prefix.
        appendBranchName(ref, this.tracked || tracking != null, tracking, subject, rt);
      }
      else if (ref.isTag())
      {
        appendRemoteBranch(ref, subject, this, rt);
      }
      else if (ref.isLocalBranch())
      {
        TrackedRefInfo tracked = (TrackedRefInfo) lookup.get(TrackedRefInfo.class);
        String tracking = null;
        if (tracked != null)
        {
          tracking = tracked.getPrefix();
        }

        appendTrackingDetails(ref, this, tracking, subject, rt);
      }
      else if (ref.isOtherRef())
      {
        appendRefPath(ref, rt);
      }
    }

    // Worktree info, the "based on" note and decorator output follow the label in this order for
    // every ref kind.
    appendWorktreeInfo(this.worktree, rt);

    BranchRef2 basedOnBranch = this.basedOn != null ? this.basedOn.getRef() : null;
    if (basedOnBranch != null)
    {
      rt.appendColored(" (based on " + basedOnBranch.getShortName() + ")", ColorKey.SECONDARY);
    }

    if (this.extraDecorator != null)
      this.extraDecorator.decorate(rt);
  }

  @Override
  protected void addChildren(@NotNull List children, @NotNull DateFormatProvider dfp)
  {
    // Row order: worktree path, the four detail rows, the parent's children, tag message, date and
    // tagger, a separator, then decorator rows.
    if (this.worktree != null)
      children.add(this.createProperty("Worktree", this.worktree.getPath().toString()));

    children.add(new LogItem(this));
    children.add(new CommitsItem(this));
    children.add(new TagItem(this));
    children.add(new RemoteItem(this));

    super.addChildren(children, dfp);

    if (this.tag != null)
    {
      children.add(this.createProperty("Tag Message", getTagMessageTooltip(this.tag)));

      // Tag date and tagger rows appear only when the tag has tagger data.
      CommandArgs ci = this.tag.getTagger();
      if (ci != null)
      {
        children.add(this.createDateProperty("Tag Date", ci.getDate(), dfp));
        children.add(this.createProperty("Tagger", this.formatPerson(ci.getName(), ci.getEmail())));
      }
    }

    children.add(new SeparatorItem());

    if (this.extraDecorator != null)
      this.extraDecorator.addChildren(children, dfp);
  }

  @Override
  @NotNull
  public synchronized String getIdentity()
  {
    BranchRef2 branch = this.refInfo.getRef();

    StringBuilder result = new StringBuilder();
    result.append(branch.getShortName());

    // The separator is added for any tag, even one with no message, so adding or removing a tag
    // always changes the identity.
    if (this.tag != null)
    {
      result.append('\0');
      result.append(Strings.emptyIfNull(this.tag.getMessage()));
    }

    return result.toString();
  }

  @Override
  @NotNull
  public BranchRef2 getRef()
  {
    return this.refInfo.getRef();
  }

  @Override
  @NotNull
  public CommitId getRepo()
  {
    return this.refInfo.getCommitId();
  }

  @Override
  @NotNull
  public BranchStatus getStatus()
  {
    return this.branchStatus;
  }

  public void paintCounts(Event e, Rectangle actualClientArea)
  {
    // With the flag set, appendTrackingDetails writes the counts into the row text, and no badges
    // are painted here.
    if (tagTooltipFlag.isSet())
    {
      return;
    }

    BranchRef2 ref = this.refInfo.getRef();
    if (!ref.isLocalBranch())
    {
      return;
    }

    Integer aheadCount;
    Integer behindCount;

    // Both counts are copied under the lock so a concurrent setCounts cannot produce a mixed pair;
    // painting then works on the copies.
    synchronized (this)
    {
      aheadCount = this.aheadCount;
      behindCount = this.behindCount;
    }

    // Nothing is drawn when both counts are null or zero; a single null count is treated as zero
    // below.
    if ((aheadCount == null || aheadCount == 0) && (behindCount == null || behindCount == 0))
    {
      return;
    }

    // The event must come from a Tree; the caller's rectangle is widened to the tree's full client
    // width and clipping is cleared so badges can draw outside the cell.
    Tree tree = (Tree) e.widget;
    Rectangle clientArea = tree.getClientArea();

    actualClientArea.x = clientArea.x;
    actualClientArea.width = clientArea.width;
    e.gc.setClipping((Rectangle) null);

    ColorKeys.prepareBackground(e);

    drawAheadBehind(IntUtils.valueOr(aheadCount, 0), IntUtils.valueOr(behindCount, 0), e, actualClientArea, true);
  }

  public String getName()
  {
    return this.refInfo.getRef().getName();
  }

  @Nullable
  public synchronized RowDecorator getExtraDecorator()
  {
    return this.extraDecorator;
  }

  public synchronized void setExtraDecorator(@Nullable RowDecorator extraDecorator)
  {
    this.extraDecorator = extraDecorator;
  }

  @NotNull
  public RefLocation getRefInfo()
  {
    return this.refInfo;
  }

  @Nullable
  public synchronized Integer getAheadCount()
  {
    return this.aheadCount;
  }

  @Nullable
  public synchronized Integer getBehindCount()
  {
    return this.behindCount;
  }

  /**
   * Sets both counts in one locked step, matching the paired reads in paintCounts, createSnapshot
   * and appendTrackingDetails.
   */
  synchronized void setCounts(@Nullable Integer ahead, @Nullable Integer behind)
  {
    this.aheadCount = ahead;
    this.behindCount = behind;
  }

  @Nullable
  public BranchRef2 getTrackingRef()
  {
    return this.trackingInfo != null ? this.trackingInfo.getTrackedRef() : null;
  }

  @Nullable
  public BranchRef2 getUpstream()
  {
    return this.upstreamRef;
  }

  @Nullable
  public CommitId getTrackingRepo()
  {
    return this.trackingInfo != null ? this.trackingInfo.getCommitId() : null;
  }

  @Nullable
  public MergeBase getBasedOn()
  {
    return this.basedOn;
  }

  public synchronized BranchSet getCommitLookup()
  {
    return this.commitLookup;
  }

  synchronized void setCommitLookup(BranchSet lookup)
  {
    this.commitLookup = lookup;
  }

  @Nullable
  public synchronized String getTagMessage()
  {
    return this.tag != null ? this.tag.getMessage() : null;
  }

  @Nullable
  public synchronized TagInfo getTag()
  {
    return tag;
  }

  synchronized void setTag(@Nullable TagInfo tag)
  {
    this.tag = tag;
  }

  synchronized void setFixedText(@Nullable String fixedText)
  {
    this.fixedText = fixedText;
  }

  // === Tracking Gone ==============================================

  public boolean isTrackingGone()
  {
    // Tracking counts as gone only for a local branch that has an upstream and tracking info whose
    // tracked ref is null.
    if (this.upstreamRef == null)
    {
      return false;
    }

    BranchRef2 ref = this.refInfo.getRef();
    if (!ref.isLocalBranch())
    {
      return false;
    }

    synchronized (this)
    {
      return this.trackingInfo != null && this.trackingInfo.getTrackedRef() == null;
    }
  }

  final boolean isTracked()
  {
    return this.tracked;
  }

  // === Utils ======================================================

  @Nullable
  private static String shortenTagMessage(@Nullable TagInfo tag, int maxLength)
  {
    // A maxLength of zero or less disables the message; line breaks and tabs become spaces so the
    // message stays on one line before truncation.
    String tagMessage = Strings.trimToNull(tag != null ? tag.getMessage() : null);
    if (maxLength <= 0 || tagMessage == null)
      return null;

    return Strings.truncate(tagMessage.replace('\n', ' ').replace('\t', ' ').replace('\r', ' '), maxLength);
  }

  @Nullable
  private static String getTagMessageTooltip(@Nullable TagInfo tag)
  {
    return shortenTagMessage(tag, maxMessageTooltipLength);
  }

  private static boolean appendTagLine(@Nullable TagInfo tag, int maxLength, @NotNull RichTextSink rt)
  {
    String tagMessage = shortenTagMessage(tag, maxLength);
    if (tagMessage == null)
      return false;

    rt.appendColored(" - " + tagMessage, ColorKey.SECONDARY);
    return true;
  }

  private static BranchSnapshot createSnapshot(@NotNull BranchListItem item)
  {
    final Integer aheadCount, behindCount;
    // Counts are copied under the item's lock, like paintCounts, so the snapshot holds a
    // consistent pair.
    synchronized (item)
    {
      aheadCount = item.aheadCount;
      behindCount = item.behindCount;
    }

    return BranchSnapshot.create(item.getRef(), item.getTrackingRef(), item.head, aheadCount, behindCount);
  }

  private static void appendHead(RefLocation rl, RichTextSink d)
  {
    d.appendText("HEAD");
    CommitId commit = rl.getCommitId();

    d.appendColored(" (" + CommitLabels.format(commit) + ")", ColorKey.SECONDARY);
  }

  private static void appendBranchName(BranchRef2 ref, boolean activeBranch, @Nullable String tracking, @Nullable String subject, RichTextSink d)
  {
    String name = ref.getShortName();

    RemoteInfo remote = ref.getRemoteInfo();

    // Example: remote "origin", short name "origin/feature/x" becomes "feature/x", and then the
    // tracking and subject prefixes are removed.
    if (remote != null)
    {
      String remoteName = Check.notNull(remote.getName());
      if (name.startsWith(remoteName + "/"))
      {
        name = name.substring(remoteName.length() + 1);
      }

      name = stripPrefix(stripPrefix(name, tracking), subject);
    }

    String rest;
    int slash = name.lastIndexOf('/');
    // A slash at index 0 does not split; for "feature/x" the part "feature/" is secondary and "x"
    // keeps the normal or active style.
    if (slash > 0)
    {
      d.appendColored(name.substring(0, slash + 1), ColorKey.SECONDARY);
      rest = name.substring(slash + 1);
    }
    else
    {
      rest = name;
    }

    if (activeBranch)
    {
      d.appendColored(rest, ColorKey.SECONDARY);
    }
    else
    {
      d.appendText(rest);
    }
  }

  /**
   * Used for tag refs: the path is split at the last slash like branch names, and the short tag
   * message follows.
   */
  private static void appendRemoteBranch(BranchRef2 ref, @Nullable String subject, BranchListItem item, RichTextSink d)
  {
    String name = stripPrefix(ref.getShortName(), subject);
    int slash = name.lastIndexOf('/');

    if (slash > 0)
    {
      d.appendColored(name.substring(0, slash + 1), ColorKey.SECONDARY);
      d.appendText(name.substring(slash + 1));
    }
    else
    {
      d.appendText(name);
    }

    appendTagMessageShort(item.tag, d);
  }

  private static void appendTrackingDetails(@NotNull BranchRef2 ref, @NotNull BranchListItem item, @Nullable String tracking, @Nullable String subject, @NotNull RichTextSink d)
  {
    // The head branch name is bold; bold is switched off again before the tracking markers are
    // written.
    if (item.head)
      d.setBold(true);

    String name = stripPrefix(stripPrefix(ref.getShortName(), tracking), subject);
    // Adding 1 makes 0 mean no slash; for "feature/x" the split index is 8.
    int slash = name.lastIndexOf('/') + 1;
    if (slash == 0)
    {
      d.appendText(name);
    }
    else
    {
      d.appendColored(name.substring(0, slash), ColorKey.SECONDARY);
      d.appendText(name.substring(slash));
    }

    d.setBold(false);

    final Integer ahead;
    final Integer behind;
    final BranchRef2 tracked;
    final BranchRef2 configured;
    // The counts and refs are read under the item's lock; the lock is reentrant, since describeRow
    // already holds it.
    synchronized (item)
    {
      ahead = item.aheadCount;
      behind = item.behindCount;
      tracked = item.trackingInfo != null ? item.trackingInfo.getTrackedRef() : null;
      configured = item.trackingInfo != null ? item.trackingInfo.getPushRef() : null;
    }

    final CommitId trackingRepo = item.trackingInfo != null ? item.trackingInfo.getCommitId() : null;
    // Without a tracking commit or both counts, only " ? " and the upstream name are shown, in
    // warning color when no tracked ref exists.
    if (trackingRepo == null || ahead == null || behind == null)
    {
      BranchRef2 upstream = item.upstreamRef;
      if (upstream == null)
        return;

      d.appendColored(" ? " + stripRemoteSuffix(ref, upstream), tracked == null ? ColorKey.WARNING : ColorKey.SECONDARY);
      return;
    }

    // The branch pushes somewhere other than the branch it tracks, so only the behind state is
    // marked here, and the ahead state goes to the push target note at the end.
    boolean isUpstream = configured != null && !Objects.equals(tracked, configured);

    if (isUpstream)
    {
      if (tracked != null)
      {
        d.appendText(" ");
        if (behind == 0)
        {
          d.appendColored("=", ColorKey.SECONDARY);
        }
        else if (behind > 0)
        {
          d.appendColored("<", ColorKey.SECONDARY);
        }
      }
    }
    else
    {
      d.appendText(" ");
      if (ahead == 0 && behind == 0)
      {
        d.appendColored("=", ColorKey.SECONDARY);
      }
      else
      {
        // Example: ahead 2, behind 3 gives "2><3" in ahead and behind colors when the flag is set,
        // and plain "><" otherwise.
        boolean fancy = tagTooltipFlag.isSet();

        if (ahead > 0)
        {
          if (fancy)
          {
            d.appendColored(ahead + ">", ColorKey.AHEAD);
          }
          else
          {
            d.appendColored(">", ColorKey.SECONDARY);
          }
        }
        if (behind > 0)
        {
          if (fancy)
          {
            d.appendColored("<" + behind, ColorKey.BEHIND);
          }
          else
          {
            d.appendColored("<", ColorKey.SECONDARY);
          }
        }
      }
    }

    if (tracked != null)
    {
      d.appendColored(" " + stripRemoteSuffix(ref, tracked), ColorKey.SECONDARY);
    }

    // ahead is non-null here because of the early return above, so the unboxing comparison cannot
    // fail.
    if (isUpstream && ahead != 0)
    {
      d.appendColored(" [> " + configured.getShortName() + "]", ColorKey.SECONDARY);
    }
  }

  /**
   * The match is a plain prefix test, not bound to path segments: prefix "fe" turns "feature/x"
   * into "ature/x". One following slash is dropped as well.
   */
  private static String stripPrefix(String name, @Nullable String prefix)
  {
    if (prefix != null && name.startsWith(prefix))
    {
      name = name.substring(prefix.length());
      if (name.startsWith("/"))
        name = name.substring(1);
    }
    return name;
  }

  /**
   * Example: ref "main" with tracked "origin/main" gives "origin", while "origin/dev" is returned
   * unchanged.
   */
  private static String stripRemoteSuffix(@NotNull BranchRef2 ref, @NotNull BranchRef2 tracking)
  {
    String name = tracking.getShortName();

    if (name.endsWith("/" + ref.getShortName()))
    {
      return name.substring(0, name.length() - ref.getShortName().length() - 1);
    }

    return name;
  }

  private static void appendRefPath(BranchRef2 ref, RichTextSink d)
  {
    String name = ref.getShortName();

    int slash = name.lastIndexOf('/');

    if (slash > 0)
    {
      d.appendColored(name.substring(0, slash + 1), ColorKey.SECONDARY);
      d.appendText(name.substring(slash + 1));
    }
    else
    {
      d.appendText(name);
    }
  }

  /**
   * Splits at the first slash: "main" against "origin/main" prints "origin" plainly and "/main" in
   * secondary color; if the rest does not match srcName, the whole name is printed plainly.
   */
  private static void appendSameName(String srcName, String dstName, RichTextSink d)
  {
    int slash = dstName.indexOf('/');
    if (slash > 0 && Objects.equals(srcName, dstName.substring(slash + 1)))
    {
      d.appendText(dstName.substring(0, slash));
      d.appendColored("/" + srcName, ColorKey.SECONDARY);
    }
    else
    {
      d.appendText(dstName);
    }
  }

  // === Detail rows (addChildren) ==================================

  /** The row that names the branch as a local branch ("Local Branch: name"). */
  static final class LogItem implements ListItem
  {
    private final @NotNull BranchListItem item;

    LogItem(@NotNull BranchListItem item)
    {
      this.item = item;
    }

    @Override
    public @NotNull String getKey()
    {
      // Each detail row's key prefix differs from the others and from the parent's "ref" prefix,
      // so rows of one branch never share a key.
      return "local\0" + this.item.getName();
    }

    @Override
    public void describeRow(@NotNull RowLookup lookup, @NotNull RichTextSink rt, @NotNull DateFormatProvider df)
    {
      // Writes nothing for refs that are not local branches.
      describeLocal(this.item.getRef(), rt);
    }
  }

  /** The row with the branch's commits ahead of and behind the branch it tracks ("Tracking State: ..."). */
  static final class CommitsItem implements ListItem
  {
    private final @NotNull BranchListItem item;

    CommitsItem(@NotNull BranchListItem item)
    {
      this.item = item;
    }

    @Override
    public @NotNull String getKey()
    {
      return "commits\0" + this.item.getName();
    }

    @Override
    public void describeRow(@NotNull RowLookup lookup, @NotNull RichTextSink rt, @NotNull DateFormatProvider df)
    {
      // The counts are read through the synchronized getters one after another, so they are not
      // read as one locked pair.
      describeTrackingState(this.item.getRef(), this.item.getTrackingRef(), this.item.getAheadCount(), this.item.getBehindCount(), rt);
    }
  }

  /** The row with a tag's message (shortened to the tooltip's length). */
  static final class TagItem implements ListItem
  {
    private final @NotNull BranchListItem item;

    TagItem(@NotNull BranchListItem item)
    {
      this.item = item;
    }

    @Override
    public @NotNull String getKey()
    {
      return "tag\0" + this.item.getName();
    }

    @Override
    public void describeRow(@NotNull RowLookup lookup, @NotNull RichTextSink rt, @NotNull DateFormatProvider df)
    {
      // Writes nothing when the item has no tag or the message is empty.
      appendTagMessageLong(this.item.getTag(), rt);
    }
  }

  /** The row with the branch the branch tracks and, when it differs, the branch it pushes to. */
  static final class RemoteItem implements ListItem
  {
    private final @NotNull BranchListItem item;

    RemoteItem(@NotNull BranchListItem item)
    {
      this.item = item;
    }

    @Override
    public @NotNull String getKey()
    {
      return "remote\0" + this.item.getName();
    }

    @Override
    public void describeRow(@NotNull RowLookup lookup, @NotNull RichTextSink rt, @NotNull DateFormatProvider df)
    {
      BranchRef2 tracked = this.item.getTrackingRef();
      describeTracking(this.item.getRef(), tracked, this.item.getUpstream(), rt);
      // The push ref comes straight from trackingInfo, and the tracked ref is passed as the
      // comparison so an equal push target is left out.
      describePushTarget(this.item.getRef(), this.item.trackingInfo != null ? this.item.trackingInfo.getPushRef() : null, tracked, rt);
    }
  }
}
