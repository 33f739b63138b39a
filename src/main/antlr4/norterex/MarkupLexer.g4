// Highlighting lexer for PHP: HTML with embedded <?php ... ?> code; token types are numbered as
// MarkupStyleMapper maps them.
lexer grammar MarkupLexer;

@members {
    // whether the heredoc matched so far ends with a line holding just its identifier
    private boolean heredocEnds() {
        String text = getText();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<<<[ \\t]*[\"']?(\\w+)").matcher(text);
        return m.lookingAt() && text.endsWith(m.group(1)) && text.substring(0, text.length() - m.group(1).length()).matches("(?s).*\\n[ \\t]*");
    }
}

TAG_OPEN : '<' '/'? [a-zA-Z] [a-zA-Z0-9:\-]* -> pushMode(TAG_MODE) ;
COMMENT : '<!--' .*? '-->' ;
CODE_OPEN : '<?' ('php' | '=')? -> pushMode(CODE_MODE) ;
TEXT_PUNCTUATION : [.,;:!?()"'\-]+ ;
TEXT : ~[<>&\r\n.,;:!?()"'\-]+ ;
LINE_BREAK : [\r\n]+ ;
CHARACTER_REFERENCE : '&' ([a-zA-Z] [a-zA-Z0-9]* | '#' [0-9]+ | '#' [xX] [0-9a-fA-F]+) ';' ;
STRAY_CHARACTER : [<>&] ;
DOCTYPE : '<!' [a-zA-Z] ~[>]* '>' -> type(TAG_OPEN) ;

mode TAG_MODE;
TAG_CLOSE : '/'? '>' -> popMode ;
TAG_WHITESPACE : [ \t\f]+ ;
SLASH : '/' ;
TAG_CODE_OPEN : '<?' ('php' | '=')? -> pushMode(CODE_MODE) ;
ATTRIBUTE_NAME : {_input.LA(-1) != '='}? ~[ \t\f\r\n"'<>/=:@#[\]()*]+ ;
EQUALS : '=' ;
TAG_LINE_BREAK : [\r\n]+ ;
ATTRIBUTE_PREFIX : [:@#[\]()*] ;
QUOTED_VALUE : '"' ~["]* '"' | '\'' ~[']* '\'' ;
UNQUOTED_VALUE : {_input.LA(-1) == '='}? ~[ \t\f\r\n"'<>=`]+ ;
TAG_INVALID : . ;

mode CODE_MODE;
CODE_CLOSE : '?>' -> popMode ;
OPERATOR : [{}()[\];,.=<>!?:&|+\-*/^%~@\\] ;
VARIABLE : '$'+ [\p{L}_] [\p{L}\p{N}_]* | '$' ;
LINE_COMMENT : ('//' | '#') (~[\r\n?] | '?' ~[>\r\n])* ;
BLOCK_COMMENT : '/*' .*? '*/' ;
STRING
    : '"' (~["\\] | '\\' .)* '"' | '\'' (~['\\] | '\\' .)* '\'' | '`' ~[`]* '`'
    | '<<<' [ \t]* ('"' | '\'')? [\p{L}_] [\p{L}\p{N}_]* ('"' | '\'')? .*? '\n' [ \t]* [\p{L}_] [\p{L}\p{N}_]* {heredocEnds()}?
    ;
LITERAL options { caseInsensitive = true; }
    : 'true' | 'false' | 'null'
    | '0x' [0-9a-f_]+ | '0b' [01_]+ | ([0-9] [0-9_]* ('.' [0-9_]*)? | '.' [0-9]+) ('e' [+-]? [0-9]+)?
    ;
KEYWORD options { caseInsensitive = true; }
    : 'abstract' | 'and' | 'array' | 'as' | 'break' | 'callable' | 'case' | 'catch' | 'class' | 'clone'
    | 'const' | 'continue' | 'declare' | 'default' | 'do' | 'echo' | 'else' | 'elseif' | 'empty' | 'enddeclare'
    | 'endfor' | 'endforeach' | 'endif' | 'endswitch' | 'endwhile' | 'enum' | 'extends' | 'final' | 'finally'
    | 'fn' | 'for' | 'foreach' | 'function' | 'global' | 'goto' | 'if' | 'implements' | 'include'
    | 'include_once' | 'instanceof' | 'insteadof' | 'interface' | 'isset' | 'list' | 'match' | 'namespace'
    | 'new' | 'or' | 'print' | 'private' | 'protected' | 'public' | 'readonly' | 'require' | 'require_once'
    | 'return' | 'static' | 'switch' | 'throw' | 'trait' | 'try' | 'unset' | 'use' | 'var' | 'while' | 'xor'
    | 'yield' | 'self' | 'parent'
    ;
IDENTIFIER : [\p{L}_] [\p{L}\p{N}_]* ;
CODE_WHITESPACE : [ \t\f\r\n]+ ;
CODE_OTHER : . -> type(OPERATOR) ;
