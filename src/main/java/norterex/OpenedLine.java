package norterex;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.TargetDataLine;

import org.jetbrains.annotations.NotNull;

/** A microphone line opened in the format it was opened with. */
record OpenedLine(@NotNull TargetDataLine line, @NotNull AudioFormat format) {
}
