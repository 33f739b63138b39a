package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A settings dialog: the list of its pages on the left, the selected page on the right, OK and Cancel below.
 * It opens on the page whose title the given holder names (the first page if none), and the holder keeps the
 * page shown last.
 */
public abstract class PageBase extends WindowHandle {
    @NotNull
    private final LazyRef<String> selectedTitle;
    private final List<Row> rows = new ArrayList<>();
    private final Mnemonics mnemonics = Mnemonics.create();
    private Tree tree;
    private Composite pages;
    private ErrorReporter window;

    protected PageBase(int style, @NotNull String key, @NotNull LazyRef<String> selectedTitle, @NotNull ErrorReporter errorReporter) {
        super(style, key, errorReporter);
        this.selectedTitle = selectedTitle;
    }

    /** Adds the pages with {@link #addPage}. */
    protected abstract void createPages(@NotNull Composite parent);

    /** The dialog's shell once open, else the shell it opens over. */
    @NotNull
    public final Control getControl() {
        final Shell shell = getShell();
        return shell != null ? shell : getParentShell();
    }

    /** The owner of the dialogs opened over this one. */
    @NotNull
    protected final ErrorReporter getWindow() {
        return window;
    }

    public final void open(@Nullable IntConsumer listener) {
        show(listener);
    }

    /** Adds a page to the list, below {@code parentRow} if given. */
    @NotNull
    protected final Row addPage(@NotNull Named page, @Nullable Row parentRow, @NotNull Composite parent) {
        final TreeItem item = parentRow != null ? new TreeItem(parentRow.item, SWT.NONE) : new TreeItem(tree, SWT.NONE);
        item.setText(page.getTitle());
        // a page larger than the dialog may be is scrolled
        final ScrolledComposite scrolled = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
        final Control content = page.createControl(scrolled);
        scrolled.setContent(content);
        scrolled.setExpandHorizontal(true);
        scrolled.setExpandVertical(true);
        scrolled.setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        final Row row = new Row(page, item, scrolled);
        item.setData(row);
        rows.add(row);
        page.applySettings(mnemonics);
        if (parentRow != null) {
            parentRow.item.setExpanded(true);
        }
        return row;
    }

    @Override
    protected final void createContents(@NotNull Shell shell) {
        window = Cleanup.getShellTrackers().create(shell);
        shell.setLayout(new GridLayout(2, false));

        tree = new Tree(shell, SWT.BORDER | SWT.SINGLE);
        final GridData treeData = new GridData(SWT.FILL, SWT.FILL, false, true);
        treeData.widthHint = 180;
        tree.setLayoutData(treeData);

        pages = new Composite(shell, SWT.NONE);
        final GridData pagesData = new GridData(SWT.FILL, SWT.FILL, true, true);
        pages.setLayoutData(pagesData);
        final StackLayout stack = new StackLayout();
        pages.setLayout(stack);
        createPages(pages);
        // at most three quarters of the screen; larger pages scroll
        final Point size = pages.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        final Rectangle screen = shell.getMonitor().getClientArea();
        pagesData.widthHint = Math.min(size.x, screen.width * 3 / 4 - treeData.widthHint);
        pagesData.heightHint = Math.min(size.y, screen.height * 3 / 4);

        final Composite bottom = new Composite(shell, SWT.NONE);
        bottom.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        final GridLayout bottomLayout = new GridLayout(2, false);
        bottomLayout.marginWidth = bottomLayout.marginHeight = 0;
        bottom.setLayout(bottomLayout);
        final ButtonBar bar = new ButtonBar(bottom);
        bar.getControl().setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
        createButtonBar(bar);
        mnemonics.apply();

        tree.addListener(SWT.Selection, e -> {
            if (e.item instanceof TreeItem item && item.getData() instanceof Row row) {
                showPage(row);
            }
        });
        Row first = rows.isEmpty() ? null : rows.getFirst();
        for (Row row : rows) {
            if (row.page.getTitle().equals(selectedTitle.get())) {
                first = row;
            }
        }
        if (first != null) {
            tree.setSelection(first.item);
            showPage(first);
        }
        onOpened();
    }

    private void showPage(@NotNull Row row) {
        ((StackLayout) pages.getLayout()).topControl = row.control;
        pages.layout();
        selectedTitle.set(row.page.getTitle());
        pageSelected(row.page);
    }

    /** Called once the pages are made and the first one is shown. */
    protected void onOpened() {
    }

    /** Called when a page is shown. */
    protected void pageSelected(@NotNull Named page) {
    }

    /** Selects the entry the query names on the page of that id; whether there was one. */
    protected boolean selectEntry(@NotNull String id, @NotNull String query) {
        return false;
    }

    /** OK and Cancel. */
    protected void createButtonBar(@NotNull ButtonBar buttonBar) {
        buttonBar.addButton(Action2.create("OK", this::onOk), ButtonRole.AFFIRMATION);
        setCancelButton(buttonBar.addButton(Action2.create("Cancel", () -> handleClose(Task.CANCEL)), ButtonRole.CANCEL));
    }

    /** Closes the dialog with OK; subclasses store their pages' settings first. */
    protected void onOk() {
        handleClose(BaseDialog.OK);
    }
}
