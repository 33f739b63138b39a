/*
 * Thread whose exhaustMemory allocates a 100,000,000-byte array and holds it for three seconds.
 */
package norterex;

class MemoryHogThread extends WorkerThread {

	MemoryHogThread(OutOfMemoryAction outOfMemoryAction) {

	}

	@Override
	protected void exhaustMemory() {
		final byte[] dummy = new byte[100000000];
		Sleeper.sleep(3.0);
	}
}
