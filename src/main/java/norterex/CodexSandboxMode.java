/*
 * Lists the Codex sandbox choices, each with a key stored in settings, a display description, and
 * flags for write restriction and network access. fromKey maps a stored key back to a constant and
 * falls back to WRITE_RESTRICTED_NO_NETWORK, the only choice that both restricts writes and blocks
 * the network.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

enum CodexSandboxMode {
  NO_SANDBOX(
    "no-sandbox",
    "No restrictions (approval_policy=on-request, approvals_reviewer=auto_review)",
    false,
    true
  ),
  WRITE_RESTRICTED(
    "profile-write-restricted",
    "Write access restricted to workspace",
    true,
    true
  ),
  WRITE_RESTRICTED_NO_NETWORK(
    "profile-write-restricted-no-network",
    "Write access restricted to workspace, network basically disabled",
    true,
    false
  );

  /**
   * Keys are stored in settings and matched exactly by fromKey, so they must stay unique; changing
   * one makes stored values fall back to the default.
   */
  private final String key;
  private final String description;
  private final boolean writeRestricted;
  private final boolean networkAllowed;

  static @NotNull CodexSandboxMode fromKey(@Nullable String key) {
    if (key != null) {
      for (CodexSandboxMode sandboxing : values()) {
        // Matching is exact and case-sensitive, so "No-Sandbox" does not select NO_SANDBOX.
        if (sandboxing.key.equals(key)) {
          return sandboxing;
        }
      }
    }

    // Reached for a null key as well as an unknown one.
    return WRITE_RESTRICTED_NO_NETWORK;
  }

  CodexSandboxMode(
    @NotNull String key,
    @NotNull String description,
    boolean writeRestricted,
    boolean networkAllowed
  ) {
    this.key = key;
    this.description = description;
    this.writeRestricted = writeRestricted;
    this.networkAllowed = networkAllowed;
  }

  @NotNull String getKey() {
    return key;
  }

  @NotNull String getDescription() {
    return description;
  }

  boolean isWriteRestricted() {
    return writeRestricted;
  }

  boolean isNetworkAllowed() {
    return networkAllowed;
  }
}
