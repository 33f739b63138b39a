package norterex;

class CopyMarkdownItem extends MergeHelper {
    final String markdown;

    CopyMarkdownItem(String label, String markdown) {
        super(label);
        this.markdown = markdown;
    }

    @Override
    protected void activate() {
        Cleanup.copyToClipboard(this.markdown, MarkdownRenderer.render(this.markdown));
    }
}
