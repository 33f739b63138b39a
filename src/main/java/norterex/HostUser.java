package norterex;

import org.jetbrains.annotations.NotNull;

/** An account of a hosting provider, by its login: pull requests' authors, assignees and reviewers. */
record HostUser(@NotNull String login) {
}
