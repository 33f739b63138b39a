/*
 * Drives the inner-changes view on top of ChangesViewModel, treating every item's contents as an
 * InnerChangesState. Instances come from create or createWith, which wire the move detector's
 * callback back to the finished model. The model owns one move-detection cache, guarded by lock2.
 * createCacheSession builds or reuses that cache and starts a session; clearCache and
 * clearContents close it. saveContent loads side contents under a session token. applyMove runs
 * cross-file move detection for the currently shown item and publishes the moves.
 */
package norterex;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class InnerChangesModel extends ChangesViewModel {
    /**
     * Read once at class load from the named setting. It is handed to each InnerChangesFactory
     * that createSidePanel builds.
     */
    private static final int recalcOnTheFlyLimit =
            Settings.getInt("changesview.innerChangesRecalcOnTheFlyLimit", 0, Integer.MAX_VALUE, 1024);

    final @NotNull Repository repository;

    private final @NotNull ViewSession session;

    /**
     * Guards cache and the treeState update in createCacheSession and clearCache, so a cache is
     * never closed and replaced concurrently.
     */
    private final Object lock2 = new Object();

    /**
     * Written under lock2 in createCacheSession. It is volatile so that a thread reading it
     * without the lock sees the latest value.
     */
    private volatile @NotNull TreeState treeState;

    /**
     * Null until the first createCacheSession call and again after clearCache; it is only read or
     * written while holding lock2.
     */
    private @Nullable MoveDetectionCache cache;

    public static @NotNull InnerChangesModel create(@NotNull List<ChangeRef> changes,
                                                    @NotNull Repository repository,
                                                    @NotNull ViewSession session,
                                                    @NotNull TreeState treeState,
                                                    @NotNull Runnable invalidateUI,
                                                    @NotNull Tracer tracer) {
        // Uses AsyncMoveDetector as the detector factory; createWith accepts any other factory
        // with the same shape.
        return createWith(changes,
                repository,
                session,
                treeState,
                invalidateUI,
                tracer,
                AsyncMoveDetector::new);
    }

    static @NotNull InnerChangesModel createWith(@NotNull List<ChangeRef> changes,
                                                 @NotNull Repository repository,
                                                 @NotNull ViewSession session,
                                                 @NotNull TreeState treeState,
                                                 @NotNull Runnable invalidateUI,
                                                 @NotNull Tracer tracer,
                                                 @NotNull Function<Consumer<ActionKind>, MoveDetector> source) {
        // The detector's callback needs the model, which only exists after the detector is built.
        LazyRef holder = new LazyRef();
        // The callback reads the model from holder at call time, so it can only reach the model
        // after holder.set has run. The UI is invalidated only when applyChange returns true.
        MoveDetector detector = source.apply(kind -> {
            if (((InnerChangesModel) holder.get()).applyChange(kind)) {
                invalidateUI.run();
            }
        });

        InnerChangesModel result = new InnerChangesModel(changes, repository, detector, session, treeState, tracer);

        // Fills the holder the callback reads; until this runs, the callback cannot reach the
        // model.
        holder.set(result);

        return result;
    }

    private InnerChangesModel(@NotNull List<ChangeRef> changes,
                              @NotNull Repository repository,
                              @NotNull MoveDetector detector,
                              @NotNull ViewSession session,
                              @NotNull TreeState treeState,
                              @NotNull Tracer tracer) {
        super(changes, detector, session, tracer);

        this.repository = repository;
        this.session = session;
        this.treeState = treeState;
    }

    @Override
    protected @NotNull FileContents2 filterResult(@NotNull FileContents contents,
                                                  @NotNull FileContents2 result,
                                                  @NotNull Language tree,
                                                  @NotNull CompareOptions what,
                                                  @NotNull Monitor2 monitor) throws CancelledException {
        // Trees are matched by reference. When they differ, the lines are compared again using the
        // state's own left and right trees, seeded with the base result's changes, and the monitor
        // can cancel the work.
        InnerChangesState state = (InnerChangesState) contents;

        // Only recompare when the state's trees differ from the requested one.
        return state.leftTree == tree && state.rightTree == tree
                ? result
                : CompareBlockBuilder.compareTexts(state.leftContents.getLines(),
                state.rightContents.getLines(),
                state.leftTree,
                state.rightTree,
                result.getChanges(),
                what,
                false,
                monitor);
    }

    @Override
    public void clearContents() {

        // Closes the cache and clears the result under lock2 before the base class clears its own
        // contents.
        clearCache();

        super.clearContents();
    }

    @Override
    protected boolean acceptsContents(@NotNull FileContents state) {
        // A state is accepted only while its move-validation session is active.
        return ((InnerChangesState) state).moveValidation.isActive();
    }

    @Override
    protected DiffViewBuilder createSidePanel(@NotNull Side2 kind, @NotNull FileContents state) {
        return new InnerChangesFactory(kind, this, recalcOnTheFlyLimit);
    }

    public @NotNull CacheSession createCacheSession(@NotNull ChangeSpec attributes,
                                         @NotNull CompareOptions options,
                                         @NotNull TreeState treeState) {
        CacheSession result;

        // The cache is kept only if it reports a match for the attributes, options and tree state.
        // Otherwise any old cache is closed before being replaced, so at most one is open.
        // Example: a call with new options closes the old cache and builds a fresh one, and a
        // repeat call with the same arguments reuses it.
        synchronized (lock2) {
            this.treeState = treeState;

            if (cache == null || !cache.matches(attributes, options, treeState)) {
                if (cache != null) {
                    cache.close();
                }

                cache = new MoveDetectionCache(attributes, options, treeState);
            }

            result = cache.startSession();

            // Runs on every call, including when the cache was reused.
            clearResult();
        }

        return result;
    }

    /**
     * True only when an item is shown, its state holds this exact change object, and its
     * validation session is still active.
     */
    public boolean isCurrent(@NotNull ChangeSource change) {
        DiffViewModel model = getCurrentContents();

        return model != null
                && ((InnerChangesState) model.getContents()).move == change
                && ((InnerChangesState) model.getContents()).moveValidation.isActive();
    }

    public @Nullable String getStatusText() {
        DiffViewModel model = getCurrentContents();

        // Null when no item is currently shown.
        return model != null ? ((InnerChangesState) model.getContents()).moveValidation.getText() : null;
    }

    void reportMoveError(@NotNull ChangeSource change) {
        DiffViewModel model = getCurrentContents();

        // The message is set only if the shown item still holds this exact change; otherwise the
        // report is dropped.
        if (model != null && ((InnerChangesState) model.getContents()).move == change) {
            ((InnerChangesState) model.getContents()).moveValidation.setText("Cross-file moves could not be checked.");
        }
    }

    /**
     * With no open cache, the result is still cleared.
     */
    public void clearCache() {
        synchronized (lock2) {
            if (cache != null) {
                cache.close();

                cache = null;
            }

            clearResult();
        }
    }

    public @NotNull ChangeSource findChanges(@NotNull ChangeRef item) {
        // The item must be a DiffViewModel whose contents are an InnerChangesState. The change
        // source is its move field.
        ChangeSource result = ((InnerChangesState) ((DiffViewModel) item).getContents()).move;

        return result;
    }

    public @NotNull ContentSaver createSaver(ChangeRef item, @NotNull Side2 kind) {
        log.info("Preparing to save contents " + item);

        // The item is cast to DiffViewModel when the saver is built.
        return new ContentSaverImpl(this, (DiffViewModel) item, kind);
    }

    boolean saveContent(@Nullable StageHunk context,
                        @NotNull ChangeSource change,
                        @NotNull CacheSession session,
                        @NotNull ExtraData more,
                        @Nullable Language tree,
                        @NotNull CancelToken token,
                        @NotNull Config2 config,
                        @NotNull Repository7 location,
                        boolean expectEol) throws IOException, CancellationException2 {
        // The session wraps the caller's token, and cancellation is checked first. A request that
        // is already cancelled therefore throws CancellationException2 before any view is built.
        CancelToken itemToken = session.wrap(token);

        CancellationException2.throwIfCancelled(itemToken);

        // The change view is built through ChangesModelFactory and fed to readContents. Every step
        // uses the wrapped token, so cancelling the session stops both building and reading.
        return readContents(consumer -> ChangesModelFactory.buildChangeView(context,
                change,
                itemToken,
                config,
                location,
                repository,
                session,
                consumer),
                more,
                tree,
                expectEol,
                true,
                itemToken);
    }

    void applyMove(@NotNull List<? extends StageHunk> changes,
                   @NotNull ChangeSource change,
                   @NotNull CancelToken token,
                   @NotNull Config2 config,
                   @NotNull Repository7 location) throws CancellationException2 {
        DiffViewModel current = getCurrentContents();

        if (current == null) {
            return;
        }

        InnerChangesState state = (InnerChangesState) current.getContents();

        // Detection runs only for the shown item when it holds this change, its session is active
        // and its viewport is not NONE; otherwise the method returns without doing anything.
        if (state.move != change
                || !state.moveValidation.isActive()
                || current.getViewport() == ActionKind.NONE) {
            return;
        }

        CancelToken itemToken = state.moveValidation.wrap(token);

        // The status text is cleared before detection and replaced by the plan's result
        // afterwards.
        state.moveValidation.setText((String) null);

        MovePlan result = CrossFileMoves.detectCrossFileMoves(changes,
                change,
                repository,
                state.moveValidation,
                current.getStyle(),
                itemToken,
                config,
                location);

        state.moveValidation.setText(result.getResult());

        // Moves are published under the viewport's token. The callback throws CancelledException
        // as soon as the wrapped token is cancelled, which stops publishing.
        publishResult(current.getViewport().getToken(), result.getMoves(), location1 -> {
            if (itemToken.isCancelled()) {
                throw new CancelledException();
            }
        });
    }

    /**
     * Copies the list into an array in the same order and wraps it in an ItemList; an empty list
     * gives an empty array.
     */
    private static @NotNull ItemList parsePaths(@NotNull List<String> paths) {
        String[] result = new String[paths.size()];

        for (int m = 0, span = paths.size(); m < span; ++m) {
            result[m] = paths.get(m);
        }

        ItemList item = ItemList.of(result);

        return item;
    }
}
