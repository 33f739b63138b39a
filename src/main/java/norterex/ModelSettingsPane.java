/*
 * Builds a row of three toolbar groups (a prompts menu button, a toggle dictation button and the
 * caller's test and profile buttons) and lets a controller drive the dictation button through the
 * DictationTarget methods. The prompts button is created disabled and only becomes useful after
 * bindConversation stores a menu-filling action in pendingAction, which PromptsButton reads on
 * click. While recording, the icon animation passes samples to onSample, which replaces the
 * dictation button's image; stopping puts the microphone icon back. The state-changing
 * DictationTarget methods first check that they run on the UI thread.
 */
package norterex;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ModelSettingsPane implements DictationToggle {
    private final @NotNull Composite container;
    final @NotNull Control promptsControl;
    private final @NotNull Control recordControl;
    private final @NotNull RecordingAnimation recorder;
    private final @NotNull Action2 promptsButton;
    private final @NotNull Action2 dictateButton;
    /**
     * Null until bindConversation runs, and PromptsButton requires it non-null, so the prompts
     * button starts disabled and stays so until binding.
     */
    @Nullable Action pendingAction;

    /**
     * Mirrors the last toggled flag; onSample drops samples while it is false, so a late sample
     * cannot overwrite the restored microphone icon.
     */
    private boolean recording;

    ModelSettingsPane(
            final @NotNull Composite parent,
            final @NotNull Action2 testButton,
            final @NotNull Action2 profileButton
    ) {
        this.container = WidgetSetup.createComposite(parent);
        ControlThemes.setSkinClass("inherit", this.container);
        this.promptsButton = new PromptsButton(this, "Prompts");
        this.promptsButton.setImage(Icons.menuArrow());
        this.promptsButton.setToolTip("Prompts");
        this.promptsButton.setEnabled(false);
        this.promptsControl = createButtonRow(this.container, this.promptsButton);
        // The run body is empty; the button's effect is its checked toggle state, which isPressed
        // reports.
        this.dictateButton = Action2.create("Dictate", () -> {});
        this.dictateButton.setCheckable(true);
        this.dictateButton.setImage(Icons.microphone());
        this.dictateButton.setToolTip("Record a prompt");
        this.dictateButton.setEnabled(false);
        this.recordControl = createButtonRow(this.container, this.dictateButton);
        // Samples from the animation go to onSample, which draws them onto the dictation button.
        this.recorder = new RecordingAnimation(this.recordControl, 0, this::onSample);
        Control buttonsControl = createButtonRow(this.container, testButton, profileButton);
        SideLayout sideLayout = SideLayout.create(this.container);
        sideLayout.add(this.promptsControl);
        sideLayout.add(this.recordControl);
        sideLayout.add(buttonsControl);
        this.container.addListener(SWT.Dispose, event -> this.recorder.setRunning(false));
    }

    @Override
    public @NotNull Control getDictateControl() {
        return this.recordControl;
    }

    @Override
    public void updateState(@NotNull String label, boolean enabled, boolean running, boolean toggled, @NotNull String tooltip) {
        Cleanup.assertEdt();
        this.dictateButton.setText(label);
        this.dictateButton.setToolTip(tooltip);
        this.dictateButton.setEnabled(enabled);
        this.dictateButton.setChecked(running);
        this.recording = toggled;
        if (this.recording) {
            this.recorder.setRunning(true);
            this.recorder.restart();
        } else {
            this.recorder.setRunning(false);
            this.dictateButton.setImage(Icons.microphone());
        }
    }

    @Override
    public void resetRecording() {
        Cleanup.assertEdt();
        this.dictateButton.setChecked(false);
        this.recording = false;
        this.recorder.setRunning(false);
        this.dictateButton.setImage(Icons.microphone());
    }

    @Override
    public boolean isPressed() {
        return this.dictateButton.isChecked();
    }

    @NotNull Control getControl() {
        return this.container;
    }

    void bindConversation(
            final @Nullable AgentConfig config,
            final @NotNull List runs,
            final boolean available,
            final @NotNull Consumer onSelect,
            final @NotNull Consumer onSteer,
            final @NotNull Consumer onContext,
            final @NotNull Runnable onAdd
    ) {
        // Copied so later changes to the caller's list affect neither the menu nor the emptiness
        // check; List.copyOf also rejects null elements.
        List runsCopy = List.copyOf(runs);
        // The menu is filled only when the popup opens; with a null config the popup stays empty.
        this.pendingAction = menu -> {
            if (config != null) {
                PromptMenus.addPromptMenuItems(menu, config, runsCopy, onSelect, onSteer, onContext, onAdd);
            }
        };
        AgentRef agentRef = config != null ? config.getAgent() : null;
        // Example: no runs, a config with a blank prompt, and an agent with one file gives true;
        // enablement further requires available.
        boolean hasContent = !runsCopy.isEmpty()
                || config != null && !config.getConversationKey().prompt().isBlank()
                || agentRef != null && (!agentRef.getOverrides().isEmpty() || !agentRef.getReplies().isEmpty());
        this.promptsButton.setEnabled(available && hasContent);
    }

    private void onSample(final @Nullable Brush sample) {
        // Samples can still arrive after the control is disposed or recording has stopped; those
        // are ignored.
        if (this.recordControl.isDisposed() || !this.recording || sample == null) {
            return;
        }
        this.dictateButton.setImage(BrushImage.of(sample));
    }

    /**
     * Each call makes its own toolbar holding the actions in the given order, skinned like its
     * parent.
     */
    private static @NotNull Control createButtonRow(
            final @NotNull Composite parent,
            final @NotNull Action2... actions
    ) {
        ToolBarBuilder builder = ToolBarBuilder.create(parent);
        builder.fill(ab -> {
            for (Action2 action : actions) {
                ab.add(action);
            }
        });
        ControlThemes.setSkinClass("inherit", builder.getControl());
        return builder.getControl();
    }
}
