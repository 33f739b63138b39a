/*
 * Reads an SSH request from the pipe stream and hands it, together with the open stream and
 * channel, to SshPipeTransport. Fields must arrive in this order: host, port, user and command
 * strings, an env count and that many env lines, then a long client id.
 */
package norterex;

import com.miratra.norterex.transport.ssh.SshPipeTransport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SshPipeHandler implements PipeHandler {

  private static final Logger LOG = LoggerFactory.getLogger("sshPipe");

  private final SshPipeTransport transport;

  public SshPipeHandler(@NotNull final SshPipeTransport transport) {
    this.transport = transport;
  }

  @Override
  @NotNull
  public String getName() {
    return "ssh";
  }

  @Override
  @NotNull
  public List<String> handle(final SocketChannel response, final InputStream params)
      throws IOException {
    final String host = PipeStreams.readString(params);
    final String port = PipeStreams.readString(params);
    final String user = PipeStreams.readString(params);
    final String command = PipeStreams.readString(params);

    final Map<String, String> env = new HashMap<>();

    final int envLen = PipeStreams.readInt(params);
    for (int i = 0; i < envLen; i++) {
      final String envVar = PipeStreams.readString(params);

      // Splits at the first " = ", so a line "A = b = c" gives key A and value "b = c"; a missing
      // separator or empty name is only logged.
      final int splitPos = envVar.indexOf(" = ");
      if (splitPos > 0) {
        env.put(envVar.substring(0, splitPos),
            envVar.substring(splitPos + " = ".length()));
      } else {
        LOG.warn("Could not understand env-var line\n" + envVar);
      }
    }

    final long clientId = PipeStreams.readLong(params);

    LOG.debug("  params: " + getName() + " (id=" + clientId + ")");

    transport.connect(clientId, host, port, user, command, env, params, response);

    // No reply lines here; any answer is left to the transport, which was given both the stream
    // and the channel.
    return Collections.emptyList();
  }
}
