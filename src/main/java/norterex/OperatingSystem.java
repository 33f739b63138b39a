/*
 * Defines a fixed set of operating system constants, one of which is picked as CURRENT from the
 * os.name prefix when the class initializes. Each constant's name also begins the platform id
 * built by getPlatformId, which Bootloader substitutes into additional jar patterns.
 */
package norterex;

/**
 * Represents an operating system.
 */
public final class OperatingSystem {
    
    public static final OperatingSystem WINDOWS;
    
    public static final OperatingSystem MACOSX;
    
    public static final OperatingSystem LINUX;
    
    public static final OperatingSystem SOLARIS;
    
    public static final OperatingSystem FREEBSD;

    /**
     * Stays null when os.name matches none of the prefixes, for example "AIX".
     */
    public static OperatingSystem CURRENT;
    
    private final String name;

    static {
        WINDOWS = new OperatingSystem("win32");
        MACOSX = new OperatingSystem("macosx");
        LINUX = new OperatingSystem("linux");
        SOLARIS = new OperatingSystem("solaris");
        FREEBSD = new OperatingSystem("freebsd");
        
        // Determine the current operating system from os.name :
        final String osName = System.getProperty("os.name");
        // The prefix tests run in this order, so "Windows 10" maps to WINDOWS and "Mac OS X" maps
        // to MACOSX.
        if (osName.startsWith("Windows")) {
            CURRENT = WINDOWS;
        }
        else if (osName.startsWith("Linux")) {
            CURRENT = LINUX;
        }
        else if (osName.startsWith("Mac")) {
            CURRENT = MACOSX;
        }
        else if (osName.startsWith("SunOS")) {
            CURRENT = SOLARIS;
        }
        else if (osName.startsWith("FreeBSD")) {
            CURRENT = FREEBSD;
        }
        else {
            CURRENT = null;
        }
    }
    
    private OperatingSystem(String name) {
        this.name = name;
    }
    
    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Builds "<name>.<arch>": Windows always gets "x86_64", and other systems use os.arch with
     * "amd64" renamed, so Linux on amd64 gives "linux.x86_64" and macOS on aarch64 gives
     * "macosx.aarch64".
     */
    public String getPlatformId() {
        final StringBuilder buf = new StringBuilder();
        buf.append(this.name).append(".");
        if (this == WINDOWS) {
            buf.append("x86_64");
        }
        else {
            String arch = System.getProperty("os.arch");
            if ("amd64".equals(arch)) {
                arch = "x86_64";
            }
            buf.append(arch);
        }
        return buf.toString();
    }

    public String getName() {
        return this.name;
    }
}
