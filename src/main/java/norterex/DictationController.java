/*
 * Runs dictation from a button. Mouse-down on the target control and a display-wide mouse-up
 * filter feed PressTracker, which decides whether to start or stop. Recording starts on the
 * settings' executor, and the started recorder comes back to the UI thread through syncExec.
 * Stopping hands the recorder's audio to the transcriber on the executor, and the stripped
 * transcript goes to the transcript consumer on the UI thread. State moves IDLE, STARTING,
 * RECORDING, TRANSCRIBING and back to IDLE. requestId is bumped at each hand-off and on cancel,
 * and every callback compares the id it captured, so results of a cancelled or superseded request
 * are dropped. loadSpeechModel must run before a press can record.
 */
package norterex;

import com.miratra.norterex.AppContext;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Owns the dictation flow: recorder and transcriber lifetime, the
 * press-and-hold gesture, the state machine, result delivery, and the
 * mouse-up filter on the display. Listeners are registered, removed, and
 * invoked on the SWT thread; the recorder and transcriber work runs on
 * the settings' executor.
 */
final class DictationController {
    /**
     * Supplies the executor on which recorder and transcriber work runs.
     */
    @NotNull
    private final AppContext settings;
    /**
     * Read by loadSpeechModel and cast to ConversationRef to find the transcriber.
     */
    @NotNull
    private final Supplier conversationSupplier;
    @NotNull
    private final ErrorReporter errorReporter;
    @NotNull
    private final Control control;
    @NotNull
    private final DictationTarget target;
    /**
     * Receives the stripped, non-blank transcript on the UI thread.
     */
    @NotNull
    private final Consumer transcriptConsumer;
    /**
     * Run after each visible state change so the owner can push a fresh view.
     */
    @NotNull
    private final Runnable refreshCallback;
    /**
     * Its value is cast to String and passed to every warning and error dialog.
     */
    @NotNull
    private final Supplier tagSupplier;
    /**
     * Each UI-thread callback tests it before touching state, so work finishing after the owner is
     * gone is dropped.
     */
    @NotNull
    private final BooleanSupplier disposedCheck;
    @NotNull
    private final PressTracker pressTracker;
    /**
     * Null means speech input is unavailable. cancel clears it, so loadSpeechModel has to run
     * again before recording can start.
     */
    @Nullable
    private SpeechTranscriber transcriber;
    @Nullable
    private String transcriberError;
    @NotNull
    private DictationState state;
    /**
     * Non-null only while the mouse-up filter is attached; it stops a second attach and records
     * where to detach.
     */
    @Nullable
    private Display display;
    /**
     * Set only on entering RECORDING and taken out again when stopping or cancelling, so at most
     * one recorder is held.
     */
    @Nullable
    private MicRecorder recorder;
    /**
     * Generation counter: async results carry the value they captured and are applied only while
     * it is still current.
     */
    private long requestId;
    /**
     * Kept in a field because removeFilter needs the same Listener instance that addFilter
     * received; a fresh method reference would be a different object.
     */
    @NotNull
    private final Listener filter;

    /**
     * Label of the dictation button for the given dictation state.
     */
    @NotNull
    static String buttonLabel(@NotNull DictationState state) {
        if (state == null) {
            throwNullArgument(0);
        }

        // IDLE shows "Dictate"; STARTING, RECORDING and TRANSCRIBING all show "Stop".
        switch (state) {
            case IDLE -> {
                return "Dictate";
            }
            default -> {
                return "Stop";
            }
        }
    }

