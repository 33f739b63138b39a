/*
 * Paints commit rows of the Log graph on top of CellRendererBase. It adds signature, subtree and
 * task icons in their own paint phases, and reports change types and change lists while the owner
 * shows changes. It also appends notes text and draws markers when a row has no room. Forward
 * painting grows x and backward painting shrinks it, and both use the same helpers. The set of
 * overflowing commits is cleared in startPaint, filled by paintCell, and read by drawCell, so
 * drawCell only sees overflow for cells painted since the last startPaint.
 */
package norterex;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class CommitCellRenderer extends CellRendererBase {
	/**
	 * Holds the commits whose measured text was wider than the available width during the current
	 * paint pass.
	 */
	private final Set<CommitEntry> overflowed = new HashSet<>();
	private final Brush subtreeIcon;
	/**
	 * Holds one prebuilt icon for each AgentStatus, so paintTasks can look up any status without
	 * creating icons while painting.
	 */
	private final Map<AgentStatus, Brush> agentIcons = new EnumMap<>(AgentStatus.class);

	final Composite composite;
	final NotesProvider notesProvider;
	final GraphColors colorScheme;
	final Context owner;

	CommitCellRenderer(Context owner,
					   GraphRefColors settings,
					   RefDrawerFactory model,
					   Composite composite,
					   NotesProvider notesProvider,
					   GraphColors colorScheme) {
		super(settings, model);
		this.owner = owner;
		this.composite = composite;
		this.notesProvider = notesProvider;
		this.colorScheme = colorScheme;

		// The subtree and agent icons are created once here at the display's scale.
		final Display display = this.composite.getDisplay();
		final int scale = ColorKeys.getScale(display);
		this.subtreeIcon = new SolidBrush(scale);
		for (AgentStatus status : AgentStatus.values()) {
			agentIcons.put(status, new StatusIcon(status, scale, display));
		}
	}

	@Override
	protected int startPaint(@NotNull PaintRow row,
							 int effectiveILeadHts,
							 boolean reversed,
							 org.eclipse.swt.graphics.GC gc,
							 Display display,
							 Event event) {
		// Clearing here limits the overflow records to this paint pass; otherwise commits that now
		// fit would keep their old overflow flag.
		overflowed.clear();
		return super.startPaint(row, effectiveILeadHts, reversed, gc, display, event);
	}

	@Override
	protected int paintForward(CommitEntry entry,
							   int h,
							   int iStatusHts,
							   int rowHeight,
							   int x,
							   org.eclipse.swt.graphics.GC gc,
							   Color foregroundColor,
							   Color backgroundColor,
							   Display display,
							   SizedCellStyle cellStyle,
							   GraphLayout layout,
							   Event event,
							   @NotNull LabelFactoryApi labelFactory,
							   PaintPhase paintPhase) {
		final int nextX = super.paintForward(entry, h, iStatusHts, rowHeight, x, gc, foregroundColor, backgroundColor, display, cellStyle, layout, event, labelFactory, paintPhase);
		// A commit with a filter match gets only the base painting and none of the extra icons.
		if (entry.getPending() != null) {
			return nextX;
		}

		int resultX = nextX;

		// Only one branch can match the current paintPhase; the signature width is added to nextX,
		// and later branches start from resultX.
		if (PaintPhase.BEFORE_MESSAGE == paintPhase) {
			resultX = nextX + paintSignature(entry, nextX, iStatusHts, rowHeight, gc, cellStyle, labelFactory, false);
		}
		if (PaintPhase.fromKey(Context.SUBTREE_ICON_PLACEMENT_PROP.getValue()) == paintPhase) {
			resultX = resultX + paintSubtreeIcon(entry, resultX, iStatusHts, rowHeight, gc, cellStyle, labelFactory, false);
		}
		// paintTasks returns the new x position itself, not a width, so its result is assigned
		// rather than added.
		if (PaintPhase.fromKey(Context.NOTES_ICON_PLACEMENT_PROP.getValue()) == paintPhase) {
			resultX = paintTasks(entry, resultX, iStatusHts, rowHeight, gc, foregroundColor, display, cellStyle, labelFactory, false);
		}

		return resultX;
	}

	@Override
	protected int paintBackward(CommitEntry entry,
								int h,
								int iStatusHts,
								int rowHeight,
								org.eclipse.swt.graphics.GC gc,
								Color foregroundColor,
								Color backgroundColor,
								Display display,
								SizedCellStyle cellStyle,
								GraphLayout layout,
								Event event,
								@NotNull LabelFactoryApi labelFactory,
								PaintPhase paintPhase) {
		final int nextX = super.paintBackward(entry, h, iStatusHts, rowHeight, gc, foregroundColor, backgroundColor, display, cellStyle, layout, event, labelFactory, paintPhase);
		if (entry.getPending() != null) {
			return nextX;
		}

		int resultX = nextX;

		if (PaintPhase.BEFORE_MESSAGE == paintPhase) {
			// Backward, the width is subtracted because paintIcon has already moved the start left
			// by the icon width. Example: nextX 200 with a 16-wide icon draws from 184; if addItem
			// returns 200 the width is 16 and resultX becomes 184.
			resultX = nextX - paintSignature(entry, nextX, iStatusHts, rowHeight, gc, cellStyle, labelFactory, true);
		}
		if (PaintPhase.fromKey(Context.SUBTREE_ICON_PLACEMENT_PROP.getValue()) == paintPhase) {
			resultX = resultX - paintSubtreeIcon(entry, resultX, iStatusHts, rowHeight, gc, cellStyle, labelFactory, true);
		}
		if (PaintPhase.fromKey(Context.NOTES_ICON_PLACEMENT_PROP.getValue()) == paintPhase) {
			resultX = paintTasks(entry, resultX, iStatusHts, rowHeight, gc, foregroundColor, display, cellStyle, labelFactory, true);
		}

		return resultX;
	}

	@Override
	protected int paintCell(CommitEntry node,
							int startX,
							int lineId,
							int iStatusHts,
							int rowHeight,
							org.eclipse.swt.graphics.GC gc,
							Color fg,
							Color oddBkGround,
							Display display,
							SizedCellStyle cellStyle,
							GraphLayout layout,
							Event event,
							DragHintPainter dragHintPainter) {
		// private commits are painted with the foreground color
		final Color color = !node.isPrivate() ? oddBkGround : fg;

		// Non-private commits use oddBkGround as the foreground color.
		gc.setForeground(color);

		// maybe add drag hint
		if (owner.dragActive
				&& cellStyle.dragHint != null
				&& cellStyle.dragHint.isActive()
				&& Context.LEGEND_PROP.get()
				&& node.getCommitId() != null
				&& Objects.equals(node, cellStyle.dragHint.getDragSource())) {
			dragHintPainter.paintDragHint(startX, lineId, rowHeight, cellStyle, gc, color);
		}

		// draw text details
		final int rowWidth = owner.keyHandler.measureRow(node, startX, lineId, iStatusHts, true, event);
		// Overflow is recorded when the measured width exceeds iStatusHts, and drawCell later
		// reads this flag. Example: a width of 130 against an iStatusHts of 120 marks the node.
		if (rowWidth > iStatusHts) {
			overflowed.add(node);
		}

		// Returns the x just past the measured text, even when that text overflowed.
		return startX + rowWidth;
	}

	@NotNull
	@Override
	protected ChangeType getChangeType(CommitEntry entry) {
		// Changes are inspected only while the owner shows changes and the commit has an id; every
		// other case yields NONE.
		if (owner.showChanges && entry.getCommitId() != null) {
			final List<RowChange> changes = CommitEntry.childrenOf(entry);
			boolean hasInProgressChanges = false;
			boolean hasRename = false;
			boolean hasCopy = false;
			// A change without change info counts as in progress, one flagged as a copy counts as
			// a copy, and any other change counts as a rename.
			for (final RowChange change: changes) {
				final RowChangeInfo changeInfo = change.getChangeInfo();
				if (changeInfo == null) {
					hasInProgressChanges = true;
				} else if (changeInfo.isCopy()) {
					hasCopy = true;
				} else {
					hasRename = true;
				}
			}

			// changes without change info take precedence
			if (hasInProgressChanges) {
				return ChangeType.NONE;
			} else if (hasRename) {
				// Rename wins over copy, so one rename plus one copy yields RENAME; an empty
				// change list falls through to NONE.
				return ChangeType.RENAME;
			} else if (hasCopy) {
				return ChangeType.COPY;
			}

			return ChangeType.NONE;
		}

		return ChangeType.NONE;
	}

	@Nullable
	@Override
	protected List<RowChange> getChanges(CommitEntry entry, boolean onlyMarkedAsTracked) {
		// Returns null, not an empty list, when changes are hidden or the commit has no id.
		// Otherwise it returns all changes, or only those isMarked accepts when
		// onlyMarkedAsTracked is set, passed through ChangeEntry.toList.
		if (owner.showChanges && entry.getCommitId() != null) {
			final List<RowChange> allChanges = CommitEntry.childrenOf(entry);
			if (!onlyMarkedAsTracked) {
				return RowChange.toList(allChanges);
			}

			final List<RowChange> changes = new ArrayList<>();
			for (final RowChange change : allChanges) {
				if (change.isMarked()) {
					changes.add(change);
				}
			}
			return RowChange.toList(changes);
		}

		return null;
	}

	@NotNull
	@Override
	public GraphColors getDataSource() {
		// Returns the owner's current preparedState, read again on each call.
		return owner.preparedState;
	}

	@Override
	public void appendText(CommitEntry entry, StringBuilder builder) {
		super.appendText(entry, builder);
		// Notes are written into a scratch builder, and only its getText result is appended after
		// the base text.
		StyledTextBuilder tmp = new StyledTextBuilder();
		notesProvider.appendNotes(entry, false, tmp);
		builder.append(tmp.getText());
	}

	@Override
	protected void drawCell(@NotNull CommitEntry entry, int relProgress, @NotNull RichTextSink textSink, PaintContext paintContext) {
		// The length taken before drawBase shows whether the base added any text. If it did, or
		// the entry has room, markers and extras are skipped; for example, a length going from 0
		// to 12 returns early.
		int startLength = textSink.getLength();
		drawBase(entry, relProgress, textSink, paintContext);

		if (textSink.getLength() > startLength || hasRoom(entry, relProgress)) {
			return;
		}

		final GraphNode graphNode = entry;
		// Without a current filter, the filter key passed on is null.
		final String filterKey = owner.currentFilter != null ? owner.currentFilter.getFilterKey() : null;

		// The overflow flag recorded by paintCell in this paint pass is passed to the marker
		// painting.
		Context.paintMarkers(graphNode, filterKey, colorScheme, overflowed.contains(entry), textSink);

		drawExtras(entry, textSink);
	}

	private int paintSignature(@NotNull CommitEntry entry,
							   int startX,
							   int startY,
							   int rowHeight,
							   org.eclipse.swt.graphics.GC gc,
							   @NotNull SizedCellStyle cellStyle,
							   @NotNull LabelFactoryApi labelFactory,
							   boolean reversed) {
		final CommitSignature signature = entry.getSignature();
		Brush icon = cellStyle.signatureIcon;
		int paintedWidth = 0;
		// Paints only for signed commits, and only when ROW_HIGHLIGHT_PROP is on and the style
		// supplies a signature icon; otherwise the width is 0. The signature itself is passed as
		// the accent.
		if (signature != null && Context.ROW_HIGHLIGHT_PROP.get() && icon != null) {
			paintedWidth = paintIcon(startX, startY, rowHeight, gc, cellStyle, labelFactory, reversed, icon, sink -> sink.appendText("This commit is signed."), signature);
		}

		return paintedWidth;
	}

	private int paintSubtreeIcon(@NotNull CommitEntry entry,
								 int startX,
								 int startY,
								 int rowHeight,
								 org.eclipse.swt.graphics.GC gc,
								 @NotNull SizedCellStyle cellStyle,
								 @NotNull LabelFactoryApi labelFactory,
								 boolean reversed) {
		// A commit that is not a subtree root takes no width.
		if (!entry.isSubtreeRoot()) {
			return 0;
		}

		return paintIcon(startX, startY, rowHeight, gc, cellStyle, labelFactory, reversed, subtreeIcon, sink -> sink.appendText("This is a subtree root."), Boolean.TRUE);
	}

	private int paintTasks(@NotNull CommitEntry entry,
						   int startX,
						   int lineId,
						   int iStatusHts,
						   org.eclipse.swt.graphics.GC gc,
						   @NotNull Color fg,
						   @NotNull Display display,
						   @NotNull SizedCellStyle cellStyle,
						   @NotNull LabelFactoryApi labelFactory,
						   boolean paintInReverse) {
		// Walks the entry's scopes in order and advances nextX by each painted width, moving right
		// to left when paintInReverse is set. It returns the final x, not a width.
		int nextX = startX;

		for (final WorkflowScope scope : entry.getNotes()) {
			final WorkflowEntry marker = owner.selectedMarkers.entryFor(scope);
			final IconState iconState = owner.stateIconFactory.getState(scope);
			// The tooltip first states the icon state, with no line for states not listed here,
			// and then describes the scope. It is built for every scope but used only when
			// something is painted.
			final Consumer<RichTextSink> sink = tmp -> {
				switch (iconState) {
					case ACTIVE:
						tmp.appendText("Task is in progress.");
						break;
					case UNREAD_SUCCESS:
						tmp.appendText("Task has finished and needs attention.");
						break;
					case FAILED:
						tmp.appendText("Task has failed.");
						break;
					case STALE:
						tmp.appendText("Task is stale.");
						break;
				}
				tmp.ensureNewlines(2);
				WorkflowScope.appendTo(scope, tmp);
			};

			// A selected marker always gets an icon: agent markers use a prebuilt agent icon, and
			// other markers get a status icon from the marker panel.
			if (marker != null) {
				Brush icon;
				if ("agent".equals(marker.getName())) {
					// This switch expression has no default branch, so it must cover every marker
					// state; adding a state will not compile until it is handled here.
					final boolean attention = switch (marker.getState()) {
						case ACTIVE,COMPLETED -> false;
						case FAILED,STALE -> true;
					};
					final AgentStatus status = AgentStatus.fromFlags(marker.getState().isActive(), attention, !marker.isOneShot());
					// agentIcons was filled for every AgentStatus in the constructor, so this
					// lookup finds an icon.
					icon = Check.notNull(agentIcons.get(status));
				} else {
					icon = owner.stateIconFactory.getIcon(iconState, iStatusHts, ColorKeys.getScale(display), fg);
				}
				// paintIcon returns a positive width in both directions, so the sign flip moves x
				// left when reversed. Example: with width 16 at x 200, x becomes 184 reversed and
				// 216 forward.
				nextX += paintIcon(nextX, lineId, iStatusHts, gc, cellStyle, labelFactory, paintInReverse, icon, sink, scope) * (paintInReverse ? -1 : 1);
			} else {
				final Integer tagColor = scope.getNote().getColor();
				final String tag = scope.getLabel();
				if (tag != null) {
					// When reversed, x moves left by the tag's text extent before drawing and the
					// offset returned by addItem is ignored; when painting forward, x takes that
					// offset.
					nextX -= paintInReverse ? gc.stringExtent(tag).x : 0;
					final int offset = labelFactory.addRefItem(tag, toColor(tagColor, fg), scope, sink, nextX, lineId, iStatusHts, cellStyle, gc);
					if (!paintInReverse) {
						nextX = offset;
					}
				} else {
					// Without a tag, a color brush is used if the scope has an RGB value,
					// otherwise the style's default icon; with neither, the scope is skipped.
					Color color = toColor(tagColor, null);
					Brush icon;
					if (color != null) {
						icon = new ColorBrush(color, iStatusHts, ColorKeys.getScale(display));
					} else {
						icon = cellStyle.defaultIcon;
					}
					if (icon == null) {
						continue;
					}
					nextX += paintIcon(nextX, lineId, iStatusHts, gc, cellStyle, labelFactory, paintInReverse, icon, sink, scope) * (paintInReverse ? -1 : 1);
				}
			}
		}

		return nextX;
	}

	private static int paintIcon(int startX,
								 int startY,
								 int rowHeight,
								 org.eclipse.swt.graphics.GC gc,
								 @NotNull SizedCellStyle cellStyle,
								 @NotNull LabelFactoryApi labelFactory,
								 boolean reversed,
								 Brush icon,
								 @NotNull Consumer<RichTextSink> sink, Object accent) {
		// When reversed, the icon is drawn so that it ends at startX. The result is the distance
		// from the shifted start to the x returned by addItem, which gives a width in either
		// direction.
		if (reversed) {
			startX -= icon.getWidth();
		}
		return labelFactory.addItem(icon, accent, sink, startX, startY, rowHeight, cellStyle, gc) - startX;
	}

	@Nullable
	@Contract("_, !null -> !null")
	private static Color toColor(@Nullable Integer rgb, @Nullable Color defaultColor) {
		// Splits a packed RGB integer into its channels; for example, 0x336699 gives red 0x33,
		// green 0x66 and blue 0x99. Without an RGB value the default is returned, and that default
		// may be null.
		if (rgb != null) {
			return new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
		}

		return defaultColor;
	}

}
