/*
 * Pipe handler named ping that ignores the channel and parameters and always answers with the
 * single line ok.
 */
package norterex;

import java.io.InputStream;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PingHandler implements PipeHandler {
  @Override
  @NotNull
  public String getName() {
    return "ping";
  }

  @Override
  @NotNull
  public List<String> handle(final SocketChannel response, final InputStream params) {
    return Collections.singletonList("ok");
  }
}
