/*
 * Holds a registered user's name, email and licence; all three are final fields set once by the
 * constructor and read through getters, with no setters.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** The licence of a registered user. */
public final class UserLicense {
    private final String name;
    private final String email;
    private final License license;

    public UserLicense(@NotNull String name, @NotNull String email, @NotNull License license) {
        this.name = name;
        this.email = email;
        this.license = license;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getEmail() {
        return email;
    }

    @NotNull
    public License getLicense() {
        return license;
    }
}
