/*
 * A settings panel with four combo fields: model, reasoning effort, service tier and context
 * window. createUi fills each field from the host's default preset and hooks it so any change runs
 * onChange. It must run before bindSettings, getOptions, setOptions or layoutUi, because those use
 * the fields it assigns. getOptions turns the selections back into an EditRequest, mapping the
 * "<default>" placeholder to null. setOptions refills the lists and selects the request's values,
 * or the preset defaults where the request has none.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class AgentSettingsPanel implements AgentDeletePanel {
    private final @NotNull CodexAgentRunner host;
    private final @NotNull Runnable onChange;
    private ComboField modelField;
    private ComboField effortField;
    private ComboField tierField;
    private ComboField contextField;

    AgentSettingsPanel(@NotNull CodexAgentRunner runner, @NotNull Runnable runnable) {
        host = runner;
        onChange = runnable;
    }

    @Override
    public void createUi(@NotNull Composite composite) {
        modelField = new ComboField("Model", composite);
        modelField.setWidthHint(20);
        modelField.setItems(host.getModelNames(), host.getDefaultPreset().getSettings().getModel());
        addField(modelField);

        effortField = new ComboField(CodexAgent.INSTANCE.reasoningLabel(), composite);
        effortField.setItems(host.getReasoningEfforts(), host.getDefaultPreset().getSettings().getReasoningEffort());
        addField(effortField);

        tierField = new ComboField("Service Tier", composite);
        tierField.setItems(tierChoices(), tierOrDefault(host.getDefaultPreset().getSettings().getServiceTier()));
        addField(tierField);

        contextField = new ComboField("Context Window", composite);
        // The list starts with "<default>", then each offered window size formatted with grouping.
        // The preset's window, or "<default>" when it is null, is selected.
        List<String> contextOptions = Stream.of("<default>")
                .collect(Collectors.toCollection(ArrayList::new));
        // This is an unchecked cast. A non-Integer element would only fail when formatTokenCount
        // receives it.
        contextOptions.addAll(((List<Integer>) host.getContextWindowOptions()).stream()
                .map(AgentSettingsPanel::formatTokenCount)
                .toList());
        contextField.setItems(contextOptions, formatTokenCount(host.getDefaultPreset().getSettings().getContextWindow()));
        addField(contextField);
    }

    @Override
    public void bindSettings(@NotNull Mnemonics settings) {
        modelField.bindTo(settings);
        effortField.bindTo(settings);
        tierField.bindTo(settings);
        contextField.bindTo(settings);
    }

    @Override
    public @NotNull EditRequest getOptions() {
        // The tier selection is passed through toContextKey, so the placeholder and "default" both
        // become null. The context text is parsed back into an Integer.
        return new EditRequest(
                modelField.getText(),
                effortField.getSelection(),
                toContextKey(tierField.getSelection()),
                parseTokenCount(contextField.getSelection()));
    }

    @Override
    public void setOptions(@NotNull EditRequest options) {
        modelField.setItems(host.getModelNames(), modelOrDefault(options.getModel()));
        effortField.setItems(host.getReasoningEfforts(), effortOrDefault(options.getReasoningEffort()));
        tierField.setItems(tierChoices(), tierOrDefault(options.getServiceTier()));
        contextField.setItems(contextChoices(), formatTokenCount(options.getContextWindow()));
    }

    @Override
    public void layoutUi(@NotNull GridBuilder gridBuilder) {
        gridBuilder.add(modelField.getControl(), 0, gridBuilder.currentRow());
        gridBuilder.nextRow();

        gridBuilder.add(effortField.getControl(), 0, gridBuilder.currentRow());
        gridBuilder.nextRow();

        gridBuilder.add(tierField.getControl(), 0, gridBuilder.currentRow());
        gridBuilder.nextRow();

        // The last row is not followed by nextRow, so any caller adding more controls must advance
        // the row itself.
        gridBuilder.add(contextField.getControl(), 0, gridBuilder.currentRow());
    }

    private void addField(@NotNull ComboField qf) {
        // The event itself is ignored. Every change to any field only signals onChange.
        qf.addChangeListener(event -> onChange.run());
    }

    private @NotNull List<String> contextChoices() {
        List<String> values = new ArrayList<>();
        values.add("<default>");
        values.addAll(((List<Integer>) host.getContextWindowOptions()).stream()
                .map(AgentSettingsPanel::formatTokenCount)
                .toList());
        return values;
    }

    private @NotNull List<String> tierChoices() {
        List<String> tiers = new ArrayList<>();
        tiers.add("<default>");
        tiers.addAll(host.getServiceTiers().stream()
                .filter(tier -> !"default".equals(tier))
                .toList());
        return tiers;
    }

    private @NotNull String modelOrDefault(@Nullable String value) {
        return value != null ? value : Check.notNull(host.getDefaultPreset().getSettings().getModel());
    }

    private @NotNull String effortOrDefault(@Nullable String value) {
        return value != null ? value : Check.notNull(host.getDefaultPreset().getSettings().getReasoningEffort());
    }

    private @NotNull String tierOrDefault(@Nullable String value) {
        return value == null || "default".equals(value) ? "<default>" : value;
    }

    /**
     * "<default>", "default" and null become null. Any other value goes through
     * Strings.trimToNull.
     */
    private static @Nullable String toContextKey(@Nullable String value) {
        return value == null || "<default>".equals(value) || "default".equals(value)
                ? null
                : Strings.trimToNull(value);
    }

    /**
     * Commas are stripped before parsing, so "128,000" gives 128000. Zero, negative values,
     * non-numbers and values beyond int range, which make parseInt throw, all give null, meaning
     * the default.
     */
    private static @Nullable Integer parseTokenCount(@Nullable String value) {
        if (value == null || "<default>".equals(value)) {
            return null;
        }
        try {
            int parsed = Integer.parseInt(value.replace(",", ""));
            return parsed > 0 ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Locale.ROOT gives ',' grouping (128000 → "128,000"), which parseTokenCount strips again, so
     * the value round-trips whatever the user's locale.
     */
    private static @NotNull String formatTokenCount(@Nullable Integer value) {
        return value != null
                ? String.format(Locale.ROOT, "%,d", value)
                : "<default>";
    }
}
