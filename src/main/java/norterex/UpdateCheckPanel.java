package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * The "Check for New Version" page: whether the program looks for new versions at start, and for which releases
 * ("updateCheck.*"). Only a licensed program may turn the check off.
 */
final class UpdateCheckPanel implements Named {
    @NotNull
    private final SettingsGroup settings;
    private final boolean mayDisable;
    private final boolean offerPreviews;
    @NotNull
    private final UpdateChannelType defaultChannel;
    private CheckBoxField enabledField;
    private ComboField channelField;

    /**
     * @param mayDisable    whether the licence lets the user turn the check off
     * @param offerPreviews whether the running build is a preview, so that preview releases may be looked for too
     */
    UpdateCheckPanel(@NotNull SettingsGroup settings, boolean mayDisable, boolean checkDownloads, boolean showChannel, boolean offerPreviews,
                     @NotNull UpdateChannelType defaultChannel) {
        this.settings = settings;
        this.mayDisable = mayDisable;
        this.offerPreviews = offerPreviews && showChannel;
        this.defaultChannel = defaultChannel;
    }

    @Override
    public String getTitle() {
        return "Check for New Version";
    }

    @Override
    @NotNull
    public Control createControl(@NotNull Composite parent) {
        final Composite composite = WidgetSetup.createComposite(parent);
        final SectionBuilder builder = SectionBuilder.create(composite);
        enabledField = new CheckBoxField("Check for new versions at start", composite);
        enabledField.setSelected(!mayDisable || settings.getBoolean("enabled", true));
        enabledField.setEnabled(mayDisable);
        builder.add(enabledField.getControl());
        if (!mayDisable) {
            WrappedLabel.add("Only a licensed " + ProductInfo.getAppName() + " can turn off the check.", WrappedLabel.WIDTH, builder, composite);
        }
        if (offerPreviews) {
            channelField = new ComboField("Releases:", composite);
            channelField.addItem("Regular releases", UpdateChannelType.DEFAULT);
            channelField.addItem("Previews and regular releases", UpdateChannelType.PREVIEW);
            channelField.select(getChannel());
            builder.gap().add(channelField);
        }
        return composite;
    }

    @Override
    public void applySettings(@NotNull Mnemonics settings) {
        enabledField.bindTo(settings);
    }

    void apply() {
        if (mayDisable) {
            settings.setBoolean("enabled", enabledField.isSelected());
        }
        if (channelField != null && channelField.getSelected() instanceof UpdateChannelType channel) {
            settings.setString("channel", channel != defaultChannel ? channel.name() : null);
        }
    }

    @NotNull
    private UpdateChannelType getChannel() {
        try {
            final String channel = settings.getString("channel");
            return channel != null ? UpdateChannelType.valueOf(channel) : defaultChannel;
        }
        catch (IllegalArgumentException e) {
            return defaultChannel;
        }
    }
}
