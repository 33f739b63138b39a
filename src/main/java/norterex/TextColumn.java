/*
 * The constructor registers an accessibility name listener on the view's table; a request about
 * the table gets the fixed name, and one about a row gets the subclass's text for that row's
 * selector.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.jetbrains.annotations.NotNull;

/** The list's text column as assistive technology reads it: the list's name, and each row's text. */
abstract class TextColumn {
    protected TextColumn(@NotNull String name, @NotNull ConversationListView view) {
        view.getTable().getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(AccessibleEvent e) {
                List<ConversationSelector> rows = view.getItems();
                // The rows are fetched again on each request; an id outside them leaves the result
                // unset.
                if (e.childID == ACC.CHILDID_SELF) {
                    e.result = name;
                } else if (e.childID >= 0 && e.childID < rows.size()) {
                    e.result = getText(rows.get(e.childID));
                }
            }
        });
    }

    @NotNull
    protected abstract String getText(@NotNull ConversationSelector selector);
}
