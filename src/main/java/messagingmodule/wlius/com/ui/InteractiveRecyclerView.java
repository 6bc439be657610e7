/*
 * Extends RecyclerView to report, on each scroll change, whether its last laid-out child ends
 * exactly at the bottom edge. The result goes to an optional OnBottomReachedListener set through
 * setOnBottomReachedListener. With no listener, or no children, only the normal scroll handling
 * runs.
 */
package messagingmodule.wlius.com.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class InteractiveRecyclerView extends RecyclerView {
	OnBottomReachedListener mListener;
	public InteractiveRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public InteractiveRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InteractiveRecyclerView(Context context) {
		super(context);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		View view = getChildAt(getChildCount()-1);
		if(view == null){
			super.onScrollChanged(l, t, oldl, oldt);
			return;
		}
		// Gap between the last child's bottom and the visible bottom. For example, bottom 1200,
		// height 1000 and scrollY 0 give 200, which is reported through onBottomLeaved, while a
		// gap of 0 calls onBottomReached.
		int diff = view.getBottom()-(getHeight()+getScrollY());
		if(mListener != null){
			if(diff == 0){
				Log.i("SCROLL",String.format("Bottom: %s Height:%s Y: %s",view.getBottom(),getHeight(),getScrollY()));
				mListener.onBottomReached();
			}else{
				mListener.onBottomLeaved(diff);
			}
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}

	public OnBottomReachedListener getOnBottomReachedListener() {
		return mListener;
	}

	public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener) {
		mListener = onBottomReachedListener;
	}

	public interface OnBottomReachedListener{
		void onBottomReached();
		void onBottomLeaved(int distance);
	}


}
