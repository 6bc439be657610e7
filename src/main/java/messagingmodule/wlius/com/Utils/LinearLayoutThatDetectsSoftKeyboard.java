/*
 * Extends RelativeLayout. On every measure pass it estimates the soft keyboard's height from the
 * window's visible frame and tells a listener whether the keyboard seems to be showing.
 */
package messagingmodule.wlius.com.Utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class LinearLayoutThatDetectsSoftKeyboard extends RelativeLayout {

    private Listener listener;
    public interface Listener {
        public void onSoftKeyboardShown(boolean isShowing);
    }
    public LinearLayoutThatDetectsSoftKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public void setListener (Listener listener) {
        this.listener = listener;
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
        // The view's context must be an Activity, or this cast throws ClassCastException.
        final Activity activity = (Activity)getContext();
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        final int statusBarHeight = rect.top;
        // Keyboard height is the display height minus the status bar height and the height offered
        // to this layout. For example, a 1920 display with a 72 status bar and 1848 offered gives
        // 0, so the keyboard is not shown. With 1000 offered it gives 848, which is over 128, so
        // the keyboard is shown.
        int keyboardHeight = activity.getWindowManager().getDefaultDisplay().getHeight() - (statusBarHeight + proposedheight);
        if (listener != null) {
            // Called on every measure pass, so the listener may get the same value many times in a
            // row.
            listener.onSoftKeyboardShown(keyboardHeight > 128);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
