package norterex;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
interface IoCallable {
  @Nullable Object call() throws IOException;
}
