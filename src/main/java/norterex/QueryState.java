/*
 * Holds a one-way completion flag that is set when a stdout line parses as a JSON object with type
 * "result", unless its origin is "task-notification". Lines from other streams, or lines that fail
 * to parse, leave the flag unchanged. The methods are synchronized so that readers see the flag
 * set by consume.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

final class QueryState
{
	private boolean completed;

	synchronized boolean isCompleted()
	{
		return completed;
	}

	synchronized void consume(@NotNull OutputLine message)
	{
		if (isResultLine(message))
		{
			completed = true;
		}
	}

	private static boolean isResultLine(@NotNull OutputLine message)
	{
		if (message.getStream() != ProcessStream.STDOUT)
		{
			return false;
		}
		try
		{
			Object value = new JSONParser().parse(message.getText());
			return value instanceof JSONObject object && Objects.equals(object.get("type"), "result")
					&& !Objects.equals(object.get("origin"), "task-notification");
		}
		catch (ParseException _)
		{
			return false;
		}
	}
}
