/*
 * Samples system CPU load as a fraction through the platform OperatingSystemMXBean and reuses each
 * sample for one second. When load analysis is disabled or the bean can't be obtained, it reports
 * 0, so load never holds back a recursive refresh.
 */
package norterex;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

import org.jetbrains.annotations.Nullable;

class SystemLoadMonitor {
	private final OperatingSystemMXBean osBean;

	private long lastSampleTime;
	/**
	 * Last sampled value, also read directly by RefreshController for logging.
	 */
	double cpuLoad;

	public static SystemLoadMonitor create() {
		if (!RefreshController.analyzeSystemLoad) {
			return new SystemLoadMonitor(null);
		}

		try {
			final OperatingSystemMXBean osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
			return new SystemLoadMonitor(osBean);
		} catch (final Exception e) { // IllegalArgumentException
			RefreshController.log.error(e.getMessage(), e);
			return new SystemLoadMonitor(null);
		}
	}

	private SystemLoadMonitor(@Nullable final OperatingSystemMXBean osBean) {
		this.osBean = osBean;
	}

	public double getCpuLoad(final long now) {
		if (osBean == null) {
			return 0;
		}

		// A sample taken at 5000 is reused by calls up to 6000, and 6001 samples again.
		if (lastSampleTime + 1000 >= now) {
			return cpuLoad;
		}

		cpuLoad = osBean.getCpuLoad();
		lastSampleTime = now;
		return cpuLoad;
	}
}
