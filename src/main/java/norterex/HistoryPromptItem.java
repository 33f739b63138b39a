/*
 * Menu action that passes its full prompt string to the callback when executed. Its label text can
 * differ from that prompt.
 */
package norterex;

import java.util.function.Consumer;

class HistoryPromptItem extends Action2
{
    final Consumer<String> onSelect;
    final String prompt;

    HistoryPromptItem( String text, Consumer<String> onSelect, String prompt )
    {
        super( text );
        this.onSelect = onSelect;
        this.prompt = prompt;
    }

    @Override
    protected void execute()
    {
        onSelect.accept( prompt );
    }
}
