/*
 * A menu action that copies its stored Markdown to the clipboard together with an HTML rendering
 * of the same text.
 */
package norterex;

class CopyMarkdownItem extends Action2 {
    final String markdown;

    CopyMarkdownItem(String label, String markdown) {
        super(label);
        this.markdown = markdown;
    }

    @Override
    protected void execute() {
        Cleanup.copyToClipboard(this.markdown, MarkdownRenderer.toHtml(this.markdown));
    }
}
