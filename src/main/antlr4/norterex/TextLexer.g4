// Highlighting lexer for plain text with comment lines; token types are numbered as TextStyler maps them.
lexer grammar TextLexer;

@members {
    // whether only blanks precede the next character on its line
    private boolean atLineStart() {
        for (int i = -1; ; i--) {
            int c = _input.LA(i);
            if (c == '\n' || c == '\r' || c == IntStream.EOF) {
                return true;
            }
            if (c != ' ' && c != '\t') {
                return false;
            }
        }
    }
}

HASH_COMMENT : {atLineStart()}? '#' ~[\r\n]* ;
WORD : [\p{L}\p{N}_]+ ;
SLASH_COMMENT : {atLineStart()}? '//' ~[\r\n]* ;
WHITESPACE : [ \t\f\r\n]+ ;
BLOCK_COMMENT : {atLineStart()}? '/*' .*? '*/' ;
SEMICOLON_COMMENT : {atLineStart()}? ';' ~[\r\n]* ;
OTHER : ~[\p{L}\p{N}_ \t\f\r\n.,;:!?()[\]{}"'\-] ;
PUNCTUATION : [.,;:!?()[\]{}"'\-] ;
