// Highlighting lexer for Python; token types are numbered as WhitespaceImportantStyleMapper maps them.
lexer grammar WhitespaceImportantLexer;

SHEBANG : {getCharIndex() == 0}? '#!' ~[\r\n]* ;
ENCODING_DECLARATION : {getLine() <= 2}? '#' ~[\r\n]*? 'coding' [:=] [ \t]* [a-zA-Z0-9_.\-]+ ~[\r\n]* ;
COMMENT : '#' ~[\r\n]* ;
STRING
    : PREFIX? ('"""' (~'\\' | '\\' .)*? '"""' | '\'\'\'' (~'\\' | '\\' .)*? '\'\'\''
    | '"' (~["\\\r\n] | '\\' .)* '"' | '\'' (~['\\\r\n] | '\\' .)* '\'')
    ;
LITERAL
    : 'True' | 'False' | 'None' | 'Ellipsis' | '...'
    | ('0' [xX] [0-9a-fA-F_]+ | '0' [oO] [0-7_]+ | '0' [bB] [01_]+
      | ([0-9] [0-9_]* ('.' [0-9_]*)? | '.' [0-9] [0-9_]*) ([eE] [+-]? [0-9_]+)?) [jJ]?
    ;
PUNCTUATION : [{}()[\];,.=<>!~:&|+\-*/^%@\\] ;
TYPE
    : 'int' | 'float' | 'complex' | 'str' | 'bytes' | 'bytearray' | 'bool' | 'list' | 'tuple' | 'dict' | 'set'
    | 'frozenset' | 'object' | 'type' | 'range' | 'memoryview'
    ;
KEYWORD
    : 'and' | 'as' | 'assert' | 'async' | 'await' | 'break' | 'class' | 'continue' | 'def' | 'del' | 'elif'
    | 'else' | 'except' | 'finally' | 'for' | 'from' | 'global' | 'if' | 'import' | 'in' | 'is' | 'lambda'
    | 'nonlocal' | 'not' | 'or' | 'pass' | 'raise' | 'return' | 'try' | 'while' | 'with' | 'yield' | 'match'
    | 'case' | 'self' | 'cls'
    ;
IDENTIFIER : [\p{L}_] [\p{L}\p{N}_]* ;
INDENTATION : {getCharPositionInLine() == 0}? [ \t]+ ;
WHITESPACE : [ \t\f]+ | [\r\n]+ ;
OTHER : . -> type(PUNCTUATION) ;

fragment PREFIX : [rRbBuUfF] | [rR] [bBfF] | [bBfF] [rR] ;
