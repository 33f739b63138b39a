package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

/**
 * Declares the adjustable cap on recording size in bytes, WAV header included; at the minimum of
 * 46, MicRecorder's rounding leaves 2 data bytes, one 16-bit mono frame.
 */
class MaxRecordingBytesSetting extends @QPropDescI(key = "ai.agent.speech.maxRecordingBytes", min = 46, def = 24_900_000, needsRestart = false, desc = "Maximum microphone recording size in bytes, including the WAV header. At this limit NorteRex beeps and starts transcription. Applies to new recordings.") PropDescBase {
}
