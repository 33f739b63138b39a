// Highlighting lexer for Perl; token types are numbered as LargeCodeStyleMapper maps them, which is why the
// modes are opened more than once. Quote-like operators (q qq qw qx m qr s tr y) take any delimiter.
lexer grammar LargeCodeLexer;

@members {
    private int lastType = -1;
    private String lastText = "";
    private int open;
    private int close;
    private int nesting;
    private boolean secondPart;
    private boolean awaitOpen;
    private String pendingHeredoc;
    private boolean pendingInterpolates;
    private String heredoc;

    // the delimiters of a quote-like operator whose text ends with its opening delimiter
    private void startQuote(int mode, boolean twoParts) {
        setDelimiter(getText().charAt(getText().length() - 1));
        secondPart = twoParts;
        pushMode(mode);
    }

    private void setDelimiter(int c) {
        open = c;
        close = c == '(' ? ')' : c == '[' ? ']' : c == '{' ? '}' : c == '<' ? '>' : c;
        nesting = 0;
    }

    private boolean plain(int c) {
        return c != open && c != close && c != IntStream.EOF;
    }

    private boolean atClose() {
        return _input.LA(1) == close && nesting == 0;
    }

    private boolean atNested() {
        return open != close && (_input.LA(1) == open || _input.LA(1) == close && nesting > 0);
    }

    private void nest() {
        nesting += getText().charAt(0) == open ? 1 : -1;
    }

    // ends a delimited part: a substitution or transliteration goes on with its second part
    private void endPart(int replacementMode) {
        if (!secondPart) {
            popMode();
            return;
        }
        secondPart = false;
        awaitOpen = open != close;
        mode(replacementMode);
    }

    private boolean operandExpected() {
        return lastType == -1 || lastType == OPERATOR || lastType == SEPARATOR || lastType == FAT_COMMA
            || lastType == KEYWORD || lastType == RANGE_OPERATOR || lastType == ARROW
            || lastType == BRACKET && !lastText.equals(")") && !lastText.equals("]") && !lastText.equals("}");
    }

    private boolean nameAllowed() {
        return lastType == ARROW || lastType == KEYWORD && (lastText.equals("sub") || lastText.equals("package"));
    }

    // whether the bareword just matched is a hash key: followed by '=>' or alone in braces
    private boolean hashKey() {
        int before = _input.LA(-getText().length() - 1);
        int i = 1;
        while (_input.LA(i) == ' ' || _input.LA(i) == '\t') {
            i++;
        }
        return _input.LA(i) == '=' && _input.LA(i + 1) == '>' || before == '{' && _input.LA(1) == '}';
    }

    private void startHeredoc() {
        String text = getText().substring(2).replace("~", "").trim();
        pendingInterpolates = !text.startsWith("'");
        pendingHeredoc = text.replaceAll("[\"']", "");
    }

    private void lineBreak() {
        if (pendingHeredoc != null) {
            heredoc = pendingHeredoc;
            pendingHeredoc = null;
            pushMode(pendingInterpolates ? HEREDOC_MODE : HEREDOC_LITERAL_MODE);
        }
    }

    // whether the line ahead (blanks aside) is the heredoc's terminator
    private boolean heredocEndAhead() {
        int i = 1;
        while (_input.LA(i) == ' ' || _input.LA(i) == '\t') {
            i++;
        }
        for (int k = 0; k < heredoc.length(); k++, i++) {
            if (_input.LA(i) != heredoc.charAt(k)) {
                return false;
            }
        }
        int c = _input.LA(i);
        return c == '\n' || c == '\r' || c == IntStream.EOF;
    }

    @Override
    public Token emit() {
        Token token = super.emit();
        int type = token.getType();
        if (_mode == DEFAULT_MODE && type != SPACES && type != LINE_BREAK && type != COMMENT && type != POD) {
            lastType = type;
            lastText = token.getText();
        }
        return token;
    }
}

