package norterex;

/**
 * A value of a type the code does not handle.
 */
final class UnexpectedTypeException extends RuntimeException {
}
