package com.miratra.norterex;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import norterex.Logger;
import norterex.LoggerFactory;
import norterex.ProductInfo;
import norterex.UiKey;

/** The running application: what its windows share. */
public final class Application {
    private static final Logger actionLog = LoggerFactory.getLogger("norterex.action");

    /** A window's title followed by the application's name. */
    @NotNull
    public static String formatTitle(@Nullable String title, @NotNull UiKey key, @NotNull Shell shell) {
        final String appName = ProductInfo.getAppName();
        return title == null || title.isEmpty() ? appName : title + " - " + appName;
    }

    /** Records what the user did (windows opened, actions run) in the log. */
    public static void logAction(@NotNull String message) {
        actionLog.info(message);
    }
}
