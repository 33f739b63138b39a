package norterex;

import com.miratra.norterex.AppContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.jetbrains.annotations.NotNull;

/** Gives the agent process list its one column, as wide as the list: the rows' labels, read with their unread state. */
final class AgentPanelBuilder extends LabelHost {
    private final @NotNull String title;
    private final @NotNull ConversationListView list;

    AgentPanelBuilder(@NotNull AgentProcessesPanel panel, @NotNull String title, @NotNull ConversationListView list,
                      @NotNull AppContext context, @NotNull DateFormatProvider formats) {
        super(new AgentSessionRenderer(list, formats, context.getAgentEnvironment().getDetectorHost()));
        this.title = title;
        this.list = list;
    }

    void build() {
        list.configure();
        Table table = list.getTable();
        table.addListener(SWT.Resize, e -> table.getColumn(0).setWidth(table.getClientArea().width));
        new UnreadPrefixedLabel(this, title, list);
    }
}
