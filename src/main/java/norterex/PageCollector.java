package norterex;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;

/** Takes the values of a paged REST answer, page by page, up to its page limit. */
public interface PageCollector {
    int getMaxPages();

    void accept(@NotNull JSONObject value);

    void finishPage();
}
