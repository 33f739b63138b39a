package norterex;

/** The trace of a running git task, handed on to the git commands the task runs. */
public interface ProgressMonitor {
}
