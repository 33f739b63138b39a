/*
 * Checkable action for ignoring whitespace, starting from the value stored in DiffSettings.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class IgnoreWhitespaceAction extends Action2 {
   private final CompareController compareModel;
   private final DiffSettings diffSettings;

   public IgnoreWhitespaceAction(@NotNull CompareController compareModel, @NotNull DiffSettings diffSettings) {
      this.compareModel = compareModel;
      this.diffSettings = diffSettings;
      this.setEnabled(true);
      this.setChecked(diffSettings.isIgnoreWhitespace());
   }

   @Override
   protected void execute() {
      // Flips the checked state, stores the new value in DiffSettings, then applies it to the
      // controller.
      boolean myIgnore = !this.isChecked();
      this.setChecked(myIgnore);
      this.diffSettings.setIgnoreWhitespace(myIgnore);
      this.compareModel.setIgnoreWhitespace(myIgnore);
   }
}
