package norterex;

/**
 * Hooks called at the begin and the end of an operation.
 */
public interface Tracer {

	Tracer active = new ActiveTracer();
	Tracer noOp = new NoOpTracer();

	void begin();

	void end();

}
