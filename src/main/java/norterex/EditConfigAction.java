/*
 * Opens the AI config file in an editor from a task on the application executor. The editor is
 * given parseConfig as its check. parseConfig reads the edited file as a repository and then as an
 * AI configuration, turning AiConfigException into an IOException that carries the message. A
 * RepositoryException from building or opening the editor is shown as an error dialog naming the
 * file.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.Executor;

class EditConfigAction extends Action2 {
	@Override
	protected void execute() {
		Executor executor = owner.settings.getExecutor();

		executor.execute(() -> {
			try {
				var editor = new ConfigEditor(owner.owner);
				var s = ConfigEdits.create(file, Language.GitConfig, owner.settings.getEditContext(),
					p -> parseConfig(commit, p), callback);
				editor.open(s);
			} catch (RepositoryException e) {
				ErrorDialogs.showError("sgAiSetupEditConfigFailed",
					"Edit Config File",
					"AI configuration could not be loaded.",
					"Configuration file '" + file + "' could not be loaded. "
						+ "Error details:\n\n" + e.getMessage(),
					false,
					owner.owner);
			}
		});
	}

	private static void parseConfig(ConversationRef commit, Path p) throws IOException {
		try {
			var context = commit.getContext();
			var repository = Repository.create(p, context);
			repository.read();
			// The parsed entry is discarded; the call matters only for whether it throws.
			AiConfigEntry.read(repository, context);
		} catch (AiConfigException e) {
			throw new IOException("Failed to parse configuration:\n\n" + e.getMessage());
		}
	}

	final Path file;
	final ConversationRef commit;
	final Runnable callback;
	final AiSetupActions owner;

	EditConfigAction(AiSetupActions owner, String label, Path file, ConversationRef commit, Runnable callback) {
		this.owner = owner;
		this.file = file;
		this.commit = commit;
		this.callback = callback;
		super(label);
	}
}
