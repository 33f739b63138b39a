package norterex;

/** The environment a script runs in ({@link ScriptSupport#run}). */
public interface ScriptEnvironment {
}
