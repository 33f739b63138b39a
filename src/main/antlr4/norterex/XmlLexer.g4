// Highlighting lexer for XML; token types are numbered as XmlStyler maps them (hence the second TAG_MODE part).
lexer grammar XmlLexer;

TAG_OPEN : '<' '/'? NAME -> pushMode(TAG_MODE) ;
COMMENT_START : '<!--' -> pushMode(COMMENT_MODE) ;
INVALID : [<&] ;
TEXT : ~[<&]+ ;
DECLARATION_OPEN : ('<?' NAME | '<!' NAME) -> type(TAG_OPEN), pushMode(TAG_MODE) ;
CDATA_START : '<![CDATA[' -> type(DOUBLE_QUOTE_START), pushMode(CDATA_MODE) ;

fragment NAME : [\p{L}_:] [\p{L}\p{N}_:.\-]* ;
fragment REFERENCE : '&' (NAME | '#' [0-9]+ | '#x' [0-9a-fA-F]+) ';' ;

mode COMMENT_MODE;
COMMENT_CONTENT : ~[-]+ | '-' ;
COMMENT_END : '-->' -> type(COMMENT_START), popMode ;

mode TAG_MODE;
TAG_CLOSE : ('/' | '?')? '>' -> popMode ;
DOUBLE_QUOTE_START : '"' -> pushMode(DOUBLE_QUOTED_MODE) ;
SINGLE_QUOTE_START : '\'' -> pushMode(SINGLE_QUOTED_MODE) ;

mode DEFAULT_MODE;
TEXT_REFERENCE : REFERENCE ;

mode TAG_MODE;
SIMPLE_VALUE : '"' ~["&<]* '"' | '\'' ~['&<]* '\'' ;
ATTRIBUTE_NAME : {_input.LA(-1) != '='}? NAME ;
EQUALS : '=' ;
UNQUOTED_VALUE : ~[ \t\r\n"'<>=/?]+ ;
TAG_WHITESPACE : [ \t\r\n]+ -> type(TEXT) ;
TAG_INVALID : . -> type(INVALID) ;

mode DOUBLE_QUOTED_MODE;
DOUBLE_QUOTED_REFERENCE : REFERENCE ;
DOUBLE_QUOTE_END : '"' -> popMode ;
DOUBLE_QUOTED_CONTENT : ~["&<]+ -> type(ATTRIBUTE_CONTENT) ;
DOUBLE_QUOTED_INVALID : [&<] -> type(INVALID) ;

mode SINGLE_QUOTED_MODE;
SINGLE_QUOTE_END : '\'' -> popMode ;
ATTRIBUTE_CONTENT : ~['&<]+ ;
SINGLE_QUOTED_REFERENCE : REFERENCE ;
SINGLE_QUOTED_INVALID : [&<] -> type(INVALID) ;

mode CDATA_MODE;
CDATA_END : ']]>' -> type(DOUBLE_QUOTE_END), popMode ;
CDATA_CONTENT : (~[\]]+ | ']') -> type(ATTRIBUTE_CONTENT) ;
