/*
 * Drives a ViewUpdater in a real SWT shell against git repositories built with GitFixture under a
 * temporary directory, and checks what its changes pane shows: unified and side-by-side diffs, F6
 * hunk navigation, the context menu's toggles and copy, the size and binary limits with their
 * "Force Compare" link, word wrap, syntax colouring and image diffs. Every test goes through show,
 * which wires the updater to a fresh AppContext, picks the commits and selects one modified file.
 * The pane fills in later, so checks poll through await, which pumps the display's event loop
 * until the condition holds. The remaining helpers find widgets by walking the pane's children,
 * mostly only the visible ones.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.ThemeKeys;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;

/** The graph changes pane shows the selected commit file's changes in the commit, or between two commits. */
class ViewUpdaterTest {
    /**
     * Holds each test's repositories and settings files; JUnit supplies a new directory per test.
     */
    @TempDir
    Path temp;
    private Display display;
    private Shell window;

    /**
     * The theme is set on the default display before the shell exists; the colour checks compare
     * against the colours it gives.
     */
    @BeforeEach
    void startUi() {
        display = Display.getDefault();
        new ThemeBinder(display).setTheme(new ThemeManager(ThemeKeys.buildTheme(display)));
        window = new Shell(display);
        window.open();
    }

    /**
     * Cleanup actions run while the display still lives; disposing the display then frees the
     * shell, and the next Display.getDefault() creates a new one.
     */
    @AfterEach
    void stopUi() {
        Cleanup.runAll();
        display.dispose();
    }

    @Test
    void theChangesPaneShowsTheSelectedCommitFilesChanges() throws Exception {
        // The temporary directory is taken as its real path, with symbolic links resolved, before
        // the repository is made in it.
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        GitFixture.commit(work, "A", "a.txt", "first\n");
        Commitish first = commit(work);
        GitFixture.commit(work, "B", "a.txt", "value = 2\n");
        GitFixture.commit(work, "C", "a.txt", "value = 3\n");
        // first is commit A and third is commit C; B in between only serves as C's parent.
        Commitish third = commit(work);

        ConversationRef repository = ConversationRef.rootFor(work, FileSystemAccess.create(null, null), OpenMode2.DEFAULT);
        // Without a second commit, C is compared with its parent B: "value = 2" is removed and
        // "value = 3" added.
        ViewUpdater changes = show(work, third);

        // the changes view shows the removed and the added line, each in its side's colour
        await(() -> text(changes).getText().equals("value = 2\nvalue = 3\n"));
        StyledText text = text(changes);
        assertTrue(text.getLineBackground(0) != null && !text.getLineBackground(0).equals(text.getLineBackground(1)), text.getLineBackground(0) + " " + text.getLineBackground(1));

        // Compares C directly with A, skipping B, so the old side is now "first".
        changes.setCommits(repository, third, first);
        await(() -> text(changes).getText().equals("first\nvalue = 3\n"));

        // Clearing the commits empties the text at once, without waiting.
        changes.setCommits(null, null, null);
        assertEquals("", text(changes).getText());
    }

    @Test
    void nextAndPreviousChangeMoveBetweenTheHunks() throws Exception {
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        GitFixture.commit(work, "A", "a.txt", "l1\nl2\nl3\nl4\nl5\nl6\nl7\nl8\nl9\nl10\nl11\nl12\n");
        GitFixture.commit(work, "B", "a.txt", "l1\nL2\nl3\nl4\nl5\nl6\nl7\nl8\nl9\nl10\nL11\nl12\n");
        ViewUpdater changes = show(work, commit(work));
        await(() -> text(changes).getText().contains("L11"));
        StyledText text = text(changes);

        // Each F6 moves the caret from where it is: first to the l2 hunk, then to the l11 hunk.
        // Shift+F6 goes back to the l2 hunk. Lines are compared in lower case, so "L2" matches
        // "l2".
        key(text, 0, "l2");
        key(text, 0, "l11");
        key(text, SWT.SHIFT, "l2");
    }

    @Test
    void ignoreWhitespaceComparesAgainWithoutWhitespaceChanges() throws Exception {
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        GitFixture.commit(work, "A", "a.txt", "a = 1\nb = 2\n");
        // The a line differs only in spaces; the b line really changes.
        GitFixture.commit(work, "B", "a.txt", "a  =  1\nb = 3\n");
        ViewUpdater changes = show(work, commit(work));
        await(() -> text(changes).getText().contains("a  =  1") && text(changes).getText().contains("a = 1"));

        // clickItem answers the state before the click, so false means the option was off and has
        // now been switched on.
        assertFalse(ignoreWhitespace(changes));
        // With whitespace ignored, the old a line is no longer shown as removed, while the b
        // change stays.
        await(() -> !text(changes).getText().contains("a = 1") && text(changes).getText().contains("b = 3"));
    }

