/*
 * Holds an evaluation license's expiry date, copying the Date both when stored and when returned.
 */
package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/** The licence of an evaluation, until a date. */
public final class EvaluationLicense {
    private final Date expirationDate;

    public EvaluationLicense(@NotNull Date expirationDate) {
        // A copy, so later changes to the caller's Date don't move the expiry.
        this.expirationDate = new Date(expirationDate.getTime());
    }

    @NotNull
    public Date getExpirationDate() {
        return new Date(expirationDate.getTime());
    }
}
