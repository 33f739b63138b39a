/*
 * Declares the boolean setting ssh.useWrapper, true unless a stored value says otherwise, read
 * through BooleanProp.
 */
package com.miratra.norterex.transport.ssh;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

@QPropDescB(
        key = "ssh.useWrapper",
        def = true,
        desc = "Set to `false` to let Git run its own SSH client instead of NorteRex's internal one.",
        needsRestart = false
)
class SshWrapperProp extends BooleanProp {}
