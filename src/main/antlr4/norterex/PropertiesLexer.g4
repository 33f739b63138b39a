// Highlighting lexer for Java properties files; token types are numbered as PropertiesStyler maps them.
lexer grammar PropertiesLexer;

@members {
    private boolean key;
    private boolean separator;
    private boolean value;
    private boolean valueText;
}

// a separator after the blank that ends the key is still a separator
STRING
    : ({value && (separator || valueText)}? (~[0-9$ \t\r\n\\] | ESCAPE) | {value}? (~[0-9$=: \t\r\n\\] | ESCAPE))
      (~[$ \t\r\n\\] | ESCAPE)* {valueText = true;}
    ;
LITERAL : {value}? [0-9]+ ('.' [0-9]+)? {valueText = true;} ;
PUNCTUATION : {!separator && !valueText}? [=:] {separator = value = true;} ;
PLACEHOLDER : '${' ~[}\r\n]* '}' ;
KEY : {!value}? (~[=: \t\r\n\\#!] | ESCAPE) (~[=: \t\r\n\\] | ESCAPE)* {key = true;} ;
WHITESPACE : [ \t\f]+ {if (key) value = true;} | [\r\n]+ {key = separator = value = valueText = false;} ;
COMMENT : {!key}? [#!] ~[\r\n]* ;
OTHER : . -> type(STRING) ;

fragment ESCAPE : '\\' ('u' [0-9a-fA-F] [0-9a-fA-F] [0-9a-fA-F] [0-9a-fA-F] | '\r'? '\n' [ \t\f]* | .) ;
