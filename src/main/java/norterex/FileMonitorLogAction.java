package norterex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

/**
 * Debug action that writes the recently recorded file monitor events to the log under a separator
 * header. Each event becomes one line of time, sequence, kind name padded to 10 and path.
 */
public class FileMonitorLogAction extends Action2 {

	private static final Logger LOG = LoggerFactory.getLogger("sc.file.monitor.debug");

	private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

	@Override
	protected void execute() {
		final List events = FileEvent.getRecentEvents();
		LOG.info(" ========================================== File Monitor Events ========================================== ");
		for (Iterator<FileEvent> iterator = events.iterator(); iterator.hasNext(); ) {
			final FileEvent fileMonitorEvent = iterator.next();
			final String time = timeFormat.format(fileMonitorEvent.getTime());
			// For example: "09:15:02.123 - 42 - modified   - /repo/a.txt".
			final String line = time + " - " + fileMonitorEvent.getSequence() + " - " + Strings.pad(fileMonitorEvent.getKind().name(), 10, ' ') + " - " + fileMonitorEvent.getPath();
			LOG.info(line);
		}
	}

}
