// Highlighting lexer for Pascal and Delphi; token types are numbered as CodeCommentStyleMapper maps them.
lexer grammar CodeCommentLexer;

options { caseInsensitive = true; }

COMPILER_DIRECTIVE : '{$' ~[}]* '}' | '(*$' .*? '*)' ;
STRING : ('\'' (~['\r\n] | '\'\'')* '\'' | '#' ('$' [0-9a-f]+ | [0-9]+))+ ;
LITERAL : [0-9]+ ('.' [0-9]+)? ('e' [+-]? [0-9]+)? | '$' [0-9a-f]+ | '%' [01]+ | '&' [0-7]+ | 'true' | 'false' | 'nil' ;
KEYWORD
    : 'and' | 'array' | 'as' | 'asm' | 'begin' | 'case' | 'class' | 'const' | 'constructor' | 'destructor'
    | 'dispinterface' | 'div' | 'do' | 'downto' | 'else' | 'end' | 'except' | 'exports' | 'file'
    | 'finalization' | 'finally' | 'for' | 'function' | 'goto' | 'if' | 'implementation' | 'in' | 'inherited'
    | 'initialization' | 'inline' | 'interface' | 'is' | 'label' | 'library' | 'mod' | 'not' | 'object' | 'of'
    | 'or' | 'out' | 'packed' | 'procedure' | 'program' | 'property' | 'raise' | 'record' | 'repeat'
    | 'resourcestring' | 'set' | 'shl' | 'shr' | 'string' | 'then' | 'threadvar' | 'to' | 'try' | 'type'
    | 'unit' | 'until' | 'uses' | 'var' | 'while' | 'with' | 'xor' | 'private' | 'protected' | 'public'
    | 'published' | 'override' | 'virtual' | 'abstract' | 'overload' | 'forward' | 'self' | 'result'
    ;
IDENTIFIER : '&'? [\p{L}_] [\p{L}\p{N}_]* ;
WHITESPACE : [ \t\r\n\f]+ ;
BLOCK_COMMENT : '{' ~[}]* '}' | '(*' .*? '*)' ;
LINE_COMMENT : '//' ~[\r\n]* ;
PUNCTUATION : . ;
