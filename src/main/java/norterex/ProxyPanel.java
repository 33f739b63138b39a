/*
 * Builds the proxy settings form from a settings group: a check box, plus host, port and user name
 * fields that are enabled only while the box is checked. confirm checks the form before the caller
 * goes on. apply writes the fields back trimmed, and an invalid port is written as null.
 * applySettings binds the four controls to the Mnemonics. The fields stay null until createControl
 * builds them, so createControl must run before applySettings, confirm or apply.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** The "Proxy" page: the HTTP proxy of the version check and of Git's HTTP(S) connections ("proxy.*"). */
final class ProxyPanel implements Named {
    @NotNull
    private final SettingsGroup settings;
    @NotNull
    private final String description;
    private final int maxWidth;
    @NotNull
    private final ErrorReporter owner;
    private CheckBoxField enabledField;
    private TextField hostField;
    private TextField portField;
    private TextField userField;

    ProxyPanel(@NotNull SettingsGroup settings, @NotNull String appVersion, @NotNull String description, int maxWidth, @NotNull ErrorReporter owner) {
        this.settings = settings;
        this.description = description;
        this.maxWidth = maxWidth;
        this.owner = owner;
    }

    @Override
    public String getTitle() {
        return "Proxy";
    }

    @Override
    @NotNull
    public Control createControl(@NotNull Composite parent) {
        final Composite composite = WidgetSetup.createComposite(parent);
        final SectionBuilder builder = SectionBuilder.create(composite);
        builder.add(InfoLabel.create(description, Cleanup.getTheme().subtleColor(), maxWidth, composite));
        enabledField = new CheckBoxField("Use a proxy", composite);
        enabledField.setSelected(settings.getBoolean("enabled", false));
        builder.gap().add(enabledField.getControl());
        hostField = TextField.create("Host:", composite);
        hostField.setText(settings.getString("host"));
        builder.add(hostField);
        portField = TextField.create("Port:", composite);
        portField.setText(settings.getString("port"));
        portField.setWidthHint(6);
        builder.add(portField);
        userField = TextField.create("User name:", composite);
        userField.setText(settings.getString("user"));
        builder.add(userField);
        enabledField.addChangeListener(e -> updateEnabled());
        // Called once here so the fields start enabled or disabled to match the stored setting,
        // not only after the first toggle.
        updateEnabled();
        return composite;
    }

    @Override
    public void applySettings(@NotNull Mnemonics settings) {
        enabledField.bindTo(settings);
        hostField.bindTo(settings);
        portField.bindTo(settings);
        userField.bindTo(settings);
    }

    /** Continues with {@code onValid} if the proxy is off or has a host and a port; else tells what is missing. */
    void confirm(@NotNull Runnable onValid) {
        // With the proxy off, host and port are not checked at all, so apply may then store a
        // blank host and no port.
        if (enabledField.isSelected()) {
            if (hostField.getText().isBlank()) {
                showInvalid("Please enter the host of the proxy.");
                return;
            }
            if (parsePort() < 0) {
                showInvalid("Please enter the port of the proxy, a number from 1 to 65535.");
                return;
            }
        }
        onValid.run();
    }

    void apply() {
        settings.setBoolean("enabled", enabledField.isSelected());
        settings.setString("host", hostField.getText().trim());
        final int port = parsePort();
        // For example, port text " 8080 " stores "8080", while "0", "70000" or "abc" give -1 and
        // store null.
        settings.setString("port", port > 0 ? String.valueOf(port) : null);
        settings.setString("user", userField.getText().trim());
    }

    private void updateEnabled() {
        hostField.setEnabled(enabledField.isSelected());
        portField.setEnabled(enabledField.isSelected());
        userField.setEnabled(enabledField.isSelected());
    }

    private int parsePort() {
        try {
            final int port = Integer.parseInt(portField.getText().trim());
            // Ports outside 1 to 65535 give -1, the same as text that is not a number, so callers
            // only test for a negative result.
            return port >= 1 && port <= 65535 ? port : -1;
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }

    private void showInvalid(@NotNull String message) {
        ErrorDialogs.showError("sgInvalidProxy", getTitle(), message, null, false, owner);
    }
}
