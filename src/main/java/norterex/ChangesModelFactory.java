/*
 * Builds the content models used to show one file change side by side. buildChangeView produces an
 * InnerChangesState with status texts, and buildSimpleView produces a BlobComparison. Both pick a
 * single path for the change and then hand off to openContent. openContent can run a configured
 * textconv command over each side, chooses line-separator labels and the charsets for reading and
 * writing, and calls ChangesViewModel.createContents with a FileContentsFactory callback. That
 * callback builds the final object, which each entry point casts to its own type.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ChangesModelFactory {
    /**
     * Shared by the charset lookups and by the logging of textconv failures.
     */
    private static final Logger LOG = LoggerFactory.getLogger("sc.changesview.model");

    /**
     * Returns null when there is no hunk or when neither side has a view. Otherwise the result
     * combines the loaded sides with the line-separator, mode and LFS status texts, the per-side
     * languages from the cache session's comparison, and both charsets.
     */
    @Nullable static InnerChangesState buildChangeView(@Nullable final StageHunk stageHunk, @NotNull final ChangeSource changeContext, @NotNull CancelToken cancelationToken, Config2 config, Repository7 repository7, @NotNull final Repository repository, @NotNull final CacheSession cacheSession, final boolean editMode) throws IOException, CancellationException2 {
        try {
            final ObjectReader vcsFileSystem = changeContext.getFileSystem();
            final TreeState settings = cacheSession.getComparison();
            if (stageHunk == null)
                return null;
            if (stageHunk.leftView == null && stageHunk.rightView == null)
                return null;
            // The same path drives the mode, encoding and LFS lookups, so both sides are judged by
            // one file's attributes.
            final RelativePath targetPath = selectTargetPath(stageHunk, changeContext);
            final TreeNode2 pathItem = new TreeNode2(vcsFileSystem, targetPath);
            // The LFS state is resolved up front only for full-file hunks; for other hunks it
            // starts empty and may be filled inside the callback.
            final LazyRef<NodeState> lfs = new LazyRef<>(stageHunk.fullFile ? TextFileSupport.resolveStatus(targetPath, config) : null);

            final String modeChange = describeModeChange(pathItem, stageHunk, config);

            // The first entry is the main encoding and the second an optional alternate that falls
            // back to the first, so ("UTF-8", null) gives UTF-8 for both charsets. The same pair
            // is passed to openContent as currentEditorState, so it is not resolved a second time
            // there.
            final ChangeBatch<String, String> encodingSettings = TextFileSupport.resolveEncoding(pathItem, repository7.getConfig());
            final Charset writerCharset = CanonicalPaths.getCharset(encodingSettings.first, LOG);
            final Charset readerCharset = CanonicalPaths.getCharset(encodingSettings.second != null ? encodingSettings.second : encodingSettings.first, LOG);

            return (InnerChangesState) openContent(stageHunk, vcsFileSystem, targetPath, (leftContent, rightContent, isOriginatedFromSingeSource, leftRaw, rightRaw,
                                                                      leftViewMode, rightViewMode, leftWidget, rightWidget, leftState, rightState,
                                                                      leftNativeState, rightNativeState, treeState, syntaxKit, prefersDiffView) -> {
                // A hunk that has changes but no resolved LFS state is marked handled, which
                // describeLfsState reports as "LFS Object".
                if (lfs.get() == null && stageHunk.hasChanges())
                    lfs.set(NodeState.handled);

                // The line-separator status is computed only when the leftRaw flag is set and
                // neither side is binary.
                String status = leftRaw && !leftContent.isBinary() && !rightContent.isBinary() ? describeStatus(leftState, rightState, treeState, stageHunk.fullFile) : null;
                String lfsStatus = describeLfsState(lfs);
                return new InnerChangesState(vcsFileSystem, targetPath, leftContent, rightContent, isOriginatedFromSingeSource, leftRaw, rightRaw,
                        leftViewMode, rightViewMode, leftWidget, rightWidget,
                        leftNativeState, rightNativeState, status, modeChange, lfsStatus, changeContext, cacheSession,
                        resolveAttributes(stageHunk.leftPath, settings), resolveAttributes(stageHunk.rightPath, settings),
                        prefersDiffView, writerCharset, readerCharset);

            }, cancelationToken, config, repository7, repository, editMode, encodingSettings);
        } catch (RepositoryException ex) {
            // Repository failures reach the caller as IOException, with the original exception
            // kept as the cause.
            throw new IOException(ex);
        }
    }

    /**
     * The hunk must not be null here. Edit mode is off and no encoding pair is passed, so
     * openContent resolves the encoding itself. The callback uses only the two panels and the
     * per-side languages.
     */
    @Nullable static BlobComparison buildSimpleView(@NotNull final StageHunk stageHunk, @NotNull final ChangeSource changeContext, @NotNull CancelToken cancelContext, Config2 settings, Repository7 repository7, @NotNull final Repository repository, @NotNull final TreeState model) throws IOException, CancellationException2 {
        if (stageHunk.leftView == null && stageHunk.rightView == null)
            return null;
        return (BlobComparison) openContent(stageHunk, changeContext.getFileSystem(), selectTargetPath(stageHunk, changeContext), (leftPanel, rightPanel, isOriginatedFromSingeSource, leftContent, rightContent,
                                                                                                                 leftViewMode, rightViewMode, leftWidget, rightWidget, leftState, rightState,
                                                                                                                 leftNativeState, rightNativeState, treeState, syntaxKit, prefersDiffView) ->
                        new BlobComparison(leftPanel, rightPanel, resolveAttributes(stageHunk.leftPath, model), resolveAttributes(stageHunk.rightPath, model)), cancelContext,
                settings, repository7, repository, false, null);
    }

    /**
     * The right path wins, then the left path, and only when both are null does the change
     * source's own path apply.
     */
    @NotNull private static RelativePath selectTargetPath(@NotNull StageHunk content, @NotNull ChangeSource changeContext) {
        final RelativePath targetPath;
        if (content.rightPath != null)
            targetPath = content.rightPath;
        else if (content.leftPath != null)
            targetPath = content.leftPath;
        else
            targetPath = changeContext.getPath();
        return (targetPath);
    }

    /**
     * Returns null when neither side has content. The diff flag starts from staged and twoWay from
     * reverse; both are passed to createContents along with nextStage, whose result becomes the
     * return value.
     */
    @Nullable private static Object openContent(@NotNull StageHunk change, @NotNull ObjectReader vcsFileSystem, @NotNull RelativePath path, @NotNull FileContentsFactory nextStage, @NotNull CancelToken messages, Config2 settings, Repository7 repository7, @NotNull Repository repository, boolean editMode, @Nullable ChangeBatch<String, String> currentEditorState) throws IOException, CancellationException2 {
        Object result;
        final ContentSource leftRaw = change.leftView;
        final ContentSource rightRaw = change.rightView;
        ContentSource left = leftRaw;
        ContentSource right = rightRaw;
        boolean diff = change.staged;
        boolean twoWay = change.reverse;
        if (left != null || right != null) {
            final TreeNode2 treeNode = new TreeNode2(vcsFileSystem, path);
            final Config2 repositorySettings = repository7.getConfig();
            final String textconv = TextFileSupport.readTextconv(treeNode, repositorySettings);
            if (textconv != null) {
                LOG.debug("Applying textconv '" + textconv + "'");
                final ContentSource leftConverted = runTextconv(left, path.getName(), textconv, repository7, messages);
                final ContentSource rightConverted = runTextconv(right, path.getName(), textconv, repository7, messages);
                // Converted content is used only when every present side converted. If one side
                // fails (a null result), both sides keep their raw content and the original flags.
                // A side that was null stays null either way.
                if ((left == null || leftConverted != null) && (right == null || rightConverted != null)) {
                    left = leftConverted;
                    right = rightConverted;
                    // Converted output is plain text from the tool, so the staged and reverse
                    // modes no longer apply to it.
                    diff = false;
                    twoWay = false;
                }
            }

            final Labels leftState;
            final Labels rightState;
            final Labels leftNativeState;
            final Labels rightNativeState;
            // For a full file, the separators are detected from the right side, or from the left
            // when there is no right side. The check at the top guarantees that one of them
            // exists.
            if (change.fullFile) {
                Labels lineSeparators;
                try {
                    lineSeparators = TextFileSupport.determineLabels(treeNode, right != null ? right : Check.requireNonNull(left), true, settings);
                } catch (IOException ex) {
                    // A detection failure is not fatal: leftState falls back to NATIVE and
                    // rightState becomes null.
                    lineSeparators = null;
                }
                leftNativeState = lineSeparators;
                rightNativeState = null;
                leftState = lineSeparators == null ? Labels.NATIVE : null;
                rightState = lineSeparators;
            } else {
                // Hunks that are not full files always use NATIVE on both sides and carry no
                // native states.
                leftState = Labels.NATIVE;
                rightState = Labels.NATIVE;
                leftNativeState = rightNativeState = null;
            }

            // Pair 1 reads and writes with the main charset, and pair 2 with the alternate
            // charset, or the main one when there is none. REPORT makes unencodable or malformed
            // characters raise errors instead of being silently replaced.
            final ChangeBatch<String, String> state = currentEditorState != null ? currentEditorState : TextFileSupport.resolveEncoding(treeNode, repositorySettings);
            final Charset writerCharset = CanonicalPaths.getCharset(state.first, LOG);
            final ReaderFactory reader1 = (in) -> new InputStreamReader(in, writerCharset);
            final WriterFactory writer1 = (out) -> CanonicalPaths.createWriter(writerCharset, CodingErrorAction.REPORT, out);
            final Charset readerCharset = CanonicalPaths.getCharset(state.second != null ? state.second : state.first, LOG);
            final ReaderFactory reader2 = (in) -> new InputStreamReader(in, readerCharset);
            final WriterFactory writer2 = (out) -> CanonicalPaths.createWriter(readerCharset, CodingErrorAction.REPORT, out);
            final EncodingWriterFactory writer1ForViewing = new EncodingWriterFactory(reader1, writer1, CodingErrorAction.REPORT);
            final EncodingWriterFactory writer2ForViewing = new EncodingWriterFactory(reader2, writer2, CodingErrorAction.REPORT);

            WriterFactory writer1ForEditing = writer1ForViewing;
            WriterFactory writer2ForEditing = writer2ForViewing;
            // When the hunk honors the encoding and an alternate exists, one editing side writes
            // directly in the alternate charset. That is the left side for full files and the
            // right side otherwise.
            if (change.honorEncoding && state.second != null) {
                if (change.fullFile)
                    writer1ForEditing = writer2;
                else
                    writer2ForEditing = writer2;
            }

            result = ChangesViewModel.createContents(repository, writer1ForViewing, writer2ForViewing, writer1ForEditing, writer2ForEditing,
                    left, right, leftNativeState, rightNativeState, leftState, rightState, diff, twoWay, messages, nextStage, editMode);
        } else
            result = null;
        return (result);
    }

    /**
     * Maps the LFS state to a label. lockable and handled share the text "LFS Object", and any
     * unlisted enum value throws BootstrapException.
     */
    @Nullable private static String describeLfsState(LazyRef<NodeState> state) {
        NodeState lfsState = state.get();
        if (lfsState == null)
            return null;
        switch (lfsState) {
            case expected:
                return "should be LFS Object";
            case unexpanded:
                return "is unexpanded LFS Object";
            case lockable:
            case handled:
                return "LFS Object";
            default:
                throw new BootstrapException();
        }
    }

    /**
     * Returns null for a null input without running anything. The command is split on single
     * spaces and the input file's absolute path is appended, so "tool -x" runs as [tool, -x,
     * <input path>]. The working directory is the temp directory, stdin is empty and stdout goes
     * to the .out file. That file is returned as a PathTextSource.
     */
    @Nullable private static ContentSource runTextconv(@Nullable final ContentSource input, final @NotNull String name, final @NotNull String command, @NotNull Repository7 repositoryConfig, @NotNull CancelToken execution) throws IOException {
        if (input == null)
            return (null);

        final List<String> arguments = new ArrayList<>(Arrays.asList(command.split(" ")));
        final Path inputFile = Files.createTempFile(name, ".in");
        final Path outputFile = Files.createTempFile(name, ".out");
        arguments.add(FilePaths.getAbsolutePathString(inputFile));

        boolean converted = false;
        try {
            try {
                // The content is first copied into the .in file, because the tool receives a path
                // rather than a stream.
                input.read(StreamFunctions.wrap(inputStream -> {
                    try (final OutputStream stream = Files.newOutputStream(inputFile)) {
                        CanonicalPaths.copy(inputStream, stream);
                    }
                    return (null);
                }));
            } catch (RepositoryException ex) {
                throw new IOException(ex);
            }
            // Stderr is collected in memory only and is never examined.
            final OutputStream errStream = new ByteArrayOutputStream();
            try (final OutputStream stream = Files.newOutputStream(outputFile)) {
                repositoryConfig.getRunner().run(arguments, inputFile.getParent(), stream,
                        errStream, new ByteArrayInputStream(new byte[0]), Map.of(), execution, StreamMode.DEFAULT);
                // Setting converted before returning makes the finally block keep the output file,
                // which the returned source reads later.
                converted = true;
                return (new PathTextSource(outputFile));
            } catch (RepositoryException ex) {
                // A failed run is logged and yields null, which makes openContent keep the raw
                // content of both sides.
                LOG.error(ex);
                return (null);
            }
        } finally {
            // The input file is removed in every case; the output file is removed only when no
            // converted source was returned.
            Files.deleteIfExists(inputFile);
            if (!converted)
                Files.deleteIfExists(outputFile);
        }
    }

    /**
     * With expected labels (model), the result is "A - expected B" when the right side differs
     * from them, or just the right side's label for full files. Without expected labels, it is "L
     * vs. R" when the left side is not NONE and differs from the right. An empty result becomes
     * null.
     */
    private static @Nullable String describeStatus(Labels left, Labels right, @Nullable Labels model, boolean fullFile) {
        final StringBuilder status = new StringBuilder();
        if (model != null) {
            if (right != model) {
                status.append(right);
                status.append(" - expected ");
                status.append(model);
            } else if (fullFile)
                status.append(right);
        } else if (left != Labels.NONE && left != right) {
            status.append(left);
            status.append(" vs. ");
            status.append(right);
        } else if (fullFile)
            status.append(right);

        return (Strings.emptyToNull(status.toString()));
    }

    /**
     * A side's mode is looked up only when that side has a view. Regular on the left and
     * executable on the right gives "Executable - expected Regular". Matching modes report
     * nothing, except that an executable right side still yields "Executable".
     */
    private static @Nullable String describeModeChange(@NotNull TreeKey path, @NotNull StageHunk change, @NotNull Config2 settings) throws IOException {
        final FileModeType leftMode;
        final FileModeType rightMode;
        try {
            leftMode = change.leftView != null ? resolveFileKind(path.getPath(), change.leftLocation, change.repository, settings) : null;
            rightMode = change.rightView != null ? resolveFileKind(path.getPath(), change.rightLocation, change.repository, settings) : null;
        } catch (RepositoryException ex) {
            throw new IOException(ex);
        }
        if (leftMode != null && rightMode != null && leftMode != rightMode)
            return modeLabel(rightMode) + " - expected " + modeLabel(leftMode);
        else
            return (rightMode == FileModeType.EXECUTABLE_FILE ? modeLabel(rightMode) : null);
    }

    /**
     * Any mode not listed here, including null, shows as "?".
     */
    private static String modeLabel(FileModeType type) {
        if (type == FileModeType.EXECUTABLE_FILE)
            return ("Executable");
        if (type == FileModeType.REGULAR_FILE)
            return ("Regular");
        if (type == FileModeType.TREE)
            return ("Directory");
        if (type == FileModeType.GITLINK)
            return ("Gitlink");
        return ("?");
    }

    /**
     * With a repository location, the stored mode is used and GITLINK is folded into TREE. Without
     * one, the working-tree file decides: missing gives null, a directory gives TREE, an
     * executable file gives EXECUTABLE_FILE, and anything else gives REGULAR_FILE.
     */
    private static @Nullable FileModeType resolveFileKind(RelativePath path, @Nullable FileSource entry, final CatFilterAccess vcsSettings, Config2 settings) throws RepositoryException {
        if (entry != null) {
            final FileModeType mode = vcsSettings.getFileMode(path, entry);
            return (mode != FileModeType.GITLINK ? mode : FileModeType.TREE);
        } else {
            final Path file = RelativePath.resolveIn(settings.getWorkTree(), path);
            if (!Files.exists(file))
                return (null);
            if (Files.isDirectory(file))
                return (FileModeType.TREE);
            if (Files.isExecutable(file))
                return FileModeType.EXECUTABLE_FILE;
            return (FileModeType.REGULAR_FILE);
        }
    }

    /**
     * The language is looked up by file name only; a null path passes a null name to languageFor.
     */
    private static @NotNull Language resolveAttributes(final @Nullable RelativePath path, @NotNull TreeState model) {
        final Language language1 = model.languageFor(path != null ? path.getName() : null);
        return (language1);
    }
}
