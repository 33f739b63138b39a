/*
 * Renders a reflog entry as the "Entry" text column: the formatted date in the secondary colour
 * when there is one, then the message. This column does not support sorting, so compare throws.
 */
package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

class ReflogEntryFormat extends ColumnRenderer<ReflogEntry> {
  private final DateFormatProvider dateFormatProvider;

  public ReflogEntryFormat(DateFormatProvider dateFormatProvider) {
    super("Entry");
    this.dateFormatProvider = dateFormatProvider;
    setStyle(ColumnStyle.TEXT);
  }

  @Override
  public int compare(@NotNull ReflogEntry entry0, @NotNull ReflogEntry entry1, boolean useNumbers) {
    throw new BootstrapException();
  }

  @Override
  protected void describe(@NotNull ReflogEntry entry, @NotNull RichTextSink sink) {
    Date date = entry.getDate();
    if (date != null) {
      sink.appendColored(dateFormatProvider.getDateFormatter().format(date), ColorKey.SECONDARY);
    }
    if (ReflogPanel.propDesc.isEnabled()) {
      // The new commit id appears between dashes only while ReflogPanel.propDesc is enabled.
      sink.appendColored(" - " + CommitLabels.format(entry.getNewId()) + " -", ColorKey.SECONDARY);
    }
    sink.appendText(" " + entry.getMessage());
  }
}
