/*
 * Checks how settings properties read their values from a UserConfigStore that each test gets
 * fresh in its own temporary file and installs into Settings, then detaches afterwards. The
 * integer property is followed through its default, a stored value, clamping into 1..4 and an
 * older fallback key. Further tests cover boolean and string properties, malformed text, a JVM
 * system property taking precedence over the store, and whether set and remove calls reach the
 * file on disk.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LowLevelPropertiesTest {
    /**
     * Used both as the store key and as the JVM system property name, so
     * systemPropertyWinsOverTheStore can set the same key in both places.
     */
    private static final String STRONG_DPI = "log.graph.draw.headLineStrongAtDpiScaling";

    @TempDir
    Path dir;
    private UserConfigStore store;

    @BeforeEach
    void useTemporaryStore() {
        // A new file for each test under JUnit's temporary directory, so values stored by one test
        // never reach another.
        store = new UserConfigStore(dir.resolve("settings.properties"));
        Settings.setStore(store);
    }

    @AfterEach
    void resetStore() {
        // Clears the store installed in useTemporaryStore so Settings does not keep a store whose
        // file JUnit deletes after the test.
        Settings.setStore(null);
    }

    @Test
    void intPropertyYieldsDefaultStoredClampedAndAlternateValues() {
        final HeadLineStrongDpiProp prop = new HeadLineStrongDpiProp();
        assertEquals(1, prop.getValue());

        store.set(STRONG_DPI, "3");
        assertEquals(3, prop.getValue());

        store.set(STRONG_DPI, "9");
        // The expected values show clamping into the range 1..4: 9 reads as 4 and -2 reads as 1.
        assertEquals(4, prop.getValue());
        store.set(STRONG_DPI, "-2");
        assertEquals(1, prop.getValue());

        // With the main key removed, the older key without ".draw" is read (2); once the main key
        // is set again (3), it takes precedence over the older one.
        store.remove(STRONG_DPI);
        store.set("log.graph.headLineStrongAtDpiScaling", "2");
        assertEquals(2, prop.getValue());
        store.set(STRONG_DPI, "3");
        assertEquals(3, prop.getValue());
    }

    @Test
    void descriptorOnTheClassAndCommaSeparatedAlternatesAreRead() {
        final ForceActiveProp forceActive = new ForceActiveProp();
        assertFalse(forceActive.getValue());
        store.set("forceActive.window", "true");
        assertTrue(forceActive.getValue());

        final BranchOrderOption branchOrder = new BranchOrderOption();
        assertEquals("develop,feature,release,master,hotfix,support", branchOrder.getValue());
        store.set("log.branchOrder", "master,develop");
        assertEquals("master,develop", branchOrder.getValue());
    }

    @Test
    void malformedValuesFallBackToTheDefault() {
        // "three" does not parse as an int, so the default 1 is returned; likewise "maybe" is not
        // a boolean, and the default true is returned.
        store.set(STRONG_DPI, "three");
        assertEquals(1, new HeadLineStrongDpiProp().getValue());

        store.set("styledtext.drawEof", "maybe");
        assertTrue(new DrawEofProperty().getValue());
    }

    @Test
    void systemPropertyWinsOverTheStore() {
        store.set(STRONG_DPI, "3");
        System.setProperty(STRONG_DPI, "2");
        // System properties are process-wide, so the finally block clears this one even when the
        // assertion fails; otherwise it would override the store in later tests.
        try {
            assertEquals(2, new HeadLineStrongDpiProp().getValue());
        } finally {
            System.clearProperty(STRONG_DPI);
        }
    }

    @Test
    void changesAreSavedToTheFile() {
        store.set("smartlink.url", "https://links.example/");
        store.set(STRONG_DPI, "2");
        // Set then removed: the reload shows that a removal is written to the file too, not only
        // additions.
        store.remove(STRONG_DPI);

        // A second store on the same path reads the file from disk, so what it sees was saved by
        // the first store.
        final UserConfigStore reloaded = new UserConfigStore(dir.resolve("settings.properties"));
        assertEquals("https://links.example/", reloaded.get("smartlink.url"));
        assertNull(reloaded.get(STRONG_DPI));
    }
}
