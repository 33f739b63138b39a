// Highlighting lexer for makefiles; token types are numbered as MakefileStyler maps them.
lexer grammar MakefileLexer;

COMMENT : '#' (~[#\r\n] ~[\r\n]*)? ;
DOC_COMMENT : '##' ~[\r\n]* ;
STRING : '"' (~["\\\r\n] | '\\' .)* '"' | '\'' ~['\r\n]* '\'' ;
LITERAL : [0-9]+ ;
KEYWORD
    : 'ifeq' | 'ifneq' | 'ifdef' | 'ifndef' | 'else' | 'endif' | 'include' | '-include' | 'sinclude' | 'define'
    | 'endef' | 'export' | 'unexport' | 'override' | 'private' | 'vpath' | '.PHONY' | '.SUFFIXES' | '.DEFAULT'
    | '.PRECIOUS' | '.INTERMEDIATE' | '.SECONDARY' | '.DELETE_ON_ERROR' | '.ONESHELL' | '.SILENT'
    ;
IDENTIFIER : [\p{L}\p{N}_.\-/]+ | '$' ([@<^?*%+|] | '(' ~[)\r\n]* ')' | '{' ~[}\r\n]* '}' | [\p{L}_]) ;
WHITESPACE : [ \t\f\r\n]+ ;
PUNCTUATION : ~[\p{L}\p{N}_.\-/ \t\f\r\n] ;
