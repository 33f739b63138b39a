/*
 * Thread whose exhaustMemory allocates a 100,000,000-byte array and holds it for three seconds.
 */
package norterex;

class MemoryHogThread extends WorkerThread {

	MemoryHogThread(OutOfMemoryAction outOfMemoryAction) {
		super("Allocate Memory");

	}

	@Override
	protected void work() {
		final byte[] dummy = new byte[100000000];
		Sleeper.sleep(3.0);
	}
}
