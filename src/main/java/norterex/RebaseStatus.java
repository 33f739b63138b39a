package norterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RebaseStatus {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.core.rebase");

    /**
     * Read from the orig-head file of the active rebase directory.
     */
    private final CommitId origHead;

    /**
     * The new id on the last non-blank line of the rewritten file, canonicalized by the context,
     * or null when that file is absent or has no such line.
     */
    private final CommitId rewrittenHead;

    @Nullable
    private final CommitId ontoHead;

    /**
     * Set only by readInteractive, and only when findAmended confirms that the amend file names
     * the oldest rebased commit.
     */
    @Nullable
    private final CommitId amendedHead;

    /**
     * True only when readInteractive finds the norterex-edit-all marker file.
     */
    private final boolean editAll;

    @Nullable
    private final List<CommitId> todo;

    /**
     * Commits of the done list, less its last entry when that entry is an edit, pick or fixup;
     * that entry goes into lastDoneCommit instead.
     */
    @Nullable
    private final List<CommitId> done;

    @Nullable
    private final CommitId lastDoneCommit;

    private final boolean lastDoneEdited;

    /**
     * For apply rebases this is the number in the next file minus one. Merge and interactive
     * rebases, and unparseable next files, store Integer.MAX_VALUE; the error fallback stores 0.
     */
    private final int stepIndex;

    private final String headName;

    private final Commit2 originalCommit;

    private final boolean interactive;

    private final RebaseKind kind;

    private final String message;

    /**
     * The rebase directory that was read. It is null only in the error fallback built by read, and
     * isDirEmpty then reports true.
     */
    @Nullable
    private final Path dir;

    /**
     * Returns the trimmed file content, or null when the path is not a regular file. Read failures
     * are wrapped in RepositoryException.
     */
    @Nullable
    private static String readFileText(Path file) throws RepositoryException {
        String sha;
        if (!Files.isRegularFile(file)) {
            return null;
        }

        try {
            sha = Files.readString(file).trim();
        } catch (IOException e) {
            throw new RepositoryException(e);
        }

        return sha;
    }

    /**
     * Returns null when no supported rebase state is active, as decided by read.
     */
    @Nullable
    public static RebaseStatus fromRepository(@NotNull Repository6 repo) {
        return read(new RepoRebaseSource(repo));
    }

    /**
     * Creates empty marker files under rebase-merge of dir, which readInteractive checks later.
     * The rebase-merge directory must already exist, and a marker that is already there makes
     * Files.createFile fail, which surfaces as a RepositoryException.
     */
    public static void createMarkers(boolean split, boolean editAll, Path dir) throws RepositoryException {
        if (split) {
            createMarkerFile(dir, "rebase-merge/norterex-split");
        }
        if (editAll) {
            createMarkerFile(dir, "rebase-merge/norterex-edit-all");
        }
    }

    /**
     * Try-with-resources accepts a null resource, so a null dir skips the listing. The result is
     * true when dir is null, when the listing is empty, or when listing throws.
     */
    public static boolean isDirEmpty(@NotNull RebaseStatus r) {
        try (var s = r.dir == null ? null : Files.list(r.dir)) {
            return s == null || s.toList().isEmpty();
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Returns null for any rebase state other than the three handled. A RepositoryException from
     * any reader is logged and replaced by a placeholder of kind unknown, so callers get no
     * exception here.
     */
    @Nullable
    static RebaseStatus read(@NotNull RebaseContext ctx) {
        try {
            final RebaseStateType type = ctx.getRebaseState();
            if (type == RebaseStateType.REBASING_REBASING) {
                return readApply(ctx);
            } else if (type == RebaseStateType.REBASING_MERGE) {
                return readMerge(ctx);
            } else if (type == RebaseStateType.REBASING_INTERACTIVE) {
                return readInteractive(ctx);
            } else {
                return null;
            }
        } catch (RepositoryException e) {
            LOG.error(e.getMessage());

            return new RebaseStatus(
                    null,
                    null,
                    null,
                    null,
                    false,
                    null,
                    null,
                    null,
                    false,
                    0,
                    null,
                    null,
                    true,
                    RebaseKind.unknown,
                    null,
                    null
            );
        }
    }

    /**
     * Arguments are stored as given. The lists are kept by reference, and only the getters wrap
     * them read-only.
     */
    private RebaseStatus(@Nullable CommitId origHead,
                         @Nullable CommitId rewrittenHead,
                         @Nullable CommitId ontoHead,
                         @Nullable CommitId amendedHead,
                         boolean editAll,
                         @Nullable List<CommitId> todo,
                         @Nullable List<CommitId> done,
                         @Nullable CommitId lastDoneCommit,
                         boolean lastDoneEdited,
                         int stepIndex,
                         @Nullable String headName,
                         @Nullable Commit2 originalCommit,
                         boolean interactive,
                         @NotNull RebaseKind kind,
                         @Nullable String message,
                         @Nullable Path dir) {
        this.origHead = origHead;
        this.rewrittenHead = rewrittenHead;
        this.ontoHead = ontoHead;
        this.amendedHead = amendedHead;
        this.editAll = editAll;
        this.todo = todo;
        this.done = done;
        this.lastDoneCommit = lastDoneCommit;
        this.lastDoneEdited = lastDoneEdited;
        this.stepIndex = stepIndex;
        this.headName = headName;
        this.originalCommit = originalCommit;
        this.interactive = interactive;
        this.kind = kind;
        this.message = message;
        this.dir = dir;
    }

    @Nullable
    public CommitId getOrigHead() {
        return origHead;
    }

    @Nullable
    public CommitId getRewrittenHead() {
        return rewrittenHead;
    }

    @Nullable
    public CommitId getOntoHead() {
        return ontoHead;
    }

    @Nullable
    public CommitId getAmendedHead() {
        return amendedHead;
    }

    public boolean isEditAll() {
        return editAll;
    }

    @Nullable
    public String getHeadName() {
        return headName;
    }

    @Nullable
    public Commit2 getOriginalCommit() {
        return originalCommit;
    }

    public boolean isInteractive() {
        return interactive;
    }

    @NotNull
    public RebaseKind getKind() {
        return kind;
    }

    /**
     * Returns a read-only view of the stored list, not a copy, and keeps null as null.
     */
    @Nullable
    public List<CommitId> getTodo() {
        return todo != null ? Collections.unmodifiableList(todo) : null;
    }

    @Nullable
    public List<CommitId> getDone() {
        return done != null ? Collections.unmodifiableList(done) : null;
    }

    public boolean isLastDoneEdited() {
        return lastDoneEdited;
    }

    @Nullable
    public CommitId getLastDoneCommit() {
        return lastDoneCommit;
    }

    public int getStepIndex() {
        return stepIndex;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    /**
     * Resolves s against dir and wraps any failure, including an existing file, in a
     * RepositoryException naming the full path.
     */
    private static void createMarkerFile(Path dir, String s) throws RepositoryException {
        final Path file = dir.resolve(s);
        try {
            Files.createFile(file);
        } catch (Exception e) {
            throw new RepositoryException("Failed to create " + file, e);
        }
    }

    private static RebaseStatus readApply(@NotNull RebaseContext ctx) throws RepositoryException {
        final Path dir = ctx.getGitDir().resolve("rebase-apply");

        final CommitId origHead = ctx.readCommitId(dir.resolve("orig-head"));
        final CommitId originalCommit = ctx.readCommitId(dir.resolve("original-commit"));
        final CommitId onto = ctx.readCommitId(dir.resolve("onto"));
        final CommitId rewritten = readRewritten(dir.resolve("rewritten"), ctx);
        final String headName = readFileText(dir.resolve("head-name"));

        final Commit2 commit = originalCommit != null ? ctx.getCommit(originalCommit) : null;

        int index = 0;
        try {
            // The next file holds a one-based position. If it contains 3, the index is 2; if the
            // text does not parse as an integer, parseInt throws and the index becomes
            // Integer.MAX_VALUE.
            index = Integer.parseInt(Strings.nullToEmpty(readFileText(dir.resolve("next")))) - 1;
        } catch (NumberFormatException e) {
            index = Integer.MAX_VALUE;
        }

        final String message = readMessage(dir);

        return new RebaseStatus(
                origHead,
                rewritten,
                onto,
                null,
                false,
                null,
                null,
                null,
                false,
                index,
                headName,
                commit,
                false,
                RebaseKind.apply,
                message,
                dir
        );
    }

    private static RebaseStatus readMerge(@NotNull RebaseContext ctx) throws RepositoryException {
        final Path dir = ctx.getGitDir().resolve("rebase-merge");

        final CommitId origHead = ctx.readCommitId(dir.resolve("orig-head"));
        final CommitId originalCommit = ctx.readCommitId(dir.resolve("original-commit"));
        final CommitId onto = ctx.readCommitId(dir.resolve("onto"));
        final CommitId rewritten = readRewritten(dir.resolve("rewritten"), ctx);
        final String headName = readFileText(dir.resolve("head-name"));

        final Commit2 commit = originalCommit != null ? ctx.getCommit(originalCommit) : null;

        final String message = readMessage(dir);

        return new RebaseStatus(
                origHead,
                rewritten,
                onto,
                null,
                false,
                null,
                null,
                null,
                false,
                Integer.MAX_VALUE,
                headName,
                commit,
                false,
                RebaseKind.merge,
                message,
                dir
        );
    }

    private static RebaseStatus readInteractive(@NotNull RebaseContext ctx) throws RepositoryException {
        final Path dir = ctx.getGitDir().resolve("rebase-merge");

        final CommitId origHead = ctx.readCommitId(dir.resolve("orig-head"));
        CommitId originalCommit = ctx.readCommitId(dir.resolve("original-commit"));
        // When there is no original-commit file, the stopped-sha file supplies the commit the
        // rebase stopped at.
        if (originalCommit == null) {
            originalCommit = readStoppedSha(ctx);
        }
        final CommitId onto = ctx.readCommitId(dir.resolve("onto"));
        final CommitId amend = findAmended(origHead, onto, dir, ctx);
        var kind = RebaseKind.interactive;
        // An amended oldest commit makes the kind split when the norterex-split marker exists, and
        // modify otherwise. Without one it stays interactive.
        if (amend != null) {
            kind = Files.isRegularFile(dir.resolve("norterex-split"))
                    ? RebaseKind.split
                    : RebaseKind.modify;
        }

        final boolean editAll = Files.isRegularFile(dir.resolve("norterex-edit-all"));

        final List<TodoItem> items = readTodoList("git-rebase-todo", ctx);
        List<TodoItem> doneItems = null;
        CommitId lastDoneCommit = null;
        boolean lastDoneEdited = false;
        if (items != null) {
            try {
                doneItems = readTodoList("done", ctx);
            } catch (RepositoryException e) {
                LOG.warn(e.getMessage());
            }

            if (doneItems != null && doneItems.size() > 0) {
                final TodoItem last = doneItems.getLast();
                final boolean isEdited = last.action == TodoAction.edit;
                // Example: done = [pick A, edit B] leaves done = [A], with lastDoneCommit B and
                // lastDoneEdited true. A last entry of any other action stays in the list and
                // leaves lastDoneCommit null.
                if (isEdited || last.action == TodoAction.pick || last.action == TodoAction.fixup) {
                    doneItems.removeLast();
                    lastDoneCommit = last.commit;
                    lastDoneEdited = isEdited;
                }
            }
        }

        final CommitId rewritten = readRewritten(dir.resolve("rewritten"), ctx);
        final String headName = readFileText(dir.resolve("head-name"));

        final Commit2 commit = originalCommit != null ? ctx.getCommit(originalCommit) : null;

        final String message = readMessage(dir);

        return new RebaseStatus(
                origHead,
                rewritten,
                onto,
                amend,
                editAll,
                toCommits(items),
                toCommits(doneItems),
                lastDoneCommit,
                lastDoneEdited,
                Integer.MAX_VALUE,
                headName,
                commit,
                true,
                kind,
                message,
                dir
        );
    }

    /**
     * Maps each item to its commit id in order and keeps a null list as null.
     */
    @Nullable
    private static List<CommitId> toCommits(@Nullable List<TodoItem> items) {
        return items != null
                ? items.stream().map(i -> i.commit).collect(Collectors.toList())
                : null;
    }

    @Nullable
    private static String readMessage(Path dir) throws RepositoryException {
        return readFileText(dir.resolve("message"));
    }

    /**
     * Returns the commit named in the "amend" file if it is the oldest commit between onto and origHead
     * and the remaining commits match the todo list, otherwise null.
     */
    @Nullable
    private static CommitId findAmended(@Nullable CommitId origHead, @Nullable CommitId onto, @NotNull Path dir, @NotNull RebaseContext ctx) throws RepositoryException {
        // Without both endpoints the first-parent walk below has no start or stop.
        if (origHead == null || onto == null) {
            return null;
        }

        final CommitId amendFile = ctx.readCommitId(dir.resolve("amend"));
        if (amendFile == null) {
            return null;
        }

        // Walks first parents from origHead back to onto, collecting newest first. Reaching a root
        // commit before onto clears the list, so an unrelated onto yields null. If origHead equals
        // onto, the list stays empty.
        final List<CommitId> origList = new ArrayList<>();
        {
            CommitId c = origHead;
            for (; ; ) {
                if (Objects.equals(c, onto)) {
                    break;
                }
                Commit2 r = ctx.getCommit(c);
                final List<CommitId> parents = r.getParents();
                if (parents.isEmpty()) {
                    origList.clear();
                    break;
                }
                origList.add(c);
                c = parents.getFirst();
            }
        }
        if (origList.isEmpty()) {
            return null;
        }

        // The last element is the oldest commit just above onto. Example: onto O with
        // O←A←B←C=origHead gives [C, B, A]; A is removed here and must match the amend file.
        final CommitId orig = origList.removeLast();
        if (!Objects.equals(orig, amendFile)) {
            return null;
        }

        List<TodoItem> todos = readTodoList("git-rebase-todo", ctx);
        if (todos == null) {
            return null;
        }
        for (TodoItem todo : todos) {
            if (origList.isEmpty()) {
                return null;
            }
            final CommitId todoCommit = origList.removeLast();
            if (!todoCommit.equals(todo.commit)) {
                return null;
            }
        }

        return origList.isEmpty() ? orig : null;
    }

    @Nullable
    private static CommitId readRewritten(Path rewrittenFile, @NotNull RebaseContext ctx) throws RepositoryException {
        if (!Files.isRegularFile(rewrittenFile)) {
            return null;
        }

        try {
            CommitId lastNew = null;

            try (BufferedReader r = Files.newBufferedReader(rewrittenFile)) {
                String line = r.readLine();
                while (line != null) {
                    if (!line.trim().isEmpty()) {
                        final List<String> items = Strings.split(line, " ", false);
                        if (items.size() != 2) {
                            throw new IOException("Invalid " + "rewritten" + " file '" + FilePaths.getAbsolutePathString(rewrittenFile) + "'");
                        } else {
                            try {
                                lastNew = ctx.parseCommitId(items.get(1));
                            } catch (RepositoryException e) {
                                // A parse failure is rethrown with the file's absolute path in the
                                // message.
                                throw new RepositoryException(FilePaths.getAbsolutePathString(rewrittenFile) + " contains invalid SHA.");
                            }
                        }
                    }

                    line = r.readLine();
                }
            }

            return lastNew != null ? ctx.canonicalize(lastNew) : null;
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    @Nullable
    private static CommitId readStoppedSha(@NotNull RebaseContext ctx) throws RepositoryException {
        final Path file = ctx.getGitDir().resolve("rebase-merge").resolve("stopped-sha");
        if (!Files.isRegularFile(file)) {
            return null;
        }

        final String s = readFileText(file);
        if (s == null) {
            return null;
        }

        return ctx.parseCommitId(s);
    }

    @Nullable
    private static List<TodoItem> readTodoList(String name, @NotNull RebaseContext ctx) throws RepositoryException {
        final Path file = ctx.getGitDir().resolve("rebase-merge").resolve(name);
        if (!Files.isRegularFile(file)) {
            return null;
        }

        String commentChar = ctx.getConfig().getString("core", null, "commentChar");
        if (commentChar == null) {
            commentChar = "#";
        }

        final CommitLabels labels = ctx.getCommitLabels();
        try {
            final List<TodoItem> result = new ArrayList<>();

            final String error = new TodoListParser(commentChar, labels, ctx, result).parse(file);
            if (error != null) {
                LOG.debug("'" + name + "'-list not processed (it's probably a --rebase-merge list). Error: \"" + error + "\"");
                return null;
            }

            return result;
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }
}
