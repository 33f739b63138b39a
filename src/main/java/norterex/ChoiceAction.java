package norterex;

import java.util.function.IntConsumer;

/**
 * What a ChoiceDialog does with the user's answer: the first choice runs fromFailedCommand, the second fromCommit
 * (the names of the message choice, its one use); Cancel runs neither.
 */
public abstract class ChoiceAction implements IntConsumer {
    protected abstract void fromFailedCommand();

    protected abstract void fromCommit();

    @Override
    public final void accept(int option) {
        if (option == ChoiceDialog.FIRST) {
            fromFailedCommand();
        } else if (option == ChoiceDialog.SECOND) {
            fromCommit();
        }
    }
}
