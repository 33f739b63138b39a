/*
 * Choice field that shows each repository candidate as its name followed by its path in
 * parentheses, for example "core (/src/core)".
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

class RepositoryChooser extends ChoiceField 
{
	RepositoryChooser(final SelectRepositoryDialog pDialog, final String pLabel,
			final Composite pComposite)
	{
		super(pLabel, pComposite);
	}

	@NotNull
	protected String formatRepository(@NotNull RepositoryCandidate candidate) {
		return candidate.getRepository().getName() + " (" + candidate.getRepository().getPath() +")";
	}

	@Override
	@NotNull
	protected String format(@NotNull Object element) {
		// Every item must be a RepositoryCandidate, because any other element fails this cast with
		// ClassCastException.
		return formatRepository((RepositoryCandidate) element);
	}

}
