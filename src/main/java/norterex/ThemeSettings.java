package norterex;

/** The look the text components are painted in: dark or light colours. */
public record ThemeSettings(boolean isDark) {
}
