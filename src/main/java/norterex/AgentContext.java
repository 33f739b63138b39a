package norterex;

import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.NotNull;

/** What the agent manager works with: the UI-thread check, executors, the run registry, agents and their settings, and the stores. */
public final class AgentContext {
    private final @NotNull Runnable guard;
    private final @NotNull Executor executor;
    private final @NotNull Executor callbackExecutor;
    private final @NotNull AgentRunStore runs;
    private final @NotNull AgentLookup policy;
    private final @NotNull WorkflowExecutor events;
    private final @NotNull EventMapper settings;
    private final @NotNull AgentSessionStore configs;
    private final @NotNull BooleanSupplier lenientSupplier;
    private final @NotNull AgentConnector toolFactory;
    private final @NotNull AgentFileStore agentStore;

    /**
     * @param guard            checks that the caller runs on the UI thread
     * @param executor         runs loads, stores and launches in the background
     * @param callbackExecutor runs callbacks on the UI thread
     * @param events           the unread state of the conversations' workflows
     */
    public AgentContext(@NotNull Runnable guard, @NotNull Executor executor, @NotNull Executor callbackExecutor,
                        @NotNull AgentRunStore runs, @NotNull AgentLookup policy, @NotNull WorkflowExecutor events,
                        @NotNull EventMapper settings, @NotNull AgentSessionStore configs, @NotNull BooleanSupplier lenientSupplier,
                        @NotNull AgentConnector toolFactory, @NotNull AgentFileStore agentStore) {
        this.guard = guard;
        this.executor = executor;
        this.callbackExecutor = callbackExecutor;
        this.runs = runs;
        this.policy = policy;
        this.events = events;
        this.settings = settings;
        this.configs = configs;
        this.lenientSupplier = lenientSupplier;
        this.toolFactory = toolFactory;
        this.agentStore = agentStore;
    }

    @NotNull Runnable getGuard() {
        return guard;
    }

    @NotNull Executor getExecutor() {
        return executor;
    }

    @NotNull Executor getCallbackExecutor() {
        return callbackExecutor;
    }

    @NotNull AgentRunStore getRuns() {
        return runs;
    }

    @NotNull AgentLookup getPolicy() {
        return policy;
    }

    @NotNull WorkflowExecutor getEvents() {
        return events;
    }

    @NotNull EventMapper getSettings() {
        return settings;
    }

    @NotNull AgentSessionStore getConfigs() {
        return configs;
    }

    @NotNull BooleanSupplier getLenientSupplier() {
        return lenientSupplier;
    }

    @NotNull AgentConnector getToolFactory() {
        return toolFactory;
    }

    @NotNull AgentFileStore getAgentStore() {
        return agentStore;
    }
}
