package norterex;

/** The kind of a licence. */
public enum LicenseType {
    /** Valid until a date a number of months after the major version's date. */
    majorDate,
    professional,
    nonCommercial
}
