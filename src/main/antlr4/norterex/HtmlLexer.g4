// Highlighting lexer for HTML with embedded scripts, styles and <% %> code blocks; token types are
// numbered as HtmlStyler maps them.
lexer grammar HtmlLexer;

@members {
    private int rawTextMode = -1;

    private void openTag() {
        String name = getText().substring(1).toLowerCase(java.util.Locale.ROOT);
        rawTextMode = name.equals("script") ? SCRIPT_MODE : name.equals("style") ? STYLE_MODE : -1;
    }

    private void closeTag() {
        popMode();
        if (rawTextMode >= 0 && !getText().startsWith("/")) {
            pushMode(rawTextMode);
        }
        rawTextMode = -1;
    }
}

TAG_OPEN : '<' NAME {openTag();} -> pushMode(TAG_MODE) ;
END_TAG_OPEN : '</' NAME -> pushMode(TAG_MODE) ;
DOCTYPE : '<!' [a-zA-Z] ~[>]* '>' ;
COMMENT : '<!--' .*? '-->' ;
PROCESSING_INSTRUCTION : '<?' .*? '?>' ;
TEXT_PUNCTUATION : [.,;:!?()"'\-]+ ;
TEXT : ~[<&\r\n.,;:!?()"'\-]+ ;
TEXT_LINE_BREAK : [\r\n]+ ;
CHARACTER_REFERENCE : '&' ([a-zA-Z] [a-zA-Z0-9]* | '#' [0-9]+ | '#' [xX] [0-9a-fA-F]+) ';' ;
INVALID : [<&] ;
CODE_BLOCK_OPEN : '<%' [=@#]? -> type(TAG_OPEN), pushMode(CODE_BLOCK_MODE) ;

fragment NAME : [a-zA-Z] [a-zA-Z0-9:\-]* ;

mode TAG_MODE;
TAG_CLOSE : '/'? '>' {closeTag();} ;
TAG_WHITESPACE : [ \t\f]+ ;
SLASH : '/' ;
ATTRIBUTE_NAME : ~[ \t\f\r\n"'<>/=:@#[\]()*]+ ;
EQUALS : '=' -> pushMode(VALUE_MODE) ;
TAG_LINE_BREAK : [\r\n]+ ;
ATTRIBUTE_PREFIX : [:@#[\]()*] ; // binding syntax of template frameworks (:prop, @event, [prop], (event), #ref)

mode VALUE_MODE;
QUOTED_VALUE : ('"' ~["]* '"' | '\'' ~[']* '\'') -> popMode ;
UNQUOTED_VALUE : ~[ \t\f\r\n"'<>=`]+ -> popMode ;
VALUE_WHITESPACE : [ \t\f\r\n]+ ;
VALUE_INVALID : . {popMode();} ;

mode SCRIPT_MODE;
SCRIPT_END : '</' [sS][cC][rR][iI][pP][tT] [ \t\r\n]* '>' -> popMode ;
SCRIPT_WORD : [\p{L}_$] [\p{L}\p{N}_$]* ;
SCRIPT_COMMENT_MARKER : '<!--' | '-->' ;
SCRIPT_STRING : '"' (~["\\\r\n] | '\\' .)* '"' | '\'' (~['\\\r\n] | '\\' .)* '\'' | '`' (~[`\\] | '\\' .)* '`' ;
SCRIPT_PUNCTUATION : [{}()[\];,.=<>!?:&|+\-*/^%~@#] ;
SCRIPT_NUMBER : [0-9] [0-9a-fA-FxX_.]* ;
SCRIPT_COMMENT : '//' ~[\r\n]* | '/*' .*? '*/' ;
SCRIPT_INVALID : ~[ \t\f\r\n] ;
SCRIPT_WHITESPACE : [ \t\f\r\n]+ ;

mode STYLE_MODE;
STYLE_END : '</' [sS][tT][yY][lL][eE] [ \t\r\n]* '>' -> popMode ;
STYLE_STRING : '"' (~["\\\r\n] | '\\' .)* '"' | '\'' (~['\\\r\n] | '\\' .)* '\'' ;
STYLE_PUNCTUATION : [{}()[\];,.:=<>!+\-*/%~#@] ;
STYLE_UNTERMINATED_STRING : '"' (~["\\\r\n] | '\\' .)* | '\'' (~['\\\r\n] | '\\' .)* ;
STYLE_TEXT : [\p{L}\p{N}_\-]+ | '/*' .*? '*/' ;
STYLE_INVALID : ~[ \t\f\r\n] ;
STYLE_WHITESPACE : [ \t\f\r\n]+ ;

mode CODE_BLOCK_MODE;
CODE_BLOCK_CLOSE : '-'? '%>' -> popMode ;
CODE_STRING : '"' (~["\\\r\n] | '\\' .)* '"' | '\'' (~['\\\r\n] | '\\' .)* '\'' ;
CODE_PUNCTUATION : [{}()[\];,.=<>!?:&|+\-*/^%~@#$] ;
CODE_TEXT : [\p{L}_] [\p{L}\p{N}_]* | '//' ~[\r\n]* | '/*' .*? '*/' | ~[ \t\f\r\n] ;
CODE_NUMBER : [0-9] [0-9a-fA-FxX_.]* ;
CODE_WHITESPACE : [ \t\f\r\n]+ ;
