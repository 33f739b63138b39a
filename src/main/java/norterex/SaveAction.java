/*
 * Dialog action whose save step runs the dialog's onSave first and only then the inherited save
 * behaviour.
 */
package norterex;

class SaveAction extends DialogAction {

    final SaveChangesDialog dialog;

    SaveAction(SaveChangesDialog saveChangesDialog, String label, int id) {
        super(saveChangesDialog, label, id);
        dialog = saveChangesDialog;
    }

    @Override
    protected void execute() {
        dialog.onSave();
        super.execute();
    }

}
