/*
 * Button action whose execute() calls start() on the handler it was built with.
 */
package norterex;

class AutoConfigureAction extends Action2 {
    final SpeechInputHandler owner;

    AutoConfigureAction(SpeechInputHandler owner, String label) {
        super(label);
        this.owner = owner;
    }

    @Override
    protected void execute() {
        owner.start();
    }
}
