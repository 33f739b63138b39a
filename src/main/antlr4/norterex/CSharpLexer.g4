// Highlighting lexer for C#; token types are numbered as CSharpStyler maps them.
lexer grammar CSharpLexer;

@members {
    private int depth;
    private final java.util.ArrayDeque<Integer> embeds = new java.util.ArrayDeque<>();

    private void openEmbed() {
        embeds.push(depth);
        depth = 0;
        pushMode(DEFAULT_MODE);
    }

    private void closeBrace() {
        if (depth > 0 || embeds.isEmpty()) {
            depth = Math.max(0, depth - 1);
            return;
        }
        depth = embeds.pop();
        popMode();
        setType(STRING_START);
    }
}

STRING_START : '"' -> pushMode(STRING_MODE) ;
STRING : '\'' (~['\\\r\n] | ESCAPE_SEQUENCE) '\'' | '"""' .*? '"""' ;
LITERAL : 'true' | 'false' | 'null' | NUMBER ;
PUNCTUATION : '{' {depth++;} | '}' {closeBrace();} | [()[\];,.=<>!?:&|+\-*/^%~@$] ;
TYPE
    : 'bool' | 'byte' | 'char' | 'decimal' | 'double' | 'dynamic' | 'float' | 'int' | 'long' | 'nint' | 'nuint'
    | 'object' | 'sbyte' | 'short' | 'string' | 'uint' | 'ulong' | 'ushort' | 'var' | 'void'
    ;
KEYWORD
    : 'abstract' | 'as' | 'base' | 'break' | 'case' | 'catch' | 'checked' | 'class' | 'const' | 'continue'
    | 'default' | 'delegate' | 'do' | 'else' | 'enum' | 'event' | 'explicit' | 'extern' | 'finally' | 'fixed'
    | 'for' | 'foreach' | 'goto' | 'if' | 'implicit' | 'in' | 'interface' | 'internal' | 'is' | 'lock'
    | 'namespace' | 'new' | 'operator' | 'out' | 'override' | 'params' | 'private' | 'protected' | 'public'
    | 'readonly' | 'record' | 'ref' | 'return' | 'sealed' | 'sizeof' | 'stackalloc' | 'static' | 'struct'
    | 'switch' | 'this' | 'throw' | 'try' | 'typeof' | 'unchecked' | 'unsafe' | 'using' | 'virtual'
    | 'volatile' | 'while' | 'async' | 'await' | 'get' | 'set' | 'init' | 'value' | 'yield' | 'where'
    | 'partial' | 'when' | 'nameof' | 'required' | 'global'
    | '#' [ \t]* ('if' | 'else' | 'elif' | 'endif' | 'define' | 'undef' | 'region' | 'endregion' | 'pragma'
        | 'nullable' | 'warning' | 'error' | 'line')
    ;
IDENTIFIER : '@'? [\p{L}_] [\p{L}\p{N}_]* ;
WHITESPACE : [ \t\r\n\f]+ ;
COMMENT : '//' ~[\r\n]* | '/*' .*? '*/' ;
DOC_COMMENT : '///' ~[\r\n]* ;
INVALID : . ;
VERBATIM_START : '@"' -> type(STRING_START), pushMode(VERBATIM_MODE) ;
INTERPOLATED_START : '$"' -> type(STRING_START), pushMode(INTERPOLATED_MODE) ;
INTERPOLATED_VERBATIM_START : ('$@"' | '@$"') -> type(STRING_START), pushMode(INTERPOLATED_VERBATIM_MODE) ;

fragment HEX : [0-9a-fA-F] ;
fragment NUMBER
    : ('0' [xX] [0-9a-fA-F_]+ | '0' [bB] [01_]+ | ([0-9] [0-9_]* ('.' [0-9_]+)? | '.' [0-9]+) ([eE] [+-]? [0-9]+)?)
      ([uU]? [lL]? | [lL] [uU] | [fFdDmM])
    ;
fragment ESCAPE_SEQUENCE : '\\' (['"\\0abfnrtv] | 'x' HEX HEX? HEX? HEX? | 'u' HEX HEX HEX HEX | 'U' HEX HEX HEX HEX HEX HEX HEX HEX) ;

mode STRING_MODE;
STRING_END : '"' -> popMode ;
STRING_CONTENT : ~["\\\r\n]+ ;
STRING_ESCAPE : ESCAPE_SEQUENCE ;
STRING_INVALID : '\\' . | [\r\n] {popMode();} ;

mode VERBATIM_MODE;
VERBATIM_END : '"' -> popMode ;
VERBATIM_CONTENT : ~["]+ ;
VERBATIM_QUOTE : '""' -> type(STRING_ESCAPE) ;

mode INTERPOLATED_MODE;
INTERPOLATED_END : '"' -> popMode ;
INTERPOLATED_ESCAPE : ESCAPE_SEQUENCE | '{{' | '}}' ;
INTERPOLATED_INVALID : '\\' . | [\r\n] {popMode();} ;
INTERPOLATED_CONTENT : ~["\\\r\n{}]+ -> type(STRING_CONTENT) ;
INTERPOLATED_HOLE : '{' {openEmbed();} -> type(STRING_START) ;
INTERPOLATED_BRACE : '}' -> type(INTERPOLATED_INVALID) ;

mode INTERPOLATED_VERBATIM_MODE;
INTERPOLATED_VERBATIM_END : '"' -> type(VERBATIM_END), popMode ;
INTERPOLATED_VERBATIM_ESCAPE : ('""' | '{{' | '}}') -> type(INTERPOLATED_ESCAPE) ;
INTERPOLATED_VERBATIM_CONTENT : ~["{}]+ -> type(VERBATIM_CONTENT) ;
INTERPOLATED_VERBATIM_HOLE : '{' {openEmbed();} -> type(STRING_START) ;
INTERPOLATED_VERBATIM_BRACE : '}' -> type(INTERPOLATED_INVALID) ;
