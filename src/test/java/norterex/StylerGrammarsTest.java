/*
 * Feeds each syntax styler a sample text packed with the constructs its lexer must handle, such as
 * nested and doc comments, escapes, interpolation, raw and multi-line strings, heredocs and
 * numbers with prefixes or suffixes, and fails if any token comes back styled INVALID. Samples are
 * keyed by styler instance in a LinkedHashMap, so they run in the order written. The loop
 * highlights each text, collects the substrings of invalid tokens and asserts the list is empty,
 * naming the styler's class so a failure shows which styler broke and on what text.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StylerGrammarsTest {
    @Test
    void everyStylerLexesItsLanguageWithoutInvalidTokens() {
        Map<AbstractLexerStyler, String> samples = new LinkedHashMap<>();
        // Inside these text blocks a doubled backslash becomes one, so \\n reaches the lexer as a
        // two-character escape sequence, and \""" or ""\" writes three quotes without ending the
        // block.
        samples.put(new JavaStyler(), """
            /** Doc. */ @Deprecated class A<T> { // note
                char c = '\\n'; String s = "a\\t\\"" + STR."x \\{ f("y") } z" + \"""
                  block \\s
                  \""";
                long n = 0x1FL + 1.5e3; boolean b = true && s != null;
            }
            """);
        // Covers a nested block comment, $x and ${...} templates in both plain and triple-quoted
        // strings, a char escape and a backquoted identifier.
        samples.put(new KotlinStyler(), """
            #!/usr/bin/env kotlin
            /* a /* nested */ b */ @Suppress("x") data class P(val x: Int = 0xFF, val c: Char = '\\n') {
                fun d(): String = "P($x, ${x + 1}) \\t \\u00e9 \\$" + ""\"raw "q" $x ${ listOf(1).size }""\" + 'a' + `b c`()
            }
            """);
        samples.put(new GroovyStyler(), """
            #!/usr/bin/env groovy
            /* block */ @CompileStatic class G { // note
                def s = 'a\\'b' + "c ${x} \\t" + '''multi
             line''' + ""\"x\""" ; def n = [1, 2.5].sum()
            }
            """);
        // Nested block comments, \( ) interpolation in single-line and triple-quoted strings, and
        // a #"raw"# string.
        samples.put(new SwiftStyler(), """
            import Foundation /* a /* b */ */
            let s = "x \\(y + f(1)) \\t" + ""\"
              m \\(z)
              ""\" + #"raw"# // note
            var ok: Bool { x > 0x1F && y != nil }
            """);
        // Directive lines, a /// doc comment, and $, @ and $@ strings with {{ }} braces, doubled
        // quotes and embedded expressions.
        samples.put(new CSharpStyler(), """
            using System; #region R
            /// <summary>Doc.</summary>
            class C { int x = 0x1F; /* b */ string s = $"a {x + 1} {{b}} \\t" + @"c:\\""d""\" + "e\\n" + $@"f {x}"; char c = '\\n'; } // c
            #endregion
            """);
        // Processing instruction, doctype, comment, single-quoted, double-quoted and unquoted
        // attribute values, entities, CDATA and a self-closing element.
        samples.put(new XmlStyler(), """
            <?xml version="1.0"?>
            <!DOCTYPE r>
            <!-- note -->
            <r a='x &amp; y' b="z" c=d>text &lt; <![CDATA[ <raw> ]]><e/></r>
            """);
        // The style and script element contents and the <% %> blocks are lexed as embedded code,
        // and none may yield an invalid token.
        samples.put(new HtmlStyler(), """
            <!DOCTYPE html>
            <!-- note -->
            <p class="x" :id='y' data-n=3>Hi, &amp; bye! <br/></p>
            <style>body { color: "red"; } /* c */</style>
            <script>var x = 'a' + 42; // c</script>
            <% if (a != null) { %>ok<% } %>
            """);
        samples.put(new ShellStyler(), """
            #!/bin/sh
            ## usage
            # note
            if [ -n "$1 \\"x\\"" ]; then echo 'a' $'b\\tc' ${HOME} 42 | grep -c x >> f.log; fi
            """);
        samples.put(new BashStyler(), """
            #!/bin/bash
            for f in "$@"; do cp "$f" "${DEST}/$1.bak" 'x' && echo $HOME $# 42; done
            """);
        // The \t here is a real tab from the text block; the ; after the url starts a trailing
        // comment.
        samples.put(new IniStyler(), """
            # note
            [remote "origin"]
            \turl = https://example.com/r.git ; c
            \tsize = 100m
            """);
        samples.put(new PropertiesStyler(), """
            # note
            ! other
            app.name = Demo ${user.home} \\u00e9 \\
                more
            app.port:8080
            """);
        // The recipe line starts with a real tab and uses the $@ and $^ automatic variables.
        samples.put(new MakefileStyler(), """
            ## doc
            # note
            CC ?= gcc
            .PHONY: all
            all: $(OBJ)
            \t$(CC) -o $@ $^ -DV="1" -j 4
            """);
        // A line starting with one space continues the previous header's value.
        samples.put(new ManifestStyler(), """
            Manifest-Version: 1.0
            # note
            // other
            Import-Package: a.b,
             c.d
            """);
        // Git header, file lines, hunk header, context, removed and added lines, and the backslash
        // no-newline marker.
        samples.put(new DiffStyler(), """
            diff --git a/f b/f
            --- a/f
            +++ b/f
            @@ -1,2 +1,2 @@
             same
            -old
            +new
            \\ No newline at end of file
            """);
        // Plain text with several comment-like prefixes and punctuation; none of it may be
        // flagged.
        samples.put(new TextStyler(), """
            # note
            Plain text, with (words) & 42!
              // indented note
            ; other note
            /* block */ text
            """);
        // An action block contains a "}" inside a string that must not close the block; the
        // character set holds an escaped dash.
        samples.put(new AntlrStyler(), """
            /** Doc. */ lexer grammar G; // note
            @members { int d = 0; /* c */ String s = "}"; }
            ID : [a-z\\-]+ -> type(X) ; S : '\\'' ~'\\n'* {d++;} ;
            """);
        // Includes a R"x(raw)x" raw string alongside a preprocessor line and a char literal.
        samples.put(new TypeStyleMapper(), """
            #include <stdio.h> // note
            /* block */ int main() { const char *s = "a\\tb"; auto r = R"x(raw)x"; return 0x1F + 'c' + sizeof(long); }
            """);
        samples.put(new SimpleTypedStyleMapper(), """
            package main // note
            /* block */ func f(s string) int { x := []byte(`raw`); fmt.Println("a\\n", 'c', 0x1F, len(x)); return nil }
            """);
        // A lifetime 'a next to 'c' and b'x' literals, a raw string with hashes and inner quotes,
        // and a 0xFF_u8 suffixed number.
        samples.put(new TypedCodeStyleMapper(), """
            //! Doc.
            /* a /* b */ c */ #[derive(Debug)] pub fn f<'a>(s: &'a str) -> i32 { let r = r#"raw "x""#; println!("{}\\n", 'c', b'x'); 0xFF_u8 as i32 }
            """);
        samples.put(new TypedSimpleStyleMapper(), """
            //! Module.
            /// Doc.
            const std = @import("std"); // note
            pub fn f(a: i32) u8 { const s = "a\\n"; const c = '\\n'; return 0x1F and true; }
            """);
        // --[[ ]] block comment, [[long]] bracket string and the # length operator.
        samples.put(new SimpleStyleMapper(), """
            #!/usr/bin/env lua
            -- note
            --[[ block ]]
            local function f(s) return "a\\t" .. 'b' .. [[long]] .. #s, 0x10, nil end
            """);
        // An =begin/=end block, #{} interpolation, a %w[] literal, symbols, instance and global
        // variables.
        samples.put(new ShebangCommentStyleMapper(), """
            #!/usr/bin/env ruby
            # note
            =begin
            doc
            =end
            class A; def f(x = "a\\n #{y}") = %w[b c].map { |z| [z, :sym, 1.5, @v, $g, 'q'] } end
            """);
        samples.put(new ShebangStyleMapper(), """
            #!/usr/bin/env nim
            # note
            #[ block ]#
            proc f(p: int): string = result = "a\\n" & r"raw" & $p & 'c' & $0x1F & $true
            """);
        // f, r and b string prefixes, a triple-quoted string and the ... literal.
        samples.put(new WhitespaceImportantStyleMapper(), """
            #!/usr/bin/env python3
            # -*- coding: utf-8 -*-
            def f(x: int = 0x1F) -> None:  # note
                return [f"a {x}\\n", r'b', b"c", \"""doc\"""], {'k': True}, ...
            """);
        // Brace and (* *) comments, a {$...} directive, a doubled quote inside a string, #13#10
        // character codes and $FF hex.
        samples.put(new CodeCommentStyleMapper(), """
            program P; {$MODE OBJFPC}
            { note } (* other *) // line
            var S: String = 'it''s' + #13#10; begin if (N > $FF) and True then WriteLn(S) end.
            """);
        // Comments, an unquoted key and a single-quoted value mixed into otherwise JSON-shaped
        // content.
        samples.put(new MinimalStyleMapper(), """
            { // note
              "a": "b \\"c\\" \\u00e9", "n": -1.5e3, "t": [true, null], key: 'x' /* c */
            }
            """);
        // An escaped colon in a class selector, an attribute selector, !important and an unquoted
        // url().
        samples.put(new AttributeStyleMapper(), """
            /* note */
            @media screen { .md\\:flex > a:hover, #main [href="x"] { color: #f00 !important; font: "A B", sans-serif; } }
            body{background:url(a.png)}
            """);
        // $ variables and [ ] command substitution inside a string, a ;# comment after a command,
        // and escaped braces.
        samples.put(new VariableEscapeStyleMapper(), """
            #!/usr/bin/env tclsh
            # note
            proc f {name} { set m "Hi, $name!\\t[string length $name]"; return [expr {$m * 1.5 + 0x1F}] } ;# c
            puts \\{x\\}
            """);
        // A #[[ ]] bracket comment, a [=[ ]=] bracket argument that contains ]], and ${} and $<>
        // expressions in a string.
        samples.put(new VariableParameterStyleMapper(), """
            cmake_minimum_required(VERSION 3.20) # note
            #[[ block ]]
            set(SRC main.cpp [=[raw ]] text]=])
            message(STATUS "Dir: ${CMAKE_SOURCE_DIR}\\t$<CONFIG> ON")
            """);
        // A <# #> block comment, a backtick escape, a doubled single quote, a 2kb size suffix and
        // a @" "@ here-string.
        samples.put(new ParameterStringStyleMapper(), """
            #!/usr/bin/env pwsh
            # note
            <# block #>
            param([string]$Path = ".", [int]$N = 2kb)
            if ($N -gt 1 -and $true) { Write-Host "Big: $Path`t" -ForegroundColor Red } else { 'it''s' }
            $t = @"
            Here $Path
            "@
            """);
        // A nested block comment, $x and ${...} with a map literal inside the braces, and an r''
        // raw string.
        samples.put(new InterpolatedStringStyleMapper(), """
            import 'dart:math'; // note
            /* a /* b */ c */
            String f(int x) => 'P($x, ${x + max(1, 2)}) \\t' + ""\"multi $x ${ {'a': 1}['a'] }""\" + "d\\n" + r'raw';
            bool g(x) => x > 0x1F && x != null;
            """);
        // <?= ?> and <?php ?> regions inside markup, with line and block comments, arrays and
        // interpolation.
        samples.put(new MarkupStyleMapper(), """
            <!DOCTYPE html>
            <!-- note -->
            <p class="x" :id='y' data-n=3>Hi, <?= $name ?> &amp; bye!</p>
            <?php // line
            /* block */ $a = ['k' => 1.5, "b\\n" => null]; echo "$a"; function f(string $w): string { return 'Hi ' . $w; }
            ?>
            """);
        // A template literal with ${}, a regex literal with an escaped slash and flags, a 10n
        // BigInt and a /// reference line.
        samples.put(new LargeCommentStyleMapper(), """
            #!/usr/bin/env node
            /// <reference path="x.d.ts" />
            'use strict';
            /** Doc. */ import { a } from 'fs'; // note
            const s = `v ${x + 1} \\t` + "dq \\"x\\"" + 'sq\\n' + "" + /ab+c\\/[a-z]/gi.source, n: number = 0x1F + 10n / 2;
            """);
        // qw() and q{} with nested braces, m// and s/// with =~, tr///, $#w, a <<"END" heredoc and
        // a =pod to =cut section.
        samples.put(new LargeCodeStyleMapper(), """
            #!/usr/bin/perl
            # note
            my %h = (key => 'v', n => 0x1F); my @w = qw(a b); my $t = "Hi $h{key} @w\\n"; my $r = q{no {x}};
            if ($t =~ m/^(\\w+)\\s[a-z]{2,3}|x+$/i) { (my $c = $t) =~ s/Hi/Bye $1/g; $c =~ tr/a-z/A-Z/; print $c, $#w for 1 .. 3; }
            my $o = Foo::Bar->new(size => 1.5e3); print <<"END";
            Dear $t
            END

            =pod

            Doc.

            =cut
            """);

        for (Map.Entry<AbstractLexerStyler, String> sample : samples.entrySet()) {
            String text = sample.getValue();
            List<String> invalid = new ArrayList<>();
            sample.getKey().highlight(text, (start, stop, style) -> {
                if (style == TokenStyle.INVALID) {
                    // The callback's stop index is inclusive, hence stop + 1.
                    invalid.add(text.substring(start, stop + 1));
                }
            });
            assertEquals(List.of(), invalid, sample.getKey().getClass().getSimpleName());
        }
    }
}
