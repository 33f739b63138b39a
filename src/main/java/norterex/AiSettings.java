/*
 * Stores AI preferences in an AgentEnvironment held in the config field. Getters read config
 * directly, while setters pass a SetBooleanTask or SetStringTask to config.batch. Per-directory
 * consent is kept in two in-memory sets. The constructor loads those sets, and setConsent writes
 * them back. Ask configurations are stored as a list of nodes keyed by prompt, with the most
 * recently saved node kept first.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AiSettings {
	public static final BooleanProp prop = new AiEnabledProp();

	/**
	 * True when the global ai.enabled property is off or the stored disabled flag is set; the
	 * stored flag is read only while the property is on.
	 */
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public boolean isDisabled() {
		return !prop.getValue() || getBoolean("disabled", false);
	}

	/**
	 * Stores the given value under disabled without touching the global property, so isDisabled
	 * can still be true after storing false.
	 */
	public void setDisabled(boolean old) {
		putBoolean("disabled", old);
	}

	public boolean isCommitMessageRewording() {
		return getBoolean("commitMessageRewording", false);
	}

	public void setCommitMessageRewording(boolean commitMessageRewording) {
		putBoolean("commitMessageRewording", commitMessageRewording);
	}

	public boolean isCommitMessageRewordingConfirmed() {
		return getBoolean("commitMessageRewordingConfirmed", false);
	}

	public void setCommitMessageRewordingConfirmed(boolean commitMessageRewordingConfirmed) {
		putBoolean("commitMessageRewordingConfirmed", commitMessageRewordingConfirmed);
	}

	public boolean isStashRewording() {
		return getBoolean("stashRewording", false);
	}

	public void setStashRewording(boolean stashRewording) {
		putBoolean("stashRewording", stashRewording);
	}

	/**
	 * Reads with BACKGROUND's id as the default and also passes BACKGROUND to parse as its
	 * fallback argument.
	 */
	public @NotNull Concurrency getCommitMessageConcurrency() {
		return Concurrency.parse(getString("commitMessageGeneration.concurrency", Concurrency.BACKGROUND.getId()), Concurrency.BACKGROUND);
	}

	public void setCommitMessageConcurrency(@NotNull Concurrency concurrency) {
		putString("commitMessageGeneration.concurrency", concurrency.getId());
	}

	/**
	 * Trigger flags live under keys built by triggerKey and read as false when never stored.
	 */
	public void setTriggerFlag(String trigger, boolean value) {
		putBoolean(triggerKey(trigger), value);
	}

	public boolean isTriggerFlag(String trigger) {
		return getBoolean(triggerKey(trigger), false);
	}

	/**
	 * Yields an empty string, not null, when nothing has been stored.
	 */
	public String getActiveCommitMessageGeneration() {
		return getString("commitMessageGeneration.active", "");
	}

	public void setActiveCommitMessageGeneration(@NotNull String activeCommitMessageGeneration) {
		putString("commitMessageGeneration.active", activeCommitMessageGeneration);
	}

	/**
	 * Null when no message was recorded for this commit's path; keys come from lastAppliedKey.
	 */
	public @Nullable String getLastApplied(@NotNull ConversationRef commit) {
		return getString(lastAppliedKey(commit), null);
	}

	public void setLastApplied(@NotNull ConversationRef commit, @NotNull String message) {
		putString(lastAppliedKey(commit), message);
	}

	/**
	 * Reads as true while the key has never been stored; the setter writes its argument under the
	 * same key unchanged.
	 */
	public boolean isPreferGlobalConfiguration() {
		return getBoolean("preferGlobalConfiguration", true);
	}

	public void setPreferGlobalConfiguration(boolean usePrivateConfiguration) {
		putBoolean("preferGlobalConfiguration", usePrivateConfiguration);
	}

	/**
	 * Looks the directory and provider-kind key up in the in-memory sets; a key present in both
	 * reports granted, and a key in neither reports undecided.
	 */
	public @NotNull ConsentState getConsent(@NotNull Path directory, @NotNull AiProvider provider) {
		var key = consentKey(directory, provider);
		if (grantedRepos.contains(key)) {
			return ConsentState.granted;
		} else if (deniedRepos.contains(key)) {
			return ConsentState.denied;
		} else {
			return ConsentState.undecided;
		}
	}

	/**
	 * Leaves the key in at most one set for the new state; changed collects the Set add/remove
	 * results, so storage is rewritten (both sets, whole) only when membership really changed.
	 * Example: granting an undecided key gives add true and remove false, so changed is true;
	 * granting it again leaves changed false.
	 */
	public void setConsent(@NotNull Path path, @NotNull AiProvider provider, @NotNull ConsentState consentState) {
		var changed = false;
		var key = consentKey(path, provider);
		switch (consentState) {
			case granted -> {
				changed |= grantedRepos.add(key);
				changed |= deniedRepos.remove(key);
			}
			case denied -> {
				changed |= grantedRepos.remove(key);
				changed |= deniedRepos.add(key);
			}
			case undecided -> {
				changed |= grantedRepos.remove(key);
				changed |= deniedRepos.remove(key);
			}
		}
		if (changed) {
			SettingsAccess.store("repoLlmConsentsGranted", Joiner.join(grantedRepos), config);
			SettingsAccess.store("repoLlmConsentsDenied", Joiner.join(deniedRepos), config);
		}
	}

	/**
	 * The parameter config shadows the field, so the stored list is read through this.config while
	 * the parameter supplies the providers; results follow stored order, which setAskConfiguration
	 * keeps most recent first.
	 */
	public @NotNull List getAskConfigurations(@NotNull AiConfigEntry config) {
		var configs = this.config.getList("askConfigurations");
		if (configs == null) {
			return List.of();
		}
		var result = new ArrayList();
		configs.forEach(configNode -> {
			var prompt = configNode.getString("prompt", null);
			// Nodes lacking a prompt or an llm id are skipped instead of failing the whole list.
			if (prompt == null) {
				return;
			}
			var llm = configNode.getString("llm", null);
			if (llm == null) {
				return;
			}
			// An llm id matching no provider of the given entry also drops the node from the
			// result.
			var provider = config.getProviders().stream()
				.filter(p -> p.getId().equals(llm))
				.findFirst()
				.orElse(null);
			if (provider == null) {
				return;
			}
			var runInBackground = configNode.getBoolean("runInBackground", false);
			var preferMultiOverDiffMode = configNode.getBoolean("preferMultiOverDiffMode", false);
			// Numeric settings that were never stored read as -1.
			var diffSizeLimit = configNode.getInt("diffSizeLimit", -1);
			var diffContextLines = configNode.getInt("diffContextLines", -1);
			var timeout = configNode.getInt("timeout", -1);
			var debug = configNode.getBoolean("debug", false);
			result.add(new AskRequest(
				prompt, provider,
				runInBackground, preferMultiOverDiffMode,
				diffSizeLimit, diffContextLines, timeout,
				debug));
		});
		return result;
	}

	/**
	 * Reuses the first node whose prompt equals the request's prompt, or adds an empty one, so
	 * saving the same prompt again updates that node instead of adding another.
	 */
	public void setAskConfiguration(@NotNull AskRequest askConfiguration) {
		var configs = config.getOrCreateList("askConfigurations");
		var configNode = configs.findOrAdd(
			c -> askConfiguration.getPrompt().equals(c.getString("prompt", null)),
			c -> {
			});
		// Removing and reinserting at index 0 moves the node to the front, which keeps the list
		// ordered most recently saved first.
		configs.remove(configNode);
		configs.add(0, configNode);
		configNode.setString("prompt", askConfiguration.getPrompt());
		configNode.setString("llm", askConfiguration.getLlm().getId());
		configNode.setBoolean("runInBackground", askConfiguration.isBackground());
		configNode.setBoolean("preferMultiOverDiffMode", askConfiguration.isLlmSelected());
		configNode.setInt("diffSizeLimit", askConfiguration.getDiffSizeLimit());
		configNode.setInt("diffContextLines", askConfiguration.getDiffContextLines());
		configNode.setInt("timeout", askConfiguration.getTimeoutSeconds());
		configNode.setBoolean("debug", askConfiguration.isWriteDebugLog());
	}

	/** The API key the user stored for the LLM, or null. */
	public @Nullable String getApiKey(@NotNull AiProvider provider) {
		return getString("apiKey." + provider.getId(), null);
	}

	/** Stores the user's API key for the LLM (the AI setup asks for it). */
	public void setApiKey(@NotNull AiProvider provider, @NotNull String apiKey) {
		putString("apiKey." + provider.getId(), apiKey);
	}

	/**
	 * The key is the absolute directory, a tab, then the provider kind id, so consent is shared by
	 * all providers of one kind; directory /work/repo with kind id k gives /work/repo, a tab, and
	 * k. A relative path fails the assertion.
	 */
	private String consentKey(@NotNull Path directory, @NotNull AiProvider provider) {
		Check.assertTrue(directory.isAbsolute());
		var kind = provider.getKind();
		return directory + "\t" + kind.getId();
	}

	private boolean getBoolean(@NotNull String key, boolean default_) {
		return config.getBoolean(key, default_);
	}

	/**
	 * Writes go through config.batch as a task instead of a direct set, while getBoolean reads
	 * config straight away.
	 */
	private void putBoolean(@NotNull String key, boolean value) {
		config.batch(new SetBooleanTask(this, key, value));
	}

	/**
	 * The contract says a non-null default gives a non-null result, which callers such as
	 * getActiveCommitMessageGeneration depend on.
	 */
	private @Nullable @Contract("_, !null -> !null")
	String getString(@NotNull String key, @Nullable String default_) {
		return config.getString(key, default_);
	}

	private void putString(@NotNull String key, @NotNull String value) {
		config.batch(new SetStringTask(this, key, value));
	}

	private static @NotNull String lastAppliedKey(@NotNull ConversationRef commit) {
		return "commitMessageGeneration.lastApplied." + commit.getPath();
	}

	/**
	 * The prefix is part of the stored key, so changing it would stop every saved trigger flag
	 * from being found.
	 */
	private static @NotNull String triggerKey(String trigger) {
		return "tigger" + Strings.toIdentifier(trigger);
	}

	final @NotNull AgentEnvironment config;
	/**
	 * In-memory copies of the stored consent keys; only setConsent changes them and writes them
	 * back.
	 */
	private final Set grantedRepos = new HashSet<>();
	private final Set deniedRepos = new HashSet<>();

	/**
	 * Loads both consent sets up front, so getConsent reflects stored decisions from the first
	 * call.
	 */
	public AiSettings(@NotNull AgentEnvironment config) {
		this.config = config;
		SettingsAccess.loadSet("repoLlmConsentsGranted", grantedRepos, this.config);
		SettingsAccess.loadSet("repoLlmConsentsDenied", deniedRepos, this.config);
	}
}
