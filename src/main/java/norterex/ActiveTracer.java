package norterex;

class ActiveTracer
		implements Tracer {
	ActiveTracer() {
	}

	@Override
	public void begin() {
		Cleanup.enter();
	}

	@Override
	public void end() {
		Cleanup.exit();
	}
}
