// Stand-in for the view animator that OnlyView calls (a.b.d.i.n): hands on to View.animate().
package a.b.d.i;

import android.view.View;
import android.view.ViewPropertyAnimator;

public final class n {
    private final ViewPropertyAnimator animator;

    private n(View view) {
        animator = view.animate();
    }

    public static n a(View view) {
        return new n(view);
    }

    /** scale X */
    public n d(float value) {
        animator.scaleX(value);
        return this;
    }

    /** scale Y */
    public n e(float value) {
        animator.scaleY(value);
        return this;
    }

    /** alpha */
    public n a(float value) {
        animator.alpha(value);
        return this;
    }

    /** duration */
    public n f(long duration) {
        animator.setDuration(duration);
        return this;
    }

    /** start */
    public void l() {
        animator.start();
    }
}
