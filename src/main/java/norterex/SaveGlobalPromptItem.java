/*
 * Menu action with a label chosen by the caller that runs the given callback when executed.
 */
package norterex;

class SaveGlobalPromptItem extends Action2
{
    final Runnable onRun;

    SaveGlobalPromptItem( String text, Runnable onRun )
    {
        super( text );
        this.onRun = onRun;
    }

    @Override
    protected void execute()
    {
        onRun.run();
    }
}
