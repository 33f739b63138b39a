/*
 * Lets the user pick one of several repository candidates for opening a SmartLink. createContent
 * fills a RepositoryChooser with the candidates sorted by SmartLinkResolver.ORDER and records the
 * first one's repository as the initial result. okPressed replaces that result with the chooser's
 * current selection before the base handling runs, and getRepository returns whichever value is
 * held.
 */
package norterex;

import java.util.Collection;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

public final class SelectRepositoryDialog extends BaseDialog {

	private final Collection<RepositoryCandidate> candidateList;

	private ChoiceField repositoryList;
	private Repository5 selectedRepository;

	public SelectRepositoryDialog(@NotNull Collection<RepositoryCandidate> repositories, @NotNull ErrorReporter errorReporter) {
		super(
				268437600,
				"sgSmartLinkSelectRepository",
				"Multiple matching repositories found.",
				"Select the repository to use for opening the SmartLink.",
				errorReporter);

		candidateList = repositories;
		setOkButtonLabel("Open SmartLink");
	}

	@Override
	@NotNull
	protected Control createContent(@NotNull final Composite parent) {
		final Composite composite = WidgetSetup.createComposite(parent);

		repositoryList = new RepositoryChooser(this, "Repository", composite);
		// Uses the same ORDER the resolver uses, so the list matches the order in which candidates
		// were matched.
		final List<RepositoryCandidate> candidatesSorted = Sorting.sortedCopy(candidateList, SmartLinkResolver.ORDER);

		repositoryList.setItems(candidatesSorted);
		// getFirst throws on an empty list, so the dialog needs at least one candidate, and this
		// value stands until OK is pressed.
		selectedRepository = candidatesSorted.getFirst().getRepository();
		repositoryList.addListener(inputListener);

		GridBuilder.create(composite).add(repositoryList.getControl(), 0, 0);

		return composite;
	}

	@Override
	protected void okPressed() {
		// Read from the chooser only on OK, and the cast assumes the selection is a
		// RepositoryCandidate.
		selectedRepository = ((RepositoryCandidate)repositoryList.getSelection()).getRepository();

		super.okPressed();
	}

	/**
	 * After createContent this is the first sorted candidate's repository, and after OK it is the
	 * chosen one.
	 */
	@NotNull
	public Repository5 getRepository() {
		return selectedRepository;
	}

}
