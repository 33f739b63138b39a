package norterex;

/** The context one git command runs in; {@link GitCommandEnvironment#close} hands it to the environment's clean-up. */
public interface CommandContext {
}
