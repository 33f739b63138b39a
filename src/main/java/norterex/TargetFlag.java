/*
 * Immutable pairing of an AI provider with a boolean flag, exposed through LlmSelection.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class TargetFlag implements LlmSelection {
   final AiProvider target;
   final boolean flag;

   TargetFlag(final AiProvider target, final boolean flag) {
      this.target = target;
      this.flag = flag;
   }

   @Override
   @NotNull
   public AiProvider getTarget() {
      return this.target;
   }

   @Override
   public boolean isFlag() {
      return this.flag;
   }
}
