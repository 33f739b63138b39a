/*
 * Throttle that fires once changes have been quiet for the short delay, or once the long delay has
 * passed since it last fired.
 */
package norterex;

class CalmDownTimer {
	private final long shortDelayMillis;
	private final long longDelayMillis;

	private long lastFiredTime;

	public CalmDownTimer(final long shortDelayMillis, final long longDelayMillis) {
		this.shortDelayMillis = shortDelayMillis;
		this.longDelayMillis = longDelayMillis;
	}

	public boolean shouldFire(final long lastChangeTime, final long now) {
		// With 500 and 60000, a change at 1000 allows firing at 1501, while constant changes still
		// fire every 60000 ms; lastFiredTime starts at 0, so the first late call fires.
		if (lastChangeTime < now - shortDelayMillis || lastFiredTime < now - longDelayMillis) {
			lastFiredTime = now;
			return true;
		}

		return false;
	}
}
