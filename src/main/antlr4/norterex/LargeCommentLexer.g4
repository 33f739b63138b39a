// Highlighting lexer for JavaScript and TypeScript; token types are numbered as LargeCommentStyleMapper maps
// them, which is why some modes are opened more than once.
lexer grammar LargeCommentLexer;

@members {
    private int depth;
    private final java.util.ArrayDeque<Integer> embeds = new java.util.ArrayDeque<>();
    private int lastType = -1;
    private String lastText = "";
    private boolean afterRegex;

    private void openEmbed() {
        embeds.push(depth);
        depth = 0;
        pushMode(DEFAULT_MODE);
    }

    private void closeBrace() {
        if (depth > 0 || embeds.isEmpty()) {
            depth = Math.max(0, depth - 1);
            return;
        }
        depth = embeds.pop();
        popMode();
        setType(TEMPLATE_SUBSTITUTION_END);
    }

    // a '/' starts a regular expression unless it follows an operand
    private boolean regexAllowed() {
        if (lastType == PUNCTUATION) {
            return !lastText.equals(")") && !lastText.equals("]") && !lastText.equals("}");
        }
        if (lastType == KEYWORD) {
            return !lastText.equals("this") && !lastText.equals("super");
        }
        return lastType == -1;
    }

    @Override
    public Token emit() {
        Token token = super.emit();
        int type = token.getType();
        afterRegex = type == REGEX_END;
        if (_mode == DEFAULT_MODE && type != WHITESPACE && type != BLOCK_COMMENT_END && type != LINE_COMMENT_END
                && type != TRIPLE_SLASH_DIRECTIVE && type != BLOCK_COMMENT_START && type != LINE_COMMENT_START) {
            lastType = type;
            lastText = token.getText();
        }
        return token;
    }
}

SHEBANG : {getCharIndex() == 0}? '#!' ~[\r\n]* ;
DOUBLE_QUOTED_START : '"' -> pushMode(DOUBLE_QUOTED_MODE) ;
SINGLE_QUOTED_START : '\'' -> pushMode(SINGLE_QUOTED_MODE) ;
TEMPLATE_START : '`' -> pushMode(TEMPLATE_MODE) ;
REGEX_START : {regexAllowed()}? '/' -> pushMode(REGEX_MODE) ;
EMPTY_STRING : '""' | '\'\'' ;
LITERAL
    : 'true' | 'false' | 'null' | 'undefined' | 'NaN' | 'Infinity'
    | ('0' [xX] [0-9a-fA-F_]+ | '0' [oO] [0-7_]+ | '0' [bB] [01_]+ | ([0-9] [0-9_]* ('.' [0-9_]*)? | '.' [0-9]+) ([eE] [+-]? [0-9]+)?) 'n'?
    ;
PUNCTUATION : '{' {depth++;} | '}' {closeBrace();} | [()[\];,.=<>!?:&|+\-*/^%~@#] ;
TYPE
    : 'string' | 'number' | 'boolean' | 'any' | 'unknown' | 'never' | 'object' | 'symbol' | 'bigint' | 'void'
    ;
KEYWORD
    : 'abstract' | 'as' | 'async' | 'await' | 'break' | 'case' | 'catch' | 'class' | 'const' | 'constructor'
    | 'continue' | 'debugger' | 'declare' | 'default' | 'delete' | 'do' | 'else' | 'enum' | 'export'
    | 'extends' | 'finally' | 'for' | 'from' | 'function' | 'get' | 'if' | 'implements' | 'import' | 'in'
    | 'instanceof' | 'interface' | 'keyof' | 'let' | 'namespace' | 'new' | 'of' | 'private' | 'protected'
    | 'public' | 'readonly' | 'return' | 'satisfies' | 'set' | 'static' | 'super' | 'switch' | 'this'
    | 'throw' | 'try' | 'type' | 'typeof' | 'var' | 'while' | 'with' | 'yield'
    ;
DIRECTIVE : '"use strict"' | '\'use strict\'' ;
IDENTIFIER : {!afterRegex}? [\p{L}_$] [\p{L}\p{N}_$]* | '#' [\p{L}_$] [\p{L}\p{N}_$]* ;
WHITESPACE : [ \t\r\n\f\u00A0\uFEFF]+ ;
LINE_COMMENT_START : '//' -> pushMode(LINE_COMMENT_MODE) ;
BLOCK_COMMENT_START : '/*' -> pushMode(BLOCK_COMMENT_MODE) ;
INVALID : [0-9] [0-9_]* [\p{L}_$] [\p{L}\p{N}_$]* ;

mode BLOCK_COMMENT_MODE;
BLOCK_COMMENT_END : '*/' -> popMode ;
COMMENT_CONTENT : ~[*]+ | '*' ;

mode LINE_COMMENT_MODE;
LINE_COMMENT_END : [\r\n] -> popMode ;
LINE_COMMENT_CONTENT : ~[\r\n]+ -> type(COMMENT_CONTENT) ;

mode TEMPLATE_MODE;
TEMPLATE_END : '`' -> popMode ;
TEMPLATE_CONTENT : ~[`\\$]+ | '$' ;
TEMPLATE_SUBSTITUTION_START : '${' {openEmbed();} ;
TEMPLATE_ESCAPE : ESCAPE_SEQUENCE ;
TEMPLATE_INVALID : '\\' . ;

mode REGEX_MODE;
REGEX_END : '/' -> popMode ;
REGEX_CONTENT : ~[/\\[\r\n]+ ;
REGEX_ESCAPE : '\\' ~[\r\n] -> type(TEMPLATE_ESCAPE) ;
REGEX_UNTERMINATED : [\r\n] {popMode();} -> type(INVALID) ;

mode DOUBLE_QUOTED_MODE;
DOUBLE_QUOTED_END : '"' -> popMode ;
DOUBLE_QUOTED_CONTENT : ~["\\\r\n]+ ;
DOUBLE_QUOTED_UNTERMINATED : [\r\n] {popMode();} ;
DOUBLE_QUOTED_ESCAPE : ESCAPE_SEQUENCE ;
DOUBLE_QUOTED_INVALID : '\\' . ;

mode DEFAULT_MODE;
REGEX_FLAGS : {afterRegex}? [dgimsuvy]+ ;

mode REGEX_MODE;
REGEX_CHARACTER_CLASS : '[' (~[\]\\\r\n] | '\\' ~[\r\n])* ']' ;

mode TEMPLATE_MODE;
TEMPLATE_SUBSTITUTION_END : '}' ; // given to the brace that closes a ${...} substitution

mode SINGLE_QUOTED_MODE;
SINGLE_QUOTED_END : '\'' -> popMode ;
SINGLE_QUOTED_CONTENT : ~['\\\r\n]+ ;
SINGLE_QUOTED_ESCAPE : ESCAPE_SEQUENCE ;
SINGLE_QUOTED_INVALID : '\\' . | [\r\n] {popMode();} ;

mode DEFAULT_MODE;
TRIPLE_SLASH_DIRECTIVE : '///' [ \t]* '<' ~[\r\n]* ;
OTHER : . -> type(INVALID) ;

fragment HEX : [0-9a-fA-F] ;
fragment ESCAPE_SEQUENCE
    : '\\' (['"\\bfnrtv0`$] | 'x' HEX HEX | 'u' HEX HEX HEX HEX | 'u{' HEX+ '}' | '\r'? '\n' | ~[xu0-9\r\n])
    ;
