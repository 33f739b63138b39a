/*
 * Lays out a caption and one radio button per option in a single row: each added option widens the
 * grid by one column. The first option added starts selected. Listeners attach only to buttons
 * that exist when addSelectionListener is called, so options must be added first.
 */
package norterex;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A label and a radio button for each option, the first one chosen. */
final class RadioGroup extends Composite {
    /**
     * Insertion order keeps the layout and getSelection's scan in addOption order; adding an
     * option already present replaces its button in the map, but the old button stays in the
     * composite.
     */
    private final Map<AskTarget, Button> options = new LinkedHashMap<>();

    RadioGroup(@NotNull String label, @NotNull Composite parent) {
        super(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = layout.marginHeight = 0;
        setLayout(layout);
        new Label(this, SWT.NONE).setText(label);
    }

    void addOption(@NotNull AskTarget option) {
        Button button = new Button(this, SWT.RADIO);
        button.setText(option.getDescription());
        // True only for the first option, since the map is still empty then.
        button.setSelection(options.isEmpty());
        options.put(option, button);
        ((GridLayout) getLayout()).numColumns = options.size() + 1;
    }

    /** The listener hears each choice. */
    void addSelectionListener(@NotNull Listener listener) {
        for (Button button : options.values()) {
            button.addListener(SWT.Selection, e -> {
                // SWT also sends Selection to the radio button losing its selection, so this check
                // passes on only the newly chosen one.
                if (button.getSelection()) {
                    listener.handleEvent(e);
                }
            });
        }
    }

    @Nullable
    AskTarget getSelection() {
        for (Map.Entry<AskTarget, Button> option : options.entrySet()) {
            if (option.getValue().getSelection()) {
                return option.getKey();
            }
        }
        // Reached when no button is selected, e.g. before any option is added.
        return null;
    }

    void select(@NotNull AskTarget option) {
        // Compares by identity, so an option object not in the map clears every button and
        // getSelection then returns null.
        options.forEach((key, button) -> button.setSelection(key == option));
    }
}
