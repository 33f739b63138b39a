/*
 * Label widget for choosing an AI provider, which shows each provider by its name.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

class LabelProvider extends LabelBase<AiProvider> {
   LabelProvider(final AskAiPage page, final String title, final Composite parent) {
      super(title, parent);
   }

   @Override
   @NotNull
   protected String getLabel(@NotNull final AiProvider provider) {
      return provider.getName();
   }
}
