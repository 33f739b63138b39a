/*
 * Runs one query against a launched Claude process over a duplex stream of newline-delimited JSON,
 * and exposes it as a tool provider. install wraps the caller's listener so every output line also
 * updates a QueryState, and binds steering so later prompts are written to the same stream. It
 * then sends an initialize control request and a first user message, and polls until a result line
 * arrives, the token is cancelled or the process stops early. The sandbox, when present, is
 * deleted after install ends, whether it returns or throws.
 */
package norterex;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONValue;

final class ClaudeQuery implements ToolProvider
{
	@NotNull
	private final LaunchResult client;
	@NotNull
	private final AgentConnector launcher;
	/**
	 * Null when no sandbox is used; otherwise deleted at the end of each install call.
	 */
	@Nullable
	private final SandboxPath sandbox;

	ClaudeQuery(@NotNull LaunchResult client, @NotNull AgentConnector launcher, @Nullable SandboxPath sandbox)
	{
		this.client = Check.requireNonNull(client);
		this.launcher = Check.requireNonNull(launcher);
		this.sandbox = sandbox;
	}

	@Override
	@NotNull
	public List<String> getAliases()
	{
		return client.getCommand();
	}

	@Override
	@NotNull
	public String getName()
	{
		return client.getName();
	}

	@Override
	@NotNull
	public OutputChunk install(@NotNull AgentListener dispatcher, @NotNull CancelToken token,
			@NotNull SteeringBinder binder) throws IOException
	{
		try
		{
			QueryState state = new QueryState();
			AgentListener messageSink = new ForwardingSteeringListener(state, dispatcher);
			OutputSink sink = launcher.openDuplex(client, messageSink);
			// Steering is bound before any message is sent, and the handle closes once awaitResult
			// returns, so steered prompts can only reach the process during this query.
			try (SteeringHandle _ = binder.bindSteering(prompt -> sendPrompt(sink, state, prompt)))
			{
				sendInitialize(sink);
				sendUserMessage(sink, client.getName());
				return awaitResult(state, sink, token);
			}
			catch (IOException | RuntimeException | Error ex)
			{
				// The sink is reset before the failure propagates; the finally block below still
				// removes the sandbox.
				sink.reset();
				throw ex;
			}
		}
		finally
		{
			closeSandbox();
		}
	}

	private void closeSandbox() throws IOException
	{
		if (sandbox != null)
		{
			sandbox.cleanup();
		}
	}

	@NotNull
	private static CompletableFuture<?> sendPrompt(@NotNull OutputSink sink, @NotNull QueryState state,
			@NotNull String prompt)
	{
		// A blank prompt fails the Check before anything is written.
		Check.check(!prompt.isBlank());
		if (state.isCompleted())
		{
			return CompletableFuture.failedFuture(
					new IllegalStateException("Claude has already completed the active query."));
		}
		// A write failure is reported through the returned future instead of being thrown to the
		// steering caller.
		try
		{
			sendUserMessage(sink, prompt);
			return CompletableFuture.completedFuture(null);
		}
		catch (IOException ex)
		{
			return CompletableFuture.failedFuture(ex);
		}
	}

	@NotNull
	private static OutputChunk awaitResult(@NotNull QueryState state, @NotNull OutputSink sink,
			@NotNull CancelToken token) throws IOException
	{
		// Completion is checked both before and after each read with an argument of 100. A chunk
		// that arrives while no result line has been seen is treated as the process exiting early,
		// while a null read just loops again.
		while (true)
		{
			if (state.isCompleted())
			{
				return collectResult(sink);
			}
			if (token.isCancelled())
			{
				return interrupt(sink);
			}
			OutputChunk data = sink.readChunkAt(100);
			if (state.isCompleted())
			{
				return data != null ? data : collectResult(sink);
			}
			if (data != null)
			{
				throw new IOException("Claude exited before the active query completed.");
			}
		}
	}

	@NotNull
	private static OutputChunk interrupt(@NotNull OutputSink sink) throws IOException
	{
		try
		{
			sendControl(sink, Map.of("subtype", "interrupt"));
		}
		catch (IOException ex)
		{
			// the result is collected below regardless
		}
		return collectResult(sink);
	}

	@NotNull
	private static OutputChunk collectResult(@NotNull OutputSink sink) throws IOException
	{
		// Flushes first, then waits with an argument of 10_000 for the final chunk; if none
		// arrives, the sink is reset and readChunk is used instead.
		sink.flush();
		OutputChunk chunk = sink.readChunkAt(10_000);
		if (chunk != null)
		{
			return chunk;
		}
		sink.reset();
		return sink.readChunk();
	}

	private static void sendInitialize(@NotNull OutputSink sink) throws IOException
	{
		// LinkedHashMap is used rather than Map.of because Map.of rejects null values such as
		// hooks; it also keeps the keys in insertion order in the JSON.
		Map<String, Object> request = new LinkedHashMap<>();
		request.put("subtype", "initialize");
		request.put("hooks", null);
		sendControl(sink, request);
	}

	private static void sendControl(@NotNull OutputSink sink, @NotNull Map<String, Object> request) throws IOException
	{
		// Each control request gets a fresh random request_id.
		writeJson(sink,
				Map.of("type", "control_request", "request_id", UUID.randomUUID().toString(), "request", request));
	}

	private static void sendUserMessage(@NotNull OutputSink sink, @NotNull String prompt) throws IOException
	{
		// A LinkedHashMap again, because parent_tool_use_id must be written as JSON null, which
		// Map.of would refuse.
		Map<String, Object> message = new LinkedHashMap<>();
		message.put("type", "user");
		message.put("session_id", "default");
		message.put("parent_tool_use_id", null);
		message.put("message", Map.of("role", "user", "content", prompt));
		writeJson(sink, message);
	}

	private static void writeJson(@NotNull OutputSink sink, @NotNull Map<String, ?> object)
	{
		// The trailing newline ends each message, so one JSON object is written per line.
		sink.writeText(JSONValue.toJSONString(object) + "\n");
	}
}
