package norterex;

import java.net.URL;

import org.jetbrains.annotations.Nullable;

/**
 * Class loader that returns no resources.
 */
class NoResourceClassLoader extends ClassLoader {
    
    /**
     * @param   resourceName  the name of the desired resource
     * @return <code>null</code>
     */
    @Override
    @Nullable
    public URL getResource(String resourceName) {
        return null;
    }
}
