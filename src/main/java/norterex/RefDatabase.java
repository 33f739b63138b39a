/*
 * Reads git refs stored as files. readRecords merges packed-refs from the common directory with
 * loose ref files, and loose entries override packed ones; resolve follows symbolic refs up to
 * five levels. readAll resolves every record, compares the result with the previous call's list to
 * tell the listener whether anything changed, and adds the repository format version from the
 * common config. findRef tries a name against git's search rules in order, forEach filters raw
 * records, and readReflog reads a ref's log newest first. Every file lookup goes through baseDir,
 * which puts each name in the admin or the common directory.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The refs of a repository in the "files" format: loose ref files, "packed-refs" and reflogs. Refs of a
 * linked worktree (HEAD, pseudo refs, refs/bisect, refs/worktree) live in its admin directory, the others
 * in the common directory.
 */
public final class RefDatabase {
    /**
     * Bounds symbolic chains so that a loop of refs ends: resolve throws past this depth, while
     * readReflog just stops following.
     */
    private static final int MAX_SYMBOLIC_DEPTH = 5;
    /**
     * Tried in this order by findRef, so a tag shadows a branch with the same short name; for
     * example, "main" tries "main", "refs/main", "refs/tags/main", then "refs/heads/main".
     */
    private static final String[] SEARCH_RULES = {"%s", "refs/%s", "refs/tags/%s", "refs/heads/%s", "refs/remotes/%s", "refs/remotes/%s/HEAD"};

    /** Called after reading all refs, telling whether they changed since the last time. */
    @FunctionalInterface
    public interface Listener {
        boolean refsChanged(@NotNull Path adminDir, boolean changed, @NotNull CommitLabels labels);
    }

    @NotNull private final String format;
    @NotNull private final Path adminDir;
    @NotNull private final Path commonDir;
    @NotNull private final Listener listener;
    @NotNull private final CommitLabels labels;
    /**
     * The refs of the previous readAll; it is null before the first call and after close, which
     * makes the next readAll report a change.
     */
    @Nullable private List<Ref> lastRefs;

    private RefDatabase(@NotNull String format, @NotNull Path adminDir, @NotNull Listener listener, @NotNull CommitLabels labels) {
        this.format = format;
        this.adminDir = adminDir;
        // When this equals adminDir, readRecords scans the loose refs only once.
        this.commonDir = RepositoryLayout.readCommonDir(adminDir);
        this.listener = listener;
        this.labels = labels;
    }

    @NotNull
    @SneakyThrows(StorageException.class)
    public static RefDatabase open(@NotNull String format, @NotNull Path adminDir, @NotNull Listener listener, @NotNull CommitLabels labels) {
        // Only "files" gets past this check, so isRefTable returns false on every instance.
        if (!format.equals("files")) {
            throw new StorageException("Unsupported ref storage format \"" + format + "\"");
        }
        return new RefDatabase(format, adminDir, listener, labels);
    }

    public boolean isRefTable() {
        return format.equals("reftable");
    }

    /** All refs below "refs/", sorted by name, with the repository format version. */
    @NotNull
    public RefDatabaseState readAll() throws StorageException {
        Map<String, RefRecord> records = readRecords();
        List<Ref> refs = new ArrayList<>();
        for (String name : records.keySet()) {
            // Passing the map resolves symbolic targets from the same snapshot; a chain that ends
            // at a missing ref yields null and is left out of the list.
            Ref ref = resolve(name, records);
            if (ref != null) {
                refs.add(ref);
            }
        }
        // Changes are judged by name and object id, position by position; both lists come from the
        // sorted record map, so their orders match.
        boolean changed = lastRefs == null || !sameRefs(lastRefs, refs);
        lastRefs = refs;
        // The listener is called before the format version is read, so it is told even when
        // reading the config then fails.
        listener.refsChanged(adminDir, changed, labels);
        Integer version;
        try {
            // Null when the value is not a number; a missing value counts as 0.
            version = readFormatVersion();
        } catch (AiConfigException e) {
            throw new StorageException(e);
        }
        return new RefDatabaseState(Collections.unmodifiableList(refs), version);
    }

    /** The ref found for the name by git's rules ("main" finds "refs/heads/main"), resolved; null if none. */
    @Nullable
    @SneakyThrows(StorageException.class)
    public Ref findRef(@NotNull String name) {
        for (String rule : SEARCH_RULES) {
            String candidate = String.format(rule, name);
            // The first rule whose record exists wins even if its symbolic chain is broken;
            // findRef then returns null without trying the later rules.
            RefRecord record = readRecord(candidate);
            if (record != null) {
                return resolve(candidate, null);
            }
        }
        return null;
    }

