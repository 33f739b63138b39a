package norterex;

/** Receives the tokens of a text in order; returns false to stop. */
@FunctionalInterface
public interface TokenVisitor {
    boolean token(String text, int tokenNo, int start, int end);
}
