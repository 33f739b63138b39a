/*
 * Draws, per commit row of the log graph, a symbol showing how that commit's changed files overlap
 * with a set of selected commits, and handles clicks and tooltips on those symbols. For each
 * block, paintGraph runs first: it collects the block's commits that carry a ref, lets the
 * selection follow them unless it is fixed, and resolves the repository identifiers that the row
 * paint and tooltip methods then pass to computeOverlap. The generic paint, click and tooltip
 * overrides cast the node to CommitEntry and delegate to typed overloads. The fixed and overlapOn
 * flags live on the owning column and are shared with it.
 */
package norterex;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class OverlapPainter extends ColumnPainter {

  /**
   * Column that supplies the repository and holds the shared fixed and overlapOn flags.
   */
  final OverlapColumn owner;
  private final OverlapRenderer renderer = new OverlapRenderer(this);
  /**
   * Commit under the hover when the hover belongs to this painter, otherwise null; a matching row
   * is drawn in the adjusted focus color.
   */
  private @Nullable CommitId focusedId;
  /**
   * Commits that overlap is measured against; replaced by overlapCommits on each paintGraph unless
   * the owner is fixed.
   */
  private @NotNull List<CommitRef> selectedCommits = List.of();
  /**
   * Commits with a ref from the block painted last.
   */
  private @NotNull List<CommitRef> overlapCommits = List.of();
  /**
   * Identifiers of selectedCommits, or empty when any of them could not be resolved; empty
   * suppresses both painting and tooltips.
   */
  private @NotNull List<Identifier> overlapIds = List.of();
  /**
   * Display scale read on each paintGraph; it sets the symbol width and the renderer's line width.
   */
  private int laneWidth;

  OverlapPainter(OverlapColumn owner) {
    this.owner = owner;
  }

  public @Override boolean isAvailable() {
    return OverlapColumn.overlapFeature.isEnabled();
  }

  /**
   * The flag is mirrored into the column. Disabling drops focus and all commit lists, so nothing
   * stale is painted after re-enabling; the next paintGraph fills them again.
   */
  public @Override void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    owner.overlapOn = enabled;
    if (enabled) {
      owner.refresh();
    } else {
      focusedId = null;
      selectedCommits = List.of();
      overlapCommits = List.of();
      overlapIds = List.of();
    }
  }

  protected @Override int getPreferredWidth(GC gc) {
    return getPreferredWidth();
  }

  /**
   * Returns whether focus changed, so the caller can decide on a repaint. A commit hover owned by
   * this painter sets focusedId, and hovering the same commit twice returns false the second time.
   * Any other hover clears the focus and reports a change only if a commit was focused.
   */
  public @Override boolean updateFocus(@Nullable HoverInfo hover) {
    if (hover != null && hover.getValue() instanceof CommitEntry commit) {
      if (hover.getOwner() == this) {
        CommitId newId = commit.getCommitId();
        if (Objects.equals(focusedId, newId)) {
          return false;
        } else {
          focusedId = newId;
          return true;
        }
      }
    }
    boolean changed = focusedId != null;
    focusedId = null;
    return changed;
  }

  /**
   * Must run before the row paints of the block, because it refreshes overlapCommits, the
   * selection, laneWidth and overlapIds that they read.
   */
  protected @Override int paintGraph(@NotNull CommitGroup block, int headerOffset, boolean zoomedOut, GC gc, Display display, Event event) {
    overlapCommits = block.getCommits().stream()
      .filter(c -> c.getRef() != null)
      .map(CommitRef::of)
      .toList();
    // A fixed but empty selection is not kept: the selection follows the block again and fixed is
    // cleared.
    if (!owner.fixed || selectedCommits.isEmpty()) {
      selectedCommits = overlapCommits;
      owner.fixed = false;
    }
    laneWidth = ColorKeys.getScale(display);
    refreshOverlapIds();
    return super.paintGraph(block, headerOffset, zoomedOut, gc, display, event);
  }

  /**
   * Assumes the node is a CommitEntry; otherwise the cast throws.
   */
  protected @Override void paintOverlap(AbstractTreeNode node, @NotNull CommitGroup block, int rawTop, int top, int bottom, int firstSpace, int lastSpace, int nodeSize, int padding, boolean spaceAbove, boolean spaceBelow, boolean discontinuity, Color bgColor, Color fgColor, GC gc, Display display, Event event) {
    paintOverlap((CommitEntry) (Collectable) node, block, rawTop, top, bottom, firstSpace, lastSpace, nodeSize, padding, spaceAbove, spaceBelow, discontinuity, bgColor, fgColor, gc, display, event);
  }

  protected @Override void paintOverlap(Collectable node, @NotNull CommitGroup block, int rawTop, int top, int bottom, int firstSpace, int lastSpace, int nodeSize, int padding, boolean spaceAbove, boolean spaceBelow, boolean discontinuity, Color bgColor, Color fgColor, GC gc, Display display, Event event) {
    paintOverlap((CommitEntry) node, block, rawTop, top, bottom, firstSpace, lastSpace, nodeSize, padding, spaceAbove, spaceBelow, discontinuity, bgColor, fgColor, gc, display, event);
  }

  protected @Override void handleOverlapClick(Collectable node, int rawTop, RepaintRequest handler) {
    handleOverlapClick((CommitEntry) node, rawTop, handler);
  }

  protected @Override void showOverlapTooltip(Collectable node, int rawTop, RichTextSink sink, RepaintRequest handler) {
    showOverlapTooltip((CommitEntry) node, rawTop, sink, handler);
  }

  /**
   * Rows without a ref, or without resolved selection ids, draw nothing. The overlap of this
   * commit against all selected ids picks a color and a shape, and the line width is restored in
   * the finally block even if painting throws.
   */
  protected void paintOverlap(CommitEntry commit, @NotNull CommitGroup block, int rawTop, int top, int bottom, int firstSpace, int lastSpace, int nodeSize, int padding, boolean spaceAbove, boolean spaceBelow, boolean discontinuity, Color bgColor, Color fgColor, GC gc, Display display, Event event) {
    if (overlapIds.isEmpty() || commit.getRef() == null) {
      return;
    }
    Identifier id = owner.repository.identifierOf(commit.getCommitId());
    if (id == null) {
      return;
    }
    ChangeResult result = owner.repository.computeOverlap(id, io.vavr.collection.List.ofAll(overlapIds));
    // Several statuses share a color; NODATA yields null and the row stays empty.
    Color color = switch (result.getStatus()) {
      case PENDING, NONE -> new Color(107, 114, 128);
      case SLIGHT, HEAVY, SUBSET, EQUALSET, SUPERSET, IDENTITY -> new Color(71, 145, 186);
      case SKIPPED_LIMIT -> new Color(107, 114, 128);
      case SHARED -> new Color(224, 150, 0);
      case CONFLICT, ERROR -> new Color(168, 77, 69);
      case FIXUP -> new Color(52, 115, 100);
      case NODATA -> null; // hide
    };
    if (color == null) {
      return;
    }
    boolean focused = Objects.equals(focusedId, commit.getCommitId());
    Color oldBackground = gc.getBackground();
    Color oldForeground = gc.getForeground();
    int oldLineWidth = ColorKeys.getLineWidth(gc);
    // The row padding becomes the height the renderer centers the symbol in, laneWidth its line
    // width, and the previous GC foreground serves as the accent used for the identity symbol.
    renderer.setup(gc, color, oldBackground, oldForeground, padding, focused, laneWidth);
    try {
      // SUBSET and EQUALSET fall back to the wide shape when their features are off; IDENTITY, the
      // selected commit itself, is drawn differently depending on whether the selection is fixed.
      switch (result.getStatus()) {
        case PENDING -> renderer.paintPending(top, bottom);
        case SKIPPED_LIMIT -> renderer.paintSkippedLimit(top, bottom);
        case NONE -> renderer.paintNone(top, bottom);
        case SLIGHT -> renderer.paintNarrow(top, bottom);
        case HEAVY, SUPERSET, FIXUP -> renderer.paintWide(top, bottom);
        case SUBSET -> {
          if (OverlapColumn.subsetFeature.isEnabled()) {
            renderer.paintSubset(top, bottom);
          } else {
            renderer.paintWide(top, bottom);
          }
        }
        case EQUALSET -> {
          if (OverlapColumn.equalSetFeature.isEnabled()) {
            renderer.paintEqualset(top, bottom);
          } else {
            renderer.paintWide(top, bottom);
          }
        }
        case IDENTITY -> renderer.paintIdentity(top, bottom, owner.fixed);
        case SHARED -> renderer.paintShared(top, bottom);
        case CONFLICT -> renderer.paintConflict(top, bottom);
        case ERROR -> renderer.paintError(top, bottom);
      }
    } finally {
      ColorKeys.setLineWidth(gc, oldLineWidth);
    }
  }

  /**
   * Nothing happens for rows without a ref or before a selection exists. Clicking a commit that is
   * already selected toggles fixation. Clicking another commit fixes the whole current block as
   * the selection if the commit is in it, or that commit alone if not; the ids are then rebuilt.
   * Example: the selection follows a block of five and is not fixed, and a click on one of them
   * sets fixed; a second click clears it, and the next paintGraph follows the block again.
   */
  protected void handleOverlapClick(CommitEntry commit, int rawTop, RepaintRequest handler) {
    if (commit == null || commit.getRef() == null) {
      return;
    }
    if (selectedCommits.isEmpty()) {
      return;
    }
    CommitId id = commit.getCommitId();
    boolean any = selectedCommits.stream().anyMatch(c -> Objects.equals(c.getId(), id));
    if (!any) {
      any = overlapCommits.stream().anyMatch(c -> Objects.equals(c.getId(), id));
      if (any) {
        selectedCommits = overlapCommits;
      } else {
        selectedCommits = List.of(CommitRef.of(commit));
      }
      owner.fixed = true;
      refreshOverlapIds();
    } else {
      owner.fixed = !owner.fixed;
    }
    handler.requestRepaint(true);
  }

  /**
   * Uses the same guards as painting, plus NODATA. ERROR, IDENTITY, SKIPPED_LIMIT and PENDING each
   * show one dedicated tooltip and return. Every other status appends sections to the sink in this
   * order: a status heading for SUBSET, SUPERSET, EQUALSET or NONE, potential conflicts from the
   * extra changes, common files, and the closing hover note.
   */
  protected void showOverlapTooltip(CommitEntry commit, int rawTop, RichTextSink sink, RepaintRequest handler) {
    if (overlapIds.isEmpty() || commit.getRef() == null) {
      return;
    }
    Identifier id = owner.repository.identifierOf(commit.getCommitId());
    if (id == null) {
      return;
    }
    ChangeResult result = owner.repository.computeOverlap(id, io.vavr.collection.List.ofAll(overlapIds));
    if (result.getStatus() == MergeStatus.NODATA) {
      return;
    }
    // Tagged means the commit is in the selection or in the current block; it sets the commit
    // count named in the click hint.
    boolean isTagged = selectedCommits.stream().anyMatch(c -> Objects.equals(c.getId(), commit.getCommitId()))
      || overlapCommits.stream().anyMatch(c -> Objects.equals(c.getId(), commit.getCommitId()));
    if (result.getStatus() == MergeStatus.ERROR) {
      Tooltips.show(TooltipKind.tooltip, null, "logGraphOverlap", sink, (Consumer<DataWriter>) writer -> {
        writer.appendBold("Error processing commit");
        result.writePayload(writer);
        appendHoverInfo(writer, false, isTagged);
      });
      return;
    } else if (result.getStatus() == MergeStatus.IDENTITY) {
      Tooltips.show(TooltipKind.tooltip, null, "logGraphOverlap", sink, (Consumer<DataWriter>) writer -> {
        writer.appendBold("Focused Commit");
        if (owner.fixed) {
          writer.appendEmphasized(" (fixed)");
        }
        appendHoverInfo(writer, true, isTagged);
      });
      return;
    } else if (result.getStatus() == MergeStatus.SKIPPED_LIMIT) {
      Tooltips.show(TooltipKind.tooltip, null, "logGraphOverlap", sink, (Consumer<DataWriter>) writer -> {
        writer.append("Overlap calculation for this commit was skipped because the limit was reached.");
        writer.appendLineBreaks(1);
        writer.append("Consider adjusting the limit ");
        writer.appendEmphasized("commitnet.overlap.maxCommits");
        writer.append(" in Settings | Low-level Properties");
      });
      return;
    } else if (result.getStatus() == MergeStatus.PENDING) {
      Tooltips.show(TooltipKind.tooltip, null, "logGraphOverlap", sink, (Consumer<DataWriter>) writer -> {
        writer.append("Computation of overlap between this and the selected commit has not finished yet.");
        appendHoverInfo(writer, false, isTagged);
      });
      return;
    }
    // overlap status tooltip
    Tooltips.show(TooltipKind.tooltip, null, "logGraphOverlap", sink, (Consumer<DataWriter>) writer -> {
      if (result.getStatus() == MergeStatus.SUBSET) {
        writer.appendLineBreaks(2);
        writer.appendBold("Subset");
        writer.appendLineBreaks(1);
        writer.append("This commit does not modify any files which are not also modified in the selected commit.");
      }
      if (result.getStatus() == MergeStatus.SUPERSET) {
        writer.appendLineBreaks(2);
        writer.appendBold("Superset");
        writer.appendLineBreaks(1);
        writer.append("Commit modifies all files which are modified in the selected commit.");
      }
      if (result.getStatus() == MergeStatus.EQUALSET) {
        writer.appendLineBreaks(2);
        writer.appendBold("Same Modified Files");
        writer.appendLineBreaks(1);
        writer.append("This commit and the selected commits modify exactly the same files.");
      }
      if (result.getStatus() == MergeStatus.NONE) {
        writer.appendLineBreaks(2);
        writer.appendBold("No Overlap");
        writer.appendLineBreaks(1);
        writer.append("This commit does not have any overlap with the selected commit.");
      }
    });
    // potential conflicts tooltip
    if (!result.getExtraChanges().isEmpty()) {
      Tooltips.show(TooltipKind.tooltip, null, "logGraphOverlap", sink, (Consumer<DataWriter>) writer -> {
        writer.appendLineBreaks(2);
        writer.appendBold("Potential Conflicts");
      });
      // The file list goes straight through the sink's writer, below the heading shown just before
      // it.
      appendConflictFiles(Tooltips.writerFor(sink), result.getExtraChanges().asJava(), overlapIds, id);
    }
    // common files tooltip
    io.vavr.collection.List<OverlapFile> commonFiles = result.getChanges();
    if (commonFiles.size() > 0) {
      Tooltips.show(TooltipKind.tooltip, null, "logGraphOverlap", sink, (Consumer<DataWriter>) writer -> {
        writer.appendLineBreaks(2);
        writer.appendBold("Common Files");
      });
      appendConflictFiles(Tooltips.writerFor(sink), commonFiles.asJava(), overlapIds, id);
    }
    // note at bottom of tooltip
    Tooltips.show(TooltipKind.tooltip, null, "logGraphOverlap", sink, (Consumer<DataWriter>) writer -> {
      appendHoverInfo(writer, false, isTagged);
    });
  }

  /**
   * All or nothing: if a single selected commit has no identifier, the list stays empty and no row
   * paints or shows a tooltip.
   */
  private void refreshOverlapIds() {
    overlapIds = List.of();
    if (!selectedCommits.isEmpty()) {
      var newIds = selectedCommits.stream()
        .map(c -> owner.repository.identifierOf(c.getId()))
        .toList();
      if (newIds.stream().noneMatch(Objects::isNull)) {
        overlapIds = newIds;
      }
    }
  }

  /**
   * The symbol spans 17 scale units, so scale 2 gives 34 pixels; the renderer also uses this as
   * the symbol width.
   */
  final int getPreferredWidth() {
    return 17 * laneWidth;
  }

  /**
   * The focused variant invites hovering over other commits. The other variant names the
   * reference: a single selected commit by label, plus its formatted id when present, otherwise
   * the count of selected commits. The click hint counts 1 for an untagged commit, the block size
   * when the selection is tagged, fixed and not focused, and the selection size otherwise; for
   * example, a tagged row with three selected commits that are not fixed reads "3 commits".
   */
  private void appendHoverInfo(DataWriter writer, boolean isFocused, boolean isTagged) {
    writer.appendLineBreaks(2);
    if (isFocused) {
      writer.appendLineBreaks(1);
      writer.appendBold("Hover");
      writer.append(" over other commits to see their overlap with this one.");
    } else {
      writer.append("You're looking at info about overlap of this commit");
      if (!selectedCommits.isEmpty()) {
        writer.append(" to ");
        if (selectedCommits.size() == 1) {
          CommitRef ref = selectedCommits.getFirst();
          writer.appendEmphasized(ref.label());
          if (ref.getId() != null) {
            writer.append(" (");
            writer.append(CommitLabels.format(ref.getId()));
            writer.append(")");
          }
        } else {
          writer.append("all " + selectedCommits.size() + " selected commits");
        }
      }
      writer.append(".");
      writer.appendLineBreaks(1);
    }
    writer.appendLineBreaks(1);
    writer.appendBold("Click");
    int size = !isTagged ? 1 : owner.fixed && !isFocused ? overlapCommits.size() : selectedCommits.size();
    String label = size > 1 ? size + " commits" : "this commit";
    if (owner.fixed && isFocused) {
      writer.append(" on this symbol to undo fixation of overlap display on " + label + ".");
    } else {
      writer.append(" on this symbol to fixate overlap display on " + label + ".");
    }
    writer.appendLineBreaks(2);
    writer.append("To disable, deactivate the ");
    writer.appendEmphasized("Overlap");
    writer.append(" column in the hamburger menu of the log graph.");
  }

  /**
   * Files are sorted by path and capped at the configured maxCommits limit. When there are more,
   * one slot goes to the "more" line. Example: limit 5 and 8 files show 4 paths and then "4
   * more...". If the count equals the limit, all files are shown with no extra line. Each file is
   * shown by its path in this commit, next to its paths in the reference commits.
   */
  private static void appendConflictFiles(DataWriter writer, Collection<OverlapFile> conflictFiles, List<Identifier> reference, Identifier self) {
    int limit = OverlapColumn.limits.maxCommits();
    if (conflictFiles.size() > limit) {
      limit -= 1; // leave room for "X more..." entry
    }
    for (OverlapFile file : conflictFiles.stream().sorted(Comparator.comparing(OverlapFile::getPath)).limit(limit).toList()) {
      writer.appendLineBreaks(1);
      List<String> others = reference.stream().map(file::getPathIn).toList();
      appendPath(writer, others, file.getPathIn(self));
    }
    if (conflictFiles.size() > limit) {
      writer.appendLineBreaks(1);
      writer.appendEmphasized((conflictFiles.size() - limit) + " more...");
    }
  }

  /**
   * The file name is emphasized first, then its directory shortened to 30 characters;
   * "src/a/B.java" gives "B.java" and "src/a/". A string that is not a valid path is shown whole,
   * without a directory. Paths the file has in the reference commits are listed only when they
   * differ from this one's, each once.
   */
  private static void appendPath(DataWriter writer, List<String> otherPaths, String fullPath) {
    String basePath = "";
    String filename = fullPath;
    try {
      filename = Path.of(fullPath).getFileName().toString();
      basePath = fullPath.substring(0, fullPath.length() - filename.length());
    } catch (InvalidPathException e) {
      // not a valid path: show it whole
    }
    writer.appendEmphasized(filename);
    if (!basePath.isEmpty()) {
      writer.appendEmphasized(" (" + Strings.shorten(basePath, 30) + ")");
    }
    Set<String> already = new HashSet<>();
    already.add(fullPath);
    List<String> out = new ArrayList<>();
    for (String that : otherPaths) {
      if (already.contains(that)) {
        continue;
      }
      out.add(Strings.shorten(that, 30));
      already.add(that);
    }
    if (!out.isEmpty()) {
      writer.appendEmphasized(" (" + String.join(", ", out) + ")");
    }
  }
}
