// Highlighting lexer for INI-style files such as git config; token types are numbered as IniStyler maps
// them.
lexer grammar IniLexer;

@members {
    private boolean value;
}

STRING : '"' (~["\\\r\n] | '\\' .)* '"'? | {value}? (~[0-9 \t\r\n"#;\\] | '\\' .) (~[ \t\r\n"#;\\] | '\\' .)* ;
LITERAL : [0-9]+ [kKmMgG]? ;
PUNCTUATION : '=' {value = true;} | [[\].:\\] ;
SECTION_NAME : {_input.LA(-1) == '['}? [\p{L}\p{N}_.\-]+ ;
KEY : [\p{L}\p{N}_.\-]+ ;
WHITESPACE : [ \t\f]+ | [\r\n]+ {value = false;} ;
COMMENT : [#;] ~[\r\n]* ;
OTHER : . -> type(PUNCTUATION) ;
