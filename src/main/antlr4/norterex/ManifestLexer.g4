// Highlighting lexer for JAR manifests (and bnd-style files with comments); token types are numbered as
// ManifestStyler maps them.
lexer grammar ManifestLexer;

@members {
    private boolean value;
}

VALUE : {value}? ~[\r\n]+ ;
COLON : ':' {value = true;} ;
NAME : {getCharPositionInLine() == 0}? [a-zA-Z0-9] [a-zA-Z0-9_\-]* ;
WHITESPACE : [\r\n]+ {value = false;} | {getCharPositionInLine() == 0}? ' ' {value = true;} | [ \t]+ ;
COMMENT : {getCharPositionInLine() == 0}? '#' ~[\r\n]* ;
SLASH_COMMENT : {getCharPositionInLine() == 0}? '//' ~[\r\n]* ;
OTHER : ~[\r\n] -> type(VALUE) ;
