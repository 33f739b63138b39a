/*
 * Shows details of the commit a submodule entry points to, inside a commit details panel. The
 * constructor builds the panel with a SubmoduleLinkHandler that refers back to this view.
 * setSubmodule stores the state that the handler reads when a link is opened. Depending on that
 * state, the panel is cleared, shows a notice that the commit or the submodule is missing, or
 * shows full commit details.
 */
package norterex;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

final class SubmoduleView {
	private final CommitDetailsPanel panelFactory;
	private final CommitDetails model;
	private final Control control;
	/**
	 * Package-visible so SubmoduleLinkHandler can compare link targets with it; null until
	 * setSubmodule runs.
	 */
	WorkTreeState submodule;

	public SubmoduleView(@NotNull ViewSettings settings, @NotNull CommitDetails model, @NotNull Executor executor, @NotNull ErrorReporter errorReporter, @NotNull Composite composite, @NotNull SubmoduleDeps submoduleDeps, @NotNull ChangeSet changeSet) {
		if (settings == null) {
			$$$reportNull$$$0(0);
		}

		if (model == null) {
			$$$reportNull$$$0(1);
		}

		if (executor == null) {
			$$$reportNull$$$0(2);
		}

		if (errorReporter == null) {
			$$$reportNull$$$0(3);
		}

		if (composite == null) {
			$$$reportNull$$$0(4);
		}

		if (submoduleDeps == null) {
			$$$reportNull$$$0(5);
		}

		if (changeSet == null) {
			$$$reportNull$$$0(6);
		}

		this.model = model;
		this.panelFactory = new CommitDetailsPanel(settings, changeSet);
		// The handler gets nulls for its listener, stores, repository view and settings. It
		// receives its control only after the panel exists, because the panel is created from the
		// handler.
		DetailsActionProvider actionProvider = new SubmoduleLinkHandler(this, null, null, null, executor, errorReporter, null, null, submoduleDeps);
		this.control = this.panelFactory.createPanel(actionProvider, composite);
		actionProvider.setControl(this.control);
	}

	public Control getControl() {
		return this.control;
	}

	public void reset() {
		this.panelFactory.clearDetails();
	}

	public void setSubmodule(@NotNull WorkTreeState submodule) {
		if (submodule == null) {
			$$$reportNull$$$0(7);
		}

		this.submodule = submodule;
		CommitId commitId = submodule.getTree();
		// Without a commit id there is nothing to show, so the panel is cleared.
		if (commitId == null) {
			this.reset();
		} else {
			Commit2 commit = submodule.getEntry();
			if (commit == null) {
				this.panelFactory.showContent(null, null, (Consumer<RichTextSink>) (sink) -> {
					sink.appendText(this.model.formatDetails(false, commitId, null, false, null, null, null, null, null, null, null, null, sink));
					// hasTree tells a submodule that does not exist apart from one whose
					// repository lacks the commit.
					if (!submodule.hasTree()) {
						sink.appendText("Submodule does not exist!");
					} else {
						sink.appendText("Commit is missing in the submodule repository.");
					}

				}, (Consumer<RichTextSink>) (sink) -> {
					sink.appendText("");
				});
			} else {
				this.panelFactory.showCommit(commit, null, this.model, (Consumer<RichTextSink>) (sink) -> {
					StatusInfo status = submodule.getStatus();
					this.model.loadDetails(commit.getMessage(), status, null, sink);
				});
			}
		}
	}

	/**
	 * Maps the code to the null parameter's position; code 0 and any unlisted code report argument
	 * 0.
	 */
	private static void $$$reportNull$$$0(int n) {
		Object[] args = new Object[1];
		switch (n) {
			case 1:
				args[0] = "1";
				break;
			case 2:
				args[0] = "2";
				break;
			case 3:
				args[0] = "3";
				break;
			case 4:
				args[0] = "4";
				break;
			case 5:
				args[0] = "5";
				break;
			case 6:
				args[0] = "6";
				break;
			default:
				args[0] = "0";
				break;
		}

		String message = String.format("Argument %s for @NotNull parameter must not be null", args);
		throw new IllegalArgumentException(message);
	}

}
