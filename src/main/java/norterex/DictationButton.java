/*
 * Shows a DictationController's state in an SWT toggle button wrapped in a fill-layout composite,
 * implementing DictationTarget. The controller pushes label, enabled, selection, animation flag
 * and tooltip through updateState and clears them through reset. A click does not change the
 * selection on its own, because the selection listener restores the last value the controller
 * pushed. While the hold flag is set, an ImageAnimator feeds frames to onImageChanged, which swaps
 * the button image. Otherwise the animator is disabled and the static microphone image for the
 * enabled flag is shown.
 */
package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A toggle button that shows the dictation state of a
 * {@link DictationController} and receives its mouse gestures.
 */
final class DictationButton implements DictationTarget {
    @NotNull
    private final Composite container;
    @NotNull
    private final Button button;
    /**
     * Drives the animated image; it is enabled and started only while updateState receives a true
     * holdActive.
     */
    @NotNull
    private final ImageAnimator pressHandler;
    /**
     * Gates onImageChanged, so a frame arriving after the animation is switched off cannot replace
     * the static image.
     */
    private boolean holdActive;
    /**
     * The selected value last pushed by updateState; the selection listener reapplies it after
     * each click.
     */
    private boolean enabledFlag;

    DictationButton(@NotNull Composite parent, @NotNull String tooltip) {
        if (parent == null) {
            throwNullArgument(0);
        }

        if (tooltip == null) {
            throwNullArgument(1);
        }

        this.container = WidgetSetup.createComposite(parent);
        FillLayout finalFillLayout = new FillLayout();
        // Zero margins let the button fill the composite exactly, matching the preferred size
        // copied below.
        finalFillLayout.marginWidth = 0;
        finalFillLayout.marginHeight = 0;
        this.container.setLayout(finalFillLayout);
        this.button = WidgetSetup.createButton(true, this.container);
        // The selection follows the dictation state, not the user's click.
        this.button.addListener(SWT.Selection, (event) -> {
            this.button.setSelection(this.enabledFlag);
        });
        // The composite takes the button's preferred size as measured at construction.
        WidgetUtil.setPreferredSize(this.container, WidgetUtil.getPreferredSize(this.button));
        this.pressHandler = new ImageAnimator(this.button, 0L, (Consumer<AnimationFrame>) this::onImageChanged);
        // setLabel parses the new button's current text before applying the tooltip text as the
        // label.
        this.setLabel(tooltip);
        this.button.setImage(Icons.getMicrophoneImage(true));
    }

    @Override
    public @NotNull Button getControl() {
        return this.button;
    }

    @Override
    public void updateState(@NotNull String buttonText, boolean enabled, boolean selected, boolean holdActive, @NotNull String tooltip) {
        if (buttonText == null) {
            throwNullArgument(3);
        }

        if (tooltip == null) {
            throwNullArgument(4);
        }

        // Kept before setSelection so a click arriving later is rolled back to this same value.
        this.enabledFlag = selected;
        this.setLabel(buttonText);
        this.container.setToolTipText(tooltip);
        this.button.setToolTipText(tooltip);
        this.button.setEnabled(enabled);
        this.button.setSelection(selected);
        this.holdActive = holdActive;
        // Starting the animator hands frames to onImageChanged; the branch below disables it and
        // restores a static image.
        if (this.holdActive) {
            this.pressHandler.setEnabled(true);
            this.pressHandler.start();
        } else {
            this.pressHandler.setEnabled(false);
            // The microphone image tracks the enabled flag, so a disabled button shows the
            // matching variant.
            this.button.setImage(Icons.getMicrophoneImage(enabled));
        }
    }

    @Override
    public void reset() {
        this.enabledFlag = false;
        // reset can run after the button is gone, and setSelection on a disposed SWT widget
        // throws; the other steps here do not touch the button.
        if (!this.button.isDisposed()) {
            this.button.setSelection(false);
        }

        this.holdActive = false;
        this.pressHandler.setEnabled(false);
    }

    /**
     * Returns the wrapping composite rather than the button, for the owner to place in its layout.
     */
    @NotNull
    Control getControl2() {
        return this.container;
    }

    void attachTo(@NotNull Mnemonics settings) {
        if (settings == null) {
            throwNullArgument(6);
        }

        settings.add(this.button);
    }

    private void setLabel(@NotNull String text) {
        if (text == null) {
            throwNullArgument(7);
        }

        // The builder parses the current label first, so whatever it keeps from that label
        // survives replacing the text.
        LabelBuilder finalLabelUtil = new LabelBuilder();
        finalLabelUtil.parse(this.button.getText());
        finalLabelUtil.setText(text);
        String finalUpdatedLabel = finalLabelUtil.build();
        // Setting the text and requesting layout only on a real change avoids a relayout on every
        // updateState.
        if (!finalUpdatedLabel.equals(this.button.getText())) {
            this.button.setText(finalUpdatedLabel);
            this.button.requestLayout();
        }
    }

    /**
     * The disposed check guards against frames delivered after the widget is gone; frames that are
     * not ImageFrame are ignored.
     */
    private void onImageChanged(@Nullable AnimationFrame frame) {
        if (!this.button.isDisposed()) {
            if (this.holdActive && frame instanceof ImageFrame) {
                this.button.setImage(((ImageFrame) frame).getImage());
                return;
            }
        }
    }

    /**
     * Maps a check index to the parameter position in its method. For example, 4 (the tooltip of
     * updateState) prints "4", while 3, 6 and 7 are first parameters and fall to "0". Indexes 2
     * and 5 select the return-value message and an IllegalStateException.
     */
    private static void throwNullArgument(int index) {
        Object[] args = new Object[1];
        String argument;
        switch (index) {
            case 1:
                argument = "1";
                break;
            case 4:
                argument = "4";
                break;
            default:
                argument = "0";
        }

        args[0] = argument;
        String message = index == 2 || index == 5 ? "@NotNull method must not return null" : "Argument %s for @NotNull parameter must not be null";
        String format = String.format(message, args);
        RuntimeException finalException;
        switch (index) {
            case 2:
            case 5:
                finalException = new IllegalStateException(format);
                break;
            default:
                finalException = new IllegalArgumentException(format);
        }

        throw finalException;
    }
}
