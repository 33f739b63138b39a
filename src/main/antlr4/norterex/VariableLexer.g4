// Highlighting lexer for CMake; token types are numbered as VariableParameterStyleMapper maps them.
lexer grammar VariableLexer;

@members {
    private int bracketLevel;

    private void openBracket() {
        bracketLevel = getText().replaceAll("[^=]", "").length();
    }

    private boolean closesBracket() {
        return getText().length() - 2 == bracketLevel;
    }
}

LINE_COMMENT_START : '#' -> pushMode(LINE_COMMENT_MODE) ;
BRACKET_COMMENT_START : '#[' '='* '[' {openBracket();} -> pushMode(BRACKET_COMMENT_MODE) ;
QUOTED_START : '"' -> pushMode(QUOTED_MODE) ;
BRACKET_ARGUMENT_START : '[' '='* '[' {openBracket();} -> pushMode(BRACKET_ARGUMENT_MODE) ;
WHITESPACE : [ \t\r\n\f]+ ;
LITERAL
    : '-'? [0-9]+ ('.' [0-9]+)*
    | 'ON' | 'OFF' | 'TRUE' | 'FALSE' | 'YES' | 'NO' | 'Y' | 'N' | 'IGNORE' | 'NOTFOUND'
    ;
COMMAND options { caseInsensitive = true; }
    : 'if' | 'elseif' | 'else' | 'endif' | 'foreach' | 'endforeach' | 'while' | 'endwhile' | 'function'
    | 'endfunction' | 'macro' | 'endmacro' | 'return' | 'break' | 'continue' | 'block' | 'endblock' | 'set'
    | 'unset' | 'option' | 'project' | 'cmake_minimum_required' | 'cmake_policy' | 'add_executable'
    | 'add_library' | 'target_link_libraries' | 'target_include_directories' | 'target_compile_definitions'
    | 'target_compile_options' | 'target_compile_features' | 'target_sources' | 'find_package'
    | 'find_library' | 'find_program' | 'find_path' | 'include' | 'install' | 'message' | 'list' | 'string'
    | 'file' | 'math' | 'get_filename_component' | 'configure_file' | 'add_subdirectory'
    | 'add_custom_command' | 'add_custom_target' | 'add_dependencies' | 'set_target_properties'
    | 'set_property' | 'get_property' | 'include_directories' | 'link_directories' | 'add_definitions'
    | 'add_compile_options' | 'enable_testing' | 'add_test' | 'execute_process' | 'cmake_parse_arguments'
    ;
IDENTIFIER : ~[ \t\r\n\f()#"\\$@;[\]]+ {!getText().matches("[A-Z][A-Z0-9_]+")}? ;
VARIABLE : '$' ([A-Z]+)? '{' ~[}\r\n]* '}' | '$<' ~[>\r\n]* '>' | '@' [\p{L}\p{N}_]+ '@' ;
PARAMETER : [A-Z] [A-Z0-9_]+ ;
PUNCTUATION : [();\\$@[\]] ;

mode LINE_COMMENT_MODE;
LINE_COMMENT_END : '\r'? '\n' -> popMode ;
LINE_COMMENT_CONTENT : ~[\r\n]+ ;

mode BRACKET_COMMENT_MODE;
BRACKET_COMMENT_END : ']' '='* ']' {closesBracket()}? -> popMode ;
BRACKET_COMMENT_CONTENT : ~[\]]+ | ']' ;

mode BRACKET_ARGUMENT_MODE;
BRACKET_ARGUMENT_END : ']' '='* ']' {closesBracket()}? -> popMode ;
BRACKET_ARGUMENT_CONTENT : ~[\]]+ | ']' ;

mode QUOTED_MODE;
QUOTED_END : '"' -> popMode ;
QUOTED_ESCAPE : '\\' ([()#" \\$@^;trn] | '\r'? '\n') ;
QUOTED_INVALID : '\\' . ;
QUOTED_VARIABLE : '$' ([A-Z]+)? '{' ~[}\r\n]* '}' | '$<' ~[>\r\n]* '>' | '@' [\p{L}\p{N}_]+ '@' ;
QUOTED_CONTENT : ~["\\$@]+ | [$@] ;
