// Highlighting lexer for JSON (with the comments, single quotes and bare keys of JSONC and JSON5); token
// types are numbered as MinimalStyleMapper maps them.
lexer grammar MinimalLexer;

COMMENT : '//' ~[\r\n]* | '/*' .*? '*/' ;
WHITESPACE : [ \t\f]+ ;
STRING_START : '"' -> pushMode(STRING_MODE) ;
SINGLE_QUOTED : '\'' (~['\\\r\n] | '\\' .)* '\'' ;
LITERAL
    : 'true' | 'false' | 'null' | [+-]? ('NaN' | 'Infinity')
    | '-'? ('0' [xX] [0-9a-fA-F]+ | ([0-9]+ ('.' [0-9]*)? | '.' [0-9]+) ([eE] [+-]? [0-9]+)?)
    ;
IDENTIFIER : [\p{L}_$] [\p{L}\p{N}_$]* ;
PUNCTUATION : [{}[\]:,] ;
LINE_BREAK : [\r\n]+ ;
INVALID : . ;

mode STRING_MODE;
STRING_END : '"' -> popMode ;
STRING_CONTENT : ~["\\\r\n]+ ;
STRING_ESCAPE : '\\' (["\\/bfnrt] | 'u' [0-9a-fA-F] [0-9a-fA-F] [0-9a-fA-F] [0-9a-fA-F]) ;
STRING_INVALID : '\\' . | [\r\n] {popMode();} ;
