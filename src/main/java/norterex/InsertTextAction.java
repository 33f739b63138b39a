/*
 * Toolbar action that inserts fixed text into the page's prompt field and leaves the inserted text
 * selected.
 */
package norterex;

import org.eclipse.swt.widgets.Text;

class InsertTextAction extends Action2 {
   final String text;
   final AskAiPage page;

   InsertTextAction(final AskAiPage page, final String title, final String text) {
      super(title);
      this.page = page;
      this.text = text;
   }

   @Override
   protected void execute() {
      Text textControl = this.page.promptField.getTextControl();
      // Uses the selection start as the insert point, so insert replaces any selected text. For
      // example, with the caret at 5 and text of length 3, the new selection is 5 to 8.
      int caret = textControl.getSelection().x;
      textControl.insert(this.text);
      textControl.setSelection(caret, caret + this.text.length());
   }
}
