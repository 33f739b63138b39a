/*
 * Decides whether the AI setup wizard should open for a configuration, and adds menu actions to
 * reconfigure it or edit its config file. generateIfNeeded and ReconfigureAction both build an
 * AiConfigWriter from the four services held in the package fields here. EditConfigAction reads
 * the same fields for its executor and error reporting. Setup counts as needed only while AI is
 * enabled and the configuration source is missing.
 */
package norterex;

import com.miratra.norterex.AppContext;

import java.nio.file.Path;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class AiSetupActions {
	public AiSetupActions(
		@NotNull AppContext settings,
		@NotNull AiClient client,
		@NotNull Consumer listener,
		@NotNull ErrorReporter owner) {
		this.settings = settings;
		this.client = client;
		this.listener = listener;
		this.owner = owner;
	}

	/**
	 * False whenever AI is disabled, even with no configuration; otherwise true only for a missing
	 * source, not a generated one.
	 */
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public boolean isSetupNeeded(@NotNull AiConfigEntry config) {
		if (settings.getAiSettings().isDisabled()) {
			return false;
		}

		var source = config.getSource();
		return source == AiConfigSource.missing;
	}

	/**
	 * Unlike isSetupNeeded, treats a null entry and a generated source as incomplete, and ignores
	 * the disabled setting.
	 */
	public boolean isMissingOrGenerated(@Nullable AiConfigEntry config) {
		if (config == null) {
			return true;
		}

		var source = config.getSource();
		return source == AiConfigSource.missing || source == AiConfigSource.generated;
	}

	/**
	 * Returns true when the wizard is opened and false when there is no commit or no setup is
	 * needed; the callback runs when the wizard reports back, whatever its result.
	 */
	public boolean generateIfNeeded(
		@Nullable ConversationRef commit,
		@NotNull AiConfigEntry config,
		@NotNull Runnable callback) {
		if (commit == null) {
			return false;
		}

		if (!isSetupNeeded(config)) {
			return false;
		}

		if (settings.getAiSettings().isDisabled()) {
			return true;
		}

		var prefs = new AiConfigWriter(
			commit,
			config,
			settings,
			client,
			listener,
			owner);
		prefs.show(r -> callback.run());
		return true;
	}

	public void addConfigMenuItems(
		@Nullable ConversationRef commit,
		@NotNull AiConfigEntry entry,
		@NotNull ActionSink sink,
		@NotNull Runnable callback) {
		if (commit == null) {
			return;
		}

		// Reconfigure is offered for every non-null commit, but editing only when an AI include
		// file is found.
		sink.add(new ReconfigureAction(this, DisplayHelper.format("Reconfigure"), commit, entry, callback));
		var aiFile = findAiConfigFile(commit.getConfigFile());
		if (aiFile != null) {
			sink.add(new EditConfigAction(this, DisplayHelper.format("Edit Config File"), aiFile, commit, callback));
		}
	}

	// Walks up the config files and returns the first included file ending with "norterex-ai".
	private static @Nullable Path findAiConfigFile(@Nullable Repository configFile) {
		// Each pass checks one config file's include.path values, then moves to its parent, ending
		// when getParent yields null; a match is resolved against the directory of the file that
		// declares it.
		while (true) {
			if (configFile == null) {
				return null;
			}
			var config = (Repository) configFile.getConfig(null);
			for (String include : config.getValues("include", null, "path")) {
				if (include.endsWith("norterex-ai")) {
					return Check.notNull(configFile.getFile())
						.getParent()
						.resolve(include);
				}
			}
			configFile = configFile.getParent();
		}
	}

	@NotNull final AppContext settings;
	@NotNull final AiClient client;
	@NotNull final Consumer listener;
	@NotNull final ErrorReporter owner;
}
