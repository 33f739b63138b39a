/*
 * Forwards message text and links to a RichTextSink and switches bold off once the first line
 * break has passed. This leaves only the first line bold after loadDetails turns bold on.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class FirstLineWriter implements MessageWriter {
  final RichTextSink target;
  private boolean atLineStart;

  FirstLineWriter(CommitDetails owner, RichTextSink writer) {
    this.target = writer;
    this.atLineStart = true;
  }

  // Ends the bold formatting at the first line break.
  @Override
  public void write(@NotNull String text) {
    if(this.atLineStart) {
      int index;
      // The newline stays in the remainder, which is written after bold is off; for example,
      // "Fix\nBody" gives a bold "Fix" and a plain "\nBody".
      if((index = text.indexOf("\n")) >= 0) {
        this.target.appendText(text.substring(0, index));
        this.target.setBold(false);
        text = text.substring(index);
        this.atLineStart = false;
      }
    }

    this.target.appendText(text);
  }

  @Override
  public void writePair(@NotNull String text, @NotNull String href) {
    this.target.appendLink(text, href);
    // A link that contains a newline is appended entirely in bold, and only then is bold switched
    // off.
    if(this.atLineStart && text.contains("\n")) {
      this.target.setBold(false);
      this.atLineStart = false;
    }
  }
}
