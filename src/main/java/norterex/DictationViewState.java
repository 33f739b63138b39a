package norterex;

import org.jetbrains.annotations.NotNull;

/** What the dictation button shows for a dictation state: enabled, recording, transcribing, and its tool tip. */
record DictationViewState(boolean isEnabled, boolean isRecording, boolean isTranscribing, @NotNull String text) {
}
