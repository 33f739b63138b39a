package norterex;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.jetbrains.annotations.NotNull;

/** Opens the connections of an HTTP client (URL::openConnection, or through a proxy). */
@FunctionalInterface
public interface UrlConnector {
    @NotNull
    URLConnection open(@NotNull URL url) throws IOException;
}
