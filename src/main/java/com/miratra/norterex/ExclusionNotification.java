/*
 * Builds a notice whose text is the given message with one example path appended, handing every
 * other argument unchanged to Notification.
 */
package com.miratra.norterex;

import java.nio.file.Path;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import norterex.DirectoryExclusion;
import norterex.Notification;
import norterex.Notifier;
import norterex.RelativePath;
import norterex.Severity;

/** Tells once that the file monitor leaves ignored folders out, naming the first one it met. */
final class ExclusionNotification extends Notification {
    ExclusionNotification(@NotNull DirectoryExclusion exclusion, @NotNull String typeId, @NotNull String key, @Nullable String title,
                          @NotNull String message, @NotNull Severity severity, @Nullable Image icon, boolean closeable,
                          @NotNull Notifier notifier, @NotNull RelativePath path, @NotNull Path directory) {
        // The path is added through its string form, so a message "Ignored folders are skipped"
        // with path build becomes "Ignored folders are skipped (e.g. build).".
        super(typeId, key, title, message + " (e.g. " + path + ").", severity, icon, closeable, notifier);
    }
}