    /**
     * Visual state of the dictation button for the given dictation state
     * and inputs.
     */
    @NotNull
    static DictationViewState computeViewState(@NotNull DictationState state, boolean enabled, boolean busy, boolean hasTranscriber, @Nullable String unavailableReason, boolean pressed) {
        if (state == null) {
            throwNullArgument(1);
        }

        boolean buttonEnabled;
        boolean recording;
        String tooltip;
        // In IDLE the button is enabled only when the owner enables it, it is not busy and a
        // transcriber exists. For example, enabled=true, busy=false, hasTranscriber=false gives a
        // disabled button whose tooltip is unavailableReason, or the fixed text when that is null.
        switch (state) {
            case IDLE -> {
                buttonEnabled = enabled && !busy && hasTranscriber;
                tooltip = hasTranscriber ?
                    "Click to start recording, then click again to stop and insert the transcript into the prompt. Or press and hold to record until release." :
                    (unavailableReason != null ? unavailableReason : "Speech input is unavailable.");
                recording = false;
            }
            case STARTING -> {
                // A second press before the recorder started clears pressed, so the button is
                // disabled until startup finishes and stops.
                buttonEnabled = pressed;
                tooltip = pressed ? "Starting microphone capture..." : "Waiting for microphone capture to stop...";
                recording = pressed;
            }
            case RECORDING -> {
                buttonEnabled = true;
                tooltip = "Click again, or release after holding, to stop recording and insert the transcript into the prompt. Recording stops automatically when the size limit is reached.";
                recording = pressed;
            }
            case TRANSCRIBING -> {
                buttonEnabled = false;
                tooltip = "Transcribing the recorded speech...";
                recording = false;
            }
            default -> throw new MatchException(null, null);
        }

        // refreshView passes recording as the target's selected value and the transcribing flag
        // into its holdActive slot, so the button animates while transcribing.
        return new DictationViewState(buttonEnabled, recording, state == DictationState.TRANSCRIBING, tooltip);
    }

    DictationController(@NotNull AppContext settings, @NotNull Supplier conversationSupplier, @NotNull ErrorReporter errorReporter, @NotNull Control control, @NotNull DictationTarget target, @NotNull Consumer transcriptConsumer, @NotNull Runnable refreshCallback,
                        @NotNull Supplier tagSupplier, @NotNull BooleanSupplier disposedCheck) {
        // The tracker, state and filter are assigned before the null checks, so they are ready
        // before any listener is registered.
        super();
        this.pressTracker = new PressTracker();
        this.state = DictationState.IDLE;
        this.filter = this::onMouseUp;
        if (settings == null) {
            throwNullArgument(2);
        }

        if (conversationSupplier == null) {
            throwNullArgument(3);
        }

        if (errorReporter == null) {
            throwNullArgument(4);
        }

        if (control == null) {
            throwNullArgument(5);
        }

        if (target == null) {
            throwNullArgument(6);
        }

        if (transcriptConsumer == null) {
            throwNullArgument(7);
        }

        if (refreshCallback == null) {
            throwNullArgument(8);
        }

        if (tagSupplier == null) {
            throwNullArgument(9);
        }

        if (disposedCheck == null) {
            throwNullArgument(10);
        }

        // Construction must happen on the SWT UI thread, because listeners are registered on the
        // control and its display here.
        Cleanup.assertEdt();
        this.settings = settings;
        this.conversationSupplier = conversationSupplier;
        this.errorReporter = errorReporter;
        this.control = control;
        this.target = target;
        this.transcriptConsumer = transcriptConsumer;
        this.refreshCallback = refreshCallback;
        this.tagSupplier = tagSupplier;
        this.disposedCheck = disposedCheck;
        // Mouse-down is heard on the control, but mouse-up is filtered on the whole display, so a
        // release outside the button still ends a hold.
        target.getControl().addListener(SWT.MouseDown, this::onMouseDown);
        this.attachFilter(target.getControl().getDisplay());
    }

    /**
     * Cancels any dictation and removes the mouse-up filter from the display.
     */
    void start() {
        // After cancelling, the filter is removed; nothing in this class attaches it again.
        this.cancel();
        detachFilter();
    }

