/*
 * Covers commit and tag details in two ways. Most tests build small git repositories, start the
 * main window, select graph rows and read the details StyledText, in some cases clicking links or
 * context menu items. detailsShowHeaderLinkedMessageAndNotesOfCommitAndTag calls CommitDetails
 * directly with a fixed UTC date format and a sink that renders links as "[text](data)", then
 * compares the full text. The nested Rules class checks how a configured notes ref labels its
 * notes.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The commit details text: header with id and author links, commit ids in the message as reveal links, then the notes. */
class CommitDetailsTest {
    @TempDir
    Path dir;

    private Display display;

    @AfterEach
    void stopUi() {
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void theWindowsDetailsPaneListsTheCommitsBranchesClosestAndSameStateTags() throws Exception {
        Path work = GitFixture.init(dir, "refs");
        GitFixture.commit(work, "First", "a.txt", "a\n");
        GitFixture.git(work, "tag", "v1");
        GitFixture.commit(work, "Second", "a.txt", "b\n");
        GitFixture.git(work, "branch", "feature");
        GitFixture.git(work, "revert", "--no-edit", "HEAD");
        display = MainMenuBuilderTest.startMainWindow(dir, work);
        Shell main = MainMenuBuilderTest.mainShell(display);
        MainMenuBuilderTest.waitFor(display, () -> LocalActionsTest.find(main, Table.class, "Second") != null);
        Table graph = LocalActionsTest.find(main, Table.class, "Second");

        // the revert has the tree of the tagged first commit: v1 is a tag of the same state, no closest tag besides
        select(graph, "Revert");
        // Waiting on the section heading first keeps the assertions from reading details of the
        // previously shown commit.
        MainMenuBuilderTest.waitFor(display, () -> shownText(main).contains("same state tags"));
        assertEquals(true, shownText(main).contains("same state tags v1"), shownText(main));
        assertEquals(false, shownText(main).contains("closest tags"), shownText(main));

        // Second is the commit the feature branch points at, and it is reachable from main, with
        // v1 as its nearest tag.
        select(graph, "Second");
        MainMenuBuilderTest.waitFor(display, () -> shownText(main).contains("on branches"));
        String text = shownText(main);
        assertEquals(true, text.contains("branches feature") && text.contains("closest tags v1") && text.contains("on branches main"), text);
        assertEquals(false, text.contains("same state tags"), text);
    }

    @Test
    void duringABisectionTheBadCommitsDetailsListOnlyItsBranch() throws Exception {
        Path work = GitFixture.init(dir, "bisect");
        GitFixture.commit(work, "First", "a.txt", "a\n");
        GitFixture.commit(work, "Second", "a.txt", "b\n");
        GitFixture.commit(work, "Third", "a.txt", "c\n");
        GitFixture.git(work, "bisect", "start", "main", "main~2");
        display = MainMenuBuilderTest.startMainWindow(dir, work);
        Shell main = MainMenuBuilderTest.mainShell(display);
        MainMenuBuilderTest.waitFor(display, () -> LocalActionsTest.find(main, Table.class, "Third") != null);

        // refs/bisect/bad labels the row, but is no branch
        select(LocalActionsTest.find(main, Table.class, "Third"), "Third");
        // The check keys on a line starting "branches " and compares the first such line as a
        // whole. The bisect ref next to main would show up as an extra name.
        MainMenuBuilderTest.waitFor(display, () -> shownText(main).contains("\nbranches "));
        String text = shownText(main);
        assertEquals("branches main", text.lines().filter(line -> line.startsWith("branches ")).findFirst().orElse(null), text);
    }

    @Test
    void aDoubleClickOnTheInfoPanesRepositoryLineOpensItsWorkingTreeWindow() throws Exception {
        Path work = GitFixture.init(dir, "info");
        GitFixture.commit(work, "First", "a.txt", "a\n");
        GitFixture.write(work.resolve("a.txt"), "changed\n");
        display = MainMenuBuilderTest.startMainWindow(dir, work);
        Shell main = MainMenuBuilderTest.mainShell(display);
        // the graph shows the commit once the tab's repository is read: the window's actions run on it then
        MainMenuBuilderTest.waitFor(display, () -> LocalActionsTest.find(main, Table.class, "First") != null && repositoryLine(main) != null);

        // Open Working Tree (WorkingTreeDetailsHandler): a working-tree window on the repository, listing its change
        repositoryLine(main).notifyListeners(SWT.MouseDoubleClick, new Event());
        // The new window is recognised as a visible shell without a menu bar that lists a.txt. Its
        // title must name the repository "info".
        MainMenuBuilderTest.waitFor(display, () -> workingTreeWindow() != null);
        assertEquals(true, workingTreeWindow().getText().contains("info"), workingTreeWindow().getText());
    }

    @Test
    void aTagLinkSelectsItsCommitAndTagDetailsShowTheTagsTaggerDateAndMessage() throws Exception {
        Path work = GitFixture.init(dir, "tags");
        GitFixture.commit(work, "First", "a.txt", "a\n");
        GitFixture.git(work, "tag", "-a", "v1", "-m", "Release one");
        GitFixture.commit(work, "Second", "a.txt", "b\n");
        display = MainMenuBuilderTest.startMainWindow(dir, work);
        Shell main = MainMenuBuilderTest.mainShell(display);
        MainMenuBuilderTest.waitFor(display, () -> LocalActionsTest.find(main, Table.class, "Second") != null);
        Table graph = LocalActionsTest.find(main, Table.class, "Second");
        select(graph, "Second");
        MainMenuBuilderTest.waitFor(display, () -> shownText(main).contains("closest tags v1"));
        StyledText details = DetailsActionProviderTest.details(main);
        // The offset points at the first character of the link. Starting from the index of
        // "closest tags v1", it skips the length of "closest tags ", so it lands on the "v" of v1.
        int offset = details.getText().indexOf("closest tags v1") + "closest tags ".length();
        // The details are scrolled so the link's line is visible before its pixel position is
        // taken. A button-1 MouseUp 3 px inside the link then counts as a click on it.
        details.setTopIndex(details.getLineAtOffset(offset));
        Point link = details.getLocationAtOffset(offset);
        Event click = new Event();
        click.button = 1;
        click.x = link.x + 3;
        click.y = link.y + 3;
        details.notifyListeners(SWT.MouseUp, click);
        MainMenuBuilderTest.waitFor(display, () -> graph.getSelectionCount() == 1 && BranchActionsTest.subject(graph.getSelection()[0]).startsWith("First"));

        // Tag Details on the tag found in the refs pane (Window > Branches)
        MenuItem branches = MainMenuBuilderTest.item(MainMenuBuilderTest.menu(main.getMenuBar(), "Window"), "Branches");
        // The Branches item is checked before its Selection event is sent, as a click on a check
        // item would leave it.
        branches.setSelection(true);
        branches.notifyListeners(SWT.Selection, new Event());
        MainMenuBuilderTest.waitFor(display, () -> refSearch(main) != null);
        refSearch(main).setText("v1");
        MainMenuBuilderTest.waitFor(display, () -> LocalActionsTest.find(main, Table.class, "refs/tags/v1") != null);
        Table refs = LocalActionsTest.find(main, Table.class, "refs/tags/v1");
        // The row is chosen by the exact text "refs/tags/v1". The filter can leave other rows that
        // merely contain it.
        refs.setSelection(List.of(refs.getItems()).stream().map(item -> item.getText()).toList().indexOf("refs/tags/v1"));
        Menu[] shown = {null};
        // The filter keeps the last Menu shown. Show events from other widgets leave the recorded
        // menu unchanged.
        display.addFilter(SWT.Show, e -> shown[0] = e.widget instanceof Menu popup ? popup : shown[0]);
        refs.notifyListeners(SWT.MenuDetect, new Event());
        MainMenuBuilderTest.waitFor(display, () -> shown[0] != null);
        MainMenuBuilderTest.item(shown[0], "Tag Details").notifyListeners(SWT.Selection, new Event());
        // The tag dialog must show the tag name, its tagger and date lines, and the annotation
        // message "Release one".
        String text = RemoteActionsTest.texts(LocalActionsTest.dialog(display, "stdTagDetails"));
        assertEquals(true, text.contains("Tag 'v1'") && text.contains("Tagger: ") && text.contains("Date: ") && text.contains("Release one"), text);
    }

    /**
     * Searches the control tree depth-first for the first visible Text whose hint starts with
     * "Filter or Tag". It returns null until the refs pane has been built, which lets it serve as
     * a wait condition.
     */
    private static Text refSearch(Control control) {
        if (control instanceof Text text && text.isVisible() && text.getMessage().startsWith("Filter or Tag")) {
            return text;
        }
        for (Control child : control instanceof Composite composite ? composite.getChildren() : new Control[0]) {
            Text found = refSearch(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // the info pane's line "<repository>: <branch>"
    private static Label repositoryLine(Control control) {
        if (control instanceof Label label && label.getText().startsWith("info: main")) {
            return label;
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                Label found = repositoryLine(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Shell workingTreeWindow() {
        for (Shell shell : display.getShells()) {
            if (shell.isVisible() && shell.getMenuBar() == null && LocalActionsTest.find(shell, Table.class, "a.txt") != null) {
                return shell;
            }
        }
        return null;
    }

    /**
     * SWT's setSelection sends no Selection event, so one is fired by hand to make the window show
     * the row's details. Only the first row whose subject starts with the title is selected. An
     * AssertionError naming the title is thrown when no row matches.
     */
    private void select(Table graph, String title) {
        for (int i = 0; i < graph.getItemCount(); i++) {
            if (BranchActionsTest.subject(graph.getItem(i)).startsWith(title)) {
                graph.setSelection(i);
                graph.notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * The result is an empty string while the details pane does not exist, so callers can poll it
     * with contains() without a null check.
     */
    private static String shownText(Shell main) {
        StyledText details = DetailsActionProviderTest.details(main);
        return details != null ? details.getText() : "";
    }

    @Test
    void detailsShowHeaderLinkedMessageAndNotesOfCommitAndTag() throws Exception {
        Path work = GitFixture.init(dir, "repo");
        GitFixture.commit(work, "first", "a.txt", "a\n");
        String first = GitFixture.git(work, "rev-parse", "HEAD");
        // The message cites the first commit by its first 10 hex digits. The details must turn
        // that into a selectCommit link.
        String message = "second\n\nReverts " + first.substring(0, 10) + " in part.";
        GitFixture.commit(work, message, "a.txt", "b\n");
        // The commit gets the note "Reviewed by Ann". The annotated tag v1 on it gets its own note
        // "Shipped". The lightweight tag on HEAD~1 appears nowhere in the expected text.
        GitFixture.git(work, "notes", "add", "-m", "Reviewed by Ann", "HEAD");
        GitFixture.git(work, "tag", "-a", "v1", "-m", "Release 1", "HEAD");
        GitFixture.git(work, "notes", "add", "-m", "Shipped", "v1");
        GitFixture.git(work, "tag", "light", "HEAD~1");

        // Dates use a fixed pattern in UTC, so the output does not depend on the machine's zone: 0
        // ms gives "1970-01-01 00:00" and 3 600 000 ms, one hour, gives "1970-01-01 01:00".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        DateFormatter dates = VerboseDateFormat.create(new DateFormatConfig(dateFormat, null, false));
        CommitDetails details = new CommitDetails(new DateFormatProvider() {
            @Override
            public @NotNull DateFormatConfig getContext() {
                return new DateFormatConfig(dateFormat, null, false);
            }

            @Override
            public @NotNull DateFormatter getDateFormatter() {
                return dates;
            }
        });

        try (Repository6 repository = Repository6.open(work, null, FileSystemAccess.create(dir, null))) {
            CommitId head = repository.resolveHead();
            NotesConfig notes = NotesConfig.load(repository.getConfig(), repository.getRefStore());
            CommitNotes found = CommitNotes.createMatcher(repository, repository.getRefStore(), notes, false).notesFor(head);

            Date authored = new Date(0);
            Date committed = new Date(3_600_000);
            StringBuilder text = new StringBuilder();
            StyledTextBuilder styled = new StyledTextBuilder();
            // Links are rendered inline as "[text](data)", so one plain-text comparison covers
            // both link targets and link text.
            RichTextSink sink = new ForwardingWrapper(styled) {
                @Override
                public void appendLink(String linkText, @NotNull String linkData) {
                    super.appendText("[" + linkText + "](" + linkData + ")");
                }
            };
            details.formatDetails(false, head, null, false, "Ann", "ann@example.com", authored, "Bob", null, committed, "second", null, sink);
            // Two newlines separate the header from the message, producing the blank line in the
            // expected text.
            sink.ensureNewlines(2);
            details.loadDetails(message, null, null, sink);
            details.appendCommits(found, sink);

            String shown = CommitLabels.format(head);
            String firstShown = first.substring(0, 10);
            // The author link's mail subject is percent-encoded, with %20 for a space and %3A for
            // a colon. It reads "Commit <id>: second".
            assertEquals("Commit [" + shown + "](norterex://commit?" + head.toHexString() + "#second)\n"
                         + "by [Ann](mailto:ann@example.com?subject=Commit%20" + shown + "%3A%20second), 1970-01-01 00:00\n"
                         + "committed by Bob, 1970-01-01 01:00\n\n"
                         + "second\n\nReverts [" + firstShown + "](norterex://selectCommit?" + firstShown + ") in part.\n\n"
                         + "Notes\nReviewed by Ann\n\n"
                         + "Notes\nShipped", styled.getText().stripTrailing());
        }
    }

    @Nested
    class Rules {
        /**
         * The note on the configured ref review gets its label from graphMessageRegex: the group
         * "^(\w+)" takes the first word of "APPROVED by Ann", giving "[APPROVED]". The note on the
         * default ref is not part of the result.
         */
        @Test
        void configuredNotesRefGivesItsNotesTheLabelOfItsMessagePattern() throws Exception {
            Path work = GitFixture.init(dir, "labels");
            GitFixture.commit(work, "first", "a.txt", "a\n");
            GitFixture.git(work, "config", "norterex-notes.review.ref", "refs/notes/review");
            GitFixture.git(work, "config", "norterex-notes.review.graphMessageRegex", "^(\\w+)");
            GitFixture.git(work, "notes", "--ref=review", "add", "-m", "APPROVED by Ann", "HEAD");
            GitFixture.git(work, "notes", "add", "-m", "not configured, so not shown", "HEAD");

            try (Repository6 repository = Repository6.open(work, null, FileSystemAccess.create(dir, null))) {
                NotesConfig notes = NotesConfig.load(repository.getConfig(), repository.getRefStore());
                List<WorkflowScope> found = CommitNotes.createMatcher(repository, repository.getRefStore(), notes, false)
                        .notesFor(repository.resolveHead()).stream().toList();

                // Exactly one note is expected: the review note, carrying its name, its label and
                // its full message.
                assertEquals(1, found.size());
                assertEquals("review", found.get(0).getNote().getName());
                assertEquals("[APPROVED]", found.get(0).getLabel());
                assertEquals("APPROVED by Ann", found.get(0).getAttributes().getMessage());
            }
        }
    }
}
