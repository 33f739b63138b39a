/*
 * Builds one window's extra Help actions: a manual update check, a heap dump, several debug
 * actions, the documentation link and a support mail. createActions wires an update checker to the
 * app's settings and executor, and each call also queues a due-time check on the executor. Every
 * action gets its label and action id before the list is returned, in a fixed order.
 */
package norterex;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The Help menu's actions of a window that need more than the standard ones (Check for New Version) and the debug actions. */
final class HelpActions {
    // the manual the help links point into
    private static final String DOCUMENTATION_URL = "https://docs.vendor.example/NorteRex/Latest/Manual/";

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
        final UpdateMessages messages = new UpdateMessages(settings, reporter, app.getLicense().getType());
        final Path updatesDir = Bootloader.getUpdatesDir(ProductInfo.getAppName(), ProductInfo.getContactEmail());
        // The checker reports through the messages object and a sink that is also given the
        // download page. That page is null when the product's download URL cannot be made into a
        // URL.
        final UpdateChecker checker = new UpdateChecker(new DelegatingUpdateSink(messages, getDownloadPage()), settings,
                                                        ProductInfo2.getInstance(), updatesDir,
                                                        new UpdateInstallation(app::getApplicationRoot, updatesDir, app::getRestarter));
        // The action only queues checkNow on the app's executor, so the check doesn't run on the
        // thread that fired the action. messages is passed for all three of checkNow's arguments.
        final Action2 check = Action2.create(UpdateStrings.getCheckForNewVersion(),
                                             () -> app.getExecutor().execute(() -> checker.checkNow(messages, messages, messages)));
        check.bindTo(ActionIds.checkForNewVersion);
        // the check at start, once a day while enabled
        app.getExecutor().execute(checker::checkWhenDue);
        final Action2 heapDump = new HeapDumpAction(app, ProductInfo2.getInstance(), reporter);
        heapDump.bindTo(ActionIds.debugCreateHeapDump);
        heapDump.setText("Create Heap Dump");
        // A mutable copy is needed because entries are added below, and a list from List.of alone
        // would reject add.
        final List<Action2> actions = new ArrayList<>(List.of(check, heapDump));
        // the other debug actions under their debug* ids (Help > Debug, shown with the debug.showDebugMenu setting)
        final Action2 profiling = ProfilingAction.create(app, ProductInfo2.getInstance(), reporter);
        // ProfilingAction.create may return null, and then no profiling entry is added.
        if (profiling != null) {
            actions.add(debugAction(profiling, "Start/Stop Profiling", ActionIds.debugStartProfiling));
        }
        actions.add(debugAction(new OutOfMemoryAction(), "Allocate Memory", ActionIds.debugAllocateMemory));
        actions.add(debugAction(new DebugImageAction(reporter), "Create Non-Disposed SWT Resource", ActionIds.debugCreateNonDisposedSwtResource));
        actions.add(debugAction(new FileMonitorLogAction(), "Log File Monitor Events", ActionIds.debugLogFileMonitorEvents));
        actions.add(debugAction(new LogOpenRepositoriesAction(RepoService.createClientFactory(app)), "Log Open Repositories",
                                ActionIds.debugLogOpenRepositories));
        // Help's links: the manual and a mail to the support address the program was started with
        actions.add(debugAction(new OpenUrlAction("Documentation", DOCUMENTATION_URL, "Documentation", reporter), "Documentation",
                                ActionIds.openDocumentation));
        // Each run builds a new MailComposer with the contact address as title and the app name
        // and version as body.
        final Action2 contactSupport = Action2.create("Contact Support...", () -> new MailComposer(app.getExecutor()) {
            @Override
            protected String getTitle() {
                return ProductInfo.getContactEmail();
            }

            @Override
            protected String getBody() {
                return ProductInfo.getAppName() + " " + ProductInfo.getAppVersion();
            }
        }.compose(reporter));
        contactSupport.bindTo(ActionIds.contactSupport);
        actions.add(contactSupport);
        return actions;
    }

    @NotNull
    private static Action2 debugAction(@NotNull Action2 action, @NotNull String text, @NotNull Event2 id) {
        action.setText(text);
        action.bindTo(id);
        return action;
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
