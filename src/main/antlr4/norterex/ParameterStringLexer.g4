// Highlighting lexer for PowerShell; token types are numbered as ParameterStringStyleMapper maps them.
lexer grammar ParameterStringLexer;

@members {
    private boolean hereStringHeader;
}

SHEBANG : {getCharIndex() == 0}? '#!' ~[\r\n]* ;
STRING : '\'' (~['] | '\'\'')* '\'' | '@\'' [ \t]* '\r'? '\n' .*? '\n\'@' ;
OPERATOR options { caseInsensitive = true; }
    : '-' ('eq' | 'ne' | 'gt' | 'ge' | 'lt' | 'le' | 'like' | 'notlike' | 'match' | 'notmatch' | 'contains'
    | 'notcontains' | 'in' | 'notin' | 'replace' | 'split' | 'join' | 'is' | 'isnot' | 'as' | 'and' | 'or'
    | 'xor' | 'not' | 'band' | 'bor' | 'bxor' | 'bnot' | 'shl' | 'shr' | 'f' | 'c' [a-z]+ | 'i' [a-z]+)
      -> type(KEYWORD)
    ;
PARAMETER : '-' [\p{L}_] [\p{L}\p{N}_\-]* ':'? ;
STRING_START : '"' -> pushMode(STRING_MODE) ;
HERE_STRING_START : '@"' [ \t]* {hereStringHeader = true;} -> pushMode(HERE_STRING_MODE) ;
LITERAL options { caseInsensitive = true; }
    : '$true' | '$false' | '$null'
    | ('0x' [0-9a-f]+ | [0-9]+ ('.' [0-9]+)? ('e' [+-]? [0-9]+)?) ('kb' | 'mb' | 'gb' | 'tb' | 'pb' | 'l' | 'd')?
    ;
PUNCTUATION : [{}()[\];,.=<>!?:&|+\-*/%@$`] ;
TYPE : '[' [\p{L}_] [\p{L}\p{N}_.]* ('[]')? ']' ;
KEYWORD options { caseInsensitive = true; }
    : 'begin' | 'break' | 'catch' | 'class' | 'continue' | 'data' | 'define' | 'do' | 'dynamicparam' | 'else'
    | 'elseif' | 'end' | 'enum' | 'exit' | 'filter' | 'finally' | 'for' | 'foreach' | 'from' | 'function'
    | 'hidden' | 'if' | 'in' | 'param' | 'process' | 'return' | 'static' | 'switch' | 'throw' | 'trap'
    | 'try' | 'until' | 'using' | 'var' | 'while' | 'workflow'
    ;
IDENTIFIER
    : [\p{L}_] [\p{L}\p{N}_\-]* | '$' ('{' ~[}]* '}' | ([\p{L}_] [\p{L}\p{N}_]* ':')? [\p{L}\p{N}_]+ | [$?^_])
    ;
WHITESPACE : [ \t\f\r\n]+ ;
COMMENT : '#' ~[\r\n]* ;
BLOCK_COMMENT : '<#' .*? '#>' ;
INVALID : . ;

mode STRING_MODE;
STRING_END : '"' -> popMode ;
STRING_CONTENT : ~["`]+ ;
STRING_ESCAPE : '`' ~[\r\n] | '""' ;
STRING_INVALID : '`' EOF ;

mode HERE_STRING_MODE;
HERE_STRING_END : {getCharPositionInLine() == 0}? '"@' -> popMode ;
HERE_STRING_ESCAPE : '`' ~[\r\n] ;
HERE_STRING_INVALID : {hereStringHeader}? ~[\r\n]+ ;
HERE_STRING_LINE_BREAK : [\r\n]+ {hereStringHeader = false;} -> type(STRING_CONTENT) ;
HERE_STRING_CONTENT : (~[`\r\n"]+ | '"') -> type(STRING_CONTENT) ;
