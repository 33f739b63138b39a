package norterex;

import org.eclipse.swt.widgets.Display;

/** Makes what the changes view's text panes are built with: their colours and editor settings. */
interface EditorFactory {
    ColorScheme2 createColors(Display display);

    Settings2 getEditorSettings();
}
