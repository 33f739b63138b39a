// Highlighting lexer for Lua; token types are numbered as SimpleStyleMapper maps them.
lexer grammar SimpleLexer;

SHEBANG : {getCharIndex() == 0}? '#!' ~[\r\n]* ;
STRING
    : '"' (~["\\\r\n] | '\\' .)* '"' | '\'' (~['\\\r\n] | '\\' .)* '\''
    | '[[' .*? ']]' | '[=[' .*? ']=]' | '[==[' .*? ']==]' | '[===[' .*? ']===]'
    ;
LITERAL
    : 'true' | 'false' | 'nil'
    | '0' [xX] [0-9a-fA-F]* ('.' [0-9a-fA-F]*)? ([pP] [+-]? [0-9]+)? | ([0-9]+ ('.' [0-9]*)? | '.' [0-9]+) ([eE] [+-]? [0-9]+)?
    ;
PUNCTUATION : [{}()[\];,.=<>~:#+\-*/^%&|] ;
KEYWORD
    : 'and' | 'break' | 'do' | 'else' | 'elseif' | 'end' | 'for' | 'function' | 'goto' | 'if' | 'in' | 'local'
    | 'not' | 'or' | 'repeat' | 'return' | 'then' | 'until' | 'while'
    ;
IDENTIFIER : [\p{L}_] [\p{L}\p{N}_]* ;
WHITESPACE : [ \t\r\n\f]+ ;
COMMENT : '--' (~[[\r\n] ~[\r\n]* | '[' ~[[=\r\n] ~[\r\n]* | '[' '='* | '[' '='* ~[[=\r\n] ~[\r\n]*)? ;
BLOCK_COMMENT : '--[[' .*? ']]' | '--[=[' .*? ']=]' | '--[==[' .*? ']==]' | '--[===[' .*? ']===]' ;
OTHER : . -> type(PUNCTUATION) ;
