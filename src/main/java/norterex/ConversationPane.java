/*
 * Shows a header row with a status icon canvas, a clickable markup title and a dropdown button for
 * a list of conversation entries. update stores entries, callbacks and the current selection, then
 * refreshes title, tooltips, icon, button enablement and hand cursor; it must run before the
 * dropdown opens, because toggleDropdown requires the stored callbacks. Left clicks on title or
 * icon and the button itself all reach toggleDropdown, which either hides the open
 * AgentSessionPopup or builds one after passing the selected run to onOpen. The popup's close
 * callback clears the dropdown field, so that field tracks whether a popup is open.
 */
package norterex;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ConversationPane {
    private final @NotNull Composite container;
    private final @NotNull Canvas iconCanvas;
    private final @NotNull StyledLabel titleLabel;
    private final @NotNull Action2 actionButton;
    private final @NotNull DateFormatProvider contextSource;
    private final @NotNull AgentSessionOperations bridge;
    private final @NotNull Consumer onOpen;
    /**
     * Starts empty, matching the initially disabled action button.
     */
    private @NotNull List entries = List.of();
    private @Nullable ConversationSelector conversation;
    private @Nullable Consumer onAction;
    private @Nullable BiConsumer onActionWith;
    private @Nullable Action2 extraButton;
    /**
     * Non-null only while a popup is open; cleared by the close callback given to the popup, not
     * by hideDropdown.
     */
    private @Nullable AgentSessionPopup dropdown;

    ConversationPane(
            final @NotNull Composite parent,
            final @NotNull DateFormatProvider contextSource,
            final @NotNull AgentSessionOperations bridge,
            final @NotNull String actionLabel,
            final @NotNull Consumer onOpen
    ) {
        this.contextSource = contextSource;
        this.bridge = bridge;
        this.onOpen = onOpen;

        this.container = WidgetSetup.createComposite(parent);
        ControlThemes.setSkinClass("inherit", this.container);

        this.iconCanvas = new Canvas(this.container, SWT.DOUBLE_BUFFERED | SWT.NO_FOCUS);
        ControlThemes.setSkinClass("inherit", this.iconCanvas);

        this.titleLabel = new StyledLabel(this.container);
        // The icon height is the title's preferred height and its width is derived from that
        // height, so the icon follows the label's font size.
        int gap = WidgetUtil.getPreferredSize(this.titleLabel).y;
        int iconWidth = AgentStatusPainter.computeWidth(this.container.getDisplay(), gap);
        WidgetUtil.setPreferredSize(this.iconCanvas, new Point(iconWidth, gap));
        this.iconCanvas.addListener(SWT.Paint, event -> {
            // Nothing is painted before a selection exists; selections other than
            // NewConversationSelection paint with no status and no highlight.
            if (this.conversation != null) {
                AgentStatusPainter.paintStatusIcon(
                        this.conversation instanceof NewConversationSelection newSelection ? newSelection.getStatus() : null,
                        this.conversation instanceof NewConversationSelection selected && selected.unread(),
                        this.iconCanvas.getClientArea(),
                        event.gc,
                        event.display
                );
            }
        });

        this.container.addListener(SWT.Dispose, event -> this.hideDropdown());
        // An open popup is closed when the header is hidden or disposed, so it cannot outlive its
        // anchor.
        this.container.addListener(SWT.Hide, event -> this.hideDropdown());

        this.actionButton = new DropdownButton(this, actionLabel);
        this.actionButton.setImage(Icons.menuArrow());
        this.actionButton.setToolTip(actionLabel);
        this.actionButton.setEnabled(false);

        Listener dropdownListener = event -> {
            // Only the first mouse button toggles the dropdown; the context menu is handled
            // separately below.
            if (event.button == 1) {
                this.actionButton.run();
            }
        };
        this.titleLabel.addListener(SWT.MouseUp, dropdownListener);
        // the context menu, opened by mouse
        this.titleLabel.addListener(SWT.MenuDetect, event -> {
            // Only new-conversation selections get a context menu, built on demand through
            // onActionWith, which update must have set.
            if (event.detail == 0 && this.conversation instanceof NewConversationSelection newSelection) {
                ContextMenus.showContextMenu((Action) menu -> Check.notNull(this.onActionWith).accept(menu, newSelection), this.titleLabel);
                return;
            }
        });
        this.iconCanvas.addListener(SWT.MouseUp, dropdownListener);

        ToolBarBuilder actionGroup = ToolBarBuilder.create(this.container);
        actionGroup.fill(ab -> ab.add(this.actionButton));
        Control actionControl = actionGroup.getControl();
        ControlThemes.setSkinClass("inherit", actionControl);
        // Names the toolbar after the action label.
        AccessibilityNames.setName(actionLabel, actionControl);

        SideLayout sideLayout = SideLayout.create(this.container);
        sideLayout.add(this.iconCanvas);
        // The title takes all spare width, which pushes the action toolbar to the right edge.
        sideLayout.addFill(this.titleLabel);
        sideLayout.addSpace();
        sideLayout.add(actionControl);
    }

    @NotNull Control getControl() {
        return this.container;
    }

    void update(
            final @NotNull String title,
            final @Nullable String tooltip,
            final @Nullable ConversationSelector conversation,
            final @NotNull List entries,
            final @NotNull Consumer onAction,
            final @NotNull BiConsumer onActionWith,
            final @Nullable Action2 extraButton
    ) {
        Cleanup.assertEdt();
        // Copied so the popup shows what was passed here even if the caller's list changes later.
        this.entries = List.copyOf(entries);
        this.onAction = onAction;
        this.onActionWith = onActionWith;
        this.extraButton = extraButton;
        this.conversation = conversation;
        AgentRunDisplayStatus status;
        status = conversation instanceof NewConversationSelection newSelection ? newSelection.getStatus() : null;

        this.titleLabel.setContent(Markup.format(title, MarkupStyle.label, this.container));
        this.titleLabel.setToolTipText(tooltip);
        // Status label first; a selection without a status gets "New conversation"; no selection
        // gets no tooltip.
        this.iconCanvas.setToolTipText(status != null ? status.getLabel() : (conversation != null ? "New conversation" : null));
        // Periodic redraws are kept on only while the status is RUNNING and turned off otherwise.
        RefreshScheduler.setRefresh(this.iconCanvas, this.iconCanvas::redraw, status == AgentRunDisplayStatus.RUNNING);
        this.iconCanvas.redraw();

        boolean enabled = !entries.isEmpty();
        this.actionButton.setEnabled(enabled);
        if (!enabled) {
            // A popup that is open when the list empties is closed, since the button that would
            // reopen it is now disabled.
            this.hideDropdown();
        }

        Cursor cursor = enabled ? Cleanup.getDisplay().getSystemCursor(SWT.CURSOR_HAND) : null;
        this.titleLabel.setCursor(cursor);
        this.iconCanvas.setCursor(cursor);
    }

    /**
     * A second call while the popup is open only closes it; the field is cleared later by the
     * popup's close callback.
     */
    final void toggleDropdown() {
        if (this.dropdown != null) {
            this.hideDropdown();
            return;
        }

        if (this.conversation instanceof NewConversationSelection newSelection) {
            // onOpen is called before the popup is built, once per opening.
            this.onOpen.accept(newSelection.getId());
        }

        this.dropdown = new AgentSessionPopup(
                this.container,
                this.contextSource,
                this.bridge,
                Check.notNull(this.onAction),
                Check.notNull(this.onActionWith),
                () -> this.dropdown = null
        );
        this.dropdown.show(this.entries, this.conversation, this.extraButton);
    }

    /**
     * Does nothing when no popup is open.
     */
    private void hideDropdown() {
        if (this.dropdown != null) {
            this.dropdown.hide();
        }
    }
}
