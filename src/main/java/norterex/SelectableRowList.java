/*
 * An SWT canvas column that paints per-row annotation data for the rows exposed by a
 * HighlightBinder. Each row can show a revision label, rename, copy and status markers, author,
 * date and an optional line number. updateWidth measures every column and the total width, and
 * paintContent draws the visible rows with those widths. While painting, paintContent records
 * clickable hyperlink areas per row, which the mouse handlers hit-test. Clicks, ctrl-clicks and
 * drags update the selected and highlighted sets. Their union, marked, controls the row
 * background, and a change to it triggers a redraw and notifies change listeners.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SelectableRowList extends PaintableCanvas {
  /**
   * Supplies the row count, items by row index, row geometry, visible range, font and scrolling.
   */
  private final HighlightBinder model;
  private final List<HyperlinkListener> hyperlinkListeners = new ArrayList<>();
  /**
   * Hyperlink areas keyed by row index, rebuilt for each row as it is painted and cleared by
   * updateWidth. getItemAt only finds areas for rows painted since the last clear.
   */
  private final KeyedSets rowHighlights = KeyedSets.create();
  /**
   * The committed selection: clicked items plus ranges merged in when a drag is released.
   */
  private final Set selected = new HashSet();
  /**
   * The range covered by a drag that is still in progress.
   */
  private final Set highlighted = new HashSet();
  /**
   * The union of selected and highlighted. It decides which rows get selectedColor and is the set
   * reported to change listeners.
   */
  private final Set marked = new HashSet();
  private final MarkChangeListeners changeListeners = new MarkChangeListeners();
  private List rows;
  private LineLabels labelProvider;
  /**
   * When null, no numbers are shown. When true, numbers are drawn in a column on the left; when
   * false, they are drawn after the last column.
   */
  @Nullable
  private Boolean numbered;
  private final Color selectedColor;
  private int contentWidth;
  private int numberWidth;
  private int nameWidth;
  private int markerWidth;
  private int secondaryWidth;
  private int tertiaryWidth;
  /**
   * The item last pressed, used as the fixed end of a drag range.
   */
  private Object anchorItem;

  protected abstract DiffPalette getColors();

  protected abstract AnnotatedLine getRow(Object item);

  protected SelectableRowList(@NotNull Composite parent, @NotNull HighlightBinder scroller) {
    super(parent);
    this.model = scroller;
    this.rows = new ArrayList();
    this.labelProvider = LineLabels.empty();
    // Scrolls the model by the negated event count.
    ColorKeys.attach(this, (Listener) (event) -> {
      this.model.scrollRows(-event.count);
    });
    // Uses the themed selection colour, falling back to the system list-selection colour when the
    // key does not resolve.
    this.selectedColor = Objects.requireNonNullElse(ColorKey.resolve(new ColorKey(ColorKeys.selectionBackground(false)), parent), parent.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
    CursorSwitch popupMonitor = CursorSwitches.create(21, this);
    this.addListener(SWT.MouseDown, (event) -> {
      if (event.button == 1 && (event.stateMask & SWT.BUTTON_MASK) == 0) {
        // A press on a hyperlink area leaves the selection alone, so that MouseUp can follow the
        // link.
        if (this.getItemAt(new Point(event.x, event.y)) != null) {
          return;
        }

        Object item = getItemAtRow(this.model, event.y);
        if (item == null) {
          return;
        }

        Set newSelection = new HashSet();
        // With ctrl held, the item is toggled in a copy of the current selection. Otherwise the
        // item alone becomes the selection. In both cases the drag highlight is cleared.
        if ((event.stateMask & SWT.CTRL) == SWT.CTRL) {
          newSelection.addAll(this.selected);
          if (newSelection.contains(item)) {
            newSelection.remove(item);
          } else {
            newSelection.add(item);
          }
        } else {
          newSelection.add(item);
        }

        this.anchorItem = item;
        this.updateSelection(newSelection, Collections.emptySet());
      }
    });
    this.addListener(SWT.MouseMove, (event) -> {
      // With no button held, the movement only switches the cursor over hyperlink areas.
      if ((event.stateMask & SWT.BUTTON_MASK) == 0) {
        popupMonitor.setActive(this.getItemAt(new Point(event.x, event.y)) != null);
        return;
      }

      // Only goes on when the button state equals the mask value 524288 exactly.
      if ((event.stateMask & SWT.BUTTON_MASK) != 524288) {
        return;
      }

      Object item = getItemAtRow(this.model, event.y);
      if (item == null) {
        return;
      }


      Set newSelection = new HashSet();
      boolean selectionActive = false;
      // Walks the rows in model order. A range opens at whichever end comes first, the anchor or
      // the item under the pointer, and closes at the other end. When both are the same item, it
      // closes on that same row. For example, with the anchor on row 5 and the pointer on row 2,
      // rows 2, 3, 4 and 5 are collected. Ends are compared by identity.
      int i = 0;
      while (i < this.model.getRowCount()) {
        Object e = this.model.getItem(i);
        boolean isEndPoint = e == this.anchorItem || e == item;
        boolean isStart = isEndPoint && !selectionActive;
        boolean isEnd = isEndPoint && (selectionActive || this.anchorItem == item);
        if (isStart) {
          selectionActive = true;
        }

        if (selectionActive) {
          newSelection.add(e);
        }

        if (isEnd) {
          selectionActive = false;
          break;
        }

        ++i;
      }

      // If the range never closed, for example because the anchor is no longer in the model,
      // nothing changes. Otherwise the selection is kept and the range becomes the highlight.
      if (!selectionActive) {
        this.updateSelection(this.selected, newSelection);
      }
    });
    this.addListener(SWT.MouseExit, (event) -> {
      popupMonitor.setActive(false);
    });
    this.addListener(SWT.MouseUp, (event) -> {
      // Releasing the button after a drag merges the highlighted range into the selection and
      // clears the highlight.
      if (this.highlighted.size() > 0) {
        this.updateSelection(Joiner.union(this.selected, this.highlighted), Collections.emptySet());
      } else if (event.button == 1 && (event.stateMask & SWT.BUTTON_MASK) == 524288) {
        Object highlight = this.getItemAt(new Point(event.x, event.y));
        if (highlight == null) {
          return;
        }

        for (HyperlinkListener listener : this.hyperlinkListeners) {
          listener.hyperlinkClicked(highlight);
        }
      }

    });
  }

  @Override
  public void updateWidth() {
    this.numberWidth = 0;
    this.nameWidth = 0;
    this.markerWidth = 0;
    this.secondaryWidth = 0;
    this.tertiaryWidth = 0;
    GC gc = new GC(this.model.getDrawable());
    gc.setFont(this.model.getTextFont());
    // The number column is sized by the digits of the row count. With 120 rows, for example, it is
    // the width of "120".
    this.numberWidth = gc.stringExtent(String.valueOf(this.model.getRowCount())).x;
    Iterator iterator = this.labelProvider.getRevisions().iterator();

    int x;
    while (iterator.hasNext()) {
      RevisionInfo label = (RevisionInfo) iterator.next();
      // Null revision labels are skipped, and the name column takes the widest formatted label.
      if (label != null) {
        x = gc.stringExtent(this.formatLabel(label)).x;
        this.nameWidth = Math.max(this.nameWidth, x);
      }
    }

    // The secondary column is the widest author string, and the tertiary column is the widest date
    // string.
    iterator = this.labelProvider.getAuthors().iterator();

    String date;
    while (iterator.hasNext()) {
      date = (String) iterator.next();
      this.secondaryWidth = Math.max(this.secondaryWidth, gc.stringExtent(date).x);
    }

    iterator = this.labelProvider.getDates().iterator();

    while (iterator.hasNext()) {
      date = (String) iterator.next();
      this.tertiaryWidth = Math.max(this.tertiaryWidth, gc.stringExtent(date).x);
    }

    iterator = this.rows.iterator();

    while (true) {
      while (iterator.hasNext()) {
        AnnotatedLine row = (AnnotatedLine) iterator.next();
        // Only existing rows count toward the marker column. Its width is the status mark, plus
        // "M" for a rename and "r" for a copy, each joined by a 3-pixel gap, plus 10 pixels of
        // padding. For example, status 7 and "M" 10 give 7+3+10+10 = 30.
        if (row.exists()) {
          date = this.getStatusMark(row);
          x = gc.stringExtent(date).x;
          if (this.isRenamed(row)) {
            if (x > 0) {
              x += 3;
            }

            x += gc.stringExtent("M").x;
          }

          if (this.isCopied(row)) {
            if (x > 0) {
              x += 3;
            }

            x += gc.stringExtent("r").x;
          }

          if (x > 0) {
            this.markerWidth = Math.max(this.markerWidth, x + 10);
          }
        }
      }

      gc.dispose();
      // The total is a 5-pixel margin, the name, author and date columns, 25 more pixels of
      // spacing, and the marker column. The number column and its 10-pixel gap are added when
      // numbered is non-null, whichever side they are on.
      this.contentWidth = 5 + this.nameWidth + this.secondaryWidth + this.tertiaryWidth + 20 + 5 + this.markerWidth;
      if (this.numbered != null) {
        this.contentWidth += this.numberWidth + 10;
      }

      // Hit areas measured against the old widths are dropped, and the next paint records them
      // again.
      this.rowHighlights.clear();
      return;
    }
  }

  @Override
  public int getWidth() {
    return this.contentWidth;
  }

  @Override
  protected void paintContent(@NotNull Event event) {
    // With no rows, nothing is painted and no hyperlink areas are recorded.
    if (this.rows.isEmpty()) {
      return;
    }

    DiffPalette colors = this.getColors();
    boolean showAuthor = this.labelProvider.isShowAuthor();
    boolean showDate = this.labelProvider.isShowDate();
    event.gc.setFont(this.model.getTextFont());
    int start = this.model.getFirstVisibleRow();

    int end = this.model.getLastVisibleRow();
    // Only visible rows are painted, so only they get hyperlink areas.
    for (int i = start; i <= end; ++i) {
      Object transId = this.model.getItem(i);
      if (transId != null) {
        AnnotatedLine entry = this.getRow(transId);
        if (entry != null) {
          Color oldBackground = event.gc.getBackground();
          int x = 5;
          int y = this.model.getRowY(i);
          boolean exists = entry.exists();
          // Marked rows use selectedColor. Other rows use the palette's highlight or normal
          // background.
          Color bg = entry.isHighlighted() ? colors.getHighlightBackground() : colors.getBackground();
          if (this.marked.contains(transId)) {
            bg = this.selectedColor;
          }

          event.gc.setBackground(bg);
          event.gc.fillRectangle(0, y, this.contentWidth, this.model.getRowHeight(i, true));

          try {
            GC gc = event.gc;
            // Line numbers are right-aligned in the number column. For example, with width 21 and
            // text width 7, the number is drawn at x 14.
            if (this.numbered != null && this.numbered) {
              String text = String.valueOf(i + 1);
              gc.drawString(text, this.numberWidth - gc.stringExtent(text).x, y);
              x += this.numberWidth + 10;
            }
            {
              // Removes this row's previous areas before new ones are added during this paint.
              this.rowHighlights.removeAll(i);
              LineAnnotation annotation = entry.getAnnotation();
              RevisionInfo label = entry.getRevision();
              boolean hasListeners = this.hyperlinkListeners.size() > 0;
              Color oldColor = gc.getForeground();

              String text;
              try {
                if (exists) {
                  // Shows "?" for an existing row that has no revision label.
                  text = label != null ? this.formatLabel(label) : "?";
                  int textWidth = gc.stringExtent(text).x;
                  // The label becomes a link only when listeners exist, the row has an annotation
                  // whose file differs from the row's file, and the text is not empty.
                  if (hasListeners && annotation != null && !Objects.equals(annotation.getFile(), entry.getFile()) && text.length() > 0) {
                    gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_LINK_FOREGROUND));
                    this.rowHighlights.put(i, new HyperlinkArea(entry, Check.notNull(annotation.getSource()), Check.notNull(annotation.getSourceCommit()), x, x + textWidth));
                  }

                  // The label is right-aligned within the name column.
                  gc.drawString(text, x + this.nameWidth - textWidth, y);
                }
              } finally {
                gc.setForeground(oldColor);
              }

              x += this.nameWidth + 10;
              if (exists) {
                text = "M";
                int markerX = x;
                // The rename marker "M" can link to the annotation itself at its commit. It shares
                // the same conditions on listeners and files as the label link.
                if (this.isRenamed(entry)) {
                  try {
                    int markerWidth = gc.stringExtent(text).x;
                    if (hasListeners && annotation != null && !Objects.equals(annotation.getFile(), entry.getFile())) {
                      gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_LINK_FOREGROUND));
                      this.rowHighlights.put(i, new HyperlinkArea(entry, annotation, Check.notNull(annotation.getCommit()), markerX, x + markerWidth));
                    }

                    gc.drawString(text, x, y);
                    markerX += markerWidth + 3;
                  } finally {
                    gc.setForeground(oldColor);
                  }
                }

                // The copy marker "r" follows the rename marker and is never made a link.
                if (this.isCopied(entry)) {
                  try {
                    String copyMark = "r";
                    int markerWidth = gc.stringExtent(copyMark).x;
                    gc.drawString(copyMark, markerX, y);
                    markerX += markerWidth + 3;
                  } finally {
                    gc.setForeground(oldColor);
                  }
                }

                // The status mark is "+" for added rows and "~" otherwise. It links to the
                // annotation's origin whenever an origin commit is present and listeners exist.
                text = this.getStatusMark(entry);
                if (text.length() > 0) {
                  try {
                    int markerWidth = gc.stringExtent(text).x;
                    LineAnnotation annotationAtStatus = annotation != null ? annotation.getOrigin() : null;
                    CommitRef revisionAtStatus = annotation != null ? annotation.getOriginCommit() : null;
                    if (hasListeners && revisionAtStatus != null) {
                      gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_LINK_FOREGROUND));
                      this.rowHighlights.put(i, new HyperlinkArea(entry, Check.notNull(annotationAtStatus), revisionAtStatus, markerX, markerX + markerWidth));
                    }

                    gc.drawString(text, markerX, y);
                  } finally {
                    gc.setForeground(oldColor);
                  }
                }
              }

              // Moves past the marker column, whose 10-pixel padding is already included in
              // markerWidth.
              x += this.markerWidth;
              if (showAuthor && exists) {
                // A null author text is drawn as an empty string, while a null date text is not
                // drawn at all.
                text = label != null ? this.labelProvider.getText(label.getAuthor()) : "?";
                gc.drawString(text == null ? "" : text, x, y);
              }

              x += this.secondaryWidth + 10;
              if (showDate && exists) {
                text = label != null ? this.labelProvider.getText(label.getDate()) : "?";
                if (text != null) {
                  gc.drawString(text, x, y);
                }
              }

              x += this.tertiaryWidth + 10;
            }

            // When numbered is false, the number is right-aligned after the date column.
            if (this.numbered != null && !this.numbered) {
              String text = String.valueOf(i + 1);
              gc.drawString(text, x + this.numberWidth - gc.stringExtent(text).x, y);
            }
          } finally {
            event.gc.setBackground(oldBackground);
          }
        }
      }
    }

  }

  /**
   * Redraws so that link colours and hit areas appear on the next paint.
   */
  public void addHyperlinkListener(@NotNull HyperlinkListener listener) {
    this.hyperlinkListeners.add(listener);
    this.redraw();
  }

  public void setNumbered(@Nullable Boolean numbered) {
    this.numbered = numbered;
    this.redraw();
  }

  /**
   * Only stores the references. Neither the widths nor the painting are refreshed here, so
   * updateWidth and a redraw must follow.
   */
  public void setData(@NotNull List rows, @NotNull LineLabels labelProvider) {
    this.rows = rows;
    this.labelProvider = labelProvider;
  }

  @NotNull
  Set getMarked() {
    // A read-only view that reflects later changes to the marked set.
    return Collections.unmodifiableSet(this.marked);
  }

  void select(Collection items) {
    // Replaces the selection with the given items and clears any drag highlight.
    this.updateSelection(new HashSet(items), Collections.emptySet());
  }

  void addChangeListener(@NotNull MarkChangeListener listener) {
    this.changeListeners.add(listener);
  }

  private boolean isRenamed(AnnotatedLine entry) {
    LineAnnotation annotation = entry.getAnnotation();
    if (annotation == null) {
      return false;
    } else {
      FileEntry newFile = annotation.getFile();
      FileEntry oldFile = annotation.getOriginalFile();
      // A row counts as renamed when its annotation has both a current and an original file and
      // the two differ.
      return newFile != null && oldFile != null && !Objects.equals(newFile, oldFile);
    }
  }

  private boolean isCopied(AnnotatedLine entry) {
    LineAnnotation annotation = entry.getAnnotation();
    if (annotation == null) {
      return false;
    } else {
      FileEntry oldFile = annotation.getFile();
      FileEntry newFile = entry.getFile();
      // A row counts as copied when the annotation's file has a different location root from the
      // row's own file.
      if (oldFile != null && !Objects.equals(oldFile.getLocation().getRoot(), newFile.getLocation().getRoot())) {
        return true;
      } else {
        return false;
      }
    }
  }

  private String formatLabel(RevisionInfo revision) {
    return CommitLabels.format(revision.getCommitId());
  }

  @NotNull
  private String getStatusMark(@NotNull AnnotatedLine entry) {
    return entry.isAdded() ? "+" : "~";
  }

  @Nullable
  private Object getItemAt(Point p) {
    // Finds the row under y, then returns the first recorded area on that row whose range, with
    // its start included and its end excluded, contains x.
    Integer row = this.model.getRowAt(p.y);
    if (row == null) {
      return null;
    } else {
      Iterator iterator = this.rowHighlights.get(row).iterator();

      HyperlinkArea highlight;
      do {
        if (!iterator.hasNext()) {
          return null;
        }

        highlight = (HyperlinkArea) iterator.next();
      } while (highlight.startX > p.x || p.x >= highlight.endX);

      return highlight;
    }
  }

  private void updateSelection(Set newSelection, Set newHighlights) {
    // Nothing happens unless the selection or the highlight changed. Redraw and listeners run only
    // when their union changes. For example, releasing a drag moves items from highlighted into
    // selected, which leaves marked the same and fires nothing.
    if (!newSelection.equals(this.selected) || !newHighlights.equals(this.highlighted)) {
      Joiner.replaceContents(this.selected, newSelection);
      Joiner.replaceContents(this.highlighted, newHighlights);
      Set newMarked = Joiner.union(newSelection, newHighlights);
      if (!newMarked.equals(this.marked)) {
        Joiner.replaceContents(this.marked, newMarked);
        this.redraw();
        this.changeListeners.fire(this);
      }
    }
  }

  @Nullable
  private static Object getItemAtRow(@NotNull HighlightBinder scroller, int y) {
    Integer row = scroller.getRowAt(y);
    return row == null ? null : scroller.getItem(row);
  }
}
