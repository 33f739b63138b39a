// Highlighting lexer for Nim; token types are numbered as ShebangStyleMapper maps them.
lexer grammar ShebangLexer;

SHEBANG : {getCharIndex() == 0}? '#!' ~[\r\n]* ;
STRING
    : [rR]? '"""' .*? '"""' '"'*
    | '"' (~["\\\r\n] | '\\' .)* '"' | [rR] '"' (~["\r\n] | '""')* '"'
    | '\'' (~['\\\r\n] | '\\' ~[\r\n] | '\\x' [0-9a-fA-F] [0-9a-fA-F]) '\''
    ;
LITERAL
    : 'true' | 'false' | 'nil'
    | ('0' [xX] [0-9a-fA-F_]+ | '0' [oO] [0-7_]+ | '0' [bB] [01_]+ | [0-9] [0-9_]* ('.' [0-9] [0-9_]*)? ([eE] [+-]? [0-9_]+)?)
      ('\'' [\p{L}] [\p{L}\p{N}]*)?
    ;
PUNCTUATION : [{}()[\];,.=<>!?:&|+\-*/^%~@$`\\] ;
TYPE
    : 'int' | 'int8' | 'int16' | 'int32' | 'int64' | 'uint' | 'uint8' | 'uint16' | 'uint32' | 'uint64' | 'float'
    | 'float32' | 'float64' | 'bool' | 'char' | 'string' | 'cstring' | 'pointer' | 'seq' | 'array' | 'set'
    | 'openArray' | 'varargs' | 'void' | 'auto' | 'untyped' | 'typed' | 'byte' | 'Natural' | 'Positive'
    ;
KEYWORD
    : 'addr' | 'and' | 'as' | 'asm' | 'bind' | 'block' | 'break' | 'case' | 'cast' | 'concept' | 'const'
    | 'continue' | 'converter' | 'defer' | 'discard' | 'distinct' | 'div' | 'do' | 'elif' | 'else' | 'end'
    | 'enum' | 'except' | 'export' | 'finally' | 'for' | 'from' | 'func' | 'if' | 'import' | 'in' | 'include'
    | 'interface' | 'is' | 'isnot' | 'iterator' | 'let' | 'macro' | 'method' | 'mixin' | 'mod' | 'not'
    | 'notin' | 'object' | 'of' | 'or' | 'out' | 'proc' | 'ptr' | 'raise' | 'ref' | 'return' | 'shl' | 'shr'
    | 'static' | 'template' | 'try' | 'tuple' | 'type' | 'using' | 'var' | 'when' | 'while' | 'xor' | 'yield'
    | 'result'
    ;
IDENTIFIER : [\p{L}_] [\p{L}\p{N}_]* ;
WHITESPACE : [ \t\r\n\f]+ ;
COMMENT : '#' (~[[#\r\n] ~[\r\n]*)? ;
BLOCK_COMMENT : '#[' (BLOCK_COMMENT | .)*? ']#' | '##[' .*? ']##' | '##' ~[\r\n[]? ~[\r\n]* ;
OTHER : . -> type(PUNCTUATION) ;
