/*
 * Menu action built by NoteReadState.createToggleReadCommand. Executing it passes the stored path,
 * targets and read flag back to setRead, which notifies that path's listeners.
 */
package norterex;

import java.nio.file.Path;

class MarkReadCommand extends Action2 {
    final Path path;
    final NotesWorkflowHandle targets;
    final boolean read;
    final NoteReadState controller;

    MarkReadCommand(NoteReadState handler, String label, Path threadPath, NotesWorkflowHandle newTargets, boolean isRead) {
        super(label);
        this.controller = handler;
        this.path = threadPath;
        this.targets = newTargets;
        this.read = isRead;
    }

    @Override
    protected void execute() {
        this.controller.setRead(this.path, this.targets, this.read);
    }
}
