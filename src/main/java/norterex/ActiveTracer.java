/*
 * Tracer whose begin and end hooks do nothing but call Cleanup.assertEdt.
 */
package norterex;

class ActiveTracer
		implements Tracer {
	ActiveTracer() {
	}

	@Override
	public void begin() {
		Cleanup.assertEdt();
	}

	@Override
	public void end() {
		Cleanup.assertEdt();
	}
}