    /**
     * Cancels recording and transcription, returning to the idle state
     * without delivering a result.
     */
    void cancel() {
        Cleanup.assertEdt();
        // Bumping the id first makes every in-flight recorder, timeout or transcription callback
        // fail its id check.
        this.requestId += 1L;
        this.pressTracker.clear();
        // The recorder is detached here and cancelled on the executor, keeping that call off the
        // UI thread.
        MicRecorder activeRecorder = this.recorder;
        this.recorder = null;
        this.state = DictationState.IDLE;
        this.transcriber = null;
        this.transcriberError = null;
        this.target.reset();
        if (activeRecorder != null) {
            this.settings.getExecutor().execute(activeRecorder::cancel);
        }
    }

    /**
     * Looks up the transcriber for the current conversation and remembers
     * why none is available.
     */
    void loadSpeechModel() {
        // Replaces both fields; a null transcriber with an error text makes the next press show
        // the unavailable warning.
        SpeechInputResult finalSpeechInput = SpeechTranscriber.create((ConversationRef) this.conversationSupplier.get(), this.settings, this.errorReporter);
        this.transcriber = finalSpeechInput.getTranscriber();
        this.transcriberError = finalSpeechInput.getError();
    }

    /**
     * Pushes the current state, availability, and the busy flag to the
     * owner's view.
     */
    void refreshView(boolean enabled, boolean busy) {
        // Pressed comes from PressTracker, so the view reflects the current gesture as well as the
        // state.
        DictationViewState finalViewState = computeViewState(this.state, enabled, busy, this.transcriber != null, this.transcriberError, this.pressTracker.isPressed());
        this.target.updateState(buttonLabel(this.state), finalViewState.isEnabled(), finalViewState.isRecording(), finalViewState.isTranscribing(), finalViewState.text());
    }

    boolean isBusy() {
        return this.state != DictationState.IDLE;
    }

    private void startRecording() {
        // Without a transcriber no request starts; the press is cleared so the next press starts
        // fresh.
        if (this.transcriber == null) {
            this.pressTracker.clear();
            this.showSpeechUnavailable();
        } else {
            // The new id is captured before going async; both started and error callbacks compare
            // against it.
            long finalRequestId = this.requestId += 1L;
            this.state = DictationState.STARTING;
            this.refreshCallback.run();
            this.settings.getExecutor().execute(() -> {
                MicRecorder finalRecorder = new MicRecorder();
                AtomicBoolean finalStarted = new AtomicBoolean();

                try {
                    // Invoked by the recorder when recording has to end on its own.
                    finalRecorder.start(() -> {
                        Cleanup.asyncExec(() -> {
                            this.onPressHoldTimeout(finalRequestId);
                        }, this.control);
                    });
                    // If the runnable never ran, finalStarted stays false and the recorder is
                    // cancelled below rather than left capturing.
                    Cleanup.syncExec(() -> {
                        finalStarted.set(true);
                        this.onRecorderStarted(finalRequestId, finalRecorder);
                    }, this.control);
                    if (!finalStarted.get()) {
                        finalRecorder.cancel();
                    }
                } catch (IOException e) {
                    finalRecorder.cancel();
                    Cleanup.syncExec(() -> {
                        this.onError(finalRequestId, "Could not start microphone capture.", e);
                    }, this.control);
                }

            });
        }
    }

    private void onRecorderStarted(long id, @NotNull MicRecorder startedRecorder) {
        if (startedRecorder == null) {
            throwNullArgument(11);
        }

        Cleanup.assertEdt();
        // The recorder is accepted only for the current request still in STARTING. Otherwise a
        // cancel or newer request superseded it, and it is cancelled.
        if (!this.isDisposed() && id == this.requestId && this.state == DictationState.STARTING) {
            this.recorder = startedRecorder;
            this.state = DictationState.RECORDING;
            // If the user released a hold or clicked stop while the microphone was starting,
            // recording stops at once.
            if (!this.pressTracker.isPressed()) {
                this.stopRecording();
            } else {
                this.refreshCallback.run();
            }

        } else {
            startedRecorder.cancel();
        }
    }

