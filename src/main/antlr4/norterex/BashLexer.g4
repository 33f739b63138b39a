// Highlighting lexer for Bash scripts with parameters and variables; token types are numbered as
// BashStyler maps them.
lexer grammar BashLexer;

COMMENT : '#' ~[\r\n]* ;
PARAMETER : '$' ([0-9@*#?$!\-] | '{' ([0-9]+ | [@*#]) '}') ;
VARIABLE : '$' [\p{L}_] [\p{L}\p{N}_]* | '${' ~[}\r\n]* '}' ;
STRING_START : '"' -> pushMode(DOUBLE_QUOTED_MODE) ;
LITERAL : [0-9]+ ;
PUNCTUATION : [;|&<>(){}[\]=!,:+\-*/%^~@.?`\\$] ;
KEYWORD
    : 'if' | 'then' | 'else' | 'elif' | 'fi' | 'case' | 'esac' | 'for' | 'while' | 'until' | 'do' | 'done'
    | 'in' | 'function' | 'select' | 'time' | 'return' | 'exit' | 'local' | 'export' | 'declare' | 'readonly'
    | 'shift' | 'break' | 'continue' | 'source' | 'eval' | 'exec' | 'set' | 'unset' | 'trap'
    ;
IDENTIFIER : [\p{L}\p{N}_]+ ;
WHITESPACE : [ \t\r\n\f]+ ;
INVALID : . ;
SINGLE_QUOTED : '\'' ~[']* '\'' -> type(STRING_START) ;

mode DOUBLE_QUOTED_MODE;
STRING_CONTENT : (~["\\$]+ | '\\' . | '$') ;
STRING_PARAMETER : '$' ([0-9@*#?$!\-] | '{' ([0-9]+ | [@*#]) '}') ;
STRING_VARIABLE : '$' [\p{L}_] [\p{L}\p{N}_]* | '${' ~[}\r\n]* '}' ;
STRING_END : '"' -> popMode ;