    @Test
    void ignoreWhitespaceIsResetForAnotherFileWhenSoSet() throws Exception {
        // Settings.setStore installs this store for the whole process; the finally block puts null
        // back so other tests do not see the option.
        UserConfigStore store = new UserConfigStore(temp.resolve("low.properties"));
        store.set("changes.autoResetIgnoreWhitespace", "true");
        Settings.setStore(store);
        try {
            Path work = GitFixture.init(temp.toRealPath(), "repo");
            // GitFixture.commit takes file names and contents in pairs, so both files change in
            // one commit.
            GitFixture.commit(work, "A", "a.txt", "a = 1\n", "b.txt", "b = 1\n");
            GitFixture.commit(work, "B", "a.txt", "a  =  1\n", "b.txt", "b  =  1\n");
            ViewUpdater changes = show(work, commit(work));
            await(() -> text(changes).getText().contains("a = 1"));
            ignoreWhitespace(changes);
            await(() -> !text(changes).getText().contains("a = 1"));

            // another file: compared with whitespace again
            changes.setFilesSelection(new FilesSelection(List.of(new CommitFile(RelativePath.of("b.txt"), FileStatus.MODIFIED, FileType.FILE, null)), true));
            // Both b versions are shown, so b.txt is compared with whitespace again.
            await(() -> text(changes).getText().contains("b = 1") && text(changes).getText().contains("b  =  1"));
        } finally {
            Settings.setStore(null);
        }
    }

    /** Clicks the view's context menu item "Ignore Whitespace"; answers whether it was checked. */
    private boolean ignoreWhitespace(ViewUpdater changes) {
        return clickItem(changes, "Ignore Whitespace");
    }

    /** Clicks the item of the view's context menu; answers whether it was checked. */
    private boolean clickItem(ViewUpdater changes, String name) {
        // A one-element array lets the filter lambda below store the menu.
        Menu[] shown = new Menu[1];
        // Records the menu whose Show event passes through the display; Show events of other
        // widgets keep the stored value.
        display.addFilter(SWT.Show, e -> shown[0] = e.widget instanceof Menu menu ? menu : shown[0]);
        // A MenuDetect event on the text makes the view open its context menu, which appears after
        // some event processing, hence the wait.
        text(changes).notifyListeners(SWT.MenuDetect, new Event());
        await(() -> shown[0] != null);
        MenuItem item = MainMenuBuilderTest.item(shown[0], name);
        // The check state is read before the Selection event is sent.
        boolean checked = item.getSelection();
        item.notifyListeners(SWT.Selection, new Event());
        // Hides the menu so it does not stay open for the next click.
        shown[0].setVisible(false);
        return checked;
    }

    @Test
    void sideBySideShowsTheOldAndNewLinesWithTheChangesMarked() throws Exception {
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        GitFixture.commit(work, "A", "a.txt", "one\nvalue = 2\nthree\n");
        GitFixture.commit(work, "B", "a.txt", "one\nvalue = 3\nthree\nfour\n");
        ViewUpdater changes = show(work, commit(work));
        await(() -> text(changes).getText().contains("value = 3"));

        // Side by Side was off and is now on.
        assertFalse(clickItem(changes, "Side by Side"));
        // Two visible texts mean the pane has switched; the wait also covers the right side being
        // filled with the new version.
        await(() -> texts((Composite) changes.getControl()).size() == 2 && texts((Composite) changes.getControl()).get(1).getText().contains("four"));
        StyledText left = texts((Composite) changes.getControl()).get(0);
        StyledText right = texts((Composite) changes.getControl()).get(1);
        assertTrue(left.getText().startsWith("one\nvalue = 2\nthree\n") && !left.getText().contains("value = 3"), left.getText());
        assertTrue(right.getText().startsWith("one\nvalue = 3\nthree\nfour\n"), right.getText());
        // the changed line on both sides, the added one on the right; unchanged lines plain
        assertTrue(left.getLineBackground(1) != null && right.getLineBackground(1) != null && right.getLineBackground(3) != null);
        assertTrue(left.getLineBackground(0) == null && right.getLineBackground(2) == null);
        // The old and new sides of the changed line use different colours.
        assertFalse(left.getLineBackground(1).equals(right.getLineBackground(1)));

        // shown at the first change; F6 / Shift+F6 move between the changes on the side
        assertEquals("value = 3", right.getLine(right.getLineAtOffset(right.getCaretOffset())));
        key(right, 0, "four");
        key(right, SWT.SHIFT, "value = 3");
    }

