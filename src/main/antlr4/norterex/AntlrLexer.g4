// Highlighting lexer for ANTLR 4 grammars; token types are numbered as AntlrStyler maps them.
lexer grammar AntlrLexer;

LITERAL_START : '\'' -> pushMode(LITERAL_MODE) ;
CHAR_SET_START : '[' -> pushMode(CHAR_SET_MODE) ;
ACTION_START : '{' -> pushMode(ACTION_MODE) ;
NUMBER : [0-9]+ | 'true' | 'false' ;
PUNCTUATION : [:;|()<>=,.?*+~#@\-] | '->' | '..' | '+=' ;
KEYWORD
    : 'grammar' | 'lexer' | 'parser' | 'fragment' | 'mode' | 'options' | 'tokens' | 'channels' | 'import'
    | 'returns' | 'locals' | 'throws' | 'catch' | 'finally' | 'skip' | 'more' | 'type' | 'channel'
    | 'pushMode' | 'popMode' | 'EOF'
    ;
IDENTIFIER : [\p{L}_] [\p{L}\p{N}_]* ;
WHITESPACE : [ \t\r\n\f]+ ;
COMMENT : '//' ~[\r\n]* | '/*' .*? '*/' ;
DOC_COMMENT : '/**' .*? '*/' ;
INVALID : . ;

mode LITERAL_MODE;
LITERAL_END : '\'' -> popMode ;
LITERAL_CONTENT : ~['\\\r\n]+ ;
LITERAL_ESCAPE : '\\' ([btnfr"'\\] | 'u' HEX HEX HEX HEX | 'u{' HEX+ '}' | 'p{' ~[}]+ '}' | 'P{' ~[}]+ '}') ;
LITERAL_INVALID : '\\' . | [\r\n] {popMode();} ;

mode CHAR_SET_MODE;
CHAR_SET_END : ']' -> popMode ;
CHAR_SET_CONTENT : ~[\]\\\r\n]+ ;
CHAR_SET_ESCAPE : '\\' . ;
CHAR_SET_INVALID : [\r\n] {popMode();} ;

mode ACTION_MODE;
ACTION_TEXT : [\p{L}\p{N}_]+ ;
ACTION_NESTED_START : '{' -> pushMode(ACTION_MODE) ;
ACTION_END : '}' -> popMode ;
ACTION_STRING : '"' (~["\\\r\n] | '\\' .)* '"' ;
ACTION_CHAR : '\'' (~['\\\r\n] | '\\' .)* '\'' ;
ACTION_WHITESPACE : [ \t\r\n\f]+ ;
ACTION_COMMENT : '//' ~[\r\n]* | '/*' .*? '*/' ;
ACTION_PUNCTUATION : ~[\p{L}\p{N}_{}"' \t\r\n\f$] ;
ACTION_REFERENCE : '$' [\p{L}_] [\p{L}\p{N}_]* | '$' ;

fragment HEX : [0-9a-fA-F] ;
