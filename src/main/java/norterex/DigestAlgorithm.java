package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The digest of installation checksums.
 */
public enum DigestAlgorithm {
    SHA_1("SHA-1"),
    SHA_256("SHA-256");

    @NotNull private final String name;

    DigestAlgorithm(@NotNull String name) {
        this.name = name;
    }

    /** The name of the algorithm as {@link java.security.MessageDigest} knows it. */
    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public static DigestAlgorithm forName(@NotNull String name) {
        for (DigestAlgorithm algorithm : values()) {
            if (algorithm.name.equalsIgnoreCase(name)) {
                return algorithm;
            }
        }
        throw new IllegalArgumentException("Unknown digest algorithm '" + name + "'");
    }
}
