/*
 * Builds the display text for agent sessions: preset names and labels, a multi-line configuration
 * summary, shortened or normalized prompts, and titles for sessions and runs. buildTitle joins the
 * preset, model, effort, commit summary and prompt or template label into one line, cleaning its
 * inputs with normalizePrompt, normalizeEffort and collapseWhitespace. runLabel falls back to
 * newSessionTitle when it has neither a branch nor a commit. Every method is static and keeps no
 * state.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class AgentLabels {
  static @NotNull String presetName(@NotNull Preset preset) {
    String label = preset.getName();
    if (preset.isDefault()) {
      label = label + " (Default)";
    }

    return label;
  }

  /**
   * Returns "Presets" when there is no config or no agent. Otherwise it returns the name of the
   * attached preset, or, if no preset is attached, the config's own presetName().
   */
  static @NotNull String presetLabel(@Nullable AgentConfig selectionOrConfig) {
    if (selectionOrConfig == null || selectionOrConfig.getAgent() == null) {
      return "Presets";
    }

    if (selectionOrConfig.getPreset() != null) {
      return Check.notNull(selectionOrConfig.getPreset()).getName();
    }
    else {
      return selectionOrConfig.presetName();
    }
  }

  static @NotNull String configSummary(@NotNull AgentConfig config) {
    // The config must have an agent. The summary has one line per setting, e.g. "Preset:
    // Fast\nModel: m\nReasoning effort: high", plus optional lines.
    AgentRef agent = Check.notNull(config.getAgent());
    EditRequest options = config.getConversationKey().options();
    StringJoiner joiner = new StringJoiner("\n");
    joiner.add(config.getPreset() == null ? "Custom configuration" : "Preset: " + presetLabel(config));
    joiner.add("Model: " + options.model());
    joiner.add("Reasoning effort: " + options.reasoningEffort());
    // The service tier line is added only for agents whose supportsNote() is true, and shows
    // "Default" when no tier is set. The context window line likewise depends on supportsCount().
    if (agent.supportsNote()) {
      String tier = Objects.requireNonNullElse(options.serviceTier(), "Default");
      joiner.add("Service tier: " + tier);
    }

    if (agent.supportsCount()) {
      joiner.add("Context window: " + (options.contextWindow() != null ? options.contextWindow() : "Default"));
    }

    return joiner.toString();
  }

  static @NotNull String truncatePrompt(@NotNull String prompt) {
    String collapsed = collapseWhitespace(prompt);
    // Whitespace is collapsed first, so the length limit counts visible text. Up to 80 characters
    // are kept whole. A 100-character prompt becomes its first 79 characters plus the ellipsis.
    return collapsed.length() > 80 ? collapsed.substring(0, 79) + DisplayHelper.ELLIPSIS : collapsed;
  }

  static @NotNull String normalizePrompt(@NotNull String prompt) {
    String collapsed = collapseWhitespace(prompt.strip());
    // A prompt that is empty or only whitespace becomes "(empty prompt)", so a title never ends in
    // a bare colon.
    return collapsed.isBlank() ? "(empty prompt)" : collapsed;
  }

  static @NotNull String buildTitle(
          @NotNull String presetName,
          @Nullable String model,
          @Nullable String effort,
          @Nullable String commitSummary,
          @NotNull String prompt,
          @Nullable String templateLabel
  ) {
    // Example: preset "Fast", model " m1 ", effort "xhigh", commit summary "abc fix", prompt "
    // do\n it" and no template gives "Fast (m1, xHigh) from abc fix: do it". Blank model and
    // effort values drop the parentheses entirely. A non-null templateLabel replaces the prompt.
    StringBuilder title = new StringBuilder(presetName);
    List<String> details = new ArrayList<>(2);
    String normalizedModel = Strings.nullIfBlank(model);
    if (normalizedModel != null) {
      details.add(normalizedModel.strip());
    }

    String normalizedEffort = normalizeEffort(effort);
    if (normalizedEffort != null) {
      details.add(normalizedEffort);
    }

    if (!details.isEmpty()) {
      title.append(" (").append(String.join(", ", details)).append(')');
    }

    String normalizedCommitSummary = Strings.nullIfBlank(commitSummary);
    if (normalizedCommitSummary != null) {
      title.append(" from ").append(normalizedCommitSummary.strip());
    }

    title.append(": ").append(templateLabel != null ? templateLabel : normalizePrompt(prompt));
    return title.toString();
  }

  /**
   * Generates a title for a new session based on its anchor point.
   */
  static @NotNull String titleFor(@NotNull String providerName, @Nullable CommitOrBranchTarget anchor) {
    return newSessionTitle(
            providerName,
            anchor != null ? anchor.commitId() : null,
            anchor != null ? anchor.branchRef() : null
    );
  }

  /**
   * Generates a title for a new session based on the anchor point (commit/branch).
   */
  static @NotNull String newSessionTitle(
          @NotNull String providerName,
          @Nullable CommitId anchorCommit,
          @Nullable BranchRef2 anchorBranch
  ) {
    StringBuilder title = new StringBuilder("New ").append(providerName).append(" Session");
    // When both are given the branch takes priority over the commit. With neither, the title is
    // just "New <provider> Session".
    if (anchorBranch != null) {
      title.append(" on ").append(anchorBranch.getName());
    }
    else if (anchorCommit != null) {
      title.append(" on commit ").append(CommitLabels.format(anchorCommit));
    }
    return title.toString();
  }

  /**
   * Generates a label of the form "Run ... on ..." for a branch or commit.
   */
  static @NotNull String runLabel(
          @NotNull String providerName,
          boolean includeProvider,
          @Nullable CommitId commit,
          @Nullable BranchRef2 branch
  ) {
    String prefix = includeProvider ? "Run " + providerName + " on " : "Run on ";
    // Same priority as newSessionTitle: the branch display name wins, then the formatted commit.
    // With no anchor the text is a session title, not a "Run" label.
    if (branch != null) {
      return prefix + branch.getDisplayName();
    }
    else if (commit != null) {
      return prefix + CommitLabels.format(commit);
    }
    else {
      // No anchor - fall back to generic session title
      return newSessionTitle(providerName, null, null);
    }
  }

  /**
   * Turns each run of whitespace into a single space. Leading whitespace is dropped because
   * pendingSpace is only set once result is non-empty. Trailing whitespace is dropped because the
   * space is only written before a following non-whitespace character. Example: "  a \t b  "
   * becomes "a b".
   */
  private static @NotNull String collapseWhitespace(@NotNull String text) {
    StringBuilder result = new StringBuilder(text.length());
    boolean pendingSpace = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (Character.isWhitespace(c)) {
        pendingSpace = result.length() > 0;
      }
      else {
        if (pendingSpace) {
          result.append(' ');
          pendingSpace = false;
        }
        result.append(c);
      }
    }
    return result.toString();
  }

  private static @Nullable String normalizeEffort(@Nullable String effort) {
    String normalized = Strings.nullIfBlank(effort);
    if (normalized == null) {
      return null;
    }
    else {
      // Only "xhigh" is renamed, to "xHigh"; any other value is returned stripped. Null or blank
      // input returns null, so buildTitle leaves the effort out.
      return switch (normalized.strip()) {
        case "xhigh" -> "xHigh";
        default -> normalized.strip();
      };
    }
  }
}
