/*
 * Tracer whose begin and end hooks do nothing.
 */
package norterex;

class NoOpTracer
		implements Tracer {
	NoOpTracer() {
	}

	@Override
	public void begin() {
		//nothing
	}

	@Override
	public void end() {
		//nothing
	}
}
