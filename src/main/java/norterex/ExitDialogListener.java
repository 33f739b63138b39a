/*
 * Listener for AgentShutdownGuard's exit dialog: run marks exit as requested in a shared array,
 * and handleOption clears the pending flag so the guard's event loop ends.
 */
package norterex;

class ExitDialogListener extends Task {
    final boolean[] cancelledFlag;

    final boolean[] pendingFlag;

    ExitDialogListener(AgentShutdownGuard guard, boolean[] cancelledFlag, boolean[] pendingFlag) {
        this.cancelledFlag = cancelledFlag;
        this.pendingFlag = pendingFlag;
    }

    @Override
    protected void run() {
        this.cancelledFlag[0] = true;
    }

    @Override
    public void handleOption(int option) {
        super.handleOption(option);
        this.pendingFlag[0] = false;
    }
}
