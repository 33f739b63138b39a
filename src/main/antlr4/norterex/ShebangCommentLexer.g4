// Highlighting lexer for Ruby; token types are numbered as ShebangCommentStyleMapper maps them.
lexer grammar ShebangCommentLexer;

SHEBANG : {getCharIndex() == 0}? '#!' ~[\r\n]* ;
COMMENT : '#' ~[\r\n]* ;
EMBEDDED_DOCUMENT : {getCharPositionInLine() == 0}? '=begin' .*? '\n=end' ~[\r\n]* ;
STRING
    : '"' (~["\\] | '\\' .)* '"' | '\'' (~['\\] | '\\' .)* '\'' | '`' (~[`\\] | '\\' .)* '`'
    | '%' [qQwWiIx]? ('(' ~[)]* ')' | '[' ~[\]]* ']' | '{' ~[}]* '}' | '<' ~[>]* '>' | '|' ~[|]* '|' | '!' ~[!]* '!')
    | '?' [\p{L}\p{N}_]
    ;
LITERAL
    : 'true' | 'false' | 'nil' | ':' [\p{L}_] [\p{L}\p{N}_]* [?!=]? | ':"' (~["\\] | '\\' .)* '"'
    | ('0x' [0-9a-fA-F_]+ | '0b' [01_]+ | [0-9] [0-9_]* ('.' [0-9] [0-9_]*)? ([eE] [+-]? [0-9]+)?) [ri]?
    ;
PUNCTUATION : [{}()[\];,.=<>!?:&|+\-*/^%~] ;
KEYWORD
    : 'BEGIN' | 'END' | 'alias' | 'and' | 'begin' | 'break' | 'case' | 'class' | 'def' | 'defined?' | 'do'
    | 'else' | 'elsif' | 'end' | 'ensure' | 'for' | 'if' | 'in' | 'module' | 'next' | 'not' | 'or' | 'redo'
    | 'rescue' | 'retry' | 'return' | 'self' | 'super' | 'then' | 'undef' | 'unless' | 'until' | 'when'
    | 'while' | 'yield' | '__FILE__' | '__LINE__' | '__method__' | 'require' | 'require_relative'
    | 'attr_reader' | 'attr_writer' | 'attr_accessor' | 'private' | 'protected' | 'public'
    ;
IDENTIFIER : ('@@' | '@' | '$')? [\p{L}_] [\p{L}\p{N}_]* [?!]? | '$' [0-9!@&`'+~=/\\,;.<>_*$?:"] ;
WHITESPACE : [ \t\r\n\f]+ ;
OTHER : . -> type(PUNCTUATION) ;
