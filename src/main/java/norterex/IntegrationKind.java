/*
 * The fixed set of integration kinds: merge, merge-commit and rebase. The private constructor
 * stops other classes from creating more.
 */
package norterex;

public class IntegrationKind extends NamedEnum {
    public static final IntegrationKind MERGE = new IntegrationKind("merge");
    public static final IntegrationKind MERGE_COMMIT = new IntegrationKind("merge-commit");
    public static final IntegrationKind REBASE = new IntegrationKind("rebase");

    private IntegrationKind(String name) {
        super(name);
    }
}
