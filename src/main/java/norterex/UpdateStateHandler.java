package norterex;

public interface UpdateStateHandler {
	boolean isReady();

	void reset();
}
