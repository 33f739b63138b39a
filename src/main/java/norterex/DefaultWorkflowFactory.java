/*
 * Builds a WorkflowBatch from the given scopes, the handlers, the store's entries and the
 * listener's workflow ids, after the thread check. Each create call reads all of these afresh.
 */
package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

class DefaultWorkflowFactory implements WorkflowFactory {
	@NotNull
	private final WorkflowStore store;
	@NotNull
	private final WorkflowListener reader;
	@NotNull
	private final ThreadAsserter threadAsserter;
	@NotNull
	private final Map<String, WorkflowHandler> handlers;

	DefaultWorkflowFactory(@NotNull WorkflowStore store, @NotNull WorkflowListener reader,
			@NotNull Map<String, WorkflowHandler> handlers, @NotNull ThreadAsserter threadAsserter) {
		this.store = store;
		this.reader = reader;
		// The map is stored as passed, not copied, so handlers later added to the same map reach
		// later create calls.
		this.handlers = handlers;
		this.threadAsserter = threadAsserter;
	}

	@Override
	@NotNull
	public WorkflowBatch create(@NotNull Iterable<WorkflowScope> notes) {
		threadAsserter.assertThread();
		return WorkflowBatch.of(notes, handlers.values(), store.getEntries(), reader.getAllWorkflowIds());
	}

}
