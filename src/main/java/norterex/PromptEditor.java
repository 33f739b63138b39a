/*
 * Wraps a multi-line, word-wrapping StyledText used to type prompts. It forwards text changes,
 * focus loss and Ctrl/Cmd+Enter submission to the callbacks given at construction. The setters
 * compare against the widget's current state before changing it, so repeated calls cause no
 * redundant updates or modify events. Theme colors are applied at construction and again whenever
 * editability changes.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ScrollBar;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PromptEditor
{
    @NotNull
    private final StyledText editor;

    PromptEditor( @NotNull final Composite parent, @NotNull final Runnable onChange, @NotNull final Runnable onFocusOut, @NotNull final Runnable onSubmit )
    {
        editor = new StyledText( parent, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER );
        WidgetSetup.configure( editor, false );

        editor.addModifyListener( event -> onChange.run() );
        editor.addListener( SWT.FocusOut, event -> onFocusOut.run() );
        // Cancelling Return traversal keeps Enter from activating a default button, so plain Enter
        // inserts a newline into the prompt.
        editor.addListener( SWT.Traverse, event -> {
            if( event.detail == SWT.TRAVERSE_RETURN )
            {
                event.doit = false;
            }
        } );
        // Ctrl/Cmd+Enter submits the prompt
        editor.addVerifyKeyListener( event -> {
            // The mask keeps the low 16 bits plus SWT's key-code bit, so SWT.KEYPAD_CR, which
            // carries that bit, still compares equal.
            final int code = event.keyCode & 0x100ffff;
            // Requiring exactly MOD1 means Ctrl or Cmd alone. Ctrl+Shift+Enter therefore does not
            // submit, and a key event already cancelled elsewhere is ignored.
            if( event.doit
                && (event.stateMask & SWT.MODIFIER_MASK) == SWT.MOD1
                && (code == SWT.CR || code == SWT.KEYPAD_CR) )
            {
                // Cancelling the key stops the newline from being inserted before the submit
                // callback runs.
                event.doit = false;
                onSubmit.run();
            }
        } );

        AccessibilityNames.setName( "prompt", editor );
        new StyledTextSupport( editor );

        // Margins grow with the scale; for example, a scale of 2 gives 8 pixels on each side.
        int margin = 4 * ColorKeys.getScale( editor );
        editor.setLeftMargin( margin );
        editor.setTopMargin( margin );
        editor.setRightMargin( margin );
        editor.setBottomMargin( margin );

        updateColors();
    }

    @NotNull
    Control getControl()
    {
        return editor;
    }

    void setVerticalBarVisible( boolean visible )
    {
        ScrollBar bar = editor.getVerticalBar();
        if( bar.getVisible() != visible )
        {
            bar.setVisible( visible );
        }
    }

    int computeHeight( int clientWidth, int visibleLines )
    {
        // Passing -1 lets the editor take its full content height. Otherwise the hint is
        // visibleLines line heights; for example, 3 lines of 17 pixels gives a hint of 51. The
        // returned height includes the trim.
        int hint = visibleLines == -1 ? SWT.DEFAULT : editor.getLineHeight() * visibleLines;
        // The trim, such as the border and scrollbar, is subtracted so that text wraps at the
        // client width. The result is clamped at 0 for very narrow widths.
        int wrapWidth = Math.max( 0, clientWidth - editor.computeTrim( 0, 0, 0, 0 ).width );
        return editor.computeSize( wrapWidth, hint, true ).y;
    }

    @NotNull
    String getText()
    {
        return editor.getText();
    }

    void setText( @Nullable String text )
    {
        // Null becomes empty text. The current text has its line endings turned into \n before the
        // comparison, so setText, and with it the onChange callback, runs only when the content
        // actually differs.
        String normalized = Strings.nullToEmpty( text );
        String currentText = this.editor.getText().replace( "\r\n", "\n" ).replace( '\r', '\n' );
        if( !currentText.equals( normalized ) )
        {
            this.editor.setText( normalized );
        }
    }

    void focus()
    {
        editor.setFocus();
    }

    void moveCaretToEnd()
    {
        editor.setSelection( editor.getCharCount() );
        focus();
    }

    void selectAll()
    {
        editor.setSelection( 0, editor.getCharCount() );
    }

    void insertAtCursor( @NotNull final String text )
    {
        String currentText = editor.getText();
        Point selection = editor.getSelection();
        // The inserted text replaces the selection, with a blank-line separator added in front
        // when it is appended after existing text.
        String insertText = withSeparator( currentText, selection.x, selection.y, text );
        // If the selection spans more lines than the insert contains newlines, the text gets
        // shorter, and the view is first scrolled to the top. For example, replacing a selection
        // that spans 3 lines with a single word, which has no newlines, scrolls to the top.
        int selectedLines = editor.getLineAtOffset( selection.y ) - editor.getLineAtOffset( selection.x );
        int insertedTrailingNewLines = Strings.countChar( (CharSequence)insertText.replace( "\r\n", "\n" ).replace( '\r', '\n' ), '\n' );
        if( insertedTrailingNewLines < selectedLines )
        {
            editor.setTopPixel( 0 );
        }
        editor.insert( insertText );
        // The caret lands after the inserted text, including any separator that was added.
        editor.setSelection( selection.x + insertText.length() );
        focus();
    }

    void setEnabled( boolean enabled )
    {
        if( editor.getEnabled() != enabled )
        {
            editor.setEnabled( enabled );
        }
    }

    void setEditable( boolean editable )
    {
        if( editor.getEditable() != editable )
        {
            editor.setEditable( editable );
            updateColors();
        }
    }

    private void updateColors()
    {
        // When the theme defines no color, setting null returns the widget to its default color.
        Color textBackgroundColor = ControlThemes.getThemeColor( "styledText.background", editor );
        if( textBackgroundColor != null )
        {
            ControlThemes.setBackupBackground( textBackgroundColor, editor );
        }
        else
        {
            editor.setBackground( null );
        }
        Color textForegroundColor = ControlThemes.getThemeColor( "styledText.foreground", editor );
        if( textForegroundColor != null )
        {
            ControlThemes.setBackupForeground( textForegroundColor, editor );
        }
        else
        {
            editor.setForeground( null );
        }
    }

    @NotNull
    private static String withSeparator( @NotNull final String currentText, int selectionStart, int selectionEnd, @NotNull final String text )
    {
        // Only an empty selection at the very end of non-blank text gets a separator. For example,
        // "fix bug" with the caret at 7 gives "\n\n" + text. Text ending in a space or newline, a
        // blank editor, or a caret earlier in the text gets the text unchanged.
        if( selectionStart == selectionEnd && !currentText.isBlank() && selectionStart >= currentText.length() )
        {
            char lastCharacter = currentText.charAt( currentText.length() - 1 );
            if( lastCharacter != '\n' && !Character.isWhitespace( lastCharacter ) )
            {
                return "\n\n" + text;
            }

            return text;
        }

        return text;
    }
}