SHEBANG : {getCharIndex() == 0}? '#!' ~[\r\n]* ;
COMMENT : '#' ~[\r\n]* ;
POD : {getCharPositionInLine() == 0}? '=' [a-zA-Z] .*? ('\n=cut' ~[\r\n]* | EOF) ;
KEYWORD
    : 'my' | 'our' | 'local' | 'state' | 'sub' | 'package' | 'use' | 'no' | 'require' | 'if' | 'elsif' | 'else'
    | 'unless' | 'while' | 'until' | 'for' | 'foreach' | 'do' | 'last' | 'next' | 'redo' | 'return' | 'and'
    | 'or' | 'not' | 'xor' | 'eq' | 'ne' | 'lt' | 'gt' | 'le' | 'ge' | 'cmp' | 'print' | 'printf' | 'say'
    | 'die' | 'warn' | 'eval' | 'defined' | 'undef' | 'ref' | 'scalar' | 'wantarray' | 'bless' | 'BEGIN'
    | 'END' | 'exists' | 'delete' | 'shift' | 'push' | 'pop' | 'unshift' | 'keys' | 'values' | 'each'
    | 'open' | 'close' | 'chomp' | 'split' | 'join' | 'map' | 'grep' | 'sort' | 'goto'
    ;

mode DOUBLE_QUOTED_MODE;
ESCAPE : ESCAPE_SEQUENCE ;
DANGLING_BACKSLASH : '\\' EOF ;
INTERPOLATED_SCALAR : '$' (NAME | '{' ~[}]* '}') ;
INTERPOLATED_ARRAY : '@' (NAME | '{' ~[}]* '}') ;
DOUBLE_QUOTED_END : '"' -> popMode ;
DOUBLE_QUOTED_CONTENT : ~["\\$@]+ | [$@] ;

mode DEFAULT_MODE;
SINGLE_QUOTED : '\'' (~['\\] | '\\' .)* '\'' ;
DOUBLE_QUOTE_START : '"' -> pushMode(DOUBLE_QUOTED_MODE) ;
CONTROL_CHARACTER : [\u0000-\u0008\u000E-\u001F\u007F] ;
OPERATOR
    : {!(operandExpected() && _input.LA(1) == '/')}?
      ('==' | '!=' | '<=>' | '<=' | '>=' | '=~' | '!~' | '&&' | '||' | '//' | '**' | '++' | '--' | '<<' | '>>'
      | [+\-*/.%x&|^] '=' | '||=' | '&&=' | '//=' | '**=' | [=!<>~+\-*/%&|^?:.\\])
    ;
BAD_NUMBER : [0-9] [0-9_]* [a-zA-Z_] [a-zA-Z0-9_]* {!getText().matches("0[xXbB][0-9a-fA-F_]+")}? ;
NUMBER : ([0-9] [0-9_]* ('.' [0-9_]+)? | '.' [0-9]+) ([eE] [+-]? [0-9]+)? ;
BAREWORD : NAME {!hashKey() && !nameAllowed() && !getText().matches("__[A-Z]+__")}? ;
SPACES : [ \t\f]+ ;
LINE_BREAK : ('\r'? '\n' | '\r') {lineBreak();} ;
FAT_COMMA : '=>' ;
SCALAR : '$' ('::'? NAME | '{' [a-zA-Z_^] [a-zA-Z0-9_]* '}') ;
ARRAY : '@' ('::'? NAME | '$' NAME) ;
HASH : {operandExpected()}? '%' ('::'? NAME | '$' NAME) ;
BACKTICK_START : '`' -> pushMode(BACKTICK_MODE) ;
ARROW : '->' ;
PACKAGE_NAME : NAME ('::' [a-zA-Z_] [a-zA-Z0-9_]*)+ ;
RADIX_NUMBER : '0' [xX] [0-9a-fA-F_]+ | '0' [bB] [01_]+ | '0' [0-7_]+ ;
BRACKET : [(){}[\]] ;
SPECIAL_VARIABLE : '$#' ('{' | '$'? NAME) | '$' ([0-9]+ | [&`'+!@/\\,;.<>()[\]$0_] | '^' [A-Z]) | '@' [_] ;

mode BACKTICK_MODE;
BACKTICK_ESCAPE : ESCAPE_SEQUENCE ;
BACKTICK_END : '`' -> popMode ;
BACKTICK_CONTENT : ~[`\\$@]+ | [$@\\] ;
BACKTICK_SCALAR : '$' (NAME | '{' ~[}]* '}') ;
BACKTICK_ARRAY : '@' (NAME | '{' ~[}]* '}') ;

mode DEFAULT_MODE;
QUOTE
    : 'q' [ \t]* ('{' BRACES '}' | '(' PARENTHESES ')' | '[' BRACKETS ']' | '<' ANGLES '>'
    | '/' ~[/]* '/' | '!' ~[!]* '!' | '|' ~[|]* '|' | '#' ~[#]* '#' | '~' ~[~]* '~' | '^' ~[^]* '^')
    ;
WORD_LIST_START : 'qw' [ \t]* DELIMITER {startQuote(WORD_LIST_MODE, false);} ;
INTERPOLATING_QUOTE_START : ('qq' | 'qx') [ \t]* DELIMITER {startQuote(INTERPOLATING_QUOTE_MODE, false);} ;

mode INTERPOLATING_QUOTE_MODE;
INTERPOLATING_QUOTE_DANGLING_BACKSLASH : '\\' EOF ;
INTERPOLATING_QUOTE_END : {atClose()}? . -> popMode ;
INTERPOLATING_QUOTE_CONTENT : ({plain(_input.LA(1))}? ~[\\$@])+ | '\\' . | [$@] ;
NESTED_DELIMITER : {atNested()}? . {nest();} ;
INTERPOLATING_QUOTE_VARIABLE : [$@] (NAME | '{' ~[}]* '}') ;

mode DEFAULT_MODE;
SEPARATOR : [;,] ;
MATCH_START : ('m' | 'qr') [ \t]* DELIMITER {startQuote(REGEX_MODE, false);} | {operandExpected()}? '/' {startQuote(REGEX_MODE, false);} ;
SUBSTITUTION_START : 's' [ \t]* DELIMITER {startQuote(REGEX_MODE, true);} ;
TRANSLITERATION_START : ('tr' | 'y') [ \t]* DELIMITER {startQuote(TRANSLITERATION_MODE, true);} ;
CODE_VARIABLE : {operandExpected()}? [&*] '::'? NAME ;

mode REGEX_MODE;
REGEX_END : {atClose()}? . {endPart(REPLACEMENT_MODE);} [a-zA-Z]* ;
REGEX_CONTENT : ({plain(_input.LA(1))}? ~[\\$@()|*+?{}^.[ \t\r\n])+ | [$@{}] ;
REGEX_GROUP : {plain(_input.LA(1))}? '(' ('?' [:=!>|] | '?<' [=!]? | '?<' NAME '>' | '?P<' NAME '>')? | {plain(_input.LA(1))}? ')' ;
REGEX_OPERATOR : {plain(_input.LA(1))}? [*+?] ;
REGEX_QUANTIFIER : '{' [0-9]+ (',' [0-9]*)? '}' ;

mode DEFAULT_MODE;
METHOD_NAME : {nameAllowed()}? NAME ;
HEREDOC_START : '<<' '~'? ('"' NAME '"' | '\'' NAME '\'' | NAME) {startHeredoc();} ;

mode WORD_LIST_MODE;
WORD_LIST_WHITESPACE : [ \t\r\n]+ ;

mode TRANSLITERATION_MODE;
TRANSLITERATION_RANGE : {plain(_input.LA(1))}? '-' ;

mode REPLACEMENT_MODE;
REPLACEMENT_VARIABLE : [$@] (NAME | [0-9]+ | '{' ~[}]* '}') ;
REPLACEMENT_END : {atClose() && !awaitOpen}? . [a-zA-Z]* -> popMode ;
REPLACEMENT_CONTENT : ({plain(_input.LA(1))}? ~[\\$@])+ | [$@] ;
REPLACEMENT_DANGLING_BACKSLASH : '\\' EOF ;
REPLACEMENT_ESCAPE : ESCAPE_SEQUENCE ;

mode DEFAULT_MODE;
RANGE_OPERATOR : '..' '.'? ;
VERSION : 'v' [0-9]+ ('.' [0-9]+)* | '__FILE__' | '__LINE__' | '__PACKAGE__' | '__SUB__' ;
HASH_KEY : NAME {hashKey()}? ;

mode REGEX_MODE;
REGEX_WHITESPACE : [ \t\r\n]+ ;
REGEX_ANCHOR : {plain(_input.LA(1))}? '^' ;
REGEX_ALTERNATION : {plain(_input.LA(1))}? '|' ;
REGEX_ANY : {plain(_input.LA(1))}? '.' ;
REGEX_ESCAPE : '\\' . ;
REGEX_CHARACTER_CLASS : {plain(_input.LA(1))}? '[' (~[\]\\] | '\\' .)* ']' ;

// the rest reuses the token types above
mode DEFAULT_MODE;
DATA_SECTION : {getCharPositionInLine() == 0}? ('__END__' | '__DATA__') .*? EOF -> type(POD) ;
OTHER : . -> type(CONTROL_CHARACTER) ;

mode WORD_LIST_MODE;
WORD_LIST_END : {atClose()}? . -> type(QUOTE), popMode ;
WORD_LIST_NESTED : {atNested()}? . {nest();} -> type(NESTED_DELIMITER) ;
WORD_LIST_WORD : ({plain(_input.LA(1))}? ~[ \t\r\n])+ -> type(QUOTE) ;

mode TRANSLITERATION_MODE;
TRANSLITERATION_END : {atClose() && !awaitOpen}? . {endPart(TRANSLITERATION_MODE);} [a-zA-Z]* -> type(REPLACEMENT_END) ;
TRANSLITERATION_OPEN : {awaitOpen}? [ \t\r\n]* ~[ \t\r\n] {setDelimiter(getText().charAt(getText().length() - 1)); awaitOpen = false;} -> type(TRANSLITERATION_START) ;
TRANSLITERATION_ESCAPE : ESCAPE_SEQUENCE -> type(REPLACEMENT_ESCAPE) ;
TRANSLITERATION_CONTENT : ({plain(_input.LA(1))}? ~[\\\-])+ -> type(REPLACEMENT_CONTENT) ;

mode REPLACEMENT_MODE;
REPLACEMENT_OPEN : {awaitOpen}? [ \t\r\n]* ~[ \t\r\n] {setDelimiter(getText().charAt(getText().length() - 1)); awaitOpen = false;} -> type(SUBSTITUTION_START) ;

mode HEREDOC_MODE;
HEREDOC_END : {getCharPositionInLine() == 0 && heredocEndAhead()}? [ \t]* NAME -> type(HEREDOC_START), popMode ;
HEREDOC_ESCAPE : ESCAPE_SEQUENCE -> type(ESCAPE) ;
HEREDOC_VARIABLE : '$' (NAME | '{' ~[}]* '}') -> type(INTERPOLATED_SCALAR) ;
HEREDOC_ARRAY : '@' (NAME | '{' ~[}]* '}') -> type(INTERPOLATED_ARRAY) ;
HEREDOC_CONTENT : (~[\\$@\r\n]+ | [$@\\] | '\r'? '\n' | '\r') -> type(DOUBLE_QUOTED_CONTENT) ;

mode HEREDOC_LITERAL_MODE;
HEREDOC_LITERAL_END : {getCharPositionInLine() == 0 && heredocEndAhead()}? [ \t]* NAME -> type(HEREDOC_START), popMode ;
HEREDOC_LITERAL_CONTENT : (~[\r\n]+ | '\r'? '\n' | '\r') -> type(DOUBLE_QUOTED_CONTENT) ;

fragment NAME : [a-zA-Z_] [a-zA-Z0-9_]* ;
fragment DELIMITER : ~[a-zA-Z0-9_ \t\r\n,;=)>}\]] ;
fragment BRACES : (~[{}] | '{' BRACES '}')* ;
fragment PARENTHESES : (~[()] | '(' PARENTHESES ')')* ;
fragment BRACKETS : (~[[\]] | '[' BRACKETS ']')* ;
fragment ANGLES : (~[<>] | '<' ANGLES '>')* ;
fragment ESCAPE_SEQUENCE
    : '\\' ([tnrfbae0\\"$@`'] | 'x' ([0-9a-fA-F] [0-9a-fA-F]? | '{' [0-9a-fA-F]+ '}') | 'N{' ~[}]+ '}' | [0-7] [0-7]? [0-7]?
    | 'c' . | [luLUEQ] | .)
    ;
