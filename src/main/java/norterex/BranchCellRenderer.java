/*
 * Renders the rows of a branch list tree. A row is a plain text row, a pull request, a remote
 * branch paired with branch info, or a branch node, and every entry point checks for these in that
 * order. Labels are built in a StyledTextBuilder and passed through prepareLayout before they are
 * measured or drawn, while text descriptions go through appendParts into a RichTextSink. When a
 * branch row is painted, its tracking, CI and review badges are drawn at the right edge. Each
 * badge returns the width it used, which is taken off a shared clip rectangle so the label can be
 * trimmed to the space left.
 */
package norterex;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.miratra.norterex.ThemeKeys;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class BranchCellRenderer extends BaseTreeRenderer<BranchListRow> {
	/**
	 * Foreground of the branch icon when a tracking branch has outgoing or incoming commits;
	 * defaultColor is used when it has neither.
	 */
	private final Color highlightColor;
	private final Color defaultColor;
	/**
	 * Used only to query the item height, which sizes every decoration.
	 */
	private final Composite parent;
	/**
	 * Supplies the date format for CI run start times.
	 */
	private final DisplaySettings markers;

	/**
	 * When true, pull request descriptions show owner prefixes even if source and target are the
	 * same repository.
	 */
	private boolean includeRepoName;

	public BranchCellRenderer(ConnectorColors palette, Color highlight, Color defaultColor, Composite parent, DisplaySettings markers) {
		super(palette);
		highlightColor = highlight;
		this.defaultColor = defaultColor;
		this.parent = parent;
		this.markers = markers;
	}

	/**
	 * Builds the same label that drawing uses, lays it out, then grows the event: height becomes
	 * the larger of the current and layout heights, and the layout width is added to any width
	 * already there, so 20 already set plus an 80 wide label gives 100.
	 */
	@Override
	protected void sizeLabel(@NotNull BranchListRow row, @NotNull TextLayout layout, @NotNull Event event) {
		StyledTextBuilder b = new StyledTextBuilder();
		PullRequest pr = row.commit;
		BranchRefPair pair = row.pair;

		// A row that carries text but is not a text row falls through to the branch case, where
		// shortName cuts that text off the name.
		if (row.isTextRow()) {
			b.appendColored(Check.notNull(row.text), new ColorKey(ColorUtil.textKey));
		} else if (pr != null) {
			appendPrHeader(pr, b);
		} else if (pair != null) {
			// The same builder is passed as both sinks, so prefix and last segment end up in one
			// layout.
			appendRemoteBranch(b, b, pair);
		} else {
			appendBranchName(b, b, Check.notNull(row.node), shortName(row));
			BranchBadges.appendWorktreeInfo(row.tag, b);
		}

		prepareLayout(b, layout, event);

		Rectangle bounds = layout.getBounds();
		event.height = Math.max(event.height, bounds.height);
		event.width += bounds.width;
	}

	/**
	 * Text, pull request and remote rows are drawn without trimming; only branch nodes go through
	 * drawLabelCore, which fits the label beside its badges.
	 */
	@Override
	protected void drawLabel(@NotNull BranchListRow node, int x, int y, int width, int height, @NotNull TextLayout layout, @NotNull GC gc, @NotNull Event event, boolean selected) {
		if (node.isTextRow()) {
			StyledTextBuilder b = new StyledTextBuilder();
			b.appendColored(Check.notNull(node.text), new ColorKey(ColorUtil.textKey));
			prepareLayout(b, layout, event);
			computeTextWidth(height, layout);
			layout.draw(gc, x, y);
			return;
		}

		PullRequest pr = node.commit;
		if (pr != null) {
			drawPullRequest(pr, node.status, x, y, width, height, layout, event);
			return;
		}

		BranchRefPair pair = node.pair;
		if (pair != null) {
			drawRemoteBranch(pair, node.status, x, y, width, height, layout, event);
			return;
		}

		drawLabelCore(node, x, y, width, height, layout, event, selected);
	}

	/**
	 * For a branch node this uses the full ref name, not shortName. appendBranchName puts prefix
	 * and last segment back together, so "origin/x" stays "origin/x". A pull request numbered 42
	 * with the title "Fix" gives "#42 Fix".
	 */
	@Override
	public @NotNull String plainText(@NotNull BranchListRow node) {
		if (node.isTextRow()) {
			return Check.notNull(node.text);
		}

		PullRequest pr = node.commit;
		if (pr != null) {
			return "#" + pr.getNumber() + " " + pr.getTitle();
		}

		BranchRefPair pair = node.pair;
		if (pair != null) {
			return pair.branch.getRef().getName();
		}

		StyledTextBuilder b = new StyledTextBuilder();
		RefItem node2 = Check.notNull(node.node);
		appendBranchName(b, b, node2, node2.getRef().getName());
		return b.getText();
	}

	@Override
	public void appendText(@NotNull BranchListRow node, int depth, @NotNull RichTextSink out) {
		appendParts(node, false, out);
	}

	/**
	 * Text rows get no decoration. A pull request gets an arrow colored per pull request, showing
	 * its direction and whether it has a current branch. A remote pair gets a connector icon, and
	 * any other node gets a branch icon colored by its ref. Arrows are only considered for
	 * CurrentBranchItem nodes whose tracking is active and not broken, so a broken tracking branch
	 * that is ahead still shows plain.
	 */
	@Override
	public @Nullable Brush createDecoration(@NotNull BranchListRow row) {
		if (row.isTextRow()) return null;

		int size = ColorKeys.getScale(parent);
		PullRequest pr = row.commit;
		if (pr != null) {
			RefItem prBranch = pr.getBranch();
			int height = BranchArrowDecoration.widthFor(size);
			Color color = BranchArrowDecoration.colorFor(pr, owner).getColor();
			return new BranchArrowDecoration(color, size, height, pr.getDirection(), prBranch != null);
		}

		BranchRefPair pair = row.pair;
		if (pair != null) {
			return createRemoteDecoration(pair, size);
		}

		RefItem node = Check.notNull(row.node);
		Color color = BranchColorAssigner.resolveColor(node.getRef(), owner).getColor();

		boolean isTracking = false;
		boolean hasOutgoing = false;
		boolean hasIncoming = false;

		if (node instanceof CurrentBranchItem b) {
			TrackingStatus status = b.getTracking();
			isTracking = status.isTracking() && !status.isBroken();
			if (isTracking) {
				hasOutgoing = b.getAheadCount() > 0;
				hasIncoming = b.getBehindCount() > 0;
			}
		}

		// Example: ahead 2 and behind 0 give hasOutgoing true, so the icon uses highlightColor.
		Color foreground = !hasOutgoing && !hasIncoming ? defaultColor : highlightColor;
		BranchTagIcon icon = new BranchTagIcon(color, foreground, hasOutgoing, hasIncoming, isTracking, size);
		return decorate(icon, node, size);
	}

	/**
	 * Adds one decoration width only for non-text rows that carry text, the rows whose names
	 * shortName shortens; all other rows keep the base width.
	 */
	@Override
	protected int measureWidth(@NotNull BranchListRow node) {
		int extra = 0;
		if (node.text != null && !node.isTextRow()) {
			extra = new DecorationSize(ColorKeys.getScale(parent)).width;
		}
		return super.measureWidth(node) + extra;
	}

	public void setIncludeRepoName(boolean includeRepoName) {
		this.includeRepoName = includeRepoName;
	}

	/**
	 * Full form: the branch name is written in the body, and the tracking summary is wrapped in
	 * parentheses rather than split over lines.
	 */
	public String describeFully(BranchListRow node) {
		StyledTextBuilder out = new StyledTextBuilder();
		appendParts(node, true, out);
		return out.getText();
	}

	/**
	 * A pull request is only described when the row also has a Repository8 style; without one, the
	 * row falls through to the remote and branch cases. Every non-text case ends with the CI
	 * status, if there is one.
	 */
	private void appendParts(@NotNull BranchListRow node, boolean full, @NotNull RichTextSink out) {
		if (node.isTextRow()) {
			out.appendText(Check.notNull(node.text));
			return;
		}

		PullRequest pr = node.commit;
		PullRequestTerms style = node.styles;
		if (pr != null && style != null) {
			appendPullRequest(pr, style, out);
			appendBuildStatus(node.status, out);
			return;
		}

		BranchRefPair pair = node.pair;
		if (pair != null) {
			out.appendBold("Remote branch");
			out.appendText(" of ");
			out.appendText(pair.branchInfo.getRef().getDisplayName());
			appendBuildStatus(node.status, out);
			return;
		}

		appendBranch(Check.notNull(node.node), node.refKey, full, out);
		appendBuildStatus(node.status, out);
	}

	/**
	 * Writes the direction, repository name, number, title and review state, then who wants to
	 * merge which branch into which. Owner prefixes appear when the source and target repositories
	 * differ or includeRepoName is set, and the source owner is skipped when the source repository
	 * is null. Example: no author, same repository, target main and source feature give "Someone
	 * wants to merge commits into main from feature".
	 */
	private void appendPullRequest(PullRequest pr, @NotNull PullRequestTerms repository, @NotNull RichTextSink sink) {
		PullDirection direction = pr.getDirection();
		String verb = switch (direction) {
			case incoming -> "Incoming";
			case outgoing -> "Outgoing";
			default -> throw new MatchException(null, null);
		};
		sink.appendBold(verb);

		sink.appendText(" " + repository.getTitle() + " #");
		sink.appendBold(String.valueOf(pr.getNumber()));
		sink.appendText(": ");

		sink.appendText(pr.getTitle());
		ReviewState state = pr.getReviewState();
		if (state != null) {
			sink.appendText(" (");

			String text = switch (state) {
				case pending -> "pending review";
				case requested -> "needs review";
				case approved -> "approved";
				case requestForChanges -> "rejected - changes requested";
				default -> throw new MatchException(null, null);
			};

			sink.appendBold(text);
			sink.appendText(")");
		}

		sink.ensureNewlines(2);

		PullRequestDetails details = pr.getDetails();
		UserInfo author = details.getAuthor();
		sink.appendBold(author != null ? author.getDisplayName() : "Someone");
		sink.appendText(" wants to merge commits ");

		RepoLocation a = details.getSource().getRepo();
		RepoLocation b = details.getTarget().getRepo();
		// Objects.equals treats two null repositories as equal, so in that case owners appear only
		// through includeRepoName.
		boolean external = !Objects.equals(a, b) || includeRepoName;

		String source = details.getSource().getBranch().getDisplayName();
		String target = details.getTarget().getBranch().getDisplayName();

		sink.appendText("into ");
		if (external && b != null) sink.appendBold(b.getOwner() + ":");
		sink.appendBold(target);

		sink.appendText(" from ");
		if (external && a != null) sink.appendBold(a.getOwner() + ":");
		sink.appendBold(source);
	}

	/**
	 * For local branches, the short form puts a bold heading and the tracked branch on separate
	 * lines. The full form writes "Current branch" or "local branch" with the name on one line.
	 * Tracking problems are checked in the order broken, name mismatch, missing configuration, and
	 * only the first that applies is shown. Counts are only listed when tracking works: ahead 1
	 * and behind 3 give "1 outgoing commit" and "3 incoming commits".
	 */
	private void appendBranch(RefItem branch, @Nullable RefItem baseBranch, boolean full, @NotNull RichTextSink sink) {
		if (branch instanceof CurrentBranchItem current) {
			TrackingStatus status = current.getTracking();
			if (full) {
				sink.appendText(CurrentBranchUtil.isCurrent(branch) ? "Current " : "local ");
				sink.appendText("branch ");
				sink.appendText(branch.getRef().getName());
			} else {
				sink.appendBold("Local branch");
				if (CurrentBranchUtil.isCurrent(branch)) {
					sink.appendText(", currently checked out (HEAD)");
				}
				sink.ensureNewlines(1);
			}

			if (status.isTracking() && !full) {
				BranchRef2 tracking = current.getTrackingRef();
				if (tracking != null) {
					sink.appendText("tracked branch: " + tracking.getName());
					sink.ensureNewlines(1);
				}
			}

			if (full) sink.appendText("(");

			if (status.isBroken()) {
				sink.appendColored("tracking is broken", ThemeKeys.errorKey);
			} else if (status.hasNameMismatch()) {
				sink.appendColored("tracked branch has different name", ThemeKeys.warningKey);
			} else if (status.isConfigMissing()) {
				sink.appendColored("tracking configuration missing", ThemeKeys.warningKey);
			} else if (status.isTracking()) {
				int outgoing = current.getAheadCount();
				int incoming = current.getBehindCount();

				if (outgoing > 0) {
					sink.appendText(outgoing + " outgoing commit");
					if (outgoing > 1) sink.appendText("s");
					sink.ensureNewlines(1);
				}

				if (incoming > 0) {
					sink.appendText(incoming + " incoming commit");
					if (incoming > 1) sink.appendText("s");
					sink.ensureNewlines(1);
				}

				// Shown only when tracking is active and both counts are zero.
				if (outgoing == 0 && incoming == 0) {
					sink.appendText("no incoming or outgoing commit");
					sink.ensureNewlines(1);
				}
			}

			if (full) sink.appendText(")");

			// baseBranch comes from the row's refKey and is shown in both forms.
			if (baseBranch != null) {
				sink.ensureNewlines(1);
				sink.appendText("base branch: " + baseBranch.getRef().getName());
			}
		} else if (branch instanceof TrackedBranch) {
			sink.appendBold("Remote branch");
			if (full) {
				sink.appendText(" ");
				sink.appendText(branch.getRef().getName());
			}
			sink.appendText(" (without a corresponding local branch)");
		} else {
			// Anything that is neither a local nor a remote branch is expected to be a HeadBranch.
			Check.isTrue(branch instanceof HeadRef);
			sink.appendBold("HEAD branch");
		}
	}

	/**
	 * Short label for sizing and drawing: "#42" in the info color, then a space and the title.
	 */
	private void appendPrHeader(PullRequest pr, StyledTextBuilder b) {
		b.appendColored("#" + pr.getNumber(), ThemeKeys.infoKey);
		b.appendText(" ");
		b.appendText(pr.getTitle());
	}

	/**
	 * Lays the whole label out once to measure it, and selected rows are drawn as they are. For
	 * other rows, badges are drawn at the right edge first, each shrinking the clip. If the label
	 * is wider than what is left, it is rebuilt with the prefix and the last segment in separate
	 * builders so drawTrimmed can shorten them. Example: a cell 300 wide with 60 of badges leaves
	 * 240, so a 250 wide label is trimmed.
	 */
	private void drawLabelCore(@NotNull BranchListRow node, int x, int y, int width, int height, TextLayout layout, Event event, boolean selected) {
		StyledTextBuilder b = new StyledTextBuilder();
		RefItem row = Check.notNull(node.node);
		appendBranchName(b, b, row, shortName(node));
		BranchBadges.appendWorktreeInfo(node.tag, b);
		prepareLayout(b, layout, event);

		int labelWidth = computeTextWidth(height, layout);
		// Selected rows show no badges at all.
		if (selected) {
			layout.draw(event.gc, x, y);
			return;
		}

		Rectangle clip = new Rectangle(x, y, width, height);
		reserveDecorationSpace(node, event, clip);

		int maxWidth = clip.width;
		if (labelWidth <= maxWidth) {
			layout.draw(event.gc, x, y);
		} else {
			StyledTextBuilder a = new StyledTextBuilder();
			StyledTextBuilder b2 = new StyledTextBuilder();
			appendBranchName(a, b2, row, shortName(node));
			BranchBadges.appendWorktreeInfo(node.tag, b2);
			drawTrimmed(a, b2, x, maxWidth, layout, event);
		}
	}

	/**
	 * Draws badges from right to left. Local branches get tracking, then CI, then ahead/behind
	 * counts; other rows get CI and, for pull requests, review state. Each width is subtracted
	 * before the next badge is drawn, so badges do not overlap and the final clip width is what
	 * the label may use.
	 */
	private void reserveDecorationSpace(BranchListRow node, Event event, Rectangle clip) {
		if (node.node instanceof CurrentBranchItem b) {
			int width = drawTrackingBadge(b.getTracking(), clip, event.gc, event.display);
			clip.width -= width;

			width = drawBuildBadge(node.status, clip, event.gc, event.display);
			clip.width -= width;

			width = BranchBadges.drawAheadBehind(b.getAheadCount(), b.getBehindCount(), event, clip, false);
			clip.width -= width;
		} else {
			int space = drawBuildBadge(node.status, clip, event.gc, event.display);
			clip.width -= space;

			PullRequest pr = node.commit;
			if (pr != null) {
				space = drawReviewBadge(pr, event, clip);
				clip.width -= space;
			}
		}
	}

	/**
	 * When the remote's display name differs from the paired info's display name, the remote name
	 * is shown split at its last slash. When they match, only the remote's label is shown, in the
	 * info color.
	 */
	private void appendRemoteBranch(@NotNull RichTextSink a, @NotNull RichTextSink b, @NotNull BranchRefPair pair) {
		TrackedBranch remote = pair.branch;

		BranchRef2 r1 = remote.getRef();
		BranchRef2 r2 = pair.branchInfo.getRef();
		if (!r1.getDisplayName().equals(r2.getDisplayName())) {
			appendBranchName(a, b, remote, remote.getRef().getDisplayName());
			return;
		}

		RemoteInfo info = Check.notNull(r1.getRemoteInfo());
		a.appendColored(info.getName(), ThemeKeys.infoKey);
	}

	/**
	 * The connector takes the color of the paired info's ref. The glyph starts at its own width
	 * plus 8 times size, so a glyph 10 wide with size 2 starts at 26.
	 */
	private @NotNull Brush createRemoteDecoration(@NotNull BranchRefPair pair, int size) {
		Color color = BranchColorAssigner.resolveColor(pair.branchInfo.getRef(), owner).getColor();
		UrlRenderable geometry = new UrlRenderable(color, size);
		int left = geometry.getWidth() + 8 * size;
		return new ConnectorIcon(this, color, size, geometry, left);
	}

	/**
	 * Splits name at its last slash. Everything up to and including the slash goes to out in the
	 * info color, and the rest goes to out2, so "origin/feature/x" gives "origin/feature/" and
	 * "x". With no slash, i is -1 and the whole name goes to out2; with only a leading slash, i is
	 * 0 and that slash is not written. Bold is turned on for the current branch and is not turned
	 * off here.
	 */
	private void appendBranchName(@NotNull RichTextSink out, @NotNull RichTextSink out2, @NotNull RefItem branch, @NotNull String name) {
		if (CurrentBranchUtil.isCurrent(branch)) {
			out.setBold(true);
			out2.setBold(true);
		}

		int i = name.lastIndexOf("/");
		if (i > 0) {
			out.appendColored(name.substring(0, i + 1), ThemeKeys.infoKey);
		}
		out2.appendText(name.substring(i + 1));
	}

	/**
	 * Draws the label untrimmed, then the CI badge at the right edge; the badge width is not used.
	 */
	private void drawPullRequest(PullRequest pr, @Nullable CiStatus status, int x, int y, int width, int height, TextLayout layout, Event event) {
		StyledTextBuilder b = new StyledTextBuilder();
		appendPrHeader(pr, b);
		prepareLayout(b, layout, event);
		layout.draw(event.gc, x, y);

		Rectangle clip = new Rectangle(x, y, width, height);
		if (status != null) {
			drawBuildBadge(status, clip, event.gc, event.display);
		}
	}

	private void drawRemoteBranch(BranchRefPair pair, @Nullable CiStatus status, int x, int y, int width, int height, TextLayout layout, Event event) {
		StyledTextBuilder b = new StyledTextBuilder();
		appendRemoteBranch(b, b, pair);
		prepareLayout(b, layout, event);
		layout.draw(event.gc, x, y);

		Rectangle clip = new Rectangle(x, y, width, height);
		if (status != null) {
			drawBuildBadge(status, clip, event.gc, event.display);
		}
	}

	/**
	 * Writes the CI result, bold only for a failure, then the run number with its start time, or
	 * "(pending)" when there is no start time, so run 7 with no start gives "Run #7 (pending)".
	 * For an outdated result, the job list headers begin with "Last".
	 */
	private void appendBuildStatus(@Nullable CiStatus status, @NotNull RichTextSink out) {
		if (status == null) return;

		out.ensureNewlines(2);
		out.appendText("CI result: ");

		BuildResult result = status.getResult();
		if (result == BuildResult.failure) {
			out.appendBold(result.label);
		} else {
			out.appendText(result.label);
		}
		out.ensureNewlines(1);

		Date startedAt = status.getStartedAt();
		String started = startedAt != null ? " from " + markers.getDateFormat().format(startedAt) : " (pending)";
		out.appendText("Run #" + status.getRunNumber() + started);

		// A status with no builds stops here, so no job lists are written.
		if (status.getBuilds().size() < 1) return;

		appendBuildList(result == BuildResult.outdated ? "Last failed builds" : "Failed builds", status.getFailedBuilds(), out);
		appendBuildList(result == BuildResult.outdated ? "Last successful builds" : "Successful builds", status.getSuccessfulBuilds(), out);
		appendBuildList("Other builds", status.getOtherBuilds(), out);
	}

	/**
	 * Picks theme colors and text for each review state; a null state draws nothing and takes no
	 * width.
	 */
	private int drawReviewBadge(PullRequest pr, Event event, Rectangle clip) {
		return switch (pr.getReviewState()) {
			case null -> 0;
			case requested -> {
				Color background = ControlThemes.getThemeColorOrDefault("pr.reviewRequest.back", event.display);
				Color foreground = ControlThemes.getThemeColorOrDefault("pr.reviewRequest.fore", event.display);
				yield BranchBadges.drawBadge("review", background, foreground, false, clip, event.gc, event.display);
			}
			case pending -> {
				Color background = ControlThemes.getThemeColorOrDefault("pr.pending.back", event.display);
				Color foreground = ControlThemes.getThemeColorOrDefault("pr.pending.fore", event.display);
				yield BranchBadges.drawBadge("reviewing", background, foreground, false, clip, event.gc, event.display);
			}
			case approved -> {
				Color background = ControlThemes.getThemeColorOrDefault("pr.approved.back", event.display);
				Color foreground = ControlThemes.getThemeColorOrDefault("pr.approved.fore", event.display);
				yield BranchBadges.drawBadge("approved", background, foreground, false, clip, event.gc, event.display);
			}
			case requestForChanges -> {
				Color background = ControlThemes.getThemeColorOrDefault("pr.rejected.back", event.display);
				Color foreground = ControlThemes.getThemeColorOrDefault("pr.rejected.fore", event.display);
				yield BranchBadges.drawBadge("rejected", background, foreground, false, clip, event.gc, event.display);
			}
			default -> throw new MatchException(null, null);
		};
	}

	/**
	 * Shows "!" for broken tracking and "i" for a name mismatch or missing configuration; no
	 * status, or healthy tracking, takes no width.
	 */
	private int drawTrackingBadge(@Nullable TrackingStatus status, Rectangle clip, GC gc, Display display) {
		if (status == null) return 0;

		String text;
		Color background, foreground;

		if (status.isBroken()) {
			text = "!";
			background = ControlThemes.getThemeColorOrDefault("tracking.error.back", display);
			foreground = ControlThemes.getThemeColorOrDefault("tracking.error.fore", display);
		} else if (status.hasNameMismatch() || status.isConfigMissing()) {
			text = "i";
			background = ControlThemes.getThemeColorOrDefault("tracking.warning.back", display);
			foreground = ControlThemes.getThemeColorOrDefault("tracking.warning.fore", display);
		} else {
			return 0;
		}

		return BranchBadges.drawBadge(text, background, foreground, false, clip, gc, display);
	}

	/**
	 * Draws a rounded "CI" badge at the right edge of clip, centred vertically, and returns its
	 * width plus a gap plus twice the DPI scale. The padding follows the text size: text 14 wide
	 * and 16 high gives horiz 4, vert 8, width 22, gap 3, space 25 and arc 12.
	 */
	private int drawBuildBadge(@Nullable CiStatus status, Rectangle clip, GC gc, Display display) {
		if (status == null) return 0;

		BuildResult result = status.getResult();

		// Font, colors and antialias are saved here and restored in finally, so later painting on
		// the same GC is unchanged.
		Font font = gc.getFont();
		Color background = gc.getBackground();
		Color foreground = gc.getForeground();
		int antialias = ColorKeys.enableAntialias(gc);
		try {
			gc.setFont(Cleanup.getTheme().getFont());
			int dpi = 2 * ColorKeys.getScale(display);

			String text = "CI";
			Point size = gc.stringExtent(text);
			int textWidth = size.x;
			int textHeight = size.y;

			int horiz = Math.min(textWidth, textHeight / 4);
			int vert = Math.min(textWidth, textHeight / 2);

			int width = 2 * horiz + textWidth;
			int space = Math.max(3, textHeight / 5) + width;
			// Leaves dpi pixels between the badge and the clip's right edge.
			int x = clip.x + clip.width - width - dpi;
			int y;
			int arc = vert * 3 / 2;

			Color badgeBackground;
			Color badgeForeground;
			if (result == BuildResult.failure) {
				badgeBackground = ControlThemes.getThemeColorOrDefault("ci.failure.back", display);
				badgeForeground = ControlThemes.getThemeColorOrDefault("ci.failure.fore", display);
			} else {
				if (result == BuildResult.success) {
					badgeBackground = ControlThemes.getThemeColorOrDefault("ci.success.back", display);
					badgeForeground = ControlThemes.getThemeColorOrDefault("ci.success.fore", display);
				} else {
					badgeBackground = ControlThemes.getThemeColorOrDefault("ci.other.back", display);
					badgeForeground = ControlThemes.getThemeColorOrDefault("ci.other.fore", display);
				}
			}

			gc.setBackground(badgeBackground);
			gc.setForeground(badgeForeground);
			y = clip.y + (clip.height - textHeight) / 2;
			gc.fillRoundRectangle(x, y, width, textHeight + 1, arc, arc);
			gc.drawString(text, x + horiz, y, true);
			return space + dpi;
		} finally {
			ColorKeys.restoreAntialias(gc, antialias);
			gc.setForeground(foreground);
			gc.setBackground(background);
			gc.setFont(font);
		}
	}

	/**
	 * Full branch name whose display-name part has the row's text prefix cut off.
	 */
	private static @NotNull String shortName(@NotNull BranchListRow row) {
		BranchRef2 ref = Check.notNull(row.node).getRef();
		String name = ref.getDisplayName();

		if (row.text == null) return name;

		String v = ref.getDisplayName();
		// Example: name "refs/heads/feat/a", display name "feat/a" and text "feat/" give
		// "refs/heads/" plus "a". This relies on the name ending with the display name and the
		// display name starting with the text.
		String p = name.substring(0, name.length() - v.length());
		return p + v.substring(row.text.length());
	}

	/**
	 * Null lists are skipped. Otherwise the header and the comma-joined job names are written on a
	 * new line, even for an empty list.
	 */
	private static void appendBuildList(@NotNull String header, @Nullable List<WorkflowJob> jobs, @NotNull RichTextSink out) {
		if (jobs == null) return;

		out.ensureNewlines(1);
		out.appendText(header + ": ");

		Stream<String> names = jobs.stream().map(WorkflowJob::getName);
		out.appendText(names.collect(Collectors.joining(", ")));
	}
}
