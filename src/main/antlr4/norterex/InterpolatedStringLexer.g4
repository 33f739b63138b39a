// Highlighting lexer for Dart; token types are numbered as InterpolatedStringStyleMapper maps them.
lexer grammar InterpolatedStringLexer;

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
        setType(_mode == SINGLE_QUOTED_MODE || _mode == DOUBLE_QUOTED_MODE ? INTERPOLATION : MULTILINE_INTERPOLATION_START);
    }
}

STRING_START : '\'' -> pushMode(SINGLE_QUOTED_MODE) ;
MULTILINE_STRING_START : '\'\'\'' -> pushMode(MULTILINE_SINGLE_QUOTED_MODE) ;
LITERAL
    : 'true' | 'false' | 'null' | '#' [\p{L}_] [\p{L}\p{N}_.]*
    | '0' [xX] [0-9a-fA-F_]+ | ([0-9] [0-9_]* ('.' [0-9_]+)? | '.' [0-9]+) ([eE] [+-]? [0-9]+)?
    ;
PUNCTUATION : '{' {depth++;} | '}' {closeBrace();} | [()[\];,.=<>!?:&|+\-*/^%~@] ;
KEYWORD
    : 'abstract' | 'as' | 'assert' | 'async' | 'await' | 'base' | 'break' | 'case' | 'catch' | 'class' | 'const'
    | 'continue' | 'covariant' | 'default' | 'deferred' | 'do' | 'dynamic' | 'else' | 'enum' | 'export'
    | 'extends' | 'extension' | 'external' | 'factory' | 'final' | 'finally' | 'for' | 'Function' | 'get'
    | 'hide' | 'if' | 'implements' | 'import' | 'in' | 'interface' | 'is' | 'late' | 'library' | 'mixin'
    | 'new' | 'of' | 'on' | 'operator' | 'part' | 'required' | 'rethrow' | 'return' | 'sealed' | 'set'
    | 'show' | 'static' | 'super' | 'switch' | 'sync' | 'this' | 'throw' | 'try' | 'typedef' | 'var' | 'void'
    | 'when' | 'while' | 'with' | 'yield'
    ;
IDENTIFIER : [\p{L}_$] [\p{L}\p{N}_$]* ;
WHITESPACE : [ \t\r\n\f]+ ;
LINE_COMMENT_START : '//' -> pushMode(LINE_COMMENT_MODE) ;
BLOCK_COMMENT_START : '/*' -> pushMode(BLOCK_COMMENT_MODE) ;
ILLEGAL_CHARACTER : [\\`] ;
BAD_NUMBER : [0-9] [0-9]* [\p{L}_] [\p{L}\p{N}_]* ;
DOUBLE_QUOTED_START : '"' -> type(STRING_START), pushMode(DOUBLE_QUOTED_MODE) ;
MULTILINE_DOUBLE_QUOTED_START : '"""' -> type(MULTILINE_STRING_START), pushMode(MULTILINE_DOUBLE_QUOTED_MODE) ;
RAW_STRING
    : 'r' ('\'\'\'' .*? '\'\'\'' | '"""' .*? '"""' | '\'' ~['\r\n]* '\'' | '"' ~["\r\n]* '"') -> type(STRING_START)
    ;
OTHER : . -> type(ILLEGAL_CHARACTER) ;

mode LINE_COMMENT_MODE;
LINE_COMMENT_CONTENT : ~[\r\n]+ ;
LINE_COMMENT_END : '\r'? '\n' -> popMode ;

mode BLOCK_COMMENT_MODE;
BLOCK_COMMENT_CONTENT : ~[*/]+ | [*/] ;
NESTED_COMMENT_START : '/*' -> type(BLOCK_COMMENT_START), pushMode(BLOCK_COMMENT_MODE) ;
BLOCK_COMMENT_END : '*/' -> type(BLOCK_COMMENT_START), popMode ;

mode SINGLE_QUOTED_MODE;
STRING_END : '\'' -> popMode ;
ESCAPE : ESCAPE_SEQUENCE ;
INTERPOLATION : '$' [\p{L}_] [\p{L}\p{N}_]* | '${' {openEmbed();} ;
STRING_CONTENT : ~['\\$\r\n]+ | '$' ;
SINGLE_QUOTED_UNTERMINATED : [\r\n] {popMode();} -> type(ILLEGAL_CHARACTER) ;

mode MULTILINE_SINGLE_QUOTED_MODE;
MULTILINE_STRING_END : '\'\'\'' -> popMode ;
MULTILINE_INTERPOLATION : '$' [\p{L}_] [\p{L}\p{N}_]* ;
MULTILINE_ESCAPE : ESCAPE_SEQUENCE ;
MULTILINE_STRING_CONTENT : ~['\\$]+ | '\'' | '\'\'' | '$' ;
MULTILINE_INTERPOLATION_START : '${' {openEmbed();} ;

mode DOUBLE_QUOTED_MODE;
DOUBLE_QUOTED_END : '"' -> type(STRING_END), popMode ;
DOUBLE_QUOTED_ESCAPE : ESCAPE_SEQUENCE -> type(ESCAPE) ;
DOUBLE_QUOTED_INTERPOLATION : ('$' [\p{L}_] [\p{L}\p{N}_]* | '${' {openEmbed();}) -> type(INTERPOLATION) ;
DOUBLE_QUOTED_CONTENT : (~["\\$\r\n]+ | '$') -> type(STRING_CONTENT) ;
DOUBLE_QUOTED_UNTERMINATED : [\r\n] {popMode();} -> type(ILLEGAL_CHARACTER) ;

mode MULTILINE_DOUBLE_QUOTED_MODE;
MULTILINE_DOUBLE_QUOTED_END : '"""' -> type(MULTILINE_STRING_END), popMode ;
MULTILINE_DOUBLE_QUOTED_INTERPOLATION : '$' [\p{L}_] [\p{L}\p{N}_]* -> type(MULTILINE_INTERPOLATION) ;
MULTILINE_DOUBLE_QUOTED_ESCAPE : ESCAPE_SEQUENCE -> type(MULTILINE_ESCAPE) ;
MULTILINE_DOUBLE_QUOTED_CONTENT : (~["\\$]+ | '"' | '""' | '$') -> type(MULTILINE_STRING_CONTENT) ;
MULTILINE_DOUBLE_QUOTED_INTERPOLATION_START : '${' {openEmbed();} -> type(MULTILINE_INTERPOLATION_START) ;

fragment ESCAPE_SEQUENCE : '\\' ('u{' [0-9a-fA-F]+ '}' | 'u' [0-9a-fA-F] [0-9a-fA-F] [0-9a-fA-F] [0-9a-fA-F] | 'x' [0-9a-fA-F] [0-9a-fA-F] | .) ;
