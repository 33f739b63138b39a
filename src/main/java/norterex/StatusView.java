/*
 * Shows a set of files as one summary line on a label, counting each file under its state name, or
 * "Changed" if it is not a WorkingTreeFile.
 */
package norterex;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;

/** The line of a files tab that counts its files by state, e.g. "3 files: 2 Modified, 1 Untracked". */
final class StatusView implements ContentPart {
    private Label line;

    @NotNull
    @Override
    public Control createControl(@NotNull Composite parent) {
        line = WidgetSetup.createLabel(parent);
        return line;
    }

    void setFiles(@NotNull Set files) {
        // Does nothing before createControl has made the label or once it is disposed.
        if (line == null || line.isDisposed()) {
            return;
        }
        // TreeMap orders states by name: {Modified, Untracked, Modified} gives "3 files: 2
        // Modified, 1 Untracked".
        final Map<String, Integer> counts = new TreeMap<>();
        for (Object file : files) {
            final String state = file instanceof WorkingTreeFile entry ? entry.getStateName() : "Changed";
            counts.merge(state, 1, Integer::sum);
        }
        // An empty set yields only "0 files", as no count follows.
        final StringBuilder text = new StringBuilder(files.size() == 1 ? "1 file" : files.size() + " files");
        String separator = ": ";
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            text.append(separator).append(count.getValue()).append(' ').append(count.getKey());
            separator = ", ";
        }
        line.setText(text.toString());
        line.getParent().layout(true);
    }
}
