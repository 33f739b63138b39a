/*
 * Immutable bundle of diff settings passed around as one value. toString prints every field except
 * segments and labels two of them with the constructor's parameter names.
 */
package norterex;

import java.util.List;

final class DiffOptions
{
   public DiffOptions(List segments, CompareOptions compareAlgorithm, Language syntaxLanguage, boolean compact, CompactParams compactParams, boolean preserveVisibleLinesOnStage, boolean moveDetectionEnabled)
   {
      // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list don't
      // show, and it throws NullPointerException for a null list or element.
      this.segments = List.copyOf(segments);
      this.compareAlgorithm = compareAlgorithm;
      this.syntaxLanguage = syntaxLanguage;
      this.compact = compact;
      this.compactParams = compactParams;
      this.preserveVisibleLines = preserveVisibleLinesOnStage;
      this.moveDetection = moveDetectionEnabled;
   }

   @Override
   public String toString()
   {
      return "compact="+ this.compact +";compactParams=("+ this.compactParams +");compareAlgorithm=("+ this.compareAlgorithm +");preserveVisibleLinesOnStage="+ this.preserveVisibleLines +";moveDetectionEnabled="+ this.moveDetection +";syntaxHighlightingLanguage="+ this.syntaxLanguage +";";
   }

   final List segments;
   final CompareOptions compareAlgorithm;
   final Language syntaxLanguage;
   final boolean compact;
   final CompactParams compactParams;
   final boolean preserveVisibleLines;
   final boolean moveDetection;

}
