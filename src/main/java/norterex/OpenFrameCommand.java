/*
 * Command named open-frame that passes its first argument, cast to String, straight to
 * FrameService.openFrame on the calling thread.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OpenFrameCommand extends CommandBase {

  private final FrameService frameService;

  public OpenFrameCommand(final FrameService frameService) {
    super(1);

    this.frameService = frameService;
  }

  @NotNull
  @Override
  public String getName() {
    return "open-frame";
  }

  @Override
  public final void execute(@NotNull final List args) {
    frameService.openFrame((String) args.getFirst());
  }
}
