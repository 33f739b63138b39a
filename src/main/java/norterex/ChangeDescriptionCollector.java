package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Describes each change of a tree walk as a line "STATUS path".
 */
final class ChangeDescriptionCollector implements ChangeVisitor {
    @NotNull private final TextCollector collector;

    ChangeDescriptionCollector(@NotNull TextCollector collector) {
        this.collector = collector;
    }

    @Override
    public void visit(@NotNull RefUpdate update) {
        collector.addLine(update.getTarget() + " " + update.getRepo());
    }

    @Override
    public void checkCancelled() {
    }
}
