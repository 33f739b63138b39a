/*
 * A mutable, chainable builder for AgentRequest2 in which the setters only store values and build
 * does the validation. The normalisation of blank strings to null happens in the AgentRequest2
 * constructor, not here.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentRequestBuilder {
    @Nullable
    private String agentExecutionBranch;
    @Nullable
    private String currentBranch;
    @Nullable
    private String selectedRef;
    @Nullable
    private String selectedCommit;
    /**
     * Defaults to an empty list so that build works when no commits were set.
     */
    @NotNull
    private List<String> selectedCommits = List.of();

    @NotNull
    public AgentRequestBuilder withAgentExecutionBranch(@NotNull String agentExecutionBranch) {
        this.agentExecutionBranch = agentExecutionBranch;
        return this;
    }

    @NotNull
    public AgentRequestBuilder withCurrentBranch(@Nullable String currentBranch) {
        this.currentBranch = currentBranch;
        return this;
    }

    @NotNull
    public AgentRequestBuilder withSelectedRef(@Nullable String selectedRef) {
        this.selectedRef = selectedRef;
        return this;
    }

    @NotNull
    public AgentRequestBuilder withSelectedCommit(@Nullable String selectedCommit) {
        this.selectedCommit = selectedCommit;
        return this;
    }

    @NotNull
    public AgentRequestBuilder withSelectedCommits(@NotNull List<String> selectedCommits) {
        // Copying keeps later changes to the caller's list away from the builder, and List.copyOf
        // rejects null elements.
        this.selectedCommits = List.copyOf(selectedCommits);
        return this;
    }

    @NotNull
    public AgentRequest2 build() {
        // A blank execution branch throws IllegalStateException. The builder can be reused, and
        // each call makes a new request from the current values.
        final String branch = (String) Check.notNull((Object) this.agentExecutionBranch);
        if (!branch.isBlank()) {
            return new AgentRequest2(
                    branch,
                    this.currentBranch,
                    this.selectedRef,
                    this.selectedCommit,
                    this.selectedCommits
            );
        }
        throw new IllegalStateException("agentExecutionBranch");
    }
}
