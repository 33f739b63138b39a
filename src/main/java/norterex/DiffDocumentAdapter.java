/*
 * Concrete AbstractDiffDocument that hands its LinkedSide model straight to the superclass.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class DiffDocumentAdapter extends AbstractDiffDocument {
   public DiffDocumentAdapter(@NotNull LinkedSide model) {
      super(model);
   }
}
