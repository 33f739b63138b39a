package norterex;

import com.miratra.norterex.AppContext;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a heap dump into the data directory through the HotSpot diagnostic MXBean, then shows an
 * alert. The alert reports success, an unsupported JVM, or an I/O failure. The file name combines
 * the version, an optional branch name and a timestamp to the second.
 */
public final class HeapDumpAction extends Action2 {

	/**
	 * Created lazily on first use and shared by all instances.
	 */
	private static volatile HotSpotDiagnosticMXBean diagnosticBean;

	private final AppContext paths;
	private final Product fileNamer;
	private final ErrorReporter window;

	public HeapDumpAction(AppContext paths, Product fileNamer, ErrorReporter window) {
		this.paths = paths;
		this.fileNamer = fileNamer;
		this.window = window;
	}

	@Override
	protected void execute() {
		String branchName = fileNamer.getBranchName();

		final Path dir = paths.getDataDirectory();
		if (branchName != null) {
			branchName = branchName.replace('/', '-');
			// The branch name is left out of the file name if it doesn't resolve as a path below
			// the data directory.
			if (FilePaths.resolvePathOrNull(dir, branchName) == null) {
				branchName = null;
			}
		}

		// Gives heap-dump-<version>[-<branch>]-yyMMdd-HHmmss.hprof.
		final Path file = dir.resolve("heap-dump-" + fileNamer.getVersion() + (branchName != null ? "-" + branchName : "") + '-' + new SimpleDateFormat("yyMMdd-HHmmss", Locale.US).format(new Date()) + ".hprof");
		dumpHeap(file);
	}

	private void dumpHeap(Path heapFile) {
		final String absoluteHeapFile = FilePaths.getAbsolutePathString(heapFile);
		try {
			if (diagnosticBean == null) {
				try {
					diagnosticBean = ManagementFactory.newPlatformMXBeanProxy(ManagementFactory.getPlatformMBeanServer(), "com.sun.management:type=HotSpotDiagnostic", HotSpotDiagnosticMXBean.class);
				} catch (Exception e) {
					// Proxy failures are rethrown as UnsupportedOperationException so they reach
					// the same "not supported" alert.
					throw new UnsupportedOperationException(e);
				}
			}

			// The true argument dumps only live objects.
			diagnosticBean.dumpHeap(absoluteHeapFile, true);
			ErrorDialogs.showMessage("scCreateHeapDumpSuccess", "Create Heap Dump", "Successfully created heap dump.", "Please zip the file\n" + NameUtils.pathToLabel(heapFile) + "\nand send it to " + ProductInfo.getAppHome() + " for investigation.", false, window);
		} catch (UnsupportedOperationException e) {
			ErrorDialogs.showError("scCreateHeapDumpFailureUnsupportedOperation", "Create Heap Dump", "Could not create the heap dump.", "Most likely this Java Virtual Machine does not support this feature.", true, window);
		} catch (IOException e) {
			ErrorDialogs.showError("scCreateHeapDumpFailureIO", "Create Heap Dump", "Could not create the heap dump.", "It might be there are permission problems writing to\n" + NameUtils.pathToLabel(heapFile) + "\n\nDetails: " + e.getMessage(), false, window);
		}
	}
}
