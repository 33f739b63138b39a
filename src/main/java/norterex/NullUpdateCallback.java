/*
 * UpdateCallback that ignores every event; the owner passed to the constructor is not kept.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

class NullUpdateCallback implements UpdateCallback {

	NullUpdateCallback(UpdateChecker owner) {
	}

	@Override
	public void onStart(@NotNull UpdateStartData data) {
	}

	@Override
	public void onFinish(@NotNull UpdateFinishData data) {
	}

	@Override
	public void onProgress(@NotNull UpdateProgressData data) {
	}

	@Override
	public void onError(@NotNull String dialogTitle, @NotNull IOException e) {
	}

	@Override
	public void onComplete() {
	}
}
