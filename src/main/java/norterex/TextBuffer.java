/*
 * Growing text in a StringBuilder, with every method synchronized on the buffer, so length and
 * substring calls from a consumer never interleave with an append.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class TextBuffer implements TextSequence {

    private final StringBuilder builder = new StringBuilder();

    @Override
    public synchronized int length() {
        return builder.length();
    }

    @Override
    public synchronized String substring(int start, int end) {
        return builder.substring(start, end);
    }

    /**
     * A null token is rejected with IllegalArgumentException naming parameter 0.
     */
    public synchronized void append(@NotNull String token) {
        if (token == null) failNullCheck(0);
        builder.append(token);
    }

    private static void failNullCheck(int n) {
        String exceptionMessage = String.format("Argument %s for @NotNull parameter must not be null", "0");
        throw new IllegalArgumentException(exceptionMessage);
    }
}
