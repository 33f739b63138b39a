// Highlighting lexer for Zig; token types are numbered as TypedSimpleStyleMapper maps them.
lexer grammar TypedSimpleLexer;

STRING
    : '"' (~["\\\r\n] | '\\' .)* '"'
    | '\'' (~['\\\r\n] | '\\' ~[\r\n] | '\\u{' [0-9a-fA-F]+ '}')+ '\''
    | '\\\\' ~[\r\n]*
    ;
LITERAL
    : 'true' | 'false' | 'null' | 'undefined'
    | '0x' [0-9a-fA-F_]+ ('.' [0-9a-fA-F_]+)? ([pP] [+-]? [0-9_]+)? | '0o' [0-7_]+ | '0b' [01_]+
    | [0-9] [0-9_]* ('.' [0-9] [0-9_]*)? ([eE] [+-]? [0-9_]+)?
    ;
PUNCTUATION : [{}()[\];,.=<>!?:&|+\-*/^%~] ;
TYPE
    : [iu] [0-9]+ | 'isize' | 'usize' | 'c_char' | 'c_short' | 'c_int' | 'c_long' | 'c_longlong' | 'c_uint'
    | 'c_ulong' | 'f16' | 'f32' | 'f64' | 'f80' | 'f128' | 'bool' | 'void' | 'noreturn' | 'type' | 'anyerror'
    | 'anyopaque' | 'anytype' | 'comptime_int' | 'comptime_float'
    ;
KEYWORD
    : 'addrspace' | 'align' | 'allowzero' | 'and' | 'anyframe' | 'asm' | 'async' | 'await' | 'break'
    | 'callconv' | 'catch' | 'comptime' | 'const' | 'continue' | 'defer' | 'else' | 'enum' | 'errdefer'
    | 'error' | 'export' | 'extern' | 'fn' | 'for' | 'if' | 'inline' | 'linksection' | 'noalias'
    | 'noinline' | 'nosuspend' | 'opaque' | 'or' | 'orelse' | 'packed' | 'pub' | 'resume' | 'return'
    | 'struct' | 'suspend' | 'switch' | 'test' | 'threadlocal' | 'try' | 'union' | 'unreachable'
    | 'usingnamespace' | 'var' | 'volatile' | 'while'
    ;
IDENTIFIER : '@'? [\p{L}_] [\p{L}\p{N}_]* | '@"' (~["\\\r\n] | '\\' .)* '"' ;
WHITESPACE : [ \t\r\n\f]+ ;
COMMENT : '//' (~[/!\r\n] ~[\r\n]*)? | '////' ~[\r\n]* ;
DOC_COMMENT : '///' ~[\r\n]* | '//!' ~[\r\n]* ;
OTHER : . -> type(PUNCTUATION) ;
