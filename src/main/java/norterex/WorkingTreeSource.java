/*
 * Adapts one ChangeEntry into a ChangeSource, choosing what to load, list or apply from the
 * entry's revision and stage state. A CommitRevision entry is compared against its base commit or
 * rename source. A WORKING entry is compared either on the working-tree side, when
 * StageState.isWorkingTree holds, or as staged content against HEAD. The optional
 * WorkingTreeCommit selection supplies the id and change list used for working-tree specs and hunk
 * lists. RepositoryException from loading is rethrown as IOException, and combinations that are
 * not handled throw BootstrapException.
 */
package norterex;

import java.io.IOException;
import java.text.DateFormat;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class WorkingTreeSource
implements ChangeSource {
    private final ChangeEntry source;
    private final ObjectReader repo;
    private final DateFormat dateFormat;
    /**
     * Null when no working-tree commit is selected; WORKING entries then fall back to the
     * interface's default empty state and to an empty hunk list.
     */
    @Nullable
    private final WorkingTreeCommit selection;

    public WorkingTreeSource(ChangeEntry hunk, ObjectReader objectReader, DateFormat fmt, @Nullable WorkingTreeCommit wtCommit) {
        this.source = hunk;
        this.repo = objectReader;
        this.dateFormat = fmt;
        this.selection = wtCommit;
    }

    @Override
    public ObjectReader getFileSystem() {
        return this.repo;
    }

    @Override
    public RelativePath getPath() {
        return this.source.getPath();
    }

    @Override
    public Object getState() {
        // A new key is built on each call from the entry's fields, so sources over matching
        // entries give equal state; getOwner returns the same kind of key.
        return new ViewKey(this.source.getReader(), this.source.getPath(), this.source.getId(), this.source.getRevision(), this.source.getBaseRevision(), this.source.getStageState());
    }

    @Override
    public Object getOwner() {
        return this.getState();
    }

    @Override
    @NotNull
    public ChangeSpec createEmptyState() {
        // Commit entries yield a COMMITS spec running from the base commit id, or null when there
        // is no base, to the entry's commit id.
        if (this.source.getRevision() instanceof CommitRevision commitRevision) {
            CommitRevision baseRevision = this.source.getBaseRevision();
            return new ChangeSpec(this.getFileSystem().getPath(), ComparisonSource.COMMITS, baseRevision != null ? baseRevision.getCommitId() : null, commitRevision.getCommitId(), null);
        }
        // A WORKING entry with no base and a selection compares against WORKING_TREE when its
        // stage state counts as working tree and against INDEX otherwise, identified by the
        // selection id; all other entries use the default.
        if (this.source.getRevision() == Revision.WORKING && this.source.getBaseRevision() == null && this.selection != null) {
            StageState stageState = this.source.getStageState();
            ComparisonSource comparisonSource = StageState.isWorkingTree(stageState) ? ComparisonSource.WORKING_TREE : ComparisonSource.INDEX;
            return new ChangeSpec(this.getFileSystem().getPath(), comparisonSource, null, null, this.selection.getId());
        }
        return ChangeSource.super.createEmptyState();
    }

    @Override
    @Nullable
    public GitlinkEntry findGitlink(Repository7 repositoryRef) throws ConfigurationException {
        RelativePath relativePath = this.source.getPath();
        Revision revision = this.source.getRevision();
        StageState stageState = this.source.getStageState();
        // Only a WORKING entry on the working-tree side that is flagged as a gitlink is looked up
        // in the repository config; every other entry gives null.
        if (revision == Revision.WORKING && StageState.isWorkingTree(stageState) && this.source.isGitlink()) {
            return GitlinkEntry.find(relativePath, repositoryRef.getConfig());
        }
        return null;
    }

    @Override
    @Nullable
    public WorkTreePair findStatus(CatFilterAccess catFilterAccess) throws IOException {
        try {
            RelativePath relativePath = this.source.getPath();
            Revision revision = this.source.getRevision();
            StageState stageState = this.source.getStageState();
            // WORKING entries pair index with working-tree state on the working-tree side, where
            // the working-tree state is derived from the index state, and pair HEAD with index
            // otherwise.
            if (revision == Revision.WORKING) {
                if (StageState.isWorkingTree(stageState)) {
                    WorkTreeState indexState = WorkTreeState.forStagedPath(relativePath, this.repo, FileSource.INDEX, catFilterAccess);
                    return WorkTreeState.pairOf(indexState, WorkTreeState.forPath(relativePath, this.repo, catFilterAccess, indexState));
                }
                WorkTreeState indexState = WorkTreeState.forStagedPath(relativePath, this.repo, FileSource.INDEX, catFilterAccess);
                WorkTreeState headState = WorkTreeState.forStagedPath(relativePath, this.repo, FileSource.HEAD, catFilterAccess);
                return WorkTreeState.pairOf(headState, indexState);
            }
            // Any non-WORKING revision is cast to CommitRevision here, and the entry's own state
            // is read at that commit.
            WorkTreeState commitState = WorkTreeState.forStagedPath(relativePath, this.repo, FileSource.of(new CommitIdRef(((CommitRevision)revision).getCommitId())), catFilterAccess);
            ChangeBatch renameSource = ChangeEntry.getRenameSource(this.source);
            // With a rename source, the base is read at the source's own path and commit; without
            // one, the same path is passed with a null base source.
            FileSource baseSource = renameSource != null ? FileSource.of(new CommitIdRef(((CommitRevision)renameSource.second).getCommitId())) : null;
            WorkTreeState baseState = WorkTreeState.forStagedPath(renameSource != null ? (RelativePath)renameSource.first : relativePath, this.repo, baseSource, catFilterAccess);
            return WorkTreeState.pairOf(baseState, commitState);
        }
        catch (RepositoryException repositoryException) {
            throw new IOException(repositoryException);
        }
    }

    @Override
    public StageHunk createHunk(CatFilterAccess catFilterAccess, boolean skipComparison, boolean editable) throws IOException {
        try {
            RelativePath relativePath = this.source.getPath();
            Revision revision = this.source.getRevision();
            StageState stageState = this.source.getStageState();
            ContentSource rightContent;
            boolean rightIsWorkingTree;
            int workingTreeSide;
            int stageSide;
            // On the working-tree side the right content is loaded from the file in the work tree,
            // and the Boolean returned alongside it decides the stage side; a null load leaves the
            // right content null and the stage side off.
            if (StageState.isWorkingTree(stageState)) {
                ChangeBatch loaded = ConflictFileLoader.loadContent(RelativePath.resolveIn(catFilterAccess.getRepository().getWorkTree(), relativePath), catFilterAccess, relativePath, this.dateFormat);
                rightContent = loaded != null ? (ContentSource)loaded.first : null;
                rightIsWorkingTree = true;
                workingTreeSide = 1;
                stageSide = loaded != null && ((Boolean)loaded.second).booleanValue() ? 1 : 0;
            } else {
                // Otherwise the right content comes from resolveTree, and only the index stage
                // state turns the stage side on.
                rightContent = WorkingTreeSource.resolveTree(relativePath, revision, stageState, catFilterAccess, this.dateFormat);
                rightIsWorkingTree = false;
                workingTreeSide = 0;
                stageSide = stageState == StageState.index ? 1 : 0;
            }
            // The left side prefers a rename source; WORKING entries use the original path, or
            // their own path, read through readContent on the working-tree side or from HEAD when
            // staged; commit entries without a rename get no left side.
            ChangeBatch renameSource = ChangeEntry.getRenameSource(this.source);
            RelativePath leftPath;
            ContentSource leftContent;
            if (renameSource != null) {
                leftPath = (RelativePath)renameSource.first;
                leftContent = WorkingTreeSource.resolveTree(leftPath, (Revision)renameSource.second, null, catFilterAccess, this.dateFormat);
            } else if (revision == Revision.WORKING) {
                leftPath = this.source.getOriginalPath();
                RelativePath basePath = leftPath != null ? leftPath : this.source.getPath();
                if (StageState.isWorkingTree(stageState)) {
                    leftContent = ConflictFileLoader.readContent(basePath, this.dateFormat, catFilterAccess);
                } else {
                    // Any WORKING stage state that is neither working-tree nor index throws here.
                    if (stageState != StageState.index) {
                        throw new BootstrapException();
                    }
                    leftContent = ConflictFileLoader.openBlob(catFilterAccess, basePath, FileSource.HEAD, this.dateFormat);
                }
            } else {
                leftPath = null;
                leftContent = null;
            }
            // Both side flags require content on both sides and skipComparison false; for example
            // a working-tree entry whose left content is null yields a hunk with both flags off
            // but still marked as working tree.
            int comparable = leftContent != null && rightContent != null && !skipComparison ? 1 : 0;
            // The left path falls back to the entry path when there is neither a rename source nor
            // an original path.
            return new StageHunk(leftContent, rightContent, workingTreeSide != 0 && comparable != 0, stageSide != 0 && comparable != 0, rightIsWorkingTree, editable, catFilterAccess, leftPath != null ? leftPath : relativePath, relativePath);
        }
        catch (RepositoryException repositoryException) {
            throw new IOException(repositoryException);
        }
    }

    @Override
    @NotNull
    public List listHunks(@NotNull CatFilterAccess catFilterAccess) throws IOException {
        // Commit entries collect hunks between the base commit, or null, and the entry's commit;
        // selected WORKING entries with no base collect stage hunks for the index state and
        // unstage hunks for the working-tree side; anything else gives an empty list.
        if (this.source.getRevision() instanceof CommitRevision commitRevision) {
            CommitRevision baseRevision = this.source.getBaseRevision();
            return HunkCollector.collectHunksBetween(catFilterAccess, baseRevision != null ? baseRevision.getCommitId() : null, commitRevision.getCommitId());
        }
        if (this.source.getRevision() == Revision.WORKING && this.source.getBaseRevision() == null && this.selection != null) {
            StageState stageState = this.source.getStageState();
            if (stageState == StageState.index) {
                return HunkCollector.collectStageHunks(catFilterAccess, this.selection.getChanges());
            }
            if (StageState.isWorkingTree(stageState)) {
                return HunkCollector.collectUnstageHunks(catFilterAccess, this.selection.getChanges());
            }
        }
        return List.of();
    }

    @Override
    public void apply(@NotNull ItemList hunkList, @NotNull WriterFactory writerFactory, @NotNull LineSeparatorWriter colorScheme, @NotNull Repository7 repositoryRef) throws IOException {
        StageState stageState = this.source.getStageState();
        // Only WORKING entries on the working-tree side can be applied, with the original path
        // passed along; staged WORKING entries and commit entries throw.
        if (this.source.getRevision() == Revision.WORKING) {
            if (StageState.isWorkingTree(stageState)) {
                ChangeSource.applyToPath(new TreeNode2(this.source.getReader(), this.source.getPath()), this.source.getOriginalPath(), hunkList, writerFactory, colorScheme, repositoryRef);
                return;
            }
            throw new BootstrapException();
        }
        throw new BootstrapException();
    }

    @Override
    public void applyReverse(@NotNull ItemList hunkList, @NotNull WriterFactory writerFactory, @NotNull LineSeparatorWriter colorScheme, @NotNull Repository7 repositoryRef) throws IOException {
        StageState stageState = this.source.getStageState();
        // Reversing a working-tree entry goes through applyToTree, while a staged WORKING entry
        // goes through applyToPath with no original path; commit entries throw.
        if (this.source.getRevision() == Revision.WORKING) {
            if (StageState.isWorkingTree(stageState)) {
                ChangeSource.applyToTree(new TreeNode2(this.source.getReader(), this.source.getPath()), hunkList, writerFactory, colorScheme);
            } else {
                ChangeSource.applyToPath(new TreeNode2(this.source.getReader(), this.source.getPath()), null, hunkList, writerFactory, colorScheme, repositoryRef);
            }
        } else {
            throw new BootstrapException();
        }
    }

    public ChangeEntry getSource() {
        return this.source;
    }

    @Nullable
    private static ContentSource resolveTree(@NotNull RelativePath relativePath, @NotNull Revision revision, @Nullable StageState stageState, @NotNull CatFilterAccess catFilterAccess, @NotNull DateFormat dateFormat) throws RepositoryException {
        // For WORKING only the index stage state can be read here; the working-tree side or any
        // other stage state throws, and so does a revision that is neither WORKING nor a
        // CommitRevision.
        if (revision == Revision.WORKING) {
            if (StageState.isWorkingTree(stageState)) {
                throw new BootstrapException();
            }
            if (stageState == StageState.index) {
                return ConflictFileLoader.readContent(relativePath, dateFormat, catFilterAccess);
            }
            throw new BootstrapException();
        }
        if (revision instanceof CommitRevision) {
            CommitId commitId = ((CommitRevision)revision).getCommitId();
            return WorkingTreeSource.resolveTreeRef(new Translator(commitId, relativePath), catFilterAccess, dateFormat);
        }
        throw new BootstrapException();
    }

    @Nullable
    private static ContentSource resolveTreeRef(@NotNull Translator translator, @NotNull CatFilterAccess catFilterAccess, @NotNull DateFormat dateFormat) throws RepositoryException {
        // Opens the blob at the translator's path as stored in the translator's commit.
        return ConflictFileLoader.openBlob(catFilterAccess, translator.getPath(), FileSource.of(new CommitIdRef(translator.getCommitId())), dateFormat);
    }
}
