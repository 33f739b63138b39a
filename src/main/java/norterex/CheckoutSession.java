package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The check-out prompt for a commit (a tag's): HEAD detached at it, or one of the branches at it (a remote branch through
 * the local branch that tracks it, else a new one). The answer matching the repository's remembered one is preselected.
 */
final class CheckoutSession extends BaseDialog {
    @NotNull
    private final List<CheckoutSelection> choices = new ArrayList<>();
    @NotNull
    private final List<String> labels = new ArrayList<>();
    private int chosen;

    CheckoutSession(@NotNull CommitId commitId, @NotNull List<BranchInfo> branches, @NotNull BranchCatalog branchIndex,
                    @NotNull String remoteOrigin, @NotNull Set<String> remotes, @NotNull ErrorReporter context) {
        super(SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL, "stdCheckoutCommit",
              "Check out commit " + CommitLabels.format(commitId) + " how?", null, context);
        setTitle(CheckoutTexts.getLabel());
        setOkButtonLabel(CheckoutTexts.getLabel());
        choices.add(new CheckoutSelection(CheckoutSelection.Kind.DETACHED, null, null));
        labels.add("HEAD detached at " + CommitLabels.format(commitId));
        for (BranchInfo branch : branches) {
            final BranchRef2 ref = branch.ref();
            if (ref.isLocalBranch()) {
                choices.add(new CheckoutSelection(CheckoutSelection.Kind.LOCAL, null, ref));
                labels.add("Branch '" + ref.getShortName() + "'");
                continue;
            }
            final String remote = remoteOf(ref, remotes);
            if (remote == null) {
                continue;
            }
            final BranchRef2 tracking = branchIndex.findTracking(ref);
            if (tracking != null && branches.contains(new BranchInfo(tracking))) {
                // offered as the local branch already
                continue;
            }
            choices.add(new CheckoutSelection(CheckoutSelection.Kind.REMOTE, remote, ref));
            labels.add(tracking != null ? "Branch '" + tracking.getShortName() + "' (tracks '" + ref.getShortName() + "')"
                                        : "New branch '" + ref.getBaseName() + "' tracking '" + ref.getShortName() + "'");
        }
        for (int i = 0; i < choices.size(); i++) {
            if (choices.get(i).format().equals(remoteOrigin)) {
                chosen = i;
                break;
            }
        }
    }

    /** Shows the prompt; the listener hears the answer if the user checks out. */
    void start(@NotNull CheckoutListener listener) {
        show(result -> {
            if (result == OK) {
                listener.chosen();
            }
        });
    }

    @NotNull
    CheckoutSelection getSelection() {
        return choices.get(chosen);
    }

    @Nullable
    @Override
    protected Control createContent(@NotNull Composite parent) {
        final Composite buttons = new Composite(parent, SWT.NONE);
        buttons.setLayout(new GridLayout(1, false));
        for (int i = 0; i < labels.size(); i++) {
            final int index = i;
            final Button button = new Button(buttons, SWT.RADIO);
            button.setText(labels.get(i));
            button.setSelection(i == chosen);
            button.addListener(SWT.Selection, e -> {
                if (button.getSelection()) {
                    chosen = index;
                }
            });
        }
        return buttons;
    }

    // the remote a remote branch is of: the longest remote name its short name starts with
    @Nullable
    private static String remoteOf(@NotNull BranchRef2 ref, @NotNull Set<String> remotes) {
        String found = null;
        for (String remote : remotes) {
            if (ref.getShortName().startsWith(remote + "/") && (found == null || remote.length() > found.length())) {
                found = remote;
            }
        }
        return found;
    }
}
