package norterex;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** The Jenkins clients of the open repositories, by work tree; the loads are serialized on it. */
final class JenkinsCache {
    private final Map<Path, JenkinsClient> clients = new HashMap<>();

    @NotNull
    Map<Path, JenkinsClient> getClients() {
        return clients;
    }
}
