// Highlighting lexer for Rust; token types are numbered as TypedCodeStyleMapper maps them.
lexer grammar TypedCodeLexer;

STRING
    : 'b'? '"' (~["\\] | '\\' .)* '"'
    | 'b'? 'r' RAW_STRING
    | 'b'? '\'' (~['\\\r\n] | '\\' (~[u\r\n] | 'u{' [0-9a-fA-F]+ '}' | 'x' [0-9a-fA-F] [0-9a-fA-F])) '\''
    ;
LITERAL
    : 'true' | 'false'
    | ('0x' [0-9a-fA-F_]+ | '0o' [0-7_]+ | '0b' [01_]+ | [0-9] [0-9_]* ('.' [0-9] [0-9_]*)? ([eE] [+-]? [0-9_]+)?)
      ([iu] ('8' | '16' | '32' | '64' | '128' | 'size') | 'f32' | 'f64')?
    ;
PUNCTUATION : [{}()[\];,.=<>!?:&|+\-*/^%@#$~] | '\'' [\p{L}_] [\p{L}\p{N}_]* ; // lifetimes and labels included
TYPE
    : 'bool' | 'char' | 'str' | 'i8' | 'i16' | 'i32' | 'i64' | 'i128' | 'isize' | 'u8' | 'u16' | 'u32' | 'u64'
    | 'u128' | 'usize' | 'f32' | 'f64' | 'String' | 'Vec' | 'Option' | 'Result' | 'Box' | 'Self'
    ;
KEYWORD
    : 'as' | 'async' | 'await' | 'break' | 'const' | 'continue' | 'crate' | 'dyn' | 'else' | 'enum' | 'extern'
    | 'fn' | 'for' | 'if' | 'impl' | 'in' | 'let' | 'loop' | 'match' | 'mod' | 'move' | 'mut' | 'pub' | 'ref'
    | 'return' | 'self' | 'static' | 'struct' | 'super' | 'trait' | 'type' | 'union' | 'unsafe' | 'use'
    | 'where' | 'while' | 'Some' | 'None' | 'Ok' | 'Err'
    ;
IDENTIFIER : 'r#'? [\p{L}_] [\p{L}\p{N}_]* '!'? ;
WHITESPACE : [ \t\r\n\f]+ ;
LINE_COMMENT : '//' ~[\r\n]* ;
BLOCK_COMMENT : '/*' (BLOCK_COMMENT | ~[*] | '*'+ ~[*/])*? '*'* '*/' ;
OTHER : . -> type(PUNCTUATION) ;

fragment RAW_STRING : '#' RAW_STRING '#' | '"' .*? '"' ;
