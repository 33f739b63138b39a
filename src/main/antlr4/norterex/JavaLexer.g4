// Highlighting lexer for Java; token types are numbered as JavaStyler maps them.
lexer grammar JavaLexer;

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
        switch (_mode) {
            case STRING_MODE -> setType(STRING_EMBED_END);
            case TEXT_BLOCK_MODE -> setType(TEXT_BLOCK_EMBED_END);
            case TEMPLATE_MODE -> setType(TEMPLATE_EMBED_END);
            default -> setType(TEMPLATE_TEXT_BLOCK_EMBED_END);
        }
    }
}

TEXT_BLOCK_START : '"""' [ \t\f]* NEWLINE -> pushMode(TEXT_BLOCK_MODE) ;
STRING_START : '"' -> pushMode(STRING_MODE) ;
TEMPLATE_TEXT_BLOCK_START : NAME '.' '"""' [ \t\f]* NEWLINE -> pushMode(TEMPLATE_TEXT_BLOCK_MODE) ;
TEMPLATE_START : NAME '.' '"' -> pushMode(TEMPLATE_MODE) ;
CHAR_START : '\'' -> pushMode(CHAR_MODE) ;
LITERAL : 'true' | 'false' | 'null' | NUMBER ;
PUNCTUATION : '{' {depth++;} | '}' {closeBrace();} | [()[\];,.=<>!~?:&|+\-*/^%@] ;
TYPE : 'boolean' | 'byte' | 'char' | 'double' | 'float' | 'int' | 'long' | 'short' | 'void' | 'var' ;
KEYWORD
    : 'abstract' | 'assert' | 'break' | 'case' | 'catch' | 'class' | 'const' | 'continue' | 'default' | 'do'
    | 'else' | 'enum' | 'extends' | 'final' | 'finally' | 'for' | 'goto' | 'if' | 'implements' | 'import'
    | 'instanceof' | 'interface' | 'native' | 'new' | 'non-sealed' | 'package' | 'permits' | 'private'
    | 'protected' | 'public' | 'record' | 'return' | 'sealed' | 'static' | 'strictfp' | 'super' | 'switch'
    | 'synchronized' | 'this' | 'throw' | 'throws' | 'transient' | 'try' | 'volatile' | 'when' | 'while'
    | 'yield' | 'module' | 'requires' | 'exports' | 'opens' | 'uses' | 'provides' | 'to' | 'with' | 'open'
    | 'transitive'
    ;
ANNOTATION : '@' [ \t]* NAME ('.' NAME)* ;
IDENTIFIER : NAME ;
WHITESPACE : [ \t\r\n\f]+ ;
LINE_COMMENT_START : '//' -> pushMode(LINE_COMMENT_MODE) ;
BLOCK_COMMENT_START : '/*' -> pushMode(BLOCK_COMMENT_MODE) ;
ERROR_CHAR : . ;

fragment NAME : [\p{L}_$] [\p{L}\p{N}_$]* ;
fragment NEWLINE : '\r\n' | '\r' | '\n' ;
fragment HEX : [0-9a-fA-F] ;
fragment DIGITS : [0-9] [0-9_]* ;
fragment NUMBER
    : ('0' [xX] [0-9a-fA-F_]+ | '0' [bB] [01_]+ | (DIGITS ('.' [0-9_]*)? | '.' DIGITS) ([eE] [+-]? DIGITS)?) [lLfFdD]?
    ;
fragment ESCAPE_SEQUENCE : '\\' ([btnfrs"'\\] | [0-3]? [0-7]? [0-7] | 'u'+ HEX HEX HEX HEX | NEWLINE) ;

mode BLOCK_COMMENT_MODE;
BLOCK_COMMENT_END : '*/' -> popMode ;
BLOCK_COMMENT_CONTENT : ~[*]+ | '*' ;

mode LINE_COMMENT_MODE;
LINE_COMMENT_END : NEWLINE -> popMode ;
LINE_COMMENT_CONTENT : ~[\r\n]+ ;

mode STRING_MODE;
STRING_END : '"' -> popMode ;
STRING_CONTENT : ~["\\\r\n]+ ;
STRING_EMBED_START : '\\{' {openEmbed();} ;
STRING_EMBED_END : '}' ; // emitted by the brace that closes the embedded expression
STRING_ESCAPE : ESCAPE_SEQUENCE ;
STRING_INVALID : '\\' . | NEWLINE {popMode();} ;

mode TEXT_BLOCK_MODE;
TEXT_BLOCK_END : '"""' -> popMode ;
TEXT_BLOCK_CONTENT : ~["\\]+ | '"' ;
TEXT_BLOCK_EMBED_START : '\\{' {openEmbed();} ;
TEXT_BLOCK_EMBED_END : '}' ;
TEXT_BLOCK_ESCAPE : ESCAPE_SEQUENCE ;
TEXT_BLOCK_INVALID : '\\' . ;

mode TEMPLATE_MODE;
TEMPLATE_END : '"' -> popMode ;
TEMPLATE_CONTENT : ~["\\\r\n]+ ;
TEMPLATE_EMBED_START : '\\{' {openEmbed();} ;
TEMPLATE_EMBED_END : '}' ;
TEMPLATE_ESCAPE : ESCAPE_SEQUENCE ;
TEMPLATE_INVALID : '\\' . | NEWLINE {popMode();} ;

mode TEMPLATE_TEXT_BLOCK_MODE;
TEMPLATE_TEXT_BLOCK_END : '"""' -> popMode ;
TEMPLATE_TEXT_BLOCK_CONTENT : ~["\\]+ | '"' ;
TEMPLATE_TEXT_BLOCK_EMBED_START : '\\{' {openEmbed();} ;
TEMPLATE_TEXT_BLOCK_EMBED_END : '}' ;
TEMPLATE_TEXT_BLOCK_ESCAPE : ESCAPE_SEQUENCE ;
TEMPLATE_TEXT_BLOCK_INVALID : '\\' . ;

mode CHAR_MODE;
CHAR_END : '\'' -> popMode ;
CHAR_CONTENT : ~['\\\r\n]+ | ESCAPE_SEQUENCE ;
CHAR_EMBED : '\\{' ~['}\r\n]* '}' ; // not valid Java, but lexed like the template embeds
