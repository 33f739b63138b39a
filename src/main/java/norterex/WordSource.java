/*
 * Splits text into words and exposes the dictionary used to check them.
 */
package norterex;

import java.util.List;

public interface WordSource {
	List tokenize(String text);

	WordDictionary getDictionary();
}