    @Test
    void theChangesViewCountsTheChangesAndItsMenuCopiesASidesChange() throws Exception {
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        GitFixture.commit(work, "A", "a.txt", "one\nvalue = 2\nthree\n");
        GitFixture.commit(work, "B", "a.txt", "one\nvalue = 3\nthree\nfour\n");
        ViewUpdater changes = show(work, commit(work));
        await(() -> text(changes).getText().contains("value = 3"));

        // the status row counts the change blocks by kind
        await(() -> hasLabel((Composite) changes.getControl(), "1 added, 1 changed"));
        // on the changed block's new line the context menu copies the block's right side
        StyledText text = text(changes);
        // Places the caret on the changed block's new line, which decides which block the menu
        // copies.
        text.setCaretOffset(text.getText().indexOf("value = 3"));
        clickItem(changes, "Copy Right Change");
        // The clipboard holds only the block's right-side line, with its newline.
        assertEquals("value = 3\n", new org.eclipse.swt.dnd.Clipboard(display).getContents(org.eclipse.swt.dnd.TextTransfer.getInstance()));
    }

    /**
     * Searches the whole widget tree, hidden widgets included, for a Label with exactly this text;
     * `&&` binds tighter than `||`, so the recursion applies only to composites.
     */
    private static boolean hasLabel(Composite pane, String text) {
        for (Control child : pane.getChildren()) {
            if (child instanceof org.eclipse.swt.widgets.Label label && label.getText().equals(text) || child instanceof Composite c && hasLabel(c, text)) {
                return true;
            }
        }
        return false;
    }

    /** The visible texts in the pane, in order. */
    private static List<StyledText> texts(Composite pane) {
        // Depth-first order of children, so in side-by-side mode the left text comes before the
        // right one.
        List<StyledText> texts = new java.util.ArrayList<>();
        for (Control child : pane.getChildren()) {
            if (child.isVisible() && child instanceof StyledText text) {
                texts.add(text);
            }
            else if (child.isVisible() && child instanceof Composite c) {
                texts.addAll(texts(c));
            }
        }
        return texts;
    }

    @Test
    void aBinaryFileOffersTheForceCompareLink() throws Exception {
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        // The NUL bytes make git treat both versions as binary.
        GitFixture.commit(work, "A", "a.txt", "\0\1\2");
        GitFixture.commit(work, "B", "a.txt", "\0\3\4");
        ViewUpdater changes = show(work, commit(work));
        await(() -> link((Composite) changes.getControl()) != null);
        // the file's information in place of its text, also once forced
        String blob = GitFixture.git(work, "rev-parse", "HEAD:a.txt");
        await(() -> text(changes).getText().contains("Binary file\nSize: 3 bytes\nHash: " + blob));

        // compared again with no size limit: nothing more to force
        link((Composite) changes.getControl()).notifyListeners(SWT.Selection, new Event());
        await(() -> link((Composite) changes.getControl()) == null && text(changes).getText().contains("Hash: " + blob));
    }

    @Test
    void aFileOverTheSizeLimitIsNotComparedUntilForced() throws Exception {
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        GitFixture.commit(work, "A", "a.txt", "first line\n");
        GitFixture.commit(work, "B", "a.txt", "value = 2\n");
        // A limit of 8 bytes is below both versions (11 and 10 bytes), so the file is not
        // compared; the finally block removes the property for later tests.
        System.setProperty("changes.maximumFileSize", "8");
        try {
            ViewUpdater changes = show(work, commit(work));
            await(() -> link((Composite) changes.getControl()) != null);
            assertTrue(text(changes).getText().isBlank(), text(changes).getText());

            link((Composite) changes.getControl()).notifyListeners(SWT.Selection, new Event());
            // Once forced, the full diff is shown despite the limit.
            await(() -> text(changes).getText().equals("first line\nvalue = 2\n"));
        } finally {
            System.clearProperty("changes.maximumFileSize");
        }
    }

