// Highlighting lexer for unified diffs and compare output; token types are numbered as DiffStyler maps
// them.
lexer grammar DiffLexer;

HEADER
    : {getCharPositionInLine() == 0}?
      ('diff ' | 'index ' | '--- ' | '+++ ' | 'new file' | 'deleted file' | 'old mode' | 'new mode' | 'similarity'
      | 'rename ' | 'copy ' | 'Binary files' | 'Only in' | 'Files ' | 'From ' | '*** ') ~[\r\n]*
    ;
ADDED : {getCharPositionInLine() == 0}? ('+' | '>') ~[\r\n]* ;
REMOVED : {getCharPositionInLine() == 0}? ('-' | '<') ~[\r\n]* ;
HUNK : {getCharPositionInLine() == 0}? ('@@' | '\\' | [0-9]) ~[\r\n]* ;
CONTEXT : ~[\r\n]+ ;
LINE_BREAK : [\r\n]+ ;
