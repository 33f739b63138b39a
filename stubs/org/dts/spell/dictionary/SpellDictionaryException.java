// Stand-in for the spell-checker library's exception (org.dts.spell is not served by the registry).
package org.dts.spell.dictionary;

public class SpellDictionaryException extends Exception {
    public SpellDictionaryException(String message) {
        super(message);
    }
}