    private void onPressHoldTimeout(long id) {
        Cleanup.assertEdt();
        // Only the id is checked, so a timeout for an older request is ignored. The press is
        // cleared before stopping so a later mouse-up cannot stop again.
        if (!this.isDisposed() && id == this.requestId) {
            this.pressTracker.clear();
            Cleanup.beep();
            this.stopRecording();
        }
    }

    private void stopRecording() {
        // In STARTING there is no recorder yet; only the view is refreshed, and onRecorderStarted
        // stops once it sees the press cleared.
        if (this.state == DictationState.STARTING) {
            this.refreshCallback.run();
        } else {
            MicRecorder finalRecorder = this.recorder;
            SpeechTranscriber finalTranscriber = this.transcriber;
            if (finalRecorder != null && finalTranscriber != null) {
                // The id is bumped on entering TRANSCRIBING, so a timeout captured by the
                // recording request no longer matches.
                long finalRequestId = this.requestId += 1L;
                this.recorder = null;
                this.state = DictationState.TRANSCRIBING;
                this.refreshCallback.run();
                this.settings.getExecutor().execute(() -> {
                    this.transcribe(finalRequestId, finalRecorder, finalTranscriber);
                });
            } else {
                // Without a recorder or transcriber the flow falls back to IDLE. A transcript
                // still pending from an earlier request then fails the TRANSCRIBING check in
                // onTranscript.
                this.pressTracker.clear();
                this.recorder = null;
                this.state = DictationState.IDLE;
                this.refreshCallback.run();
            }
        }
    }

    private void transcribe(long id, @NotNull MicRecorder finishedRecorder, @NotNull SpeechTranscriber speechTranscriber) {
        if (finishedRecorder == null) {
            throwNullArgument(12);
        }

        if (speechTranscriber == null) {
            throwNullArgument(13);
        }

        byte[] audio;
        try {
            // Runs on the executor; stop ends capture and returns the recorded bytes, and a
            // failure is reported under the same id.
            audio = finishedRecorder.stop();
        } catch (IOException e) {
            Cleanup.syncExec(() -> {
                this.onError(id, "Could not capture microphone audio.", e);
            }, this.control);
            return;
        }

        try {
            // The transcription call blocks this executor thread. Each outcome returns to the UI
            // thread through syncExec with the id it was started for.
            String finalTranscript = speechTranscriber.transcribe(audio);
            Cleanup.syncExec(() -> {
                this.onTranscript(id, finalTranscript);
            }, this.control);
        } catch (CancellationException2 e) {
            Cleanup.syncExec(() -> {
                this.onTranscriptionCancelled(id);
            }, this.control);
        } catch (IOException e) {
            Cleanup.syncExec(() -> {
                this.onError(id, "Speech transcription failed.", e);
            }, this.control);
        }

    }

    private void onTranscript(long id, @NotNull String transcript) {
        if (transcript == null) {
            throwNullArgument(14);
        }

        if (!this.isDisposed() && id == this.requestId && this.state == DictationState.TRANSCRIBING) {
            // The state returns to IDLE and the view refreshes before the transcript is delivered,
            // so the consumer sees the controller idle.
            this.state = DictationState.IDLE;
            this.refreshCallback.run();
            // Surrounding whitespace is stripped, so "  hello\n" arrives as "hello"; a result that
            // is all whitespace shows the empty-speech warning instead.
            String stripped = transcript.strip();
            if (stripped.isBlank()) {
                this.showSpeechEmpty();
            } else {
                this.transcriptConsumer.accept(stripped);
            }

        }
    }

    private void onTranscriptionCancelled(long id) {
        // A cancelled transcription returns to IDLE silently, with no dialog.
        if (!this.isDisposed() && id == this.requestId && this.state == DictationState.TRANSCRIBING) {
            this.state = DictationState.IDLE;
            this.refreshCallback.run();
        }
    }

