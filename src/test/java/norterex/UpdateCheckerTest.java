package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Help > Check for New Version against the update server's stand-in (stubs/update-server). */
class UpdateCheckerTest {
    @TempDir
    Path temp;

    @Test
    void newerVersionIsReportedAndItsPackageStagedElseNoneIsSaid() throws Exception {
        Files.writeString(Files.createDirectories(temp.resolve("release")).resolve("readme.txt"), "new version");
        assertEquals(List.of("notifyUpdateAvailable 26.3", "onStart 26.3", "onFinish 26.3", "onComplete"), check("26.3", 2));
        assertTrue(Files.isRegularFile(temp.resolve("updates/download/norterex-26.3.zip")));
        // the server's newest build is the running one (build 1 of src/main/resources/norterex/build)
        assertEquals(List.of("notifyResult LOCAL_BUILD_IDENTICAL", "onComplete"), check("26.2", 1));
    }

    // the calls the window's side of the check (UpdateNotifier, UpdateCallback) gets from a check against a server offering the build
    private List<String> check(String version, int build) throws Exception {
        Process server = new ProcessBuilder("java", "--source", "17", Path.of("stubs/update-server/update-server").toAbsolutePath().toString(),
                version, String.valueOf(build), temp.resolve("release").toString()).redirectErrorStream(true).start();
        try {
            String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().replace("port=", "");
            SettingsGroup settings = new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))).getUpdateSettings();
            settings.setString("url", "http://localhost:" + port + "/check");
            List<String> calls = new ArrayList<>();
            Object window = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{UpdateNotifier.class, UpdateCallback.class},
                    (proxy, method, args) -> {
                        if (method.getName().startsWith("notify") || method.getName().startsWith("on") && !method.getName().equals("onProgress")) {
                            Object first = args == null ? null : args[0] instanceof UpdateStartData start ? start.version()
                                    : args[0] instanceof UpdateFinishData finish ? finish.version() : args[0];
                            calls.add(method.getName() + (first != null ? " " + first : ""));
                        }
                        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    });
            new UpdateChecker(new DelegatingUpdateSink((UpdateNotifier) window, null), settings, ProductInfo2.getInstance(), temp.resolve("updates"))
                    .checkNow((UpdateCallback) window);
            return calls;
        } finally {
            server.destroy();
        }
    }
}
