/*
 * Holds a hosting provider's wording for its pull requests as seven strings fixed at construction.
 * Of these, only the noun, title and plural name have getters.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** How a hosting provider calls its pull requests ("pull request", "merge request", ...), for menus and descriptions. */
public final class PullRequestTerms {
    private final @NotNull String providerName;
    private final @NotNull String noun;
    private final @NotNull String pluralNoun;
    private final @NotNull String title;
    private final @NotNull String pluralName;
    private final @NotNull String abbreviation;
    private final @NotNull String closeVerb;

    /**
     * All seven parameters are strings taken by position, so swapping two of them (say noun and
     * title) still compiles and only shows up in the text the menus display.
     */
    public PullRequestTerms(@NotNull String providerName, @NotNull String noun, @NotNull String pluralNoun, @NotNull String title,
                            @NotNull String pluralName, @NotNull String abbreviation, @NotNull String closeVerb) {
        this.providerName = providerName;
        this.noun = noun;
        this.pluralNoun = pluralNoun;
        this.title = title;
        this.pluralName = pluralName;
        this.abbreviation = abbreviation;
        this.closeVerb = closeVerb;
    }

    /** "pull request" */
    public @NotNull String getNoun() {
        return noun;
    }

    /** "Pull Request" */
    public @NotNull String getTitle() {
        return title;
    }

    /** "Pull Requests" */
    public @NotNull String getPluralName() {
        return pluralName;
    }
}
