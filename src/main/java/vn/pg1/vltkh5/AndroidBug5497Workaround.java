package vn.pg1.vltkh5;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * A full-screen window does not shrink its content when the soft keyboard opens. This resizes
 * the content's child to the window's visible height while the keyboard covers more than a
 * quarter of it, so the page's input fields stay above the keyboard.
 */
public class AndroidBug5497Workaround {
    /**
     * The instance needs no reference kept: the layout listener holds it. Call this only after the
     * content view is set, because the constructor takes the content's first child.
     */
    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private final View mChildOfContent;
    private int mUsableHeightPrevious;

    private AndroidBug5497Workaround(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        Rect visible = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(visible);
        int usableHeightNow = visible.height();
        // Acting only on a change keeps requestLayout, which fires this listener again, from
        // looping. The stored height starts at 0, so the first layout always sets the height.
        if (usableHeightNow != mUsableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            ViewGroup.LayoutParams layoutParams = mChildOfContent.getLayoutParams();
            // With a root 1920 high: visible 1200 leaves 720 > 480, so the child gets 1200.
            // Visible 1800 leaves 120, so it goes back to 1920.
            if (heightDifference > usableHeightSansKeyboard / 4) {
                // The keyboard is open.
                layoutParams.height = usableHeightNow;
            } else {
                layoutParams.height = usableHeightSansKeyboard;
            }
            mChildOfContent.requestLayout();
            mUsableHeightPrevious = usableHeightNow;
        }
    }
}
