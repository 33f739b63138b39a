package norterex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The notes of the annotations' notes refs, read once per background run: by commit, by the "diff-hash" attribute
 * the annotator writes, and by the commits' tree change, so that a commit whose change was annotated before (a rebased
 * or cherry-picked one) gets that note again without asking the LLM.
 */
final class NoteCache {
    // notes ref -> commit -> note
    private final Map<RelativePath, Map<CommitId, CachedNote>> notes = new HashMap<>();

    /** Reads the notes of the given annotations' notes refs. */
    synchronized void load(@NotNull List<AnnotationConfig> configs, @NotNull Repository7 repository) throws RepositoryException {
        notes.clear();
        CommitLabels ids = repository.getConfig().getRepository().getRefParser();
        for (AnnotationConfig config : configs) {
            RelativePath ref = config.getNotesRef();
            if (ref == null || notes.containsKey(ref)) {
                continue;
            }
            Map<CommitId, String> texts = new LinkedHashMap<>();
            for (String commit : NoteIndex.list(ref, repository).keySet()) {
                String text = repository.getWorkflowLog().read(ref, ids.parseId(commit));
                if (text != null) {
                    texts.put(ids.parseId(commit), text);
                }
            }
            Map<CommitId, String> keys = texts.isEmpty() ? Map.of() : essentials(new ArrayList<>(texts.keySet()), repository);
            Map<CommitId, CachedNote> byCommit = new LinkedHashMap<>();
            texts.forEach((commit, text) -> byCommit.put(commit, new CachedNote(text, keys.get(commit))));
            notes.put(ref, byCommit);
        }
    }

    @Nullable
    synchronized CachedNote find(@NotNull AnnotationConfig config, @NotNull CommitId commit) {
        return notes.getOrDefault(config.getNotesRef(), Map.of()).get(commit);
    }

    /** A note of another commit with the same tree change. */
    @Nullable
    synchronized CachedNote findSimilar(@NotNull AnnotationConfig config, @NotNull String essentialsHash) {
        return notes.getOrDefault(config.getNotesRef(), Map.of()).values().stream()
                .filter(note -> essentialsHash.equals(note.essentialsHash)).findFirst().orElse(null);
    }

    /** A note written for the same diff. */
    @Nullable
    synchronized CachedNote findByHash(@NotNull AnnotationConfig config, @NotNull String diffHash) {
        return notes.getOrDefault(config.getNotesRef(), Map.of()).values().stream()
                .filter(note -> diffHash.equals(WorkflowAttributes.parse(note.getNote()).get("diff-hash"))).findFirst().orElse(null);
    }

    /** The hash of the commit's tree change against its first parent (paths, modes and blob ids). */
    @NotNull
    static String keyFor(@NotNull CommitId commit, @NotNull Repository7 repository, @NotNull AnnotationConfig config) throws RepositoryException {
        return essentials(List.of(commit), repository).getOrDefault(commit, "");
    }

    @NotNull
    private static Map<CommitId, String> essentials(@NotNull List<CommitId> commits, @NotNull Repository7 repository) throws RepositoryException {
        List<String> args = new ArrayList<>(List.of("log", "--no-walk=unsorted", "--diff-merges=first-parent", "--raw", "--no-abbrev", "--format=%x00%H"));
        commits.forEach(commit -> args.add(commit.toHexString()));
        String out = repository.run(CommandOutput.NULL, CancelToken.NONE, args.toArray(String[]::new));
        CommitLabels ids = repository.getConfig().getRepository().getRefParser();
        Map<CommitId, String> keys = new HashMap<>();
        for (String chunk : out.split("\0")) {
            String text = chunk.strip();
            if (!text.isEmpty()) {
                int end = text.indexOf('\n');
                keys.put(ids.parseId(end < 0 ? text : text.substring(0, end)), sha256(end < 0 ? "" : text.substring(end + 1).strip()));
            }
        }
        return keys;
    }

    @NotNull
    private static String sha256(@NotNull String text) {
        try {
            return Strings.toHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)), false);
        } catch (NoSuchAlgorithmException e) {
            throw new BootstrapException(e);
        }
    }
}