    @Test
    void wordWrapAndALongFileShowTheDiffWrappedAsChosen() throws Exception {
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        // b.txt has 12,000 lines before and 12,001 after, far larger than a.txt.
        GitFixture.commit(work, "A", "a.txt", "first\n", "b.txt", GitFixture.lines(12_000, "line"));
        GitFixture.commit(work, "B", "a.txt", "value = 2\n", "b.txt", GitFixture.lines(12_001, "line"));
        ViewUpdater changes = show(work, commit(work));
        await(() -> text(changes).getText().contains("value = 2"));
        // Word wrap is on by default.
        assertTrue(text(changes).getWordWrap());

        // Word-Wrap off: shown again unwrapped, and so for the next file
        AgentsViewTest.toolItem((Composite) changes.getControl(), "Word-Wrap").notifyListeners(SWT.Selection, new Event());
        await(() -> !text(changes).getWordWrap() && text(changes).getText().contains("value = 2"));
        // Switching to b.txt keeps the unwrapped choice.
        changes.setFilesSelection(new FilesSelection(List.of(new CommitFile(RelativePath.of("b.txt"), FileStatus.MODIFIED, FileType.FILE, null)), true));
        await(() -> text(changes).getText().contains("line 12000"));

        // Word-Wrap on: a file over the size threshold still shows unwrapped, the next small one wrapped
        AgentsViewTest.toolItem((Composite) changes.getControl(), "Word-Wrap").notifyListeners(SWT.Selection, new Event());
        changes.setFilesSelection(new FilesSelection(List.of(new CommitFile(RelativePath.of("a.txt"), FileStatus.MODIFIED, FileType.FILE, null)), true));
        // Only a.txt's wrapped state is checked here; b.txt was shown while wrapping was off.
        await(() -> text(changes).getWordWrap() && text(changes).getText().contains("value = 2"));
    }

    @Test
    void aJavaFileIsSyntaxColoured() throws Exception {
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        GitFixture.commit(work, "A", "a.java", "import java.util.List;\nclass A {\n}\n");
        GitFixture.commit(work, "B", "a.java", "import java.util.List;\nclass B {\n}\n");
        // The file name is passed so a .java file is shown.
        ViewUpdater changes = show(work, commit(work), "a.java");
        await(() -> text(changes).getText().contains("class B"));

        // on the unchanged line the keyword is drawn in the theme's keyword colour, the name is not
        StyledText text = text(changes);
        // The keyword colour comes from ColorScheme2 for the same display the theme was set on.
        RGB keyword = new ColorScheme2(display).colorOf(ColorSegment.keyword).getRGB();
        await(() -> drawn(text, "import").contains(keyword));
        assertFalse(drawn(text, "java").contains(keyword));
    }

    /** The colours of the pixels the text's first occurrence of the word is drawn with. */
    private Set<RGB> drawn(StyledText text, String word) {
        int start = text.getText().indexOf(word);
        // getTextBounds takes an inclusive end offset, hence the -1.
        Rectangle bounds = text.getTextBounds(start, start + word.length() - 1);
        // The bounds are relative to the text widget; GC.copyArea on the display needs screen
        // coordinates.
        Point corner = text.toDisplay(bounds.x, bounds.y);
        Image image = new Image(display, bounds.width, bounds.height);
        GC gc = new GC(display);
        // Copies what is on screen, so this works only while the shell is open and not covered.
        gc.copyArea(image, corner.x, corner.y);
        gc.dispose();
        ImageData data = image.getImageData();
        image.dispose();
        Set<RGB> colours = new HashSet<>();
        for (int y = 0; y < data.height; y++) {
            for (int x = 0; x < data.width; x++) {
                // Each pixel value is turned into an RGB through the image's palette, whether the
                // palette is direct or indexed.
                colours.add(data.palette.getRGB(data.getPixel(x, y)));
            }
        }
        return colours;
    }

    @Test
    void anImageFileShowsTheImageDiff() throws Exception {
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        // Two 4×4 single-colour versions of the same size: black, then white.
        png(work.resolve("a.png"), 0x000000);
        GitFixture.commit(work, "A");
        png(work.resolve("a.png"), 0xffffff);
        GitFixture.commit(work, "B");
        ViewUpdater changes = show(work, commit(work), "a.png");

        // two versions of one size: the wipe view across both, not the text
        await(() -> LocalActionsTest.find(changes.getControl(), Button.class, "Wipe") != null);
        assertTrue(LocalActionsTest.find(changes.getControl(), Button.class, "Wipe").getSelection());
        assertEquals(null, LocalActionsTest.find(changes.getControl(), StyledText.class));
    }

