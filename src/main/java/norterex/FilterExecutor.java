package norterex;

/** How a log view's filters apply: whether the view shows all refs (the remote ones too) or only the local branches, and all items or only those its item filters keep. DEFAULT shows all. */
@FunctionalInterface
public interface FilterExecutor {
    FilterExecutor DEFAULT = () -> true;

    boolean showsAll();
}
