/*
 * Builds nested LayoutSpec trees that group the commit panel's named views and give each view its
 * numbers. addLayout installs the tree from createLayout on a LayoutHost under the name "main",
 * wrapped by LayoutSpecs.wrap. createDefaultLayout reuses the same tree with the message view
 * enabled, while createCommitLayout builds a separate three-column arrangement. Each tree ends in
 * a root from LayoutSpecs.createRoot that holds the groups.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

public final class CommitPanelLayout extends AbstractLayoutPanel
{
	// Public methods =================================================================================

	/**
	 * Adds the layout to the window. If message is not enabled, then the message area is invisible.
	 */
	public static void addLayout(final LayoutHost hWindow, final boolean pIsMessageEnabled)
	{
		// The flag changes only the "message" entry built in createLayout, so every other view
		// comes out the same either way.
		hWindow.setLayout(
				"main",
				LayoutSpecs.wrap(createLayout(pIsMessageEnabled))
		);
	}

	// Constructors =================================================================================

	public CommitPanelLayout(@NotNull final Composite pParent, @NotNull final LayoutHost hWindow)
	{
		super(pParent, hWindow);
	}

	// Overridden methods =================================================================================

	@Override
	protected LayoutSpec createDefaultLayout()
	{
		return createLayout(true);
	}

	/**
	 * Places three columns in the root: a left group stacking directories, files and message, then
	 * "changes" in the middle, then a right group stacking branches, outgoing and output, each
	 * given false as its last argument.
	 */
	@Override
	protected LayoutSpec createCommitLayout()
	{
		final LayoutSpec leftLayout = new LayoutSpec();
		leftLayout.addView("directories", 2, 1, true);
		leftLayout.addView("files", 7, 1, true);
		leftLayout.addView("message", 3, 1, true);

		final LayoutSpec rightLayout = new LayoutSpec();
		rightLayout.addView("branches", 1, 1, false);
		rightLayout.addView("outgoing", 3, 1, false);
		rightLayout.addView("output", 3, 1, false);

		final LayoutSpec mainLayout = LayoutSpecs.createRoot();
		mainLayout.addGroup(leftLayout);
		mainLayout.addView("changes", 10, 3, true);
		mainLayout.addGroup(rightLayout);

		return mainLayout;
	}

	/**
	 * Puts a group of directories and branches beside a second group that holds the files/message
	 * stack, "changes" and the outgoing/output stack, and nests the pair in one more group before
	 * adding it to the root.
	 */
	private static LayoutSpec createLayout(final boolean pIsMessageEnabled)
	{
		final LayoutSpec dirsAndBranchesLayout = new LayoutSpec();
		dirsAndBranchesLayout.addView("directories", 2, 3, true);
		dirsAndBranchesLayout.addView("branches", 1, 2, true);

		final LayoutSpec commitLayout = new LayoutSpec();
		commitLayout.addView("files", 7, 2, true);
		// This is the only entry that follows the caller's flag, and createDefaultLayout passes
		// true.
		commitLayout.addView("message", 3, 1, pIsMessageEnabled);

		final LayoutSpec outgoingAndOutputLayout = new LayoutSpec();
		outgoingAndOutputLayout.addView("outgoing", 3, 1, true);
		// Output is added with false while its sibling outgoing gets true.
		outgoingAndOutputLayout.addView("output", 3, 1, false);

		final LayoutSpec changeAndOutgoingLayout = new LayoutSpec();
		changeAndOutgoingLayout.addGroup(commitLayout);
		changeAndOutgoingLayout.addView("changes", 10, 2, true);
		changeAndOutgoingLayout.addGroup(outgoingAndOutputLayout);

		final LayoutSpec layout = new LayoutSpec();
		layout.addGroup(dirsAndBranchesLayout);
		layout.addGroup(changeAndOutgoingLayout);

		final LayoutSpec mainLayout = LayoutSpecs.createRoot();
		mainLayout.addGroup(layout);

		return mainLayout;
	}
}
