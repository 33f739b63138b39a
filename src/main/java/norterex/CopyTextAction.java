/*
 * Menu action that puts the text fixed at construction on the clipboard.
 */
package norterex;

class CopyTextAction extends Action2 {
  final String text;
  CopyTextAction(DetailsActionProvider owner, String title, String text) {
    this.text = text;
    super(title);
  }

  @Override
  protected void execute() {
    Cleanup.copyToClipboard(this.text);
  }
}