    /** Passes the records of all refs starting with the prefix; symbolic ones only if asked for. */
    public void forEach(@NotNull String prefix, boolean includeSymbolic, @NotNull Consumer<RefRecord> consumer) throws StorageException {
        for (RefRecord record : readRecords().values()) {
            // Names are raw and unresolved; an empty prefix passes every ref below "refs/".
            if (record.getName().startsWith(prefix) && (includeSymbolic || !record.isSymbolic())) {
                consumer.accept(record);
            }
        }
    }

    /** The target of a symbolic ref (also of an unborn one), or null if the ref is no symbolic ref. */
    @Nullable
    public BranchRef2 readSymbolicTarget(@NotNull String name) throws StorageException {
        RefRecord record = readRecord(name);
        // The target is not checked to exist, so an unborn branch still yields its name.
        return record != null && record.isSymbolic() ? BranchRef2.of(record.getTargetName()) : null;
    }

    /**
     * The reflog of the ref, newest entry first, with warnings about lines that could not be read; null if
     * the ref has no reflog.
     */
    @Nullable
    @SneakyThrows(StorageException.class)
    public ChangeBatch<List<ReflogEntry>, List<String>> readReflog(@NotNull String name, boolean followSymbolic) {
        String logName = name;
        if (followSymbolic) {
            // Follows at most five links and then stops without an error; the log read is the one
            // of the last name reached.
            for (int depth = 0; depth < MAX_SYMBOLIC_DEPTH; depth++) {
                RefRecord record = readRecord(logName);
                if (record == null || !record.isSymbolic()) {
                    break;
                }
                logName = record.getTargetName();
            }
        }
        // A reflog sits under "logs/" in the same directory as its ref, so HEAD's log is read from
        // the admin directory and a branch's log from the common one.
        Path file = baseDir(logName).resolve("logs").resolve(logName);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        List<ReflogEntry> entries = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new StorageException(e);
        }
        for (String line : lines) {
            if (line.isEmpty()) {
                continue;
            }
            // Lines that ReflogEntry.parse rejects become warnings instead of failing the whole
            // read.
            ReflogEntry entry = ReflogEntry.parse(line, labels);
            if (entry != null) {
                entries.add(entry);
            } else {
                warnings.add("Invalid reflog line in " + file + ": " + line);
            }
        }
        // Git appends each new entry at the end of the file, so reversing the list puts the newest
        // entry first.
        Collections.reverse(entries);
        return new ChangeBatch<>(entries, warnings);
    }

    public void close() {
        // Forgetting the last refs makes the next readAll report a change.
        lastRefs = null;
    }

    @Nullable
    private Integer readFormatVersion() throws AiConfigException {
        // The config is read from the common directory, which all worktrees share.
        Repository config = Repository.create(commonDir.resolve("config"), FileSystemAccess.create(null, null));
        config.read();
        String value = config.getString("core", null, "repositoryformatversion");
        try {
            // Surrounding whitespace is trimmed, so " 1 " gives 1.
            return value != null ? Integer.valueOf(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Follows a ref to the end of its symbolic chain; null if the chain ends at a missing ref. */
    @Nullable
    private Ref resolve(@NotNull String name, @Nullable Map<String, RefRecord> records) throws StorageException {
        RefRecord record = records != null ? records.get(name) : readRecord(name);
        if (record == null) {
            return null;
        }
        if (!record.isSymbolic()) {
            // A direct ref has no target, so its getTarget returns the ref itself.
            return new Ref(name, record.getObjectId(), null);
        }
        RefRecord current = record;
        // For example, HEAD -> refs/heads/main -> id stops after one step; a chain that is still
        // symbolic after five steps is rejected below.
        for (int depth = 0; depth < MAX_SYMBOLIC_DEPTH && current.isSymbolic(); depth++) {
            String targetName = current.getTargetName();
            // Targets that are missing from the map, such as names outside "refs/", are read from
            // disk.
            current = records != null && records.containsKey(targetName) ? records.get(targetName) : readRecord(targetName);
            if (current == null) {
                return null;
            }
        }
        if (current.isSymbolic()) {
            throw new StorageException("Symbolic ref " + name + " is nested too deeply");
        }
        // Keeps the name that was asked for and the final id, plus a target Ref named after the
        // last link; the intermediate links are not kept.
        return new Ref(name, current.getObjectId(), new Ref(current.getName(), current.getObjectId(), null));
    }

    /** The record of one ref: its loose file, else its packed-refs line. */
    @Nullable
    private RefRecord readRecord(@NotNull String name) throws StorageException {
        Path file = baseDir(name).resolve(name);
        if (Files.isRegularFile(file)) {
            return parseLoose(name, RepositoryLayout.readFile(file, true));
        }
        // Only names below "refs/" are looked up in packed-refs, so HEAD and pseudo refs must be
        // loose files; packed-refs is read again on each call.
        return name.startsWith("refs/") ? readPackedRefs().get(name) : null;
    }

    /** All refs below "refs/", loose ones over packed ones. */
    @NotNull
    private Map<String, RefRecord> readRecords() throws StorageException {
        // Starts from the packed records, and loose files then overwrite entries of the same name;
        // the TreeMap keeps the names sorted for readAll.
        Map<String, RefRecord> records = new TreeMap<>(readPackedRefs());
        scanLoose(commonDir, records);
        if (!adminDir.equals(commonDir)) {
            scanLoose(adminDir, records);
        }
        return records;
    }

    private void scanLoose(@NotNull Path base, @NotNull Map<String, RefRecord> records) throws StorageException {
        Path refsDir = base.resolve("refs");
        if (!Files.isDirectory(refsDir)) {
            return;
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(refsDir)) {
            files = walk.filter(Files::isRegularFile).toList();
        } catch (IOException e) {
            throw new StorageException(e);
        }
        for (Path file : files) {
            // The name is taken relative to base, so it starts with "refs/"; backslash separators
            // are turned into slashes.
            String name = base.relativize(file).toString().replace('\\', '/');
            // Lock files are skipped, as are files in the wrong directory for their name, for
            // example refs/heads/x under the admin directory or refs/bisect/x under the common
            // one.
            if (name.endsWith(".lock") || !baseDir(name).equals(base)) {
                continue;
            }
            RefRecord record = parseLoose(name, RepositoryLayout.readFile(file, true));
            // Unparsable content drops that ref instead of failing the scan.
            if (record != null) {
                records.put(name, record);
            }
        }
    }

    @Nullable
    private RefRecord parseLoose(@NotNull String name, @NotNull String content) {
        if (content.startsWith("ref:")) {
            // The text after "ref:" is the target name; for example, "ref: refs/heads/main"
            // targets refs/heads/main.
            return new RefRecord(name, null, content.substring(4).trim());
        }
        try {
            return new RefRecord(name, labels.parseId(content), null);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @NotNull
    private Map<String, RefRecord> readPackedRefs() throws StorageException {
        Path file = commonDir.resolve("packed-refs");
        Map<String, RefRecord> records = new TreeMap<>();
        if (!Files.isRegularFile(file)) {
            return records;
        }
        for (String line : RepositoryLayout.readFile(file, false).split("\n")) {
            // Comment lines and "^" peel lines are skipped, so a packed annotated tag keeps the id
            // given on its own line.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("^")) {
                continue;
            }
            int space = line.indexOf(' ');
            if (space < 0) {
                // Unlike a loose ref, a malformed packed line fails the whole read.
                throw new StorageException("Invalid line in " + file + ": " + line);
            }
            String name = line.substring(space + 1).trim();
            try {
                records.put(name, new RefRecord(name, labels.parseId(line.substring(0, space)), null));
            } catch (IllegalArgumentException e) {
                throw new StorageException("Invalid line in " + file + ": " + line);
            }
        }
        return records;
    }

    /** The directory holding the ref: per-worktree refs are in the admin directory. */
    @NotNull
    private Path baseDir(@NotNull String name) {
        // Everything outside "refs/", such as HEAD, belongs to the worktree, as do the three
        // per-worktree prefixes.
        boolean shared = name.startsWith("refs/") && !name.startsWith("refs/bisect/") && !name.startsWith("refs/worktree/")
                         && !name.startsWith("refs/rewritten/");
        return shared ? commonDir : adminDir;
    }

    private static boolean sameRefs(@NotNull List<Ref> a, @NotNull List<Ref> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            // Objects.equals treats two null ids as equal instead of throwing.
            if (!a.get(i).getName().equals(b.get(i).getName()) || !java.util.Objects.equals(a.get(i).getObjectId(), b.get(i).getObjectId())) {
                return false;
            }
        }
        return true;
    }
}
