package norterex;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;

/**
 * The repository services that the tabs of one standard window share, reporting to that window: what each tab's
 * RepoControls is made with (RepoTabManager) and what the window's actions run through (MenuBuilder).
 */
final class RepoSourceProvider {
    @NotNull
    private final RepoService source;
    @NotNull
    private final RepoScope mapper;

    RepoSourceProvider(@NotNull AppContext app, @NotNull ErrorReporter errorReporter) {
        source = new RepoService(app, errorReporter);
        mapper = new RepoScope(app);
    }

    @NotNull
    RepoService getSource() {
        return source;
    }

    @NotNull
    RepoScope getMapper() {
        return mapper;
    }
}
