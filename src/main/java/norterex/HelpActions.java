package norterex;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The Help menu's actions of a window that need more than the standard ones (Check for New Version) and the debug actions. */
final class HelpActions {
    @NotNull
    private final AppContext app;
    @NotNull
    private final ErrorReporter reporter;

    HelpActions(@NotNull AppContext app, @NotNull ErrorReporter reporter) {
        this.app = app;
        this.reporter = reporter;
    }

    @NotNull
    List<Action2> createActions() {
        final SettingsGroup settings = app.getConfig().getUpdateSettings();
        final UpdateMessages messages = new UpdateMessages(settings, reporter);
        final Path updatesDir = Bootloader.getUpdatesDir(ProductInfo.getAppName(), ProductInfo.getContactEmail());
        final UpdateChecker checker = new UpdateChecker(new DelegatingUpdateSink(messages, getDownloadPage()), settings,
                                                        ProductInfo2.getInstance(), updatesDir,
                                                        new UpdateInstallation(app::getApplicationRoot, updatesDir, app::getRestarter));
        final Action2 check = Action2.create(UpdateStrings.getCheckForNewVersion(),
                                             () -> app.getExecutor().execute(() -> checker.checkNow(messages, messages, messages)));
        check.bindTo(ActionIds.checkForNewVersion);
        // the check at start, once a day while enabled
        app.getExecutor().execute(checker::checkWhenDue);
        final Action2 heapDump = new HeapDumpAction(app, ProductInfo2.getInstance(), reporter);
        heapDump.bindTo(ActionIds.debugCreateHeapDump);
        return List.of(check, heapDump);
    }

    @Nullable
    private static URL getDownloadPage() {
        try {
            return URI.create(ProductInfo2.getInstance().getDownloadUrl()).toURL();
        }
        catch (MalformedURLException | IllegalArgumentException e) {
            return null;
        }
    }
}
