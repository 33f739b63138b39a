/*
 * Holds a label and a MetadataKind in final fields. The constructor rejects either being null with
 * IllegalArgumentException that names the argument's position. getLabel checks the value again on
 * read and throws IllegalStateException on null, while getKind returns the kind with no check.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public class CommitMetadata {
    private final String label;
    private final MetadataKind kind;

    public CommitMetadata(@NotNull String label, @NotNull MetadataKind kind) {
        if (label == null) {
            reportNull(0);
        }
        if (kind == null) {
            reportNull(1);
        }
        this.label = label;
        this.kind = kind;
    }

    @NotNull
    public String getLabel() {
        String value = this.label;
        if (value == null) {
            reportNull(2);
        }
        return value;
    }

    public MetadataKind getKind() {
        return this.kind;
    }

    /**
     * Indexes 0 and 1 are constructor parameters named by their own position; index 2 is
     * getLabel's null result and raises IllegalStateException with no argument.
     */
    private static void reportNull(int index) {
        String template;
        switch (index) {
            default: {
                template = "Argument %s for @NotNull parameter must not be null";
                break;
            }
            case 2: {
                template = "@NotNull method must not return null";
                break;
            }
        }
        int argCount = index;
        switch (index) {
            default: {
                argCount = 1;
                break;
            }
            case 2: {
                argCount = 0;
            }
        }
        Object[] args = new Object[argCount];
        switch (index) {
            default: {
                args[0] = "0";
                break;
            }
            case 1: {
                args[0] = "1";
                break;
            }
            case 2: {
                break;
            }
        }
        String message = String.format(template, args);
        RuntimeException exception = null;
        switch (index) {
            default: {
                exception = new IllegalArgumentException(message);
                break;
            }
            case 2: {
                exception = new IllegalStateException(message);
            }
        }
        throw exception;
    }
}
