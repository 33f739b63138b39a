package norterex;

/**
 * The TLS side of one HTTPS connection a {@link TlsConfigProvider} is asked for (once for its trust manager, once for its key
 * manager); the providers decide by the connection's URL alone, so it carries nothing of its own.
 */
final class TlsContext {
}
