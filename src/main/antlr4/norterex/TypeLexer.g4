// Highlighting lexer for C and C++; token types are numbered as TypeStyleMapper maps them.
lexer grammar TypeLexer;

STRING
    : [LuU]? 'u8'? '"' (~["\\\r\n] | '\\' .)* '"'
    | [LuU]? 'u8'? '\'' (~['\\\r\n] | '\\' .)* '\''
    | [LuU]? 'u8'? 'R"' DELIMITER '(' .*? ')' DELIMITER '"'
    ;
LITERAL
    : 'true' | 'false' | 'nullptr' | 'NULL'
    | ('0' [xX] [0-9a-fA-F']+ | '0' [bB] [01']+ | ([0-9] [0-9']* ('.' [0-9']*)? | '.' [0-9]+) ([eE] [+-]? [0-9]+)?) [uUlLfF]*
    ;
TYPE
    : 'auto' | 'bool' | 'char' | 'char8_t' | 'char16_t' | 'char32_t' | 'double' | 'float' | 'int' | 'long'
    | 'short' | 'signed' | 'unsigned' | 'void' | 'wchar_t' | 'size_t' | 'ptrdiff_t' | 'int8_t' | 'int16_t'
    | 'int32_t' | 'int64_t' | 'uint8_t' | 'uint16_t' | 'uint32_t' | 'uint64_t'
    ;
KEYWORD
    : 'alignas' | 'alignof' | 'break' | 'case' | 'catch' | 'class' | 'concept' | 'const' | 'consteval'
    | 'constexpr' | 'constinit' | 'const_cast' | 'continue' | 'co_await' | 'co_return' | 'co_yield'
    | 'decltype' | 'default' | 'delete' | 'do' | 'dynamic_cast' | 'else' | 'enum' | 'explicit' | 'export'
    | 'extern' | 'for' | 'friend' | 'goto' | 'if' | 'inline' | 'mutable' | 'namespace' | 'new' | 'noexcept'
    | 'operator' | 'private' | 'protected' | 'public' | 'register' | 'reinterpret_cast' | 'requires'
    | 'return' | 'sizeof' | 'static' | 'static_assert' | 'static_cast' | 'struct' | 'switch' | 'template'
    | 'this' | 'thread_local' | 'throw' | 'try' | 'typedef' | 'typeid' | 'typename' | 'union' | 'using'
    | 'virtual' | 'volatile' | 'while' | 'override' | 'final'
    | '#' [ \t]* ('include' | 'define' | 'undef' | 'if' | 'ifdef' | 'ifndef' | 'elif' | 'else' | 'endif'
        | 'pragma' | 'error' | 'warning' | 'line' | 'import')
    ;
IDENTIFIER : [\p{L}_] [\p{L}\p{N}_]* ;
WHITESPACE : [ \t\r\n\f]+ | '\\' '\r'? '\n' ;
LINE_COMMENT : '//' (~[\r\n\\] | '\\' .)* ;
BLOCK_COMMENT : '/*' .*? '*/' ;
PUNCTUATION : . ;

fragment DELIMITER : ~[ ()\\\t\r\n"]* ;
