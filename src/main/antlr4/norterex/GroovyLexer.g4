// Highlighting lexer for Groovy; token types are numbered as GroovyStyler maps them.
lexer grammar GroovyLexer;

COMMENT : '//' ~[\r\n]* | '/*' .*? '*/' | {getCharIndex() == 0}? '#!' ~[\r\n]* ;
ANNOTATION : '@' [\p{L}_] [\p{L}\p{N}_]* ('.' [\p{L}_] [\p{L}\p{N}_]*)* ;
KEYWORD
    : 'abstract' | 'as' | 'assert' | 'boolean' | 'break' | 'byte' | 'case' | 'catch' | 'char' | 'class' | 'const'
    | 'continue' | 'def' | 'default' | 'do' | 'double' | 'else' | 'enum' | 'extends' | 'false' | 'final'
    | 'finally' | 'float' | 'for' | 'goto' | 'if' | 'implements' | 'import' | 'in' | 'instanceof' | 'int'
    | 'interface' | 'long' | 'native' | 'new' | 'null' | 'package' | 'private' | 'protected' | 'public'
    | 'return' | 'short' | 'static' | 'strictfp' | 'super' | 'switch' | 'synchronized' | 'this' | 'throw'
    | 'throws' | 'trait' | 'transient' | 'true' | 'try' | 'var' | 'void' | 'volatile' | 'while'
    ;
STRING_START : '\'' -> pushMode(SINGLE_QUOTED_MODE) ;
// identifiers, numbers, operators and blanks are shown plain
PLAIN : [\p{L}\p{N}_$]+ | [ \t\r\n\f]+ | [()[\]{};,.=<>!~?:&|+\-*/^%\\#@] ;
INVALID : '/*' (~[*] | '*'+ ~[*/])* '*'* EOF ;
DOUBLE_QUOTED_START : '"' -> type(STRING_START), pushMode(DOUBLE_QUOTED_MODE) ;
TRIPLE_SINGLE_QUOTED_START : '\'\'\'' -> type(STRING_START), pushMode(TRIPLE_SINGLE_QUOTED_MODE) ;
TRIPLE_DOUBLE_QUOTED_START : '"""' -> type(STRING_START), pushMode(TRIPLE_DOUBLE_QUOTED_MODE) ;
OTHER_CHAR : . -> type(INVALID) ;

mode SINGLE_QUOTED_MODE;
STRING_END : '\'' -> popMode ;
STRING_CONTENT : ~['\\\r\n]+ ;
ESCAPE : '\\' ([btnfrs'"\\$] | 'u' [0-9a-fA-F] [0-9a-fA-F] [0-9a-fA-F] [0-9a-fA-F] | [\r\n]) ;
INVALID_ESCAPE : '\\' . | [\r\n] {popMode();} ;

mode DOUBLE_QUOTED_MODE;
DOUBLE_QUOTED_END : '"' -> type(STRING_END), popMode ;
DOUBLE_QUOTED_CONTENT : ~["\\\r\n]+ -> type(STRING_CONTENT) ;
DOUBLE_QUOTED_ESCAPE : '\\' ([btnfrs'"\\$] | 'u' [0-9a-fA-F] [0-9a-fA-F] [0-9a-fA-F] [0-9a-fA-F] | [\r\n]) -> type(ESCAPE) ;
DOUBLE_QUOTED_INVALID : ('\\' . | [\r\n] {popMode();}) -> type(INVALID_ESCAPE) ;

mode TRIPLE_SINGLE_QUOTED_MODE;
TRIPLE_SINGLE_QUOTED_END : '\'\'\'' -> type(STRING_END), popMode ;
TRIPLE_SINGLE_QUOTED_CONTENT : (~['\\]+ | '\'' | '\'\'') -> type(STRING_CONTENT) ;
TRIPLE_SINGLE_QUOTED_ESCAPE : '\\' ([btnfrs'"\\$] | 'u' [0-9a-fA-F] [0-9a-fA-F] [0-9a-fA-F] [0-9a-fA-F] | [\r\n]) -> type(ESCAPE) ;
TRIPLE_SINGLE_QUOTED_INVALID : '\\' . -> type(INVALID_ESCAPE) ;

mode TRIPLE_DOUBLE_QUOTED_MODE;
TRIPLE_DOUBLE_QUOTED_END : '"""' -> type(STRING_END), popMode ;
TRIPLE_DOUBLE_QUOTED_CONTENT : (~["\\]+ | '"' | '""') -> type(STRING_CONTENT) ;
TRIPLE_DOUBLE_QUOTED_ESCAPE : '\\' ([btnfrs'"\\$] | 'u' [0-9a-fA-F] [0-9a-fA-F] [0-9a-fA-F] [0-9a-fA-F] | [\r\n]) -> type(ESCAPE) ;
TRIPLE_DOUBLE_QUOTED_INVALID : '\\' . -> type(INVALID_ESCAPE) ;
