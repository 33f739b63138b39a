// Highlighting lexer for Go; token types are numbered as SimpleTypedStyleMapper maps them.
lexer grammar SimpleTypedLexer;

STRING : '"' (~["\\\r\n] | '\\' .)* '"' | '`' ~[`]* '`' | '\'' (~['\\\r\n] | '\\' .)+ '\'' ;
LITERAL
    : 'true' | 'false' | 'nil' | 'iota'
    | ('0' [xX] [0-9a-fA-F_]+ ('.' [0-9a-fA-F_]* [pP] [+-]? [0-9]+)? | '0' [bB] [01_]+ | '0' [oO] [0-7_]+
      | ([0-9] [0-9_]* ('.' [0-9_]*)? | '.' [0-9]+) ([eE] [+-]? [0-9]+)?) 'i'?
    ;
PUNCTUATION : [{}()[\];,.=<>!~?:&|+\-*/^%] ;
SELECTOR : {_input.LA(-1) == '.'}? NAME ; // field, method or package member after a dot
TYPE
    : 'bool' | 'byte' | 'complex64' | 'complex128' | 'error' | 'float32' | 'float64' | 'int' | 'int8' | 'int16'
    | 'int32' | 'int64' | 'rune' | 'string' | 'uint' | 'uint8' | 'uint16' | 'uint32' | 'uint64' | 'uintptr'
    | 'any' | 'comparable'
    ;
KEYWORD
    : 'break' | 'case' | 'chan' | 'const' | 'continue' | 'default' | 'defer' | 'else' | 'fallthrough' | 'for'
    | 'func' | 'go' | 'goto' | 'if' | 'import' | 'interface' | 'map' | 'package' | 'range' | 'return'
    | 'select' | 'struct' | 'switch' | 'type' | 'var'
    ;
IDENTIFIER : NAME ;
WHITESPACE : [ \t\r\n\f]+ ;
LINE_COMMENT : '//' ~[\r\n]* ;
BLOCK_COMMENT : '/*' .*? '*/' ;
OTHER : . -> type(PUNCTUATION) ;

fragment NAME : [\p{L}_] [\p{L}\p{N}_]* ;
