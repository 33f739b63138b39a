/*
 * Implements the text edit actions by delegating to the wrapped StyledText. Cut and paste go
 * through its built-in actions, insertText replaces the current selection, replaceText swaps
 * length characters from start, and the tab width is the widget's tab setting.
 */
package norterex;

import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyledText;
import org.jetbrains.annotations.NotNull;

/**
 * Text editing operations on a {@link StyledText}.
 */
public abstract class TextEditorBase extends StyledTextAdapter implements TextEditActions {

    protected TextEditorBase(@NotNull StyledText textEditor) {
        super(textEditor);
    }

    /* --- TextEditActions --- */

    @Override
    public void cut() {
        styledText.invokeAction(ST.CUT);
    }

    @Override
    public void paste() {
        styledText.invokeAction(ST.PASTE);
    }

    @Override
    public void insertText(String text) {
        styledText.insert(text);
    }

    @Override
    public void replaceText(int start, int length, String replacement) {
        styledText.replaceTextRange(start, length, replacement);
    }

    @Override
    public int getTabWidth() {
        return styledText.getTabs();
    }

}
