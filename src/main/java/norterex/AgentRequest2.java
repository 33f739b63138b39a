/*
 * An immutable description of what an agent run targets: the execution branch, the current branch,
 * and either a selected ref, one commit or a list of commits held as hex strings. create decides
 * which selection field is filled, and the builder assembles the object. The constructor turns
 * blank strings into null and copies the list. toVariables then exposes every field as a template
 * variable for PromptRenderer.
 */
package norterex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentRequest2 {
    @NotNull
    public static AgentRequestBuilder builder() {
        return new AgentRequestBuilder();
    }

    /**
     * A non-blank ref takes precedence, and the commits are then ignored. Without a ref, exactly
     * one commit goes into selectedCommit, and any other count, zero included, goes into
     * selectedCommits, so a selection never appears in both fields.
     */
    @NotNull
    public static AgentRequest2 create(@NotNull List<CommitId> selectedCommits, @NotNull String agentExecutionBranch, @Nullable String repositoryRoot, @Nullable String selectedRef) {
        final String selected = blankToNull(selectedRef);
        final AgentRequestBuilder builder = builder()
                .withAgentExecutionBranch(agentExecutionBranch)
                .withCurrentBranch(repositoryRoot)
                .withSelectedRef(selected);
        if (selected != null) {
            return builder.build();
        } else {
            if (selectedCommits.size() == 1) {
                return builder.withSelectedCommit(selectedCommits.getFirst().toHexString()).build();
            }
            final List<String> items = selectedCommits.stream().map(CommitId::toHexString).toList();
            return builder.withSelectedCommits(items).build();
        }
    }

    @NotNull
    private final String agentExecutionBranch;
    @Nullable
    private final String currentBranch;
    @Nullable
    private final String selectedRef;
    @Nullable
    private final String selectedCommit;
    @NotNull
    private final List<String> selectedCommits;

    AgentRequest2(@NotNull String agentExecutionBranch,
                  @Nullable String repositoryRoot,
                  @Nullable String selectedRef,
                  @Nullable String selectedCommit,
                  @NotNull List<String> selectedCommits) {
        this.agentExecutionBranch = agentExecutionBranch;
        this.currentBranch = blankToNull(repositoryRoot);
        this.selectedRef = blankToNull(selectedRef);
        this.selectedCommit = blankToNull(selectedCommit);
        this.selectedCommits = List.copyOf(selectedCommits);
    }

    @NotNull
    public String getAgentExecutionBranch() {
        return agentExecutionBranch;
    }

    /**
     * Rebuilds through create with the ref cleared so the new commits take effect. The execution
     * branch and current branch are kept, and the receiver is left unchanged.
     */
    @NotNull
    public AgentRequest2 withSelectedCommits(@NotNull List<CommitId> commits) {
        return create(
                commits,
                this.agentExecutionBranch,
                this.currentBranch,
                null
        );
    }

    /**
     * Every key is always present: absent selections map to null, and selectedCommits maps to an
     * immutable list that may be empty. The prompt key holds the text passed in, which
     * PromptRenderer substitutes for the prompt placeholder.
     */
    @NotNull
    public Map<String, Object> toVariables(@NotNull String prompt, boolean followUpPrompt) {
        final Map<String, Object> variables = new HashMap<>();
        variables.put("prompt", prompt);
        variables.put("followUpPrompt", followUpPrompt);
        variables.put("agentExecutionBranch", agentExecutionBranch);
        variables.put("currentBranch", currentBranch);
        variables.put("selectedRef", selectedRef);
        variables.put("selectedCommit", selectedCommit);
        variables.put("selectedCommits", selectedCommits);
        return variables;
    }

    /**
     * Treats whitespace-only strings like null, so "  " and null cannot be told apart afterwards.
     */
    @Nullable
    private static String blankToNull(@Nullable String value) {
        if (value == null) {
            return null;
        }
        return value.isBlank() ? null : value;
    }

}
