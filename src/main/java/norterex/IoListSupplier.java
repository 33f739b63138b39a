package norterex;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Functional interface that supplies a list of values while allowing checked {@link IOException}s.
 *
 * @param <T> the element type of the returned list
 */
@FunctionalInterface
interface IoListSupplier<T>
{
	/**
	 * Produces the list of values.
	 *
	 * @return the list of values
	 * @throws IOException if retrieving the values fails
	 */
	@NotNull
	List<T> get() throws IOException;
}
