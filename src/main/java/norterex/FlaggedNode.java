/*
 * A NodeBase built from a NodeSource that also carries one boolean flag, fixed at construction.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public class FlaggedNode extends NodeBase {

  private final boolean flag;

  public FlaggedNode(boolean flag, @NotNull NodeSource source) {
    super(source);
    this.flag = flag;
  }

  public boolean getFlag() {
    return flag;
  }
}
