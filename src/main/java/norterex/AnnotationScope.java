package norterex;

/** What a commit annotation looks at: one commit against its first parent, or the difference of a pair of commits. */
public enum AnnotationScope {
    COMMIT, PAIR
}
