// Stand-in for a device's sample loading: there a SoundPool fails to open a missing resource and
// reports each sample loaded soon after load(); Robolectric does neither by itself.
package com.bravodor.mytalkingbaby;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

@Implements(SoundPool.class)
public class ShadowLoadingSoundPool extends ShadowSoundPool {

	boolean released = false;

	@Implementation
	protected int load(Context context, int resId, int priority) {
		// Throws Resources.NotFoundException for a missing resource, as opening it does on a device.
		context.getResources().getResourceName(resId);
		int soundId = super.load(context, resId, priority);
		new Handler(Looper.getMainLooper()).post(() -> notifyResourceLoaded(resId, true));
		return soundId;
	}

	@Implementation
	protected void release() {
		released = true;
	}
}
