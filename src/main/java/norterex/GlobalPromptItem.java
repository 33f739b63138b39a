/*
 * Menu action that passes its stored reply request to the selection callback when executed. Its
 * label text can differ from the request's own text.
 */
package norterex;

import java.util.function.Consumer;

class GlobalPromptItem extends Action2
{
    final Consumer<ReplyRequest> onSelect;
    final ReplyRequest prompt;

    GlobalPromptItem( String text, Consumer<ReplyRequest> onSelect, ReplyRequest prompt )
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
