/*
 * Narrows a ref list to entries that neither start nor end at the given ref, shows them in a modal
 * single-choice list, and passes on the picked entry only after OK. The dialog keeps the picked
 * row index in a field that the close callback reads. That index is used directly against the
 * choices list, which works because the dialog adds its rows in that same list's order.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Asks which branch a ref's range is based on, when the ref has none of its own. */
final class SelectDialogs {
    private SelectDialogs() {
    }

    /** Shows the branches other than the ref; the chosen one goes to the consumer once the dialog is closed with OK. */
    static void select(@NotNull String title, @NotNull BranchRef2 ref, @NotNull List<RefIndex.Entry> refs, @NotNull ConversationRef repository,
                       @NotNull ActionEnvironment env, @NotNull ErrorReporter host, @NotNull Consumer<RefIndex.Entry> chosen) {
        final List<RefIndex.Entry> choices = new ArrayList<>();
        for (RefIndex.Entry entry : refs) {
            // An entry is dropped when the ref is its head or its base, so the ref cannot be
            // offered as its own base.
            if (!ref.equals(entry.getHead()) && !ref.equals(entry.getBase())) {
                choices.add(entry);
            }
        }
        final BaseChoice dialog = new BaseChoice(title, ref, choices, host);
        dialog.show(option -> {
            // selected stays -1 until a row is clicked, so OK without a pick passes nothing on.
            if (option == BaseDialog.OK && dialog.selected >= 0) {
                chosen.accept(choices.get(dialog.selected));
            }
        });
    }

    private static final class BaseChoice extends BaseDialog {
        @NotNull
        private final List<RefIndex.Entry> choices;
        private int selected = -1;

        BaseChoice(@NotNull String title, @NotNull BranchRef2 ref, @NotNull List<RefIndex.Entry> choices, @NotNull ErrorReporter host) {
            super(SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL | SWT.RESIZE, "stdBranchSelectFeatureRangeBase", "Which branch is '" + ref.getShortName()
                  + "' based on?", "The range goes from the commit where it left that branch up to its tip.", host);
            setTitle(title);
            this.choices = choices;
        }

        @Nullable
        @Override
        protected Control createContent(@NotNull Composite parent) {
            final org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(parent, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
            for (RefIndex.Entry entry : choices) {
                // Each row shows the head's short name, or the base's when the entry has no head.
                list.add(Check.notNull(entry.getHead() != null ? entry.getHead() : entry.getBase()).getShortName());
            }
            list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            // Added before inputListener, and SWT calls listeners in the order they were added, so
            // selected holds the new row before that listener runs.
            list.addListener(SWT.Selection, e -> selected = list.getSelectionIndex());
            list.addListener(SWT.Selection, inputListener);
            return list;
        }

        @Override
        protected boolean isInputValid() {
            // OK is accepted only once a row is picked.
            return selected >= 0;
        }
    }
}
