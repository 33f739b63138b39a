/*
 * Contract for a deletion options panel that builds, lays out and binds its widgets and reads or
 * writes an EditRequest.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

public interface AgentDeletePanel {
  void createUi(@NotNull Composite content);

  void layoutUi(@NotNull GridBuilder builder);

  void bindSettings(@NotNull Mnemonics settings);

  @NotNull
  EditRequest getOptions();

  void setOptions(@NotNull EditRequest options);
}
