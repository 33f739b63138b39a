package norterex;

/** How an Agent process ended. */
public record OutputChunk(int exitCode) {
    public int getExitCode() {
        return exitCode;
    }

    public boolean isSuccessful() {
        return exitCode == 0;
    }
}
