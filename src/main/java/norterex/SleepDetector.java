/*
 * Runs repeatedly and compares the wall-clock gap since its previous run with the sleep threshold.
 * A larger gap sets the restart check to a 1 ms delay and restarts it. It relies on checkTask
 * being assigned before this detector is scheduled.
 */
package norterex;

/**
 * Notices when much more time than expected has passed between two runs (e.g. after a system sleep)
 * and triggers the restart check immediately.
 */
class SleepDetector implements Runnable {

	private long lastCheckTime;
	final Restarter restarter;

	SleepDetector(Restarter restarter) {
		this.restarter = restarter;
		lastCheckTime = System.currentTimeMillis();
	}

	@Override
	public void run() {
		if (System.currentTimeMillis() - lastCheckTime > Restarter.sleepDetectionDelayMillis) {
			Restarter.LOG.info("sleep/restart detected");
			restarter.checkTask.setDelay(1);
			restarter.checkTask.restart();
		}
		// Updated on every run, so only one long gap triggers the check.
		lastCheckTime = System.currentTimeMillis();
	}
}
