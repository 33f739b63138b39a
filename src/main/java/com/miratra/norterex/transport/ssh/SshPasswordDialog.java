/*
 * Input dialog with a single password field. The field is registered with the editor checks so
 * that a null value makes the input invalid. okPressed stores the text only when the input is
 * valid, and getPassword returns it; before a successful OK the stored password is null.
 */
package com.miratra.norterex.transport.ssh;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import norterex.AbstractInputDialog;
import norterex.Check;
import norterex.CheckedEditor;
import norterex.EditorChecker;
import norterex.ErrorReporter;
import norterex.ValidationException;
import norterex.LayoutBuilder;
import norterex.PasswordField;
import norterex.WidgetSetup;

final class SshPasswordDialog extends AbstractInputDialog implements EditorChecker {
   private PasswordField passwordField;
   @Nullable
   private String password;

   SshPasswordDialog(@NotNull String message, @NotNull ErrorReporter errorReporter) {
      super(67696, "sgSshAskPass", message, "Enter the password requested by SSH.", errorReporter);
      this.setTitle("Enter Password");
      this.getOkButton().setText("Continue");
   }

   @Override
   @NotNull
   protected Control createContents(@NotNull Composite parent) {
      Composite composite = WidgetSetup.createComposite(parent);
      this.passwordField = new PasswordField("Password", composite);
      this.passwordField.setWidthInChars(30);
      this.getEditorChecks().registerCheckingEditor(this.passwordField, this);
      this.passwordField.addModifyListener(modifyListener);
      LayoutBuilder.create(composite).add(this.passwordField);
      return composite;
   }

   @Override
   public void checkEditor(@NotNull CheckedEditor editor) throws ValidationException {
      // Only a null value from getValue fails validation.
      if (this.passwordField.getValue() == null) {
         throw new ValidationException();
      }
   }

   @Override
   protected void setInitialFocus() {
      this.passwordField.setFocus();
   }

   @Override
   protected void okPressed() {
      if (!this.isInputValid()) {
         return;
      }

      // Stores getText rather than getValue, and does so before the inherited OK handling runs.
      this.password = this.passwordField.getText();
      super.okPressed();
   }

   @NotNull
   String getPassword() {
      return (String)Check.notNull((Object)this.password);
   }
}
