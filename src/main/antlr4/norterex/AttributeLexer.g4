// Highlighting lexer for CSS: selectors and property names, property values; token types are numbered as
// AttributeStyleMapper maps them.
lexer grammar AttributeLexer;

@members {
    // whether a '{' comes before the next ';' or '}', that is, the text ahead is a nested rule's selector
    private boolean selectorAhead() {
        for (int i = 1; ; i++) {
            int c = _input.LA(i);
            if (c == '{') {
                return true;
            }
            if (c == ';' || c == '}' || c == IntStream.EOF) {
                return false;
            }
        }
    }
}

COMMENT : '/*' .*? '*/' ;
WHITESPACE : [ \t\r\n\f]+ ;
NAME : [.#:@%]* (NAME_CHAR | ESCAPE)+ ;
ESCAPE_SEQUENCE : ESCAPE ;
PUNCTUATION : [,>+~*()[\]=;|^$:.] ;
OPEN_BLOCK : '{' -> type(PUNCTUATION), pushMode(BLOCK_MODE) ;
SELECTOR_STRING : STRING -> type(VALUE) ;
SELECTOR_INVALID : . -> type(INVALID) ;

// declarations and nested rules
mode BLOCK_MODE;
BLOCK_WHITESPACE : [ \t\r\n\f]+ ;
PROPERTY : [.#@%&\-*_]* (NAME_CHAR | ESCAPE)+ -> type(NAME) ;
COLON : {!selectorAhead()}? ':' -> type(PUNCTUATION), pushMode(VALUE_MODE) ;
NESTED_OPEN : '{' -> type(PUNCTUATION), pushMode(BLOCK_MODE) ;
CLOSE_BLOCK : '}' -> type(PUNCTUATION), popMode ;
BLOCK_PUNCTUATION : [;,>+~*()[\]&.#@=:] -> type(PUNCTUATION) ;
BLOCK_STRING : STRING -> type(VALUE) ;
BLOCK_COMMENT : '/*' .*? '*/' -> type(COMMENT) ;
INVALID : . ;

// a property value, up to ';' or the end of the block
mode VALUE_MODE;
VALUE_WHITESPACE : [ \t\r\n\f]+ ;
END_VALUE : ';' -> type(PUNCTUATION), popMode ;
END_VALUE_BLOCK : '}' {popMode(); popMode();} -> type(PUNCTUATION) ;
VALUE_PUNCTUATION : [,()] -> type(PUNCTUATION) ;
VALUE_ESCAPE : ESCAPE -> type(ESCAPE_SEQUENCE) ;
VALUE_COMMENT : '/*' .*? '*/' -> type(COMMENT) ;
VALUE : (NAME_CHAR | [#.%!/+:*<>=]) (NAME_CHAR | [#.%!/+:*<>=])* | STRING ;
VALUE_INVALID : . -> type(INVALID) ;

fragment NAME_CHAR : [\p{L}\p{N}_\-] ;
fragment ESCAPE : '\\' ([0-9a-fA-F]+ ' '? | ~[0-9a-fA-F\r\n]) ;
fragment STRING : '"' (~["\\\r\n] | '\\' .)* '"' | '\'' (~['\\\r\n] | '\\' .)* '\'' ;
