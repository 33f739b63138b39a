/*
 * Dialog for choosing whether SmartLinks include the repository URL and the commit message, with a
 * live preview. Each checkbox change regenerates the link through the generator and stores it in
 * the shared holder, which CopyPrivacyTask later hands to its callback. On close, the
 * don't-show-again state is captured, and only the OK button writes the chosen options back to the
 * repository settings.
 */
package norterex;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

final class SmartLinkPrivacyDialog extends BaseDialog
{
	private final RepoSettings settings;

	@NotNull
	private final SmartLinkGenerator generator;

	private final LazyRef linkHolder;

	private CheckBoxField urlCheck;

	private CheckBoxField messageCheck;

	private LinkPreview previewField;

	private Button dontShowAgain;

	/**
	 * Snapshot taken in handleClose; CopyPrivacyTask saves its negation as the smartLinkPrivacy
	 * preference, so a checked box turns the dialog off for later copies.
	 */
	private boolean dontShowAgainChecked;

	SmartLinkPrivacyDialog(@NotNull RepoSettings settings, @NotNull ErrorReporter errorReporter, @NotNull SmartLinkGenerator generator, LazyRef linkHolder) {
		super(268437600, "sgSmartLinkPrivacy", "Review the SmartLink privacy settings.", "Choose which information is included in the SmartLinks you copy.\nYou can change these options later in the Preferences.", errorReporter);
		this.settings = settings;
		this.generator = generator;
		this.linkHolder = linkHolder;
		this.setTitle("SmartLink Privacy");
		this.setOkButtonLabel("Copy");
	}

	@Override
	@NotNull
	protected Control createContent(@NotNull Composite parent) {
		Composite area = WidgetSetup.createComposite(parent);
		this.urlCheck = new CheckBoxField("Include repository URL", area);
		// Starting states come from the repository settings, so the dialog opens with the last
		// accepted choices.
		this.urlCheck.setSelected(this.settings.isIncludeUrl());
		this.urlCheck.bindTo(this.binder);
		this.messageCheck = new CheckBoxField("Include commit message", area);
		this.messageCheck.setSelected(this.settings.isIncludeMessage());
		this.messageCheck.bindTo(this.binder);
		this.previewField = new LinkPreview("Link Preview", true, 600, 75, area);
		this.previewField.setEditable(false);
		this.previewField.bindTo(this.binder);
		// Either checkbox change rebuilds both the preview text and the held link.
		this.messageCheck.addChangeListener(event -> {
			this.updatePreview();
		});
		this.urlCheck.addChangeListener(event -> {
			this.updatePreview();
		});
		// An indent column and a fill column: checkboxes and the preview span both, and each info
		// label sits in the second column, indented under its checkbox.
		GridBuilder builder = GridBuilder.create(area);
		builder.addIndentColumn();
		builder.addFillColumn();
		builder.add(this.urlCheck.getControl(), 0, builder.currentRow(), 2, 1);
		builder.nextRow();
		builder.add(InfoLabel.create("The repository URL may be considered *sensitive information*. If not included, the recipient cannot clone the repository using the SmartLink alone, and can only open the link if the project is cloned already.", Cleanup.getTheme().getFont(), 600, area), 1, builder.currentRow());
		builder.addGap();
		builder.add(this.messageCheck.getControl(), 0, builder.currentRow(), 2, 1);
		builder.nextRow();
		builder.add(InfoLabel.create("The message is only used to make the SmartLink easier to distinguish, and is not required for it to work correctly.", Cleanup.getTheme().getFont(), 600, area), 1, builder.currentRow());
		builder.addGap();
		builder.add(this.previewField.getPreviewControl(), 0, builder.currentRow(), 2, 1, Alignment.CENTER, Alignment.BEGIN);
		builder.nextRow();
		builder.add(this.previewField.getCaptionControl(), 0, builder.currentRow(), 2, 1);
		// Fills the holder once up front, so copying without touching a checkbox still has a link.
		this.updatePreview();
		return area;
	}

	@Override
	protected void createButtons(@NotNull ButtonBar buttonBar) {
		this.dontShowAgain = buttonBar.addCheckbox("Don't show again");
		this.binder.add(this.dontShowAgain);
		super.createButtons(buttonBar);
	}

	@Override
	protected void handleClose(int buttonId) {
		// Read for every button, so don't-show-again is recorded even on cancel, while the options
		// are saved only for OK.
		this.dontShowAgainChecked = this.dontShowAgain.getSelection();
		if (buttonId == OK) {
			this.settings.setIncludeUrl(this.urlCheck.isSelected());
			this.settings.setIncludeMessage(this.messageCheck.isSelected());
		}

		super.handleClose(buttonId);
	}

	boolean isDontShowAgain() {
		return this.dontShowAgainChecked;
	}

	private void updatePreview() {
		// Skipped once the dialog is disposed, so the widgets are not read after closing.
		if (!this.isDisposed()) {
			this.linkHolder.set(this.generator.generateSmartLink(new LinkOptions(this.urlCheck.isSelected(), this.messageCheck.isSelected())));
			this.previewField.setText((String)this.linkHolder.get());
		}
	}
}
