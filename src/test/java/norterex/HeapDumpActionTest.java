package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;

/** Create Heap Dump (debugCreateHeapDump): the dump is written into the program's data folder, named by version and time. */
class HeapDumpActionTest {
    @TempDir
    Path temp;

    @Test
    void heapDumpIsWrittenIntoTheDataFolder() throws Exception {
        Display display = Display.getDefault();
        try {
            AppContext app = new AppContext(0, new SshAskPassUiRegistry(), new AppState(
                    new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of())));
            // a reporter without a window: the success message goes to the log
            ErrorReporter reporter = new ErrorReporter() {
                @Override
                public Shell getShell() {
                    return null;
                }

                @Override
                public boolean register(@NotNull WindowHandle window) {
                    return false;
                }

                @Override
                public void unregister(@NotNull WindowHandle window) {
                }
            };
            new HeapDumpAction(app, ProductInfo2.getInstance(), reporter).run();
            try (Stream<Path> files = Files.list(app.getDataDirectory())) {
                List<String> dumps = files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".hprof")).toList();
                assertEquals(1, dumps.size(), dumps.toString());
                assertTrue(dumps.get(0).startsWith("heap-dump-" + ProductInfo2.getInstance().getVersion() + "-"), dumps.get(0));
            }
        } finally {
            display.dispose();
        }
    }
}
