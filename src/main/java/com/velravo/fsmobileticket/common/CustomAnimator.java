/*
 * Animates a pop-out menu: a trigger view rotates, a background panel fades, and each menu view
 * flies from the trigger's position out to where it was laid out, fading in as it goes. The
 * constructor records each menu view's offset from the trigger. setAnimation then builds a forward
 * AnimatorSet and a matching reverse one from those offsets, and parks every menu view, hidden, on
 * the trigger. startAnimation plays the forward set, and reverseAnimation plays the reverse set
 * and reports its end to the listener.
 */
package com.velravo.fsmobileticket.common;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;

public class CustomAnimator {
    private View[] views;
    private View trigger, panel;
    private AnimatorSet animatorSet;
    private AnimatorSet reverseSet;
    /**
     * Offsets are captured once in the constructor; later setAnimation calls reuse them with
     * whatever center is passed.
     */
    private MenuAnimationView[] buttons;
    private int duration;
    private onCustomAnimateStateListner mOnCustomAnimateStateListner;

    public interface onCustomAnimateStateListner {
        // animation end, item invisible
        void onFinishedReverseAnimation();

        // animation start
        void onFinishedStartAnimation();
    }

    private class MenuAnimationView {
        private float relativeX, relativeY;// set value for starting position of circle.
        private View view;
        /**
         * The offset comes from current layout positions, so views should be laid out first. For
         * example, a trigger at (100, 500) and a button at (100, 300) give an offset of (0, -200).
         */
        public MenuAnimationView(View triggerButton, View button) {
            this.view = button;
            // get relative position of circle which start front button point.
            this.relativeX = button.getX() - triggerButton.getX();
            this.relativeY = button.getY() - triggerButton.getY();
        }
    }
    private class AnimItem {
        private AnimatorSet animSet;
        private AnimatorSet rSet;

        /**
         * The forward set fades the view in while moving it to (atX, atY); the reverse set fades
         * it out while moving it back to (originX, originY). Each start value is read from the
         * view's current property when its set starts.
         */
        public AnimItem(View view, float originX, float originY, float atX, float atY) {
            animSet =  new AnimatorSet();
            rSet = new AnimatorSet();

            animSet.playTogether(
                    ObjectAnimator.ofFloat(view, "alpha", 1f),
                    ObjectAnimator.ofFloat(view, "x", atX),
                    ObjectAnimator.ofFloat(view, "y", atY));

            rSet.playTogether(
                    ObjectAnimator.ofFloat(view, "alpha", 0f),
                    ObjectAnimator.ofFloat(view, "x", originX),
                    ObjectAnimator.ofFloat(view, "y", originY));
        }

        /**
         * Rotation runs from `from` to `to` and back, with both end values fixed.
         */
        public AnimItem(View view, float from, float to) {
            animSet = new AnimatorSet();
            rSet = new AnimatorSet();
            animSet.playTogether(ObjectAnimator.ofFloat(view, "rotation", from, to));
            rSet.playTogether(ObjectAnimator.ofFloat(view, "rotation", to, from));
        }

        /**
         * The forward set always starts at alpha 0, while the reverse set fades from the current
         * alpha down to 0.
         */
        public AnimItem(View view) {
            animSet = new AnimatorSet();
            animSet.playTogether(ObjectAnimator.ofFloat(view, "alpha", 0f, 1f));
            rSet = new AnimatorSet();
            rSet.playTogether(ObjectAnimator.ofFloat(view, "alpha", 0f));
        }

        public AnimatorSet getAnimatorSet() {
            return animSet;
        }

        public AnimatorSet getReverseSet () {
            return rSet;
        }
    }

    /**
     * With no buttons, only the trigger rotation and the panel fade are built.
     */
    public CustomAnimator(final onCustomAnimateStateListner finishListener, View triggerButton, View background, int duration, View ... buttons) {
        this.views = buttons;
        this.trigger = triggerButton;
        this.panel = background;
        this.buttons = new MenuAnimationView[buttons.length];
        int index = 0;
        for(View v : buttons) {
            this.buttons[index] = new MenuAnimationView(triggerButton, v);
            index++;
        }
        this.duration = duration;
        this.mOnCustomAnimateStateListner = finishListener;

        // The trigger's position becomes the point that menu views start from and return to.
        setAnimation(triggerButton.getX(), triggerButton.getY());
    }

    public void reverseAnimation() {
        // Clearing first keeps repeated calls from stacking listeners, so the end callback fires
        // once per run.
        reverseSet.removeAllListeners();
        reverseSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs when the whole reverse set ends, handing control to the listener given to
                // the constructor.
                mOnCustomAnimateStateListner.onFinishedReverseAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        reverseSet.start();
    }

    public void setAnimation(float centerX, float centerY){
        try{
            // This checked Exception is rethrown unchanged by sneakyThrow below, so callers
            // receive it without a throws clause.
            if(trigger==null || views==null) {
                throw new Exception("Error : function parameters - null");
            }

            // Fresh sets are built on every call, so calling again with a new center replaces the
            // earlier animations.
            animatorSet =  new AnimatorSet();
            reverseSet = new AnimatorSet();


            ArrayList<AnimItem> animItemList = new ArrayList<>();
            // The trigger turns from -45 to 0 degrees going forward and back to -45 in reverse.
            animItemList.add(new AnimItem(trigger, -45.0f, 0.0f));
            animItemList.add(new AnimItem(panel));
            for(MenuAnimationView transform : this.buttons) {
                MeerueLog.d("animation", centerX + ", " + centerY + " + " + transform.relativeX + ", " + transform.relativeY);
                // For example, a center of (100, 500) with an offset of (0, -200) moves the view
                // to (100, 300), and the reverse returns it to (100, 500).
                AnimItem ani = new AnimItem(transform.view, centerX, centerY,
                        centerX + transform.relativeX, centerY + transform.relativeY);

                // Parks the view, invisible, on the center so that the forward run starts from
                // there.
                transform.view.setX(centerX);
                transform.view.setY(centerY);
                transform.view.setAlpha(0f);
                animItemList.add(ani);
            }

            // add AnimatorSet to the array.
            ArrayList<Animator> animations = new ArrayList<>();
            ArrayList<Animator> rAnimation = new ArrayList<>();
            // Each item adds one forward and one reverse child in the same order, so the two sets
            // stay paired; the duration and interpolator set next on each parent apply to all of
            // its children.
            for(AnimItem ai : animItemList) {
                animations.add(ai.getAnimatorSet());
                rAnimation.add(ai.getReverseSet());
            }

            // duration of total animation.
            animatorSet.setDuration(this.duration);
            // interpolator of animation.
            animatorSet.setInterpolator(new DecelerateInterpolator());

            // animatorSet playTogether Array.
            animatorSet.playTogether(animations);

            // duration of total animation.
            reverseSet.setDuration(this.duration);
            // interpolator of animation.
            reverseSet.setInterpolator(new DecelerateInterpolator());

            // animatorSet playTogether Array.
            reverseSet.playTogether(rAnimation);

        } catch (Throwable e) {
            // The throw keeps the compiler satisfied that the catch block ends here; sneakyThrow
            // itself throws before it can return.
            throw sneakyThrow(e);
        }
    }

    /**
     * Relies on setAnimation having built animatorSet, which the constructor ensures.
     */
    public void startAnimation() {
        MeerueLog.d("animation", "startAnimation" + trigger.getX() + ", " + trigger.getY());
        animatorSet.start();
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast a no-op, and T is inferred as RuntimeException at the call site,
        // so a checked throwable escapes without being declared.
        throw (T) thrown;
    }
}
