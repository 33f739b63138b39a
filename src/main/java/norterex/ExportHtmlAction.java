/*
 * Exports the current comparison as an HTML file. The action's execute delegates to exportHtml,
 * which asks for a target through a file chooser filtered to *.html. Once a path is chosen, it
 * renders the session into an HtmlExporter and writes it.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public final class ExportHtmlAction extends Action2 {
   private final String leftName;
   private final String rightName;
   private final CompareWindow diffSession;
   private final ErrorReporter parentWindow;

   public static void exportHtml(String leftName, String rightName, CompareWindow diffSession, ErrorReporter parentWindow) {
      FileFilter filter = new FileFilter("HTML-files", "*.html");
      FileChooser dlg = FileChooser.create(filter, null, Messages.get("Export as HTML-File"));
      dlg.show(null, parentWindow, (Consumer<Path>) (file) -> {
         try {
            HtmlExporter helper = new HtmlExporter(file, leftName, rightName, diffSession.getComparison(), diffSession.getOptions());
            // The exporter is configured with a width of 120, filled by the session's render call,
            // and only then written.
            helper.setWidth(120);
            diffSession.render(helper);
            helper.write();
         } catch (IOException e) {
            // Only an IOException is reported here, through an error dialog that names the
            // absolute file path and the exception message.
            ErrorDialogs.showError("scFileCompareExportAsHtmlFailed", "Export as HTML-File",
                  "While writing the file\n" + FilePaths.getAbsolutePathString(file) + "\nan error occurred.", "Details: " + e.getMessage(), false, parentWindow);
         }
      });
   }

   public ExportHtmlAction(@NotNull CompareWindow diffSession, @NotNull String leftName, @NotNull String rightName, @NotNull ErrorReporter parentWindow) {
      this.diffSession = diffSession;
      this.leftName = leftName;
      this.rightName = rightName;
      this.parentWindow = parentWindow;
      this.setText(ActionResources.title());
      this.setToolTip(ActionResources.description());
   }

   @Override
   protected void execute() {
      exportHtml(this.leftName, this.rightName, this.diffSession, this.parentWindow);
   }
}
