/*
 * Asks for the squashed commit's message and author, and keeps both as plain fields that other
 * code reads afterwards. The constructor fills the text from the proposal and the author from the
 * last commit of the list, which is the oldest because the commits come newest first.
 * createContents builds the message editor and the author combo, and their listeners keep text and
 * author in step with every edit. okPressed runs the text through an EditCommands accept step and
 * stores the message only when that step returns one, so getMessage is null until such an OK.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import com.miratra.norterex.AppContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Squash Commits dialog: the message of the commit the selected commits become (their messages joined, the part
 * before the oldest one's selected) and its author, one of the commits' authors (the oldest one's at first, as git keeps it).
 * Its answer goes to the task given to {@link #start}.
 */
final class SquashSession extends AbstractInputDialog {
    @NotNull
    private final List<? extends SquashableCommit> commits;
    @NotNull
    private final CommitMessage proposal;
    @NotNull
    private final AppContext context;
    @NotNull
    private final DateFormatProvider dateFormats;
    @NotNull
    private final ErrorReporter reporter;
    @NotNull
    private String text;
    @Nullable
    private String message;
    @Nullable
    private CommandArgs author;

    SquashSession(@NotNull List<? extends SquashableCommit> commits, @NotNull CommitMessage proposal, @NotNull AppContext context,
                  @NotNull DateFormatProvider dateFormats, @NotNull ErrorReporter reporter) {
        super(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL, "sgHistorySquashCommits", "Squash Commits",
              "Enter the message of the commit the " + commits.size() + " selected commits become.", reporter);
        setTitle("Squash Commits");
        this.commits = commits;
        this.proposal = proposal;
        this.context = context;
        this.dateFormats = dateFormats;
        this.reporter = reporter;
        this.text = proposal.text();
        // The list must not be empty, since getLast throws on an empty list; the combo later
        // selects the same last entry, so field and widget agree before any choice is made.
        this.author = commits.getLast().getCommit().getAuthor();
    }

    /** Opens the dialog; the task gets its answer. */
    void start(@NotNull Task task) {
        show(task);
    }

    /** The accepted message (cleaned), once OK was pressed. */
    @Nullable
    String getMessage() {
        return message;
    }

    /** The author the squashed commit gets. */
    @Nullable
    CommandArgs getArgs() {
        return author;
    }

    @NotNull
    @Override
    protected Control createContents(@NotNull Composite parent) {
        final Composite area = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = layout.marginHeight = 0;
        area.setLayout(layout);
        final StyledText field = WidgetSetup.styledText(area, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        field.setText(text);
        // The proposal's selection is applied after setText, so typing replaces just the selected
        // part of the joined messages.
        field.setSelection(proposal.selection().start(), proposal.selection().end());
        final GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        data.widthHint = 520;
        // The height is ten lines in the field's own font.
        data.heightHint = field.getLineHeight() * 10;
        field.setLayoutData(data);
        // Line ends are normalised to LF on each edit: typed "a\r\nb" is kept as "a\nb", so text
        // never holds CRLF.
        field.addListener(SWT.Modify, e -> text = field.getText().replace("\r\n", "\n"));
        SpellChecker.install(field, context.getConfig().getSpellCheckSettings(), context.getDataDirectory(), reporter);

        WidgetSetup.createLabel("Author:", area);
        final Combo authors = new Combo(area, SWT.DROP_DOWN | SWT.READ_ONLY);
        authors.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        final List<CommandArgs> choices = new ArrayList<>();
        for (SquashableCommit commit : commits) {
            final CommandArgs identity = commit.getCommit().getAuthor();
            choices.add(identity);
            authors.add(identity == null ? "" : identity.getName() + " <" + identity.getEmail() + ">, "
                                                 + dateFormats.getDateFormatter().format(identity.getDate()));
        }
        authors.select(choices.size() - 1);
        authors.addListener(SWT.Selection, e -> author = choices.get(authors.getSelectionIndex()));
        return area;
    }

    @Override
    protected void okPressed() {
        // When accept returns null, message stays unset and super.okPressed is not called, so the
        // dialog's own OK handling does not run.
        final String accepted = EditCommands.create(null, commits.getFirst().getRepoRef(), new EditOptions(true), reporter).accept(text);
        if (accepted != null) {
            message = accepted;
            super.okPressed();
        }
    }
}
