/*
 * Decides whether a log commit passes a text filter: accepts tries the switched-on fields in the
 * order of fields until one matches the predicate, then flips the outcome when negated.
 * getPartition and getServerFilter describe the same filter by its text, fields, options and
 * negation, and no per-repository cache is made.
 */
package norterex;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The text filter of the log: a commit matches when the pattern matches one of the switched-on
 * fields (author, committer, message, ref, id, changed file names, changed file content); a
 * negated filter keeps the commits that do not match.
 */
final class LogTextFilter implements TreeStateProvider {
    @NotNull
    final LogFilterModel owner;
    @NotNull
    final String text;
    @NotNull
    final Predicate predicate;
    @NotNull
    final List fields;
    @NotNull
    final Map options;
    final boolean invalidated;
    final boolean negated;

    LogTextFilter(@NotNull LogFilterModel owner, @NotNull String text, @NotNull Predicate predicate, @NotNull List fields, @NotNull Map options,
                  boolean invalidated, boolean negated) {
        this.owner = owner;
        this.text = text;
        this.predicate = predicate;
        // List.copyOf and Map.copyOf take unmodifiable copies, so later changes to the caller's
        // list or map don't reach the filter; either throws NullPointerException on a null
        // element, key or value.
        this.fields = List.copyOf(fields);
        this.options = Map.copyOf(options);
        this.invalidated = invalidated;
        this.negated = negated;
    }

    @NotNull
    @Override
    public FilteredPartition getPartition() {
        // The owner, predicate and invalidated flag are left out of the partition's list.
        return new FilteredPartition(List.of(text, fields, options, negated));
    }

    @Nullable
    @Override
    public FilterCache createCache(@NotNull Repository6 repository) {
        return null;
    }

    @NotNull
    @Override
    public LogOptions getServerFilter() {
        // Negation travels as a leading "!" on the text: a negated filter on "fix" sends "!fix".
        return new LogOptions("Filter", true, options, (negated ? "!" : "") + text, false, true);
    }

    @NotNull
    @Override
    public FilterChain createChain(@NotNull NodeCopier copier, @NotNull NodeAcceptor acceptor, @NotNull NodeConsumer consumer) {
        return new FilteredChain(copier, acceptor, consumer);
    }

    @Override
    public boolean accepts(@NotNull GraphNode node, @NotNull GroupMap stashes, @NotNull Repository6 repository, @NotNull CancelToken cancel)
        throws RepositoryException {
        CommitEntry entry = (CommitEntry) node;
        boolean matched = false;
        for (Object field : fields) {
            // A field counts only when its option maps to Boolean.TRUE, so a missing or false
            // option skips it; once one field matched, the remaining fields are skipped, and the
            // file name and content checks are not run for them.
            if (matched || !Boolean.TRUE.equals(options.get(field))) {
                continue;
            }
            matched = switch ((String) field) {
                case "author" -> matches(entry.getAuthorName()) || matches(entry.getAuthorEmail());
                case "committer" -> matches(entry.getCommitterName()) || matches(entry.getCommitterEmail());
                case "message" -> matches(entry.getMessage());
                case "ref" -> GraphLogFilter.anyRefMatches(refsOf(entry), predicate);
                // A commit with no id never matches on id.
                case "id" -> entry.getCommitId() != null && matches(entry.getCommitId().toHexString());
                case "file" -> GraphLogFilter.matchesFileName(entry, repository, predicate, null, cancel);
                case "content" -> GraphLogFilter.matchesFileContent(entry, repository, predicate, null, cancel);
                // An unknown field name matches nothing.
                default -> false;
            };
        }
        // The result is matched XOR negated: with negated set, a commit no field matched (false)
        // is kept (true), and a matched one is dropped.
        return matched != negated;
    }

    private boolean matches(@Nullable String value) {
        return value != null && predicate.test(value);
    }

    @NotNull
    private static Set<BranchRef2> refsOf(@NotNull CommitEntry entry) {
        Set<BranchRef2> refs = new HashSet<>();
        for (Object item : entry.getItems()) {
            refs.add((BranchRef2) item);
        }
        return refs;
    }
}
