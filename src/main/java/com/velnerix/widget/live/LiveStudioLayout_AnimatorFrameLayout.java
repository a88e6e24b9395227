/*
 * Base FrameLayout that animates a container supplied by a subclass in and out, in three styles
 * chosen by LayoutType: a vertical slide for Bottom, a slide plus fade for HalfTop, and a flip
 * about the X axis for Center. Subclasses call prepare with the slide distance in pixels, then
 * call show and hide. show starts its animation 50 ms later on a Handler, while hide cancels any
 * pending show and starts at once. Each AnimatorSet is built on first use and then reused.
 * isAnimating, set by the listeners, makes both calls return without effect while an animation
 * runs.
 */
package com.velnerix.widget.live;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * FrameLayout that shows and hides its container with property animations.
 */
public abstract class LiveStudioLayout_AnimatorFrameLayout extends FrameLayout {

    private final String TAG = "AnimatorFrameLayout";

    /**
     * Length of each AnimatorSet in milliseconds, passed to setDuration for both show and hide.
     */
    private final int DURATION = 300;

    /**
     * Slide distance in pixels, set by prepare. Bottom uses it as the off-screen start of show and
     * the end of hide; HalfTop uses it as the resting offset while shown.
     */
    private int translationY;

    private AnimatorSet animatorSetShow;
    private AnimatorSet animatorSetHide;
    private boolean isAnimating;
    /**
     * Set by the two-argument prepare when the distance changes. While it is true, both show and
     * hide rebuild their sets so the new distance is used, and only a finished hide clears it.
     */
    private boolean isNeedToResetAnimator;

    public LiveStudioLayout_AnimatorFrameLayout(Context context) {
        super(context);
    }

    public LiveStudioLayout_AnimatorFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LiveStudioLayout_AnimatorFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LiveStudioLayout_AnimatorFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The view that every animation and listener reset acts on. It is read again on every build
     * and callback, so it must be non-null before show or hide is called.
     */
    protected abstract View getContainer();

    /**
     * Records the distance without marking the sets for rebuild, so a set that is already built
     * keeps the old value.
     */
    protected void prepare(int translationY) {
        this.translationY = translationY;
    }

    /**
     * Acts only when the distance differs. For example, prepare(400, true) after prepare(300)
     * stores 400 and the flag, while a repeated prepare(400, false) leaves the flag as it was.
     */
    protected void prepare(int translationY, boolean isNeedToResetAnimator) {
        if (this.translationY != translationY) {
            this.translationY = translationY;
            this.isNeedToResetAnimator = isNeedToResetAnimator;
        }
    }

