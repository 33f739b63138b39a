package norterex;

import java.util.Arrays;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Syntax colors of texts: picks the styler of a {@link Language} and turns its tokens into per-character colors. */
final class ColorRenderer {
    private static final SyntaxHighlightingProperty syntaxHighlighting = new SyntaxHighlightingProperty();

    private ColorRenderer() {
    }

    /** Returns the language with the given display name, or {@code null}. */
    @Nullable
    static Language findLanguage(@NotNull String displayName) {
        for (Language language : Language.values()) {
            if (language.getDisplayName().equals(displayName)) {
                return language;
            }
        }
        return null;
    }

    /** Returns the styler for the language, or {@code null} for plain text (also while syntax highlighting is off). */
    @Nullable
    static Styler getStyler(@NotNull Language language) {
        if (!syntaxHighlighting.getValue()) {
            return null;
        }
        return switch (language) {
            case ANTLR -> new AntlrStyler();
            case CmpOut -> new DiffStyler();
            case CMake -> new VariableParameterStyleMapper();
            case CPP -> new TypeStyleMapper();
            case Csharp -> new CSharpStyler();
            case CSS -> new AttributeStyleMapper();
            case Dart -> new InterpolatedStringStyleMapper();
            case GitConfig -> new IniStyler();
            case Go -> new SimpleTypedStyleMapper();
            case Groovy -> new GroovyStyler();
            case HTML -> new HtmlStyler();
            case Java -> new JavaStyler();
            case JavaScript -> new LargeCommentStyleMapper();
            case JSON -> new MinimalStyleMapper();
            case Kotlin -> new KotlinStyler();
            case Lua -> new SimpleStyleMapper();
            case Nim -> new ShebangStyleMapper();
            case Pascal -> new CodeCommentStyleMapper();
            case Perl -> new LargeCodeStyleMapper();
            case PHP -> new MarkupStyleMapper();
            case PowerShell -> new ParameterStringStyleMapper();
            case Properties -> new PropertiesStyler();
            case Python -> new WhitespaceImportantStyleMapper();
            case Ruby -> new ShebangCommentStyleMapper();
            case Rust -> new TypedCodeStyleMapper();
            case ShellScript -> new ShellStyler();
            case Swift -> new SwiftStyler();
            case TCL -> new VariableEscapeStyleMapper();
            case XML -> new XmlStyler();
            case Zig -> new TypedSimpleStyleMapper();
            default -> null;
        };
    }

    /** Returns the color class of each character of each line; all {@link ColorSegment#DEFAULT} without a styler. */
    @NotNull
    static ColorSegment[][] render(@NotNull ItemList lines, @NotNull Language language) {
        StringBuilder text = new StringBuilder();
        int[] starts = new int[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            starts[i] = text.length();
            text.append(lines.get(i));
            if (!LineEndingUtil.endsWithNewline(lines.get(i))) {
                text.append('\n');
            }
        }

        String string = text.toString();
        ColorSegment[] colors = new ColorSegment[string.length()];
        Arrays.fill(colors, ColorSegment.DEFAULT);
        Styler styler = getStyler(language);
        if (styler != null && styler.isEnabled()) {
            // the lexers count code points, the lines count chars
            int[] offsets = string.codePoints().count() == string.length() ? null : charOffsets(string);
            styler.highlight(string, (start, stop, style) -> Arrays.fill(colors,
                offsets == null ? start : offsets[start], offsets == null ? stop + 1 : offsets[stop + 1], style.segment));
        }

        ColorSegment[][] result = new ColorSegment[lines.size()][];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = Arrays.copyOfRange(colors, starts[i], starts[i] + lines.get(i).length());
        }
        return result;
    }

    /** Returns the token style of each character of the text ({@code null} where no token lies), or {@code null} without a styler. */
    @Nullable
    static TokenStyle[] styles(@NotNull String text, @NotNull Language language) {
        Styler styler = getStyler(language);
        if (styler == null || !styler.isEnabled()) {
            return null;
        }
        TokenStyle[] styles = new TokenStyle[text.length()];
        int[] offsets = text.codePoints().count() == text.length() ? null : charOffsets(text);
        styler.highlight(text, (start, stop, style) -> Arrays.fill(styles,
            offsets == null ? start : offsets[start], offsets == null ? stop + 1 : offsets[stop + 1], style));
        return styles;
    }

    /** Returns the colors of the first {@code size} characters of a line. */
    @NotNull
    static Color[] colorsFor(@NotNull ColorSegment[] segments, int size, @NotNull StyleColorProvider colors) {
        Color[] result = new Color[size];
        for (int i = 0; i < size; i++) {
            result[i] = colors.colorOf(i < segments.length ? segments[i] : ColorSegment.DEFAULT);
        }
        return result;
    }

    private static int[] charOffsets(@NotNull String string) {
        int[] offsets = new int[string.codePointCount(0, string.length()) + 1];
        for (int i = 0, offset = 0; i < offsets.length; i++) {
            offsets[i] = offset;
            if (offset < string.length()) {
                offset += Character.charCount(string.codePointAt(offset));
            }
        }
        return offsets;
    }
}
