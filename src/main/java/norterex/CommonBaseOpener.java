/*
 * Action that opens a conflict-solver view comparing the left, right and base paths under the
 * title "Common Base", keeping one view per opener. execute creates and opens the view and then
 * starts the comparison, or activates the existing view while it is not disposed; stop only
 * refreshes a view that is still open.
 */
package norterex;

class CommonBaseOpener extends Action2
{
	final OpenerOwner owner;
	private final String leftPath;
	private final String rightPath;
	private final String basePath;
	private final SourceInfo sourceInfo;
	private final ConfigStore comparisonConfig;

	private ConflictSolverPanel view;

	protected CommonBaseOpener( OpenerOwner owner, String leftPath, String rightPath, String basePath, SourceInfo sourceInfo, ConfigStore comparisonConfig )
	{
		this.owner = owner;
		this.leftPath = leftPath;
		this.rightPath = rightPath;
		this.basePath = basePath;
		this.sourceInfo = sourceInfo;
		this.comparisonConfig = comparisonConfig;
	}

	@Override
	protected void execute()
	{
		if( view == null || view.isDisposed() )
		{
			view = new ConflictSolverPanel(
				owner.registry,
				leftPath,
				true, null,
				comparisonConfig,
				owner.shell,
				owner.context.getThemeContext()
			);
			view.open();

			view.compare(
				sourceInfo,
				rightPath,
				basePath,
				"Common Base",
				null,
				null
			);
		}
		else
		{
			view.activate();
		}
	}

	protected void stop()
	{
		if( view != null && !view.isDisposed() )
			view.refresh();
	}
}
