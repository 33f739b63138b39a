/*
 * Word-diff modes, each with a settings key used by saveMode and loadMode and a display label
 * returned by both getDescription and toString. createMatcher maps a mode to its tokenizer
 * factory.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public enum WordDiffMode implements Describable {
   SYNTAX("syntax", "Syntax-dependent"),
   CHARACTER("character", "Character-based"),
   ALPHA_NUMERIC("alphanumeric", "Alphanumeric words"),
   JAVA("java", "Java identifiers"),
   CPP("cpp", "C identifiers"),
   OFF("off", "Off");

   private final String key;
   private final String label;

   public static void saveMode(String settingName, WordDiffMode mode, AgentEnvironment settings) {
      settings.setString(settingName, mode.key);
   }

   @Nullable
   public static WordDiffMode loadMode(String settingName, WordDiffMode defaultMode, AgentEnvironment settings) {
      // A missing setting, or one whose key matches no mode, yields defaultMode, which may itself
      // be null.
      String value = settings.getString(settingName, defaultMode != null ? defaultMode.key : null);
      if (value == null) {
         return defaultMode;
      } else {
         WordDiffMode[] modes = values();
         int count = modes.length;

         for(int i = 0; i < count; ++i) {
            WordDiffMode mode = modes[i];
            if (mode.key.equals(value)) {
               return mode;
            }
         }

         return defaultMode;
      }
   }

   private WordDiffMode(String key, String label) {
      this.key = key;
      this.label = label;
   }

   @Override
   public String getDescription() {
      return this.label;
   }

   @Override
   public String toString() {
      return this.label;
   }

   public boolean isSyntax() {
      return this == SYNTAX;
   }

   @Nullable
   public TokenizerFactory createMatcher() {
      return switch(this) {
         // SYNTAX has no factory here and throws, so callers must check isSyntax first; OFF
         // returns null.
         case SYNTAX -> throw new IllegalStateException();
         case CHARACTER -> new CharTokenizerFactory();
         case ALPHA_NUMERIC -> new AlphaNumericTokenizerFactory();
         // JAVA and CPP differ only in the character string passed to IdentifierTokenizerFactory.
         case JAVA -> new IdentifierTokenizerFactory("$_");
         case CPP -> new IdentifierTokenizerFactory("_");
         case OFF -> null;
      };
   }
}
