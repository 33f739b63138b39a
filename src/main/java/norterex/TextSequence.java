package norterex;

/** Text that grows while it is read, e.g. an LLM's answer as it streams in. */
public interface TextSequence {
    int length();

    String substring(int start, int end);
}
