/*
 * Provides two labeled text fields for a Git user name and email, fills them from the shared
 * settings, lays them out in a form and registers itself as the validator of both with the editor
 * registry. createControl must run before any other instance method, since it creates the two
 * fields they all use. checkEditor is called per field and rejects angle brackets in the name or
 * an email that Strings.isValidEmail refuses, but only while checking is on. setChecking switches
 * checking and the fields' enabled state together. installPasteListener adds a paste shortcut that
 * splits "Name <email>" text across both fields.
 */
package norterex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GitIdentityEditor implements CheckingEditor {
  private LabeledText nameEditor;

  private LabeledText emailEditor;

  @NotNull
  public static String getDefaultFullName() {
    return "Full Name";
  }

  @NotNull
  public static String getDefaultGitEmail() {
    return "Git Email";
  }

  @Override
  public void checkEditor(@NotNull FieldEditor editor) throws ValidationException {
    // A null editor raises IllegalArgumentException naming argument 0.
    if (editor == null) {
      failNotNull(0);
    }

    // While checking is off every value passes, which matches the disabled fields that setChecking
    // leaves behind.
    if (!checking) {
      return;
    }

    // Editors are matched by identity, so any other editor passes unchecked, and a null text skips
    // the check for either field.
    if (editor == nameEditor) {
      final String userName = nameEditor.getText();
      if (userName != null) {
        if (!isValidUserName(userName)) {
          throw new ValidationException("User name must not contain < or >.");
        }
      }
    } else if (editor == emailEditor) {
      final String email = emailEditor.getText();
      if (email != null) {
        if (!Strings.isValidEmail(email)) {
          throw new ValidationException();
        }
      }
    }
  }

  @NotNull
  public Control createControl(@NotNull final EditorRegistry editors, @NotNull final Composite parent) {
    if (editors == null) {
      failNotNull(1);
    }

    if (parent == null) {
      failNotNull(2);
    }

    final Composite result = WidgetSetup.createComposite(parent);

    String displayUserName = getDefaultFullName();
    nameEditor = LabeledText.create(displayUserName, result);

    String displayGitEmail = getDefaultGitEmail();
    emailEditor = LabeledText.create(displayGitEmail, result);

    // Both fields take their initial values from the shared Settings instance before they are
    // placed in the form.
    Settings settings = Settings.getInstance();
    nameEditor.loadFrom(settings);
    emailEditor.loadFrom(settings);
    settings.flush();

    SectionBuilder form = SectionBuilder.create(result);
    form.add(nameEditor);
    form.addSeparator();
    form.add(emailEditor);

    // Registering this object as the checker of each field routes their validation through
    // checkEditor.
    editors.registerCheckingEditor(nameEditor, this);
    editors.registerCheckingEditor(emailEditor, this);

    if (result == null) {
      failNotNull(3);
    }

    return result;
  }

  /**
   * Starts true, so validation is active from the first check until setChecking(false) is called.
   */
  private boolean checking = true;

  private boolean isValidUserName(String userName) {
    return !Strings.contains(userName, '<') && !Strings.contains(userName, '>');
  }

  // When both fields are fully selected, pasting "Name <email>" fills both fields at once.
  public void installPasteListener() {
    // MOD1 is Ctrl on Windows and Linux and Command on macOS, so the shortcut follows the
    // platform's paste key.
    final KeyStroke shortcut = KeyStroke.of(SWT.MOD1, 'V');
    final Text fullNameText = nameEditor.getTextControl();
    final Text gitEmailText = emailEditor.getTextControl();
    final Pattern pattern = Pattern.compile("([\\w\\s]+?)\\s<([\\w.-]+@[\\w.-]+)>");
    final Listener listener = e -> {
      if (!shortcut.matches(e)) {
        return;
      }

      // An empty field counts as fully selected, because its selection (0,0) equals (0, charCount)
      // when charCount is 0.
      if (isAllSelected(fullNameText) && isAllSelected(gitEmailText)) {
        final Clipboard clipboard = new Clipboard(e.display);
        try {
          // Only plain text is read; any other clipboard content is not a String, and the key then
          // goes on to the normal paste.
          final Object plainText = clipboard.getContents(TextTransfer.getInstance());
          if (plainText instanceof String) {
            final String text = (String)plainText;
            final Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
              fullNameText.setText(matcher.group(1));
              gitEmailText.setText(matcher.group(2));
              // Cancelling the key event stops the default paste, so the text is not also inserted
              // into the focused field; without a match the normal paste goes ahead.
              e.doit = false;
            }
          }
        } finally {
          // An SWT Clipboard holds native resources and is disposed here even when reading or
          // matching throws.
          clipboard.dispose();
        }
      }
    };

    // The same listener sits on both fields so the shortcut works whichever one has focus.
    fullNameText.addListener(SWT.KeyDown, listener);
    gitEmailText.addListener(SWT.KeyDown, listener);
  }

  public ChangeBatch getIdentity() {
    final String fullName = ((ValueEditor)nameEditor).getValue();
    final String email = ((ValueEditor)emailEditor).getValue();
    return new ChangeBatch(fullName, email);
  }

  public void setIdentity(@Nullable final String fullName, @Nullable final String gitEmail) {
    nameEditor.setText(fullName);
    emailEditor.setText(gitEmail);
  }

  public void setChecking(boolean checking) {
    this.checking = checking;
    nameEditor.setEnabled(checking);
    emailEditor.setEnabled(checking);
  }

  private boolean isAllSelected(Text control) {
    return control.getSelection().equals(new Point(0, control.getCharCount()));
  }

  /**
   * Code 3 is createControl's null return and raises IllegalStateException. Code 2 is parent,
   * reported as argument 1, and codes 0 and 1 both report argument 0.
   */
  private static void failNotNull(int i) {
    if (i == 3) {
      throw new IllegalStateException("@NotNull method must not return null");
    }

    final String argument = i == 2 ? "1" : "0";
    throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", argument));
  }
}
