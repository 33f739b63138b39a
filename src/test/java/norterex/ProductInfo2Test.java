/*
 * Checks ProductInfo2 against the values in the /norterex/build classpath resource. Also checks
 * its licence end-date arithmetic relative to the product's expiry and build dates, and how
 * Bootloader treats a build resource with no number or no resource at all.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ProductInfo2Test {
    @Test
    void versionAndBuildDateComeFromTheBuildResource() throws Exception {
        final Properties build = new Properties();
        try (InputStream in = ProductInfo2.class.getResourceAsStream("/norterex/build")) {
            build.load(in);
        }
        final int number = Integer.parseInt(build.getProperty("buildNumber"));
        final ProductInfo2 product = ProductInfo2.getInstance();

        assertEquals(number, product.getBuildNumber());
        // The last three digits of the build number, zero-padded: build 1234 gives "26.2.234",
        // build 5 gives "26.2.005".
        assertEquals("26.2." + String.format("%03d", number % 1000), product.getFullVersionName());
        // Parsed as midnight of that day in the default time zone, the same instant the product
        // must report.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(build.getProperty("buildDate")), product.getBuildDate());
        // a release build has no trial period
        assertNull(product.getTrialExpired());
    }

    @Test
    void licenceEndDates() {
        final ProductInfo2 product = ProductInfo2.getInstance();
        final long expiry = product.getExpiryDate().getTime();
        final long day = TimeUnit.DAYS.toMillis(1);

        // a major-date licence runs 31 days a month from the date of the major version
        assertEquals(new Date(expiry + 31 * 12 * day), product.getLicenseEndDate(new License(LicenseType.majorDate, 12)));
        // other licences run from the build date, at most two years past the major version's date
        assertEquals(new Date(product.getBuildDate().getTime() + 31 * 6 * day), product.getLicenseEndDate(new License(LicenseType.professional, 6)));
        // 48 months times 31 days is 1488 days from the build date, past the two-year cap, so the
        // end is the expiry date plus 730 days.
        assertEquals(new Date(expiry + 730 * day), product.getLicenseEndDate(new License(LicenseType.nonCommercial, 48)));
        // With zero months the licence ends at the expiry date itself, so the expected value
        // follows the live clock.
        assertEquals(new Date().after(product.getExpiryDate()), product.isExpired(new License(LicenseType.majorDate, 0)));
    }

    @Test
    void buildResourceWithoutNumberOrMissing() {
        final BuildInfo unnumbered = Bootloader.loadBuildInfoResource("/norterex/build-unnumbered");
        // A resource without a build number gives 0 and marks the build as experimental.
        assertEquals(0, unnumbered.getBuildNumber());
        assertTrue(unnumbered.isExperimental());

        // A missing resource fails with BootstrapException rather than returning defaults.
        assertThrows(BootstrapException.class, () -> Bootloader.loadBuildInfoResource("/norterex/no-such-build"));
    }
}