    private void onError(long id, @NotNull String message, @NotNull Throwable error) {
        if (message == null) {
            throwNullArgument(15);
        }

        if (error == null) {
            throwNullArgument(16);
        }

        // Unlike the transcript callbacks this checks only the id, so an error during startup or
        // transcription resets any state to IDLE.
        if (!this.isDisposed() && id == this.requestId) {
            this.recorder = null;
            this.state = DictationState.IDLE;
            this.pressTracker.clear();
            this.refreshCallback.run();
            // The dialog detail is the text AgentRunSupport.errorMessage builds from the
            // exception.
            this.showSpeechError(message, AgentRunSupport.errorMessage(error));
        }
    }

    private void showSpeechUnavailable() {
        ErrorDialogs.showWarning(
            "sgAgentCliSpeechUnavailable", (String) this.tagSupplier.get(), "Speech input is unavailable.", this.transcriberError, false, this.errorReporter, new DialogOption[0]);
    }

    private void showSpeechError(@NotNull String message, @NotNull String detail) {
        if (message == null) {
            throwNullArgument(17);
        }

        if (detail == null) {
            throwNullArgument(18);
        }

        ErrorDialogs.showError("sgAgentCliSpeechError", (String) this.tagSupplier.get(), message, detail, false, this.errorReporter, new DialogOption[0]);
    }

    private void showSpeechEmpty() {
        ErrorDialogs.showWarning("sgAgentCliSpeechEmpty", (String) this.tagSupplier.get(), "No speech was recognized.", "Try speaking a little closer to the microphone and then record again.", false, this.errorReporter,
             new DialogOption[0]);
    }

    private void onMouseDown(@NotNull Event event) {
        if (event == null) {
            throwNullArgument(19);
        }

        Cleanup.assertEdt();
        // Only the primary button counts, and only while the target accepts gestures. A press at
        // t=1000 toggles pressed on and starts; the next press toggles it off and stops.
        if (event.button == 1 && this.target.isAvailable()) {
            if (this.pressTracker.press(event.time)) {
                this.startRecording();
            } else {
                this.stopRecording();
            }

        }
    }

    private void onMouseUp(@NotNull Event event) {
        if (event == null) {
            throwNullArgument(20);
        }

        Cleanup.assertEdt();
        if (event.button == 1) {
            // Release returns true only for a hold of at least 500 ms. A press at 1000 and release
            // at 1700 stops; a release at 1200 is a click, and recording continues until the next
            // press.
            if (this.pressTracker.release(event.time)) {
                this.stopRecording();
            }
        }
    }

    private void attachFilter(@NotNull Display display) {
        if (display == null) {
            throwNullArgument(21);
        }

        // Only the first display is kept and filtered; later calls are ignored while one is
        // attached.
        if (this.display == null) {
            this.display = display;
            display.addFilter(SWT.MouseUp, this.filter);
        }
    }

    private void detachFilter() {
        Display attachedDisplay = this.display;
        this.display = null;
        // removeFilter is skipped on a disposed display, where SWT would throw.
        if (attachedDisplay != null && !attachedDisplay.isDisposed()) {
            attachedDisplay.removeFilter(SWT.MouseUp, this.filter);
        }
    }

    private boolean isDisposed() {
        return this.disposedCheck.getAsBoolean();
    }

    /**
     * Maps a check index to the zero-based parameter position within its method. For example, 13
     * (the transcriber in transcribe) and 16 (the error in onError) both print "2".
     */
    private static void throwNullArgument(int index) {
        Object[] args = new Object[1];
        String argument;
        switch (index) {
            case 3, 11, 12, 14, 15, 18 -> argument = "1";
            case 4 -> argument = "2";
            case 5 -> argument = "3";
            case 6 -> argument = "4";
            case 7 -> argument = "5";
            case 8 -> argument = "6";
            case 9 -> argument = "7";
            case 10 -> argument = "8";
            case 13 -> argument = "2";
            case 16 -> argument = "2";
            default -> argument = "0";
        }

        args[0] = argument;
        String format = String.format("Argument %s for @NotNull parameter must not be null", args);
        throw new IllegalArgumentException(format);
    }
}
