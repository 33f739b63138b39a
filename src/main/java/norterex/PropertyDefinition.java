package norterex;

import org.jetbrains.annotations.NotNull;

/** A variable an agent's argument line may use, as {@code ${key}}. */
public final class PropertyDefinition {
    private final @NotNull String key;
    private final @NotNull String label;

    public PropertyDefinition(@NotNull String key, @NotNull String label) {
        this.key = key;
        this.label = label;
    }

    public @NotNull String getKey() {
        return key;
    }

    /** Adds the menu item that appends the variable to the field's text. */
    public void addTo(@NotNull ActionSink sink, @NotNull VariableTextField field) {
        sink.add(new Action2(label) {
            @Override
            protected void execute() {
                field.setText(field.getText() + JsonUtils.placeholder(key));
            }
        });
    }
}
