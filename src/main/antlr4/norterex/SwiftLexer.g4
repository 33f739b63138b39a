// Highlighting lexer for Swift; token types are numbered as SwiftStyler maps them.
lexer grammar SwiftLexer;

@members {
    private int depth;
    private final java.util.ArrayDeque<Integer> embeds = new java.util.ArrayDeque<>();

    private void openEmbed() {
        embeds.push(depth);
        depth = 0;
        pushMode(DEFAULT_MODE);
    }

    private void closeParen() {
        if (depth > 0 || embeds.isEmpty()) {
            depth = Math.max(0, depth - 1);
            return;
        }
        depth = embeds.pop();
        popMode();
        setType(INTERPOLATION);
    }
}

WHITESPACE : [ \t\r\n\f]+ ;
COMMENT : '//' ~[\r\n]* | BLOCK_COMMENT ;
STRING : '"' -> pushMode(STRING_MODE) ;
LITERAL : 'true' | 'false' | 'nil' | NUMBER ;
PUNCTUATION : '(' {depth++;} | ')' {closeParen();} | [{}[\];,.=<>!?:&|+\-*/^%~@#`\\] ;
KEYWORD
    : 'associatedtype' | 'class' | 'deinit' | 'enum' | 'extension' | 'fileprivate' | 'func' | 'import' | 'init'
    | 'inout' | 'internal' | 'let' | 'open' | 'operator' | 'private' | 'precedencegroup' | 'protocol' | 'public'
    | 'rethrows' | 'static' | 'struct' | 'subscript' | 'typealias' | 'var' | 'break' | 'case' | 'catch'
    | 'continue' | 'default' | 'defer' | 'do' | 'else' | 'fallthrough' | 'for' | 'guard' | 'if' | 'in'
    | 'repeat' | 'return' | 'throw' | 'switch' | 'where' | 'while' | 'as' | 'Any' | 'await' | 'is' | 'self'
    | 'Self' | 'super' | 'throws' | 'try' | 'async' | 'actor' | 'some' | 'any' | 'mutating' | 'nonmutating'
    | 'override' | 'final' | 'lazy' | 'weak' | 'unowned' | 'convenience' | 'required' | 'optional'
    | '#if' | '#else' | '#elseif' | '#endif' | '#available' | '#selector' | '#file' | '#line' | '#function'
    ;
IDENTIFIER : [\p{L}_] [\p{L}\p{N}_]* | '`' [\p{L}_] [\p{L}\p{N}_]* '`' | '$' [\p{L}\p{N}_]+ ;
INVALID : '/*' (BLOCK_COMMENT | ~[*] | '*'+ ~[*/])* '*'* EOF ;
MULTILINE_STRING_START : '"""' -> type(STRING), pushMode(MULTILINE_STRING_MODE) ;
RAW_STRING : '#"' .*? '"#' -> type(STRING) ;
OTHER_CHAR : . -> type(INVALID) ;

fragment BLOCK_COMMENT : '/*' (BLOCK_COMMENT | ~[*] | '*'+ ~[*/])*? '*'* '*/' ;
fragment DIGITS : [0-9] [0-9_]* ;
fragment NUMBER
    : '0x' [0-9a-fA-F_]+ | '0o' [0-7_]+ | '0b' [01_]+ | DIGITS ('.' DIGITS)? ([eE] [+-]? DIGITS)?
    ;
fragment ESCAPE_SEQUENCE : '\\' ([0\\tnr"'] | 'u{' [0-9a-fA-F]+ '}') ;

mode STRING_MODE;
INTERPOLATION : '\\(' {openEmbed();} ;
STRING_END : '"' -> type(STRING), popMode ;
STRING_CONTENT : (~["\\\r\n]+ | ESCAPE_SEQUENCE) -> type(STRING) ;
STRING_INVALID : ('\\' . | [\r\n] {popMode();}) -> type(INVALID) ;

mode MULTILINE_STRING_MODE;
MULTILINE_LINE_BREAK : [\r\n]+ ;
MULTILINE_INTERPOLATION : '\\(' {openEmbed();} -> type(INTERPOLATION) ;
MULTILINE_STRING_END : '"""' -> type(STRING), popMode ;
MULTILINE_STRING_CONTENT : (~["\\\r\n]+ | '"' | '""' | ESCAPE_SEQUENCE | '\\' [\r\n]) -> type(STRING) ;
MULTILINE_STRING_INVALID : '\\' . -> type(INVALID) ;
