package norterex;

import org.jetbrains.annotations.NotNull;

/** What an author a commit is given must be: a name, and an email address git can write between its angle brackets. */
public final class AuthorPolicy {
    /** Fails with the program's message if the author can't be written into a commit. */
    void check(@NotNull String name, @NotNull String email) throws RepositoryException {
        if (name.isBlank()) {
            throw new RepositoryException("The author's name is empty.", "Enter the name of the commit's author.");
        }
        if (email.isBlank() || !email.contains("@") || (name + email).matches("(?s).*[<>\\n].*")) {
            throw new RepositoryException("The author's email address '" + email + "' is not valid.",
                                          "Enter an address like name@example.com; names and addresses can't contain '<', '>' or line breaks.");
        }
    }
}
