package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The log graph's row of the working tree and index, linked above HEAD: the changed, staged and untracked files git status
 * reports. It is the entry without a commit key that the graph and its table treat as the working tree's row.
 */
final class WorkingTreeNode extends CommitEntry implements WorkingTreeCommit {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.log.graph");

    @NotNull
    private final List<WorkingTreeFile> files;

    private WorkingTreeNode(@NotNull List<WorkingTreeFile> files) {
        super(null, 0, new CommitMetadata("Working Tree", MetadataKind.NONE), false, NodeKind.unknown, null, false, false);
        this.files = files;
    }

    /**
     * The log's HEAD-info provider that reads the work tree at each graph build (in the background) and hands
     * ModelBuilderEnv.prepare the provider that puts the row above HEAD: while {@code temporary} says so, or while the
     * work tree has changes (WorkingTreeMode ondemand).
     */
    static final class Reader implements LogUpdater {
        @NotNull
        private final Path path;
        @NotNull
        private final ClientEnvironmentFactory environments;
        @NotNull
        private final BooleanSupplier temporary;

        Reader(@NotNull Path path, @NotNull ClientEnvironmentFactory environments, @NotNull BooleanSupplier temporary) {
            this.path = path;
            this.environments = environments;
            this.temporary = temporary;
        }

        @NotNull
        WorkingTreeProvider read() {
            try (Repository7 environment = environments.createClientEnvironment(
                    ConversationRef.rootFor(path, FileSystemAccess.create(null, null), OpenMode2.DEFAULT))) {
                final List<WorkingTreeFile> files = environment.getWorkTreeStatus().readFiles(false);
                final String head = environment.run(CommandOutput.NULL, CancelToken.NONE, "rev-parse", "HEAD").strip();
                // laid out again when the mode changes (WorkingTreeModeConfig.apply), so the mode is read at each layout
                return (nodes, headCommitInfoProvider) -> {
                    for (CommitEntry node : nodes) {
                        if (node.getOwnKey() != null && head.equals(node.getOwnKey().toHexString())) {
                            // HEAD's nodes are kept between layouts: the row of the last layout leaves it first
                            for (CommitEntry child : List.copyOf(node.getChildren())) {
                                if (child instanceof WorkingTreeNode) {
                                    child.removeParent(node);
                                }
                            }
                            if (files.isEmpty() && !temporary.getAsBoolean()) {
                                return null;
                            }
                            final WorkingTreeNode row = new WorkingTreeNode(files);
                            row.addPendingChild(node);
                            row.addParent(node);
                            nodes.add(0, row);
                            return row;
                        }
                    }
                    return null;
                };
            } catch (RepositoryException e) {
                LOG.debug("Could not read the working tree of " + path + ": " + e.getMessage());
                return WorkingTreeProvider.NONE;
            }
        }
    }

    @NotNull
    @Override
    public Collection<? extends HunkEntry> getChanges() {
        final List<HunkEntry> changes = new ArrayList<>();
        for (WorkingTreeFile file : files) {
            changes.add(new HunkEntry() {
                public HunkKind getKind() { return null; }
                public RelativePath getPath() { return file.getPath(); }
                public RelativePath getTargetPath() { return file.getPath(); }
                public ConflictInfo getConflict() { return null; }
                public LineSide getSide() { return null; }
                public LineSide getIndexSide() { return null; }
            });
        }
        return changes;
    }

    @NotNull
    @Override
    public Object getId() {
        return this;
    }

    @Override
    public int getModifiedCount() {
        return (int) files.stream().filter(file -> file.isUnstaged()).count();
    }

    @Override
    public int getStagedCount() {
        return (int) files.stream().filter(file -> file.isStaged()).count();
    }

    @Override
    public int getUntrackedCount() {
        return (int) files.stream().filter(WorkingTreeFile::isUntracked).count();
    }

    @Nullable
    @Override
    public RebaseStateType getMergeState() {
        return null;
    }
}
