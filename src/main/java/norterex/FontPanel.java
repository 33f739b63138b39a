/*
 * Builds a preferences page with one row per font setting: a caption, the current font's
 * description, and Choose... and Default buttons. Choices live only in chosen until apply() writes
 * them to the FontProvider. createControl must run before apply(), since it loads the stored fonts
 * into chosen. chosen and labels are indexed in parallel with KEYS.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The "Fonts" page: the fonts of the text views and of the commit messages. */
final class FontPanel implements Named {
    /**
     * KEYS and LABELS are parallel, so entry i of each belongs to the same row. Both arrays must
     * keep the same length and order.
     */
    private static final String[] KEYS = {"text", "commitMessage"};
    private static final String[] LABELS = {"Text views:", "Commit messages:"};

    @NotNull
    private final FontProvider fonts;
    private final FontData[] chosen = new FontData[KEYS.length];
    private final Label[] labels = new Label[KEYS.length];

    FontPanel(@NotNull FontProvider fonts) {
        this.fonts = fonts;
    }

    @Override
    public String getTitle() {
        return "Fonts";
    }

    @Override
    @NotNull
    public Control createControl(@NotNull Composite parent) {
        final Composite composite = WidgetSetup.createComposite(parent);
        // Four columns: caption, description, Choose... button and Default button.
        composite.setLayout(new GridLayout(4, false));
        for (int i = 0; i < KEYS.length; i++) {
            // The lambdas below need a final copy of the loop index.
            final int index = i;
            // A null from the provider means no stored font, shown as "System default".
            chosen[i] = fonts.getFont(KEYS[i]);
            WidgetSetup.createLabel(LABELS[i], composite);
            labels[i] = WidgetSetup.createLabel(describe(chosen[i]), composite);
            final Button choose = new Button(composite, SWT.PUSH);
            choose.setText("Choose...");
            choose.addListener(SWT.Selection, e -> {
                final FontDialog dialog = new FontDialog(composite.getShell());
                // Opens the dialog on the current choice. With none, the dialog starts from its
                // own default.
                if (chosen[index] != null) {
                    dialog.setFontList(new FontData[] {chosen[index]});
                }
                final FontData font = dialog.open();
                // A null from open() means the dialog was cancelled, so the previous choice stays.
                if (font != null) {
                    chosen[index] = font;
                    labels[index].setText(describe(font));
                    // The grid is laid out again because the new description can be wider than the
                    // old label.
                    composite.layout(true);
                }
            });
            final Button reset = new Button(composite, SWT.PUSH);
            reset.setText("Default");
            reset.addListener(SWT.Selection, e -> {
                // Null is written through setFont at apply(), which the provider reads back as the
                // system default.
                chosen[index] = null;
                labels[index].setText(describe(null));
                composite.layout(true);
            });
        }
        return composite;
    }

    void apply() {
        for (int i = 0; i < KEYS.length; i++) {
            fonts.setFont(KEYS[i], chosen[i]);
        }
    }

    @NotNull
    private static String describe(@Nullable FontData font) {
        // For example, a font named Mono at height 10 reads "Mono 10 pt".
        return font != null ? font.getName() + " " + font.getHeight() + " pt" : "System default";
    }
}
