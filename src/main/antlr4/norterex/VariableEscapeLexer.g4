// Highlighting lexer for Tcl; token types are numbered as VariableEscapeStyleMapper maps them.
lexer grammar VariableEscapeLexer;

@members {
    // whether a command may start here: only blanks since the start, a line break, ';', '{' or '['
    private boolean atCommandStart() {
        for (int i = -1; ; i--) {
            int c = _input.LA(i);
            if (c == IntStream.EOF || c == '\n' || c == '\r' || c == ';' || c == '{' || c == '[') {
                return true;
            }
            if (c != ' ' && c != '\t') {
                return false;
            }
        }
    }
}

SHEBANG : {getCharIndex() == 0}? '#!' ~[\r\n]* ;
COMMENT_START : {atCommandStart()}? '#' -> pushMode(COMMENT_MODE) ;
WHITESPACE : [ \t\r\n\f]+ ;
STRING_START : '"' -> pushMode(STRING_MODE) ;
LITERAL : '-'? ('0x' [0-9a-fA-F]+ | [0-9]+ ('.' [0-9]+)? ([eE] [+-]? [0-9]+)?) ;
KEYWORD
    : 'proc' | 'set' | 'if' | 'else' | 'elseif' | 'then' | 'for' | 'foreach' | 'while' | 'return' | 'break'
    | 'continue' | 'switch' | 'expr' | 'puts' | 'global' | 'upvar' | 'uplevel' | 'namespace' | 'package'
    | 'source' | 'catch' | 'try' | 'error' | 'eval' | 'incr' | 'append' | 'lappend' | 'list' | 'lindex'
    | 'llength' | 'string' | 'array' | 'dict' | 'variable' | 'unset' | 'format' | 'regexp' | 'regsub'
    | 'open' | 'close' | 'gets' | 'read' | 'file' | 'glob' | 'split' | 'join' | 'info' | 'rename' | 'exit'
    | 'after' | 'lsort' | 'lsearch' | 'lrange' | 'lreplace' | 'concat' | 'subst' | 'apply' | 'tailcall'
    ;
IDENTIFIER : ~[ \t\r\n\f"$\\[\]{};#0-9] ~[ \t\r\n\f"$\\[\]{};]* ;
VARIABLE : '$' ('::'? [\p{L}\p{N}_]+ ('::' [\p{L}\p{N}_]+)* ('(' ~[)\r\n]* ')')? | '{' ~[}]* '}') ;
DANGLING_BACKSLASH : '\\' EOF ;
ESCAPE : '\\' ([abfnrtv\\"$[\]{};# ] | [0-7] [0-7]? [0-7]? | 'x' [0-9a-fA-F]+ | 'u' [0-9a-fA-F]+ | [\r\n] [ \t]* | .) ;
PUNCTUATION : [[\]{};$#] ;

mode COMMENT_MODE;
COMMENT_END : '\r'? '\n' -> popMode ;
COMMENT_CONTENT : (~[\\\r\n]+ | '\\' '\r'? '\n' | '\\') ;

mode STRING_MODE;
STRING_END : '"' -> popMode ;
STRING_CONTENT : ~["\\$]+ | '$' ;
STRING_ESCAPE : '\\' ([abfnrtv\\"$[\]{};# ] | [0-7] [0-7]? [0-7]? | 'x' [0-9a-fA-F]+ | 'u' [0-9a-fA-F]+ | [\r\n] [ \t]* | .) ;
STRING_DANGLING_BACKSLASH : '\\' EOF ;
STRING_VARIABLE : '$' ('::'? [\p{L}\p{N}_]+ ('::' [\p{L}\p{N}_]+)* ('(' ~[)\r\n]* ')')? | '{' ~[}]* '}') -> type(VARIABLE) ;
