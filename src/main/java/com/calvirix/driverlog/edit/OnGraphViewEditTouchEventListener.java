/*
 * Callback that, when set, takes over all touch handling of GraphViewEdit.
 */
package com.calvirix.driverlog.edit;

import android.view.MotionEvent;

public interface OnGraphViewEditTouchEventListener {
    boolean onTouchEvent(MotionEvent event);
}
