/*
 * Finds moved text between the files of a change set while staying within file-count, token and
 * weight budgets. detectCrossFileMoves sorts the hunks by path pair and builds a simple comparison
 * for each. It reuses a cached word diff from the cache session when one exists, and otherwise
 * computes a new one and stores it. Each accepted match takes its weight from a shared budget.
 * Files that cannot be read, are unsupported on a side, or exceed a limit are counted as skipped,
 * and that count becomes the plan's note; files with a missing side or no diff result are passed
 * over without being counted.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CrossFileMoves {

    private static final Logger log = LoggerFactory.getLogger("norterex.changes.moves");
    /**
     * These limits are read on each run, so a changed setting applies to the next request.
     */
    private static final com.miratra.q.core.prop.PropDescBase maxFileTokens = new MoveDetectionMaxFileTokensProp();
    private static final com.miratra.q.core.prop.PropDescBase maxInputWeight = new MoveDetectionMaxInputWeightProp();
    private static final com.miratra.q.core.prop.PropDescBase maxFileCount = new MoveDetectionMaxFileCountProp();

    static @NotNull MovePlan detectCrossFileMoves(@NotNull List<? extends StageHunk> views, @NotNull final ChangeSource source, @NotNull final Repository repository, @NotNull CacheSession cacheSession, @NotNull CompareOptions languages, @NotNull CancelToken token, @NotNull Config2 config, @NotNull Repository7 cfg) throws CancellationException2 {
        // All later cancellation checks use this wrapped token from the cache session, not the
        // caller's token.
        final CancelToken safeToken = cacheSession.wrap(token);
        CancellationException2.throwIfCancelled(safeToken);
        // Progress monitor for the diff that turns a cancelled token into CancelledException; the
        // outer catch rethrows it as CancellationException2.
        final Monitor2 monitor = (progress) -> {
            if (safeToken.isCancelled()) {
                throw new CancelledException();
            }
        };

        try {
            List<CachedMatch> moves = new ArrayList<>();
            // Hunks are sorted by their left and right paths joined with a newline. This makes the
            // processing order, and so which files fit the shared budget, independent of the input
            // order.
            List<? extends StageHunk> sorted = views.stream().sorted(Comparator.comparing((fileChanges) -> {
                return fileChanges.leftPath + "\n" + fileChanges.rightPath;
            })).toList();
            int maxFiles = maxFileCount.getInt();
            // Uses >=, so with the default of 128 a set of exactly 128 files is not evaluated at
            // all.
            if (sorted.size() >= maxFiles) {
                return new MovePlan(moves, "Cross-file moves have not been evaluated due to too many files (" + maxFiles + ")");
            }

            // Remaining budget. Each accepted match reduces it, so later files only get what
            // earlier ones left.
            long maxInput = maxInputWeight.getInt();
            int skipped = 0;

            for (StageHunk hm : sorted) {
                monitor.checkCancelled(0);

                BlobComparison input;
                try {
                    input = ChangesModelFactory.buildSimpleView(hm, source, safeToken, config, cfg, repository, cacheSession.getComparison());
                } catch (IOException e) {
                    // A read failure caused by cancellation ends the run here instead of being
                    // counted as skipped.
                    monitor.checkCancelled(0);
                    log.info("Skipping related move input " + hm.rightPath + ": " + e.getMessage());
                    ++skipped;
                    continue;
                }

                if (input != null && !input.getLeft().isMissing() && !input.getRight().isMissing()) {
                    if (!input.getLeft().isUnsupported() && !input.getRight().isUnsupported()) {
                        // Quick check before parsing: twice the characters on both sides plus 32
                        // per line must fit the remaining budget. Example: 10,000 characters on
                        // 500 lines costs 20,000 + 16,000 = 36,000.
                        long maxFileSize = totalLength(input.getLeft().getLines()) + totalLength(input.getRight().getLines());
                        long fileCount = (long)input.getLeft().getLines().size() + (long)input.getRight().getLines().size();
                        if (maxFileSize * 2L + fileCount * 32L > maxInput) {
                            ++skipped;
                            continue;
                        }

                        // A cached match is used only if its stored weight and both token counts
                        // still fit. Otherwise the file is counted as skipped without diffing it
                        // again.
                        CachedMatch cached = cacheSession.lookup(hm.leftPath, hm.rightPath, input, languages);
                        if (cached != null) {
                            long maxTokens = Math.min((long)maxFileTokens.getInt(), (long)DocumentSide.MAX_TOKENS);
                            if (cached.getWeight() <= maxInput && cached.getContents().left().getTokenCount() <= maxTokens && cached.getContents().right().getTokenCount() <= maxTokens) {
                                moves.add(cached);
                                maxInput -= cached.getWeight();
                                continue;
                            }

                            ++skipped;
                            continue;
                        }

                        DocumentSide left = parseOrFallback(input.getLeft().getLines(), input.getLeftLanguage());
                        DocumentSide right = parseOrFallback(input.getRight().getLines(), input.getRightLanguage());
                        monitor.checkCancelled(0);
                        // At this call the line count fills the second parameter and the token
                        // total the third, so the cost is 2 per character, 32 per line and 48 per
                        // token. Example: 10,000 characters, 500 lines and 3,000 tokens give
                        // 20,000 + 16,000 + 144,000 = 180,000.
                        long cost = estimateCost(maxFileSize, fileCount, left.getTokenCount() + right.getTokenCount());
                        long maxTokens = Math.min((long)maxFileTokens.getInt(), (long)DocumentSide.MAX_TOKENS);
                        if (left.getTokenCount() > maxTokens || right.getTokenCount() > maxTokens || cost > maxInput) {
                            ++skipped;
                            continue;
                        }

                        // A null result adds no match and is not counted as skipped.
                        FileContents2 contents = ChangesViewModel.diffTextWords(input.getLeft(), input.getRight(), left, right, languages, monitor);
                        if (contents != null) {
                            CachedMatch move = new CachedMatch(hm.leftPath, hm.rightPath, contents, input, cost);
                            moves.add(move);
                            // Stored so a later lookup in the cache session can reuse it instead
                            // of diffing again.
                            cacheSession.store(move);
                            maxInput -= cost;
                            continue;
                        }

                        continue;
                    }

                    ++skipped;
                    continue;
                }
            }

            return new MovePlan(moves, describeSkipped(skipped));
        } catch (CancelledException cancelled) {
            throw new CancellationException2();
        }
    }

    /**
     * If parsing with the language fails a consistency check, the error is reported and the same
     * lines are parsed again with Language.None.
     */
    private static @NotNull DocumentSide parseOrFallback(@NotNull ItemList tokens, @NotNull Language language) {
        try {
            return DocumentSide.create(tokens, language);
        } catch (ConsistencyException exception) {
            ErrorReporter.report(exception);
            return DocumentSide.create(tokens, Language.None);
        }
    }

    private static long estimateCost(long fileSize, long tokenCount, long fileCount) {
        return fileSize * 2L + tokenCount * 32L + fileCount * 48L;
    }

    /**
     * Sums into a long, so large files cannot overflow an int total.
     */
    private static long totalLength(@NotNull ItemList list) {
        long result = 0L;

        for (int i = 0; i < list.size(); ++i) {
            result += (long)list.get(i).length();
        }

        return result;
    }

    /**
     * Null when nothing was skipped, so the plan then carries no note.
     */
    private static @Nullable String describeSkipped(int skipped) {
        return skipped > 0 ? "Cross-file moves may be incomplete: " + skipped + " files could not be checked.\n\nThe move detection skips files that are too large or cannot be read. Detected moves remain visible." : null;
    }
}
