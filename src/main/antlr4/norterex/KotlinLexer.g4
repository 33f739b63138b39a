// Highlighting lexer for Kotlin; token types are numbered as KotlinStyler maps them.
lexer grammar KotlinLexer;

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
        setType(STRING_TEMPLATE_END);
    }
}

SHEBANG : {getCharIndex() == 0}? '#!' ~[\r\n]* ;
RAW_STRING_START : '"""' -> pushMode(RAW_STRING_MODE) ;
STRING_START : '"' -> pushMode(STRING_MODE) ;
CHAR_START : '\'' -> pushMode(CHAR_MODE) ;
SIMPLE_STRING : '"' ~["\\$\r\n]* '"' ;
SIMPLE_RAW_STRING : '"""' ~["$]* '"""' ;
SIMPLE_CHAR : '\'' ~['\\\r\n] '\'' ;
QUOTED_NAME : '`' ~[`\r\n]+ '`' ;
ESCAPED_CHAR : '\'' ESCAPE_SEQUENCE '\'' ;
LITERAL : 'true' | 'false' | 'null' | NUMBER ;
UNTERMINATED_COMMENT : '/*' (BLOCK_COMMENT | ~[*] | '*' ~[/])* EOF ;
PUNCTUATION : '{' {depth++;} | '}' {closeBrace();} | [()[\];,.=<>!?:&|+\-*/%@] ;
TYPE
    : 'Any' | 'Unit' | 'Nothing' | 'Boolean' | 'Byte' | 'Short' | 'Int' | 'Long' | 'Float' | 'Double' | 'Char'
    | 'String' | 'Array' | 'List' | 'Set' | 'Map' | 'UByte' | 'UShort' | 'UInt' | 'ULong'
    ;
BAD_NUMBER : [0-9] [\p{L}\p{N}_]* ;
KEYWORD
    : 'as' | 'break' | 'class' | 'continue' | 'do' | 'else' | 'for' | 'fun' | 'if' | 'in' | 'interface' | 'is'
    | 'object' | 'package' | 'return' | 'super' | 'this' | 'throw' | 'try' | 'typealias' | 'typeof' | 'val'
    | 'var' | 'when' | 'while' | 'by' | 'catch' | 'constructor' | 'delegate' | 'dynamic' | 'field' | 'file'
    | 'finally' | 'get' | 'import' | 'init' | 'param' | 'property' | 'receiver' | 'set' | 'setparam' | 'value'
    | 'where' | 'abstract' | 'actual' | 'annotation' | 'companion' | 'const' | 'crossinline' | 'data' | 'enum'
    | 'expect' | 'external' | 'final' | 'infix' | 'inline' | 'inner' | 'internal' | 'lateinit' | 'noinline'
    | 'open' | 'operator' | 'out' | 'override' | 'private' | 'protected' | 'public' | 'reified' | 'sealed'
    | 'suspend' | 'tailrec' | 'vararg'
    ;
ILLEGAL_CHAR : [\\$^~#] ;
IDENTIFIER : [\p{L}_] [\p{L}\p{N}_]* ;
WHITESPACE : [ \t\f]+ ;
NEWLINE : [\r\n]+ ;
COMMENT : '//' ~[\r\n]* | BLOCK_COMMENT ;
OTHER_CHAR : . -> type(ILLEGAL_CHAR) ;

fragment BLOCK_COMMENT : '/*' (BLOCK_COMMENT | ~[*] | '*' ~[/])*? '*/' ;
fragment HEX : [0-9a-fA-F] ;
fragment DIGITS : [0-9] [0-9_]* ;
fragment NUMBER
    : ('0' [xX] [0-9a-fA-F_]+ | '0' [bB] [01_]+ | (DIGITS ('.' DIGITS)? | '.' DIGITS) ([eE] [+-]? DIGITS)?) ([uU]? [lL] | [uU] | [fF])?
    ;
fragment ESCAPE_SEQUENCE : '\\' ([tbrn'"\\$] | 'u' HEX HEX HEX HEX) ;

mode CHAR_MODE;
CHAR_TOO_LONG : ~['\\\r\n] ~['\r\n]+ ;
CHAR_UNTERMINATED : [\r\n] {popMode();} ;
CHAR_END : '\'' -> popMode ;
CHAR_CONTENT : ~['\\\r\n] ;
CHAR_ESCAPE : ESCAPE_SEQUENCE ;
CHAR_BAD_ESCAPE : '\\' . -> type(CHAR_TOO_LONG) ;

mode STRING_MODE;
STRING_END : '"' -> popMode ;
STRING_ESCAPE : '\\' [tbrn'"\\] ;
STRING_WORD : [\p{L}\p{N}_]+ ;
STRING_DOLLAR : '$' ;
STRING_TEMPLATE : '$' [\p{L}_] [\p{L}\p{N}_]* | '$`' ~[`\r\n]+ '`' ;
STRING_SPACE : [ \t]+ ;
STRING_UNICODE_ESCAPE : '\\u' HEX HEX HEX HEX ;
STRING_OTHER : ~["\\$\r\n \t\p{L}\p{N}_{}]+ ;
STRING_TEMPLATE_START : '${' {openEmbed();} ;
STRING_DOLLAR_ESCAPE : '\\$' ;
STRING_BRACE : [{}] ;
STRING_TEMPLATE_END : '}' ; // emitted by the brace that closes a ${...} template
STRING_BAD_ESCAPE : '\\' . -> type(ILLEGAL_CHAR) ;
STRING_UNTERMINATED : [\r\n] -> type(ILLEGAL_CHAR), popMode ;

mode RAW_STRING_MODE;
RAW_STRING_END : '"'* '"""' -> popMode ;
RAW_STRING_TEXT : ~["$]+ ;
RAW_STRING_QUOTE : '"' | '""' ;
RAW_STRING_DOLLAR : '$' ;
RAW_STRING_TEMPLATE : '$' [\p{L}_] [\p{L}\p{N}_]* -> type(STRING_TEMPLATE) ;
RAW_STRING_TEMPLATE_START : '${' {openEmbed();} -> type(STRING_TEMPLATE_START) ;
