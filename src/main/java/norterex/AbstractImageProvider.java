/*
 * Base for image providers that keeps an owner object given at construction and reports itself
 * enabled. Subclasses supply createImage and onEvent.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractImageProvider implements ImageProvider {

    private final Object owner;

    protected AbstractImageProvider(Object owner) {
        this.owner = owner;
    }

    public Object getOwner() {
        return owner;
    }

    public boolean isEnabled() {
        return true;
    }

    public abstract void onEvent(@NotNull RichTextSink richTextSink);
}
