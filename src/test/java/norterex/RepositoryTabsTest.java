/*
 * Checks the tab strip of the standard window: which order tabs take as they are added, what each
 * tab's label says, and which tab is selected after the selected one closes. Each tab is a
 * PathChange of a shown path and the repository root it belongs to, or the path itself when no
 * repository is known. The RepositoryTabs under test read repositories through a
 * RepositoryResolver over a shared RepoMap. They also need a BadgeManager, which in turn needs an
 * AgentManager built on the per-test thread pool and Display.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The repository tabs of the standard window: what each tab is labelled with. */
class RepositoryTabsTest {
    /**
     * A fresh folder for each test; it holds the git repositories, loose folders and agent session
     * files the test creates.
     */
    @TempDir
    Path temp;

    /**
     * Handed to the AgentContext as its background executor; stop() shuts it down so no pool
     * threads outlive the test.
     */
    private final ExecutorService background = Executors.newCachedThreadPool();
    /**
     * Display.getDefault() returns the display of the current thread, creating one if needed;
     * stop() disposes it, so each test starts on a new display.
     */
    private final Display display = Display.getDefault();

    @AfterEach
    void stop() {
        background.shutdownNow();
        display.dispose();
    }

    @Test
    void aTabShowsItsRepositorysNameAPathInsideItAfterThatNameAndAnUnknownFolderByItsName() throws Exception {
        // Three kinds of tab: the repository root itself, a folder two levels inside it, and a
        // folder outside any repository.
        final Path work = GitFixture.init(temp, "alpha");
        final Path inside = Files.createDirectories(work.resolve("lib/core"));
        final Path unknown = Files.createDirectories(temp.resolve("loose"));
        final RepoMap repoMap = new RepoMap();
        final Repository5 alpha = RepositoryLoader.load(work, repoMap);
        final RepositoryResolver resolver = new RepositoryResolver(repoMap);
        // badges are looked up off the UI thread through this executor; none is run here
        final BadgeManager badges = new BadgeManager(task -> { }, newAgentManager());
        final Shell shell = new Shell(display);
        final RepositoryTabs tabs = new RepositoryTabs(resolver, badges, shell);

        // The second argument is the repository root: equal to the path for a repository tab, an
        // ancestor for a folder inside it, and the folder itself when unknown.
        final PathChange repositoryTab = new PathChange(alpha.getPath(), alpha.getPath());
        final PathChange insideTab = new PathChange(inside, alpha.getPath());
        final PathChange unknownTab = new PathChange(unknown, unknown);
        // The calls run in a mixed order on purpose: after the first two calls the order is
        // repository, unknown, and the assertion expects insertRepository with null to place
        // insideTab between them.
        tabs.addRepository(repositoryTab);
        tabs.addRepositoryAfter(unknownTab, repositoryTab);
        tabs.insertRepository(insideTab, null);
        // The resolver learns of alpha only after the tabs exist, so the expected labels depend on
        // the tabs taking up the resolver's update.
        resolver.updateRepositories(Set.of(alpha), TabMode.standard, true);

        assertEquals(List.of(repositoryTab, insideTab, unknownTab), tabs.getRepositories());
        // A folder inside a repository is labelled with the repository name and its relative path
        // ("alpha" plus "lib/core"); the unknown folder shows only its own name.
        assertEquals(List.of("alpha", "alpha/lib/core", "loose"),
                     tabs.tabFolder.getItems().stream().map(TabItem::getText).toList());
    }

    @Test
    void closingTheSelectedTabOfAFolderInsideARepositorySelectsAnotherTabOfThatRepository() throws Exception {
        final Path work = GitFixture.init(temp, "alpha");
        final Path lib = Files.createDirectories(work.resolve("lib"));
        final Path doc = Files.createDirectories(work.resolve("doc"));
        final RepoMap repoMap = new RepoMap();
        final Repository5 alpha = RepositoryLoader.load(work, repoMap);
        final RepositoryResolver resolver = new RepositoryResolver(repoMap);
        final RepositoryTabs tabs = new RepositoryTabs(resolver, new BadgeManager(task -> { }, newAgentManager()), new Shell(display));

        final PathChange libTab = new PathChange(lib, alpha.getPath());
        final PathChange docTab = new PathChange(doc, alpha.getPath());
        tabs.addRepository(libTab);
        tabs.addRepository(docTab);
        // lib is selected and then closed; both remaining candidates share the root of alpha, and
        // only doc remains, so the selection is expected to move to it.
        tabs.setSelectedRepository(libTab);
        tabs.removeRepository(libTab);

        assertEquals(List.of(docTab), tabs.getRepositories());
        assertEquals(docTab, tabs.tabFolder.getSelectedData());
    }

    /**
     * Builds an AgentManager from DummyAiAgent in every role the AgentContext asks for; UI
     * callbacks go through display.asyncExec and background work goes to the shared pool.
     */
    private AgentManager newAgentManager() {
        final AgentSessionStore configs = new AgentSessionStore(AgentLookup.map(DummyAiAgent.instance), DummyAiAgent.instance,
                                                                new AgentEnvironment(), temp);
        return new AgentManager(new AgentContext(() -> { }, background, display::asyncExec,
                                                 new AgentRunStore(DummyAiAgent.instance), AgentLookup.map(DummyAiAgent.instance),
                                                 new WorkflowExecutor(display::asyncExec), DummyAiAgent.instance, configs,
                                                 () -> true, new ProcessAgentRunner(), DummyAiAgent.instance));
    }
}