    protected void show(final LayoutType layoutType) {
        // isAnimating is set only when the animation actually starts, so two calls within the 50
        // ms delay both post a run.
        if (isAnimating) {
            return;
        }

        // Posting with a delay lets hide cancel this start through removeCallbacksAndMessages.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // The layoutType of the first build stays baked into the reused set. A later call
                // with another type reuses that set unless a reset is pending.
                if (animatorSetShow == null || isNeedToResetAnimator) {
                    animatorSetShow = new AnimatorSet();
                    animatorSetShow.setDuration(DURATION);

                    AnimatorListenerAdapter animatorListenerAdapter = initShowAnimatorListenerAdapter(layoutType);
                    List<Animator> animators = initShowAnimators(layoutType);

                    animatorSetShow.addListener(animatorListenerAdapter);
                    for (Animator animator : animators) {
                        // Each call adds one animator with no ordering, so a HalfTop show runs its
                        // slide and its fade together.
                        animatorSetShow.playTogether(animator);
                    }
                }

                animatorSetShow.start();
            }
        }, 50);
    }

    protected void hide(final LayoutType layoutType, final HideOnAnimationEndListener hideOnAnimationEndListener) {
        if (isAnimating) {
            return;
        }

        // Drops any show still waiting in its 50 ms delay, so a quick show followed by hide never
        // plays the show.
        handler.removeCallbacksAndMessages(null);

        // As in show, the listener captured here, including hideOnAnimationEndListener, stays with
        // the reused set. A listener passed on a later call is ignored unless the set is rebuilt.
        if (animatorSetHide == null || isNeedToResetAnimator) {
            animatorSetHide = new AnimatorSet();
            animatorSetHide.setDuration(DURATION);

            AnimatorListenerAdapter animatorListenerAdapter = initHideAnimatorListenerAdapter(layoutType, hideOnAnimationEndListener);
            List<Animator> animators = initHideAnimators(layoutType);

            animatorSetHide.addListener(animatorListenerAdapter);
            for (Animator animator : animators) {
                animatorSetHide.playTogether(animator);
            }
        }

        animatorSetHide.start();
    }

    private AnimatorListenerAdapter initShowAnimatorListenerAdapter(final LayoutType layoutType) {
        AnimatorListenerAdapter animatorListenerAdapter = new AnimatorListenerAdapter() {

            // Sets the start values before the first frame and makes the container visible,
            // because it may be INVISIBLE until first shown.
            @Override
            public void onAnimationStart(Animator animation) {
                if (layoutType == LayoutType.Bottom) {
                    getContainer().setTranslationY(translationY);
                } else if (layoutType == LayoutType.HalfTop) {
                    getContainer().setTranslationY(0);
                    getContainer().setAlpha(0);
                } else {
                    getContainer().setTranslationY(0);
                    getContainer().setRotationX(-90);
                }
                getContainer().setVisibility(View.VISIBLE);
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Puts the container in its final shown state. With a distance of 400, Bottom ends
                // at translationY 0, and HalfTop ends at translationY 400 with alpha 1.
                if (layoutType == LayoutType.Bottom) {
                    getContainer().setTranslationY(0);
                } else if (layoutType == LayoutType.HalfTop) {
                    getContainer().setTranslationY(translationY);
                    getContainer().setAlpha(1);
                } else {
                    getContainer().setRotationX(0);
                }
                isAnimating = false;
            }
        };

        return animatorListenerAdapter;
    }

    private List<Animator> initShowAnimators(final LayoutType layoutType) {
        List<Animator> animators = new ArrayList<>();

        if (layoutType == LayoutType.Bottom) {
            animators.add(ObjectAnimator.ofFloat(getContainer(), "translationY", translationY, 0));
        } else if (layoutType == LayoutType.HalfTop) {
            animators.add(ObjectAnimator.ofFloat(getContainer(), "translationY", 0, translationY));
            animators.add(ObjectAnimator.ofFloat(getContainer(), "alpha", 0, 1));
        } else {
            animators.add(ObjectAnimator.ofFloat(getContainer(), "rotationX", -90, 0));
        }

        return animators;
    }

    private AnimatorListenerAdapter initHideAnimatorListenerAdapter(final LayoutType layoutType,
                                                                    final HideOnAnimationEndListener hideOnAnimationEndListener) {
        AnimatorListenerAdapter animatorListenerAdapter = new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                if (layoutType == LayoutType.Bottom) {
                    getContainer().setTranslationY(0);
                } else if (layoutType == LayoutType.HalfTop) {
                    getContainer().setTranslationY(translationY);
                    getContainer().setAlpha(1);
                } else {
                    getContainer().setRotationX(0);
                }
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Leaves the container in its hidden pose but still VISIBLE. Only alpha 0 for
                // HalfTop, or the offset or rotation for the others, takes it out of view.
                if (layoutType == LayoutType.Bottom) {
                    getContainer().setTranslationY(translationY);
                } else if (layoutType == LayoutType.HalfTop) {
                    getContainer().setTranslationY(0);
                    getContainer().setAlpha(0);
                } else {
                    getContainer().setRotationX(-90);
                }

                // Runs the caller's callback before isAnimating is cleared, so a show called from
                // inside it returns at once.
                if (hideOnAnimationEndListener != null) {
                    hideOnAnimationEndListener.execute();
                }

                isAnimating = false;
                // Because the flag is cleared only here, a reset requested by prepare lasts until
                // one hide completes, and any set built in between is rebuilt each time.
                isNeedToResetAnimator = false;
            }
        };

        return animatorListenerAdapter;
    }

    private List<Animator> initHideAnimators(final LayoutType layoutType) {
        List<Animator> animators = new ArrayList<>();

        if (layoutType == LayoutType.Bottom) {
            animators.add(ObjectAnimator.ofFloat(getContainer(), "translationY", 0, translationY));
        } else if (layoutType == LayoutType.HalfTop) {
            animators.add(ObjectAnimator.ofFloat(getContainer(), "translationY", translationY, 0));
            animators.add(ObjectAnimator.ofFloat(getContainer(), "alpha", 1, 0));
        } else {
            animators.add(ObjectAnimator.ofFloat(getContainer(), "rotationX", 0, -90));
        }

        return animators;
    }

    public interface HideOnAnimationEndListener {
        public void execute();
    }

    /**
     * Created during field initialization, so it posts to the looper of the thread that constructs
     * the view.
     */
    private Handler handler = new Handler();

    public enum LayoutType {
        Bottom,
        Center,
        HalfTop,
    }
}
