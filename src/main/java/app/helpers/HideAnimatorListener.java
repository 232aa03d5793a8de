/*
 * Completes hiding the splash when the animation it listens to ends: the overlay leaves layout,
 * any splashAnimator is cancelled, and splashImage gets no layer type.
 */
package app.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import ca.veltania.app.MainActivity;

public final class HideAnimatorListener extends AnimatorListenerAdapter {
    public final MainActivity activity;

    public HideAnimatorListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.splashOverlay.setVisibility(View.GONE);
        if (activity.splashAnimator != null) activity.splashAnimator.cancel();
        // Setting LAYER_TYPE_NONE frees any offscreen layer the image used while it was animating.
        activity.splashImage.setLayerType(View.LAYER_TYPE_NONE, null);
    }
}
