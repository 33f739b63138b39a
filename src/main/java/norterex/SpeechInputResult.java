package norterex;

import org.jetbrains.annotations.Nullable;

/** The transcriber for speech input, or the message why speech input is unavailable. */
final class SpeechInputResult {
    private final @Nullable SpeechTranscriber transcriber;
    private final @Nullable String error;

    SpeechInputResult(@Nullable SpeechTranscriber transcriber, @Nullable String error) {
        this.transcriber = transcriber;
        this.error = error;
    }

    @Nullable
    SpeechTranscriber getTranscriber() {
        return transcriber;
    }

    @Nullable
    String getError() {
        return error;
    }
}
