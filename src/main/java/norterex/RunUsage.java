package norterex;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

/** What a run used, as far as its agent told: tokens and cost. */
record RunUsage(@Nullable Tokens tokens, @Nullable BigDecimal costUsd) {
}
