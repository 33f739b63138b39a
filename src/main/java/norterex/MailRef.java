/*
 * Builds and parses mailto links: createMailHref appends a percent-encoded subject to the address
 * as given, and parseMailHref splits a link back into a decoded address and subject, returning
 * null for other links or an empty address.
 */
package norterex;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A "mailto:" link: an address and an optional subject. */
public final class MailRef {
    private static final String PREFIX = "mailto:";

    @NotNull
    private final String address;
    @Nullable
    private final String subject;

    private MailRef(@NotNull String address, @Nullable String subject) {
        this.address = address;
        this.subject = subject;
    }

    @NotNull
    public static String createMailHref(@NotNull String address, @Nullable String subject) {
        return PREFIX + address + (subject != null ? "?subject=" + encode(subject) : "");
    }

    @Nullable
    public static MailRef parseMailHref(@NotNull String href) {
        if (!href.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
            return null;
        }
        String rest = href.substring(PREFIX.length());
        int query = rest.indexOf('?');
        // A plus in the address is escaped before decoding so it stays a plus ("a+b@x" stays
        // "a+b@x") rather than turning into a space; a malformed escape such as "%zz" makes
        // URLDecoder throw IllegalArgumentException.
        String address = URLDecoder.decode((query >= 0 ? rest.substring(0, query) : rest).replace("+", "%2B"), StandardCharsets.UTF_8);
        String subject = null;
        if (query >= 0) {
            for (String parameter : rest.substring(query + 1).split("&")) {
                // The parameter name is matched ignoring case, and with several subject parameters
                // the last one wins.
                if (parameter.regionMatches(true, 0, "subject=", 0, "subject=".length())) {
                    subject = URLDecoder.decode(parameter.substring("subject=".length()), StandardCharsets.UTF_8);
                }
            }
        }
        return address.isEmpty() ? null : new MailRef(address, subject);
    }

    @NotNull
    public String getAddress() {
        return address;
    }

    @Nullable
    public String getSubject() {
        return subject;
    }

    // mailto: wants %20 for spaces, not the '+' of form encoding
    @NotNull
    private static String encode(@NotNull String text) {
        // For example "a b&c" becomes "a%20b%26c".
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
