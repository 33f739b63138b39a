package norterex;

/** Where a repository's AI configuration comes from: none yet, the program's setup, or the user's own Git config. */
public enum AiConfigSource {
    missing, generated, present
}
