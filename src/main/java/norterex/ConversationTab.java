/*
 * Adapts a SpeechInputHandler to AgentProcess: name and title are the fixed strings given to
 * the constructor, and content creation and lifecycle calls go straight to the handler.
 * createControl wraps the handler's content in a new composite, so each call returns a fresh root.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

public final class ConversationTab implements AgentProcess {
    private final @NotNull String title;
    private final @NotNull String description;
    private final @NotNull SpeechInputHandler contentFactory;

    public ConversationTab(
            final @NotNull String title,
            final @NotNull String description,
            final @NotNull SpeechInputHandler contentFactory
    ) {
        this.title = title;
        this.description = description;
        this.contentFactory = contentFactory;
    }

    @Override
    public @NotNull String getName() {
        return this.title;
    }

    @Override
    public @NotNull String getTitle() {
        return this.description;
    }

    @Override
    public @NotNull Control createControl(final @NotNull Composite parent) {
        // The handler fills this new composite, and the composite, not the handler's content, is
        // returned to the caller.
        Composite root = WidgetSetup.createComposite(parent);
        this.contentFactory.createContent(root);
        return root;
    }

    @Override
    public void applySettings(final @NotNull Mnemonics container) {
        this.contentFactory.attach(container);
    }

    @Override
    public void start() {
        this.contentFactory.start();
    }

    @Override
    public void stop() throws ConfigException {
        // Any ConfigException from the handler propagates unchanged.
        this.contentFactory.stop();
    }
}
