// Highlighting lexer for POSIX/Bash shell scripts; token types are numbered as ShellStyler maps them.
lexer grammar ShellLexer;

SHEBANG : {getCharIndex() == 0}? '#!' ~[\r\n]* ;
SINGLE_QUOTED : '\'' ~[']* '\''? ;
DOUBLE_QUOTE_START : '"' -> pushMode(DOUBLE_QUOTED_MODE) ;
ANSI_C_START : '$\'' -> pushMode(ANSI_C_MODE) ;
LITERAL : [0-9]+ ('.' [0-9]+)? ;
PUNCTUATION : [;|&<>(){}[\]=!,:+\-*/%^~@.?`\\$] ;
BUILTIN
    : 'alias' | 'bg' | 'bind' | 'builtin' | 'caller' | 'cd' | 'command' | 'compgen' | 'complete' | 'declare'
    | 'dirs' | 'disown' | 'echo' | 'enable' | 'eval' | 'exec' | 'exit' | 'export' | 'false' | 'fc' | 'fg'
    | 'getopts' | 'hash' | 'help' | 'history' | 'jobs' | 'kill' | 'let' | 'local' | 'logout' | 'mapfile'
    | 'popd' | 'printf' | 'pushd' | 'pwd' | 'read' | 'readarray' | 'readonly' | 'return' | 'set' | 'shift'
    | 'shopt' | 'source' | 'test' | 'times' | 'trap' | 'true' | 'type' | 'typeset' | 'ulimit' | 'umask'
    | 'unalias' | 'unset' | 'wait' | 'break' | 'continue'
    ;
KEYWORD
    : 'if' | 'then' | 'else' | 'elif' | 'fi' | 'case' | 'esac' | 'for' | 'while' | 'until' | 'do' | 'done'
    | 'in' | 'function' | 'select' | 'time' | 'coproc'
    ;
IDENTIFIER : [\p{L}\p{N}_]+ | '$' ([\p{L}_] [\p{L}\p{N}_]* | [0-9?@#$!*\-] | '{' ~[}\r\n]* '}') ;
WHITESPACE : [ \t\r\n\f]+ ;
COMMENT : '#' (~[#\r\n] ~[\r\n]*)? ;
DOC_COMMENT : '##' ~[\r\n]* ;
ERROR_CHAR : . ;

mode ANSI_C_MODE;
ANSI_C_END : '\'' -> popMode ;
ANSI_C_CONTENT : ~['\\]+ ;
ANSI_C_ESCAPE
    : '\\' ([abeEfnrtv\\'"?] | [0-7] [0-7]? [0-7]? | 'x' HEX HEX? | 'u' HEX HEX? HEX? HEX? | 'U' HEX+ | 'c' .)
    ;
ANSI_C_INVALID : '\\' . ;

mode DOUBLE_QUOTED_MODE;
DOUBLE_QUOTED_TEXT : '"' {popMode();} | ~["\\]+ | '\\' ;
DOUBLE_QUOTED_ESCAPE : '\\' [$`"\\\r\n] ;
DOUBLE_QUOTED_INVALID : '\\' EOF ;

fragment HEX : [0-9a-fA-F] ;
