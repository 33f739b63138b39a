/*
 * Menu action that passes its stored steering override to the selection callback when executed.
 * Its label text can differ from the override.
 */
package norterex;

import java.util.function.Consumer;

class SteeringPromptItem extends Action2
{
    final Consumer<OverrideRequest> onSelect;
    final OverrideRequest prompt;

    SteeringPromptItem( String text, Consumer<OverrideRequest> onSelect, OverrideRequest prompt )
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