    private static void png(Path file, int rgb) {
        // A 24-bit direct palette with red, green and blue masks, so an int such as 0xffffff is
        // stored as that colour.
        ImageData data = new ImageData(4, 4, 24, new PaletteData(0xff0000, 0xff00, 0xff));
        for (int i = 0; i < 16; i++) {
            // i % 4 is the column and i / 4 the row, so the 16 steps cover every pixel once.
            data.setPixel(i % 4, i / 4, rgb);
        }
        ImageLoader loader = new ImageLoader();
        loader.data = new ImageData[]{data};
        loader.save(file.toString(), SWT.IMAGE_PNG);
    }

    /** The pane's visible "Force Compare" link, or null. */
    private static Link link(Composite pane) {
        for (Control child : pane.getChildren()) {
            // Invisible children are skipped together with their subtrees; a visible composite is
            // searched recursively for a link.
            Link link = !child.isVisible() ? null : child instanceof Link l ? l : child instanceof Composite c ? link(c) : null;
            if (link != null && link.getText().contains("Force Compare")) {
                return link;
            }
        }
        return null;
    }

    /** The pane showing a.txt of the commit, against its parent. */
    private ViewUpdater show(Path work, Commitish commit) throws Exception {
        return show(work, commit, "a.txt");
    }

    private ViewUpdater show(Path work, Commitish commit, String name) throws Exception {
        // Each call builds a new AppContext whose settings file lives in the test's temporary
        // directory.
        AppContext app = new AppContext(0, new SshAskPassUiRegistry(), new AppState(
                new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of())));
        // The error reporter is tracked by Cleanup for the shell and is released in stopUi.
        ErrorReporter reporter = Cleanup.getShellTrackers().create(window);
        ConversationRef repository = ConversationRef.rootFor(work, FileSystemAccess.create(null, null), OpenMode2.DEFAULT);
        // The updater's background work is queued through a RefreshQueue on the app's executor,
        // which is why the tests wait for results.
        ViewUpdater changes = new ViewUpdater(new RepoService(app, reporter), new RefreshQueue(app.getExecutor()),
                                              new DisposableTargetImpl(display), window);
        // A fill layout and a fixed 600×600 size give the pane real bounds, which the pixel and
        // caret checks depend on.
        window.setLayout(new org.eclipse.swt.layout.FillLayout());
        window.setSize(600, 600);
        window.layout(true, true);
        // A null second commit compares the commit with its parent; the file is selected
        // afterwards, as modified.
        changes.setCommits(repository, commit, null);
        changes.setFilesSelection(new FilesSelection(List.of(new CommitFile(RelativePath.of(name), FileStatus.MODIFIED, FileType.FILE, null)), true));
        return changes;
    }

    /** Presses F6 with the modifiers; the caret goes to a line of the change whose old line is given. */
    private static void key(StyledText text, int modifiers, String line) {
        // The event goes straight to the text's KeyDown listeners, without the keyboard.
        Event event = new Event();
        event.keyCode = SWT.F6;
        event.stateMask = modifiers;
        text.notifyListeners(SWT.KeyDown, event);
        String caretLine = text.getLine(text.getLineAtOffset(text.getCaretOffset()));
        // The caret's line is lower-cased before it is compared; the failure message shows the
        // whole text.
        assertEquals(line, caretLine.toLowerCase(), text.getText());
    }

    /** The text the pane shows on top. */
    static StyledText text(ViewUpdater changes) {
        return visibleText((org.eclipse.swt.widgets.Composite) changes.getControl());
    }

    /**
     * Follows the first visible child at each level down to a StyledText, casting any other
     * visible child to Composite; a level with no visible child fails the test.
     */
    static StyledText visibleText(org.eclipse.swt.widgets.Composite pane) {
        for (org.eclipse.swt.widgets.Control child : pane.getChildren()) {
            if (child.getVisible()) {
                return child instanceof StyledText text ? text : visibleText((org.eclipse.swt.widgets.Composite) child);
            }
        }
        throw new AssertionError("no text shown");
    }

    private static Commitish commit(Path work) throws Exception {
        // git prints the id with a trailing newline, so it is trimmed before being parsed as a
        // SHA-1 id.
        return new CommitIdRef(CommitLabels.SHA1.parseId(GitFixture.git(work, "rev-parse", "HEAD").trim()));
    }

    /**
     * Runs the condition between UI events, failing after 20 seconds.
     */
    private void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("changes not shown");
            }
            if (!display.readAndDispatch()) {
                // When no event is waiting, a 50 ms timer wakes the sleep, so the condition is
                // checked again even if background work posts nothing to the display.
                display.timerExec(50, () -> {
                });
                display.sleep();
            }
        }
    }
}
