/*
 * Lists fourteen merge outcomes; ChangeResult.EMPTY carries NODATA.
 */
package norterex;

public enum MergeStatus {
    NODATA,
    PENDING,
    SKIPPED_LIMIT,
    NONE,
    SLIGHT,
    HEAVY,
    SUBSET,
    SUPERSET,
    EQUALSET,
    CONFLICT,
    SHARED,
    IDENTITY,
    FIXUP,
    ERROR
}
