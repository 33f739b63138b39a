/*
 * Handlers are kept by name in insertion order, and that same map instance is handed to every
 * factory from openSource, so later registrations reach existing factories. Adding and removing
 * tasks go to the shared store, each after the thread check. DEFAULT uses an empty store backend,
 * an executor built with Runnable::run, and the no-op thread check.
 */
package norterex;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Maintains the registered workflow handlers and the persisted workflows.
 * @see WorkflowHandler
 */
public final class WorkflowManager {
	/**
	 * Ignores its scopes and always returns WorkflowBatch.EMPTY.
	 */
	public static final WorkflowFactory EMPTY_FACTORY = (workflows) -> WorkflowBatch.EMPTY;
	public static final WorkflowManager DEFAULT = new WorkflowManager(
			new WorkflowStore(WorkflowStoreBackend.EMPTY),
			new WorkflowExecutor(Runnable::run),
			ThreadAsserter.NO_OP);

	@NotNull
	private final WorkflowStore store;
	@NotNull
	private final WorkflowExecutor executor;
	@NotNull
	private final ThreadAsserter threadAsserter;
	@NotNull
	private final Map<String, WorkflowHandler> handlers = new LinkedHashMap<>();

	public WorkflowManager(@NotNull WorkflowStore store, @NotNull WorkflowExecutor executor,
			@NotNull ThreadAsserter threadAsserter) {
		this.store = store;
		this.executor = executor;
		this.threadAsserter = threadAsserter;
	}

	public void registerHandler(@NotNull WorkflowHandler handler) {
		threadAsserter.assertThread();
		String name = handler.getName();
		WorkflowHandler existing = handlers.get(name);
		// Registering a name again with a handler of the same class keeps the first instance; a
		// handler of a different class under that name fails the check.
		Check.that(existing == null || existing.getClass().equals(handler.getClass()),
				"Duplicate handler for workflow '" + name + "'");
		if (existing == null) {
			handlers.put(name, handler);
		}
	}

	/**
	 * Adds a workflow to the store.
	 */
	public void addTask(@NotNull NotesWorkflowHandle task) {
		threadAsserter.assertThread();
		store.add(task);
	}

	/**
	 * Removes a workflow from the store.
	 */
	public void removeTask(@NotNull NotesWorkflowHandle task) {
		threadAsserter.assertThread();
		store.remove(task);
	}

	/**
	 * Returns a factory for workflow batches of the given path.
	 */
	@NotNull
	public WorkflowFactory openSource(@NotNull Path scope) throws RepositoryException {
		// Each call asks the executor for a listener for that path, so each factory reads workflow
		// ids for its own path.
		WorkflowListener listener = executor.getListener(scope);
		return new DefaultWorkflowFactory(store, listener, handlers, threadAsserter);
	}
}
