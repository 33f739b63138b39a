/*
 * Lists the languages a pattern entry can be tied to, each with a display name. PatternEntry shows
 * that name in toString, and PatternEntryConverter writes it to settings as the language value, so
 * renaming it changes the text stored from then on. None is a placeholder whose name is shown in
 * angle brackets.
 */
package norterex;

public enum Language {
	None("<none>"),

	Basic("Basic"),
	Clojure("Clojure"),
	CMake("CMake"),
	Cmd("Cmd"),
	CmpOut("Compare Output"),
	CPP("C(++)"),
	Crystal("Crystal"),
 Csharp("C#"),
	CSS("CSS"),
	Dart("Dart"),
	Erb("Embedded Ruby Template"),
	Forth("Forth"),
	Gettext("Gettext"),
	GitConfig("Git Config"),
	Go("Go"),
	Groovy("Groovy"),
	HTML("HTML"),
	InnoSetup("InnoSetup"),
	Java("Java"),
	JavaScript("JavaScript/TypeScript"),
	JSON("JSON"),
	Kotlin("Kotlin"),
	Lua("Lua/Nelua"),
 MarkDown("Markdown"),
	Mumps("Mumps"),
	Nim("Nim"),
	Nix("Nix"),
	ObjC("Objective-C"),
	Odin("Odin"),
	Pascal("Pascal/Delphi"),
 Perl("Perl"),
	PHP("PHP"),
	PowerShell("Powershell"),
	Properties("Properties"),
	Python("Python"),
	Ruby("Ruby"),
	Rust("Rust"),
	Scala("Scala"),
	ShellScript("Shell Script"),
 SQL("SQL"),
	Swift("Swift"),
	TCL("TCL"),
	TOML("TOML"),
	V("V"),
	Verilog("Verilog"),
	VHDL("VHDL"),
	X86("ASM (x86)"),
	XML("XML"),
 YAML("Yaml"),
 Zig("Zig"),

	ANTLR("ANTLR4");

	/**
	 * Text shown for this language, fixed when the constant is built.
	 */
	private final String displayName;

	/**
	 * Takes the display name given in each constant's declaration above.
	 */
	Language(final String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
