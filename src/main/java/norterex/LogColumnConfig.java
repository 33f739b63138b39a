/*
 * Holds the log view's column and author-display settings and keeps them in a ConfigStore under
 * keys built from an id prefix. buildColumns creates the column list and registers the toggleable
 * columns, addMenuItems turns those into popup menu entries, and attach binds a view and model and
 * loads the saved author preferences. Each setter stores its value and then calls refresh, which
 * redraws the attached view, so attach must run before any setter or menu action.
 * selectDisplayedUser decides whose name and date a row shows.
 */
package norterex;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LogColumnConfig {
    /**
     * Read once when the class loads, so these property values stay fixed for the life of the
     * process; combineDates decides whether author rows take the committer's date.
     */
    private static final boolean combineDates = new CombineDatesProperty().getBoolean();

    static final boolean flagB = new PrimaryLogFlagProperty().getBoolean();

    static final boolean flagC = new SecondaryLogFlagProperty().getBoolean();

    static final int offsetB = new PrimaryLogIntProperty().getInt();

    static final int offsetC = new SecondaryLogIntProperty().getInt();

    private final List<ColumnEntry> columns;
    private final String idPrefix;
    private final String styleKey;
    AuthorStyle authorStyle;
    private final String onlyIfChangedKey;
    private boolean onlyIfChanged;
    private final ConfigStore settings;
    @NotNull
    private final ChangeNotifier eventBus;
    private final CommitIdColumn idColumn;
    private final CommitPersonColumn graphColumn;
    private final CommitDateColumn dateColumn;
    private RepositoryContext view;
    private LogModel model;
    private AuthorDisplay authorDisplay;

    public static boolean authorDiffersFromCommitter(@NotNull CommitView node) {
        return namesDiffer(node.getAuthor(), node.getCommitter());
    }

    /**
     * Shifts a column index down by two with no range check: 5 becomes 3, and 1 becomes -1.
     */
    public static int offsetIndex(int columnIndex) {
        return columnIndex - 2;
    }

    /**
     * Starts with the avatar style and author display; stored values replace them later in attach
     * and buildColumns. With prefix "log" the style key becomes "log.authorStyle".
     */
    public LogColumnConfig(@NotNull DateFormatProvider gitService, @NotNull String idPrefix, @NotNull ConfigStore settings, @NotNull ChangeNotifier eventBus) {
        this.columns = new ArrayList<>();
        this.authorStyle = AuthorStyle.avatar;
        this.authorDisplay = AuthorDisplay.author;
        this.idPrefix = idPrefix;
        this.styleKey = idPrefix + ".authorStyle";
        this.onlyIfChangedKey = idPrefix + ".authorOnlyIfChanged";
        this.settings = settings;
        this.eventBus = eventBus;
        this.idColumn = new CommitIdColumn();
        this.graphColumn = new CommitPersonColumn(this);
        this.dateColumn = new CommitDateColumn(this, gitService);
    }

    public void addMenuItems(ActionSink popupMenu) {
        // The columns list is filled only by addColumn, so column toggles appear here only after
        // buildColumns has run.
        final ActionSink columnsMenu = popupMenu.addSubmenu("Columns");
        for (ColumnEntry column : this.columns) {
            columnsMenu.add(column.menuItem);
        }
        columnsMenu.addSeparator();
        columnsMenu.add(new AuthorDisplayItem("Author", AuthorDisplay.author, this));
        columnsMenu.add(new AuthorDisplayItem("Committer", AuthorDisplay.committer, this));
        columnsMenu.add(new AuthorDisplayItem("Neither", AuthorDisplay.none, this));
        // The style submenu is labelled after whichever person is displayed and is left out
        // entirely when neither is.
        if (this.authorDisplay != AuthorDisplay.none) {
            final String name = this.authorDisplay == AuthorDisplay.author ? "Author" : "Committer";
            final ActionSink authorStyleMenu = popupMenu.addSubmenu(name,
                                                                  new AuthorStyleItem(name + " Avatar",            AuthorStyle.avatar, this),
                                                                  new AuthorStyleItem(name + " Abbreviated",       AuthorStyle.compact, this),
                                                                  new AuthorStyleItem(name + " with Full Name",
                                                                                      AuthorStyle.full, this),
                                                                  new AuthorStyleItem(name + " with Full Name and Email",
                                                                                      AuthorStyle.withEmail, this)
                                               );
            authorStyleMenu.addSeparator();
            authorStyleMenu.add(new OnlyIfChangedItem(this));
        }
    }

    public void updateColumns() {
        for (ColumnEntry column : this.columns) {
            // Visibility is reread from the store for each column, falling back to that column's
            // default when its key was never saved.
            column.column.setVisible(this.settings.getBoolean(column.key, column.defaultVisible));
            column.menuItem.refresh();
        }
        this.graphColumn.setAuthorVisible(this.authorDisplay != AuthorDisplay.none);
    }

    public List buildColumns(CommitColumnModel authorColumn, @Nullable LogColumn overlapColumn) {
        // Columns are returned in the order ID, optional overlap, author, person, date; only ID,
        // date and overlap get menu toggles, with ID hidden by default.
        final List result = new ArrayList();
        result.add(idColumn);
        if (overlapColumn != null) {
            result.add(overlapColumn);
        }
        result.add(authorColumn);
        result.add(graphColumn);
        result.add(dateColumn);

        // add the columns to the popup menu
        this.addColumn("ID", this.idColumn, "sha", false);
        this.addColumn("Date", this.dateColumn, "date", true);
        if (overlapColumn != null) {
            this.addColumn("Overlap", overlapColumn, "overlap", true);
        }

        // restore 'Author' column data from settings
        this.authorDisplay = AuthorDisplay.fromConfig(this.settings.getString("log.git.authorDisplay", this.authorDisplay.configValue), this.authorDisplay);
        return result;
    }

    @NotNull
    AuthorDisplay getAuthorDisplay() { AuthorDisplay $result = authorDisplay; return $result; }

    void setAuthorDisplay(@NotNull AuthorDisplay authorDisplay) {
        this.authorDisplay = authorDisplay;
        this.settings.setString("log.git.authorDisplay", authorDisplay.configValue);
        // Hides the author part of the person column when the display is none; refresh then
        // redraws the attached view.
        this.graphColumn.setAuthorVisible(authorDisplay != AuthorDisplay.none);
        this.refresh();
    }

    protected final void addColumn(String text, LogColumn column, String key, boolean visible) {
        // add the columns to the popup menu
        final String valueKey = this.idPrefix + ".columns." + key;
        this.columns.add(new ColumnEntry(column, valueKey, visible,
                                            new ColumnMenuItem(text, column, this.settings, valueKey, this))
                        );
    }

    public void attach(RepositoryContext view, LogModel model) {
        // These checks require that attach is called only once per instance.
        Check.isTrue(this.view == null);
        Check.isTrue(this.model == null);

        this.view = view;
        this.model = model;

        // The saved style and only-if-changed flag are loaded here, so reads made before attach
        // see the constructor defaults.
        this.authorStyle = AuthorStyle.fromConfig(this.settings.getString(this.styleKey, this.authorStyle.configValue), this.authorStyle);
        this.onlyIfChanged = this.settings.getBoolean(this.onlyIfChangedKey, false);

        // Any change reported for the view's control triggers a redraw.
        this.eventBus.addListener(view.getControl(),
                        () -> this.refresh()
                       );
    }

    public void refresh() {
        // Throws NullPointerException if called before attach, because view starts as null.
        this.view.redraw();
    }

    public AuthorStyle getAuthorStyle() {
        return this.authorStyle;
    }

    public void setAuthorStyle(AuthorStyle style) {
        this.authorStyle = style;
        this.settings.setString(this.styleKey, style.configValue);
        this.refresh();
    }

    public boolean isOnlyIfChanged() {
        return this.onlyIfChanged;
    }

    public void setOnlyIfChanged(boolean onlyIfChanged) {
        this.onlyIfChanged = onlyIfChanged;
        this.settings.setBoolean(this.onlyIfChangedKey, onlyIfChanged);
        this.refresh();
    }

    @Nullable
    final CommandArgs selectDisplayedUser(CommitView node) {
        final CommandArgs user;
        // The none display also selects the author.
        if (this.authorDisplay == AuthorDisplay.author || this.authorDisplay == AuthorDisplay.none) {
            user = node.getAuthor();
            // With combineDates on and both people present, the result mixes the author's name and
            // email with the committer's date and time zone offset.
            if (combineDates && user != null) {
                final CommandArgs committer = node.getCommitter();
                if (committer != null) {
                    // the author's name and email with the committer's date
                    return new CommandArgs(user.getName(), user.getEmail(), committer.getDate(), committer.getTimeZoneOffset());
                }
            }
        } else if (this.authorDisplay == AuthorDisplay.committer) {
            user = node.getCommitter();
        } else {
            // Reached only for a display value other than the three handled above.
            throw new BootstrapException();
        }
        // May be null when the chosen person is missing from the commit.
        return user;
    }

    /**
     * Adds an Author line, then a Committer line only when the names differ; with equal names it
     * adds a Committed at line only when the formatted times differ.
     */
    private void appendTooltip(CommitView node, DataWriter tooltipBuilder, DateFormat format) {
        CommandArgs author = node.getAuthor();
        if (author != null) {
            tooltipBuilder.append("Author: ");
            appendPerson(tooltipBuilder, author, format);
        }

        CommandArgs committer = node.getCommitter();
        if (committer != null) {
            if (namesDiffer(author, committer)) {
                tooltipBuilder.appendLineBreaks(1);
                tooltipBuilder.append("Committer: ");
                appendPerson(tooltipBuilder, committer, format);
            } else if (author != null) {
                final String authorTime = format.format(author.getDate());
                final String committerTime = format.format(committer.getDate());
                // Times are compared after formatting, so differences finer than the format shows
                // are ignored: with a minute format, 10:00:05 and 10:00:40 both render as 10:00
                // and no line is added.
                if (!authorTime.equals(committerTime)) {
                    tooltipBuilder.appendLineBreaks(1);
                    tooltipBuilder.append("Committed at: ");
                    tooltipBuilder.append(committerTime);
                }
            }
        }
    }

    private void appendPerson(DataWriter sb, CommandArgs author, DateFormat format) {
        // Writes the name in bold with the email in angle brackets after it, a bare email in bold,
        // or "<unknown>" when both are missing; the date is appended in every case.
        final String name = author.getName();
        final String email = author.getEmail();
        if (name != null) {
            sb.appendBold(name);
        }
        if (email != null) {
            if (name != null) {
                sb.append(" <");
                sb.append(email);
                sb.append(">");
            } else {
                sb.appendBold(email);
            }
        } else if (name == null) {
            sb.append("<unknown>");
        }
        final Date date = author.getDate();
        sb.append(" at ");
        sb.append(format.format(date));
    }

    private static boolean namesDiffer(@Nullable CommandArgs author, @Nullable CommandArgs committer) {
        // Null-safe: two missing names count as equal, while a missing name against a present one
        // counts as different; the comparison is case-sensitive.
        return !Objects.equals(author != null ? author.getName() : null, committer != null ? committer.getName() : null);
    }
}
