/*
 * Horizontal scroll view that forwards each scroll position change to one registered
 * SettingsScrollViewListener, which Settings uses to detect when the frame strip stops moving.
 */
package jp.valvatro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class SettingsCustomScrollView extends HorizontalScrollView {

	private SettingsScrollViewListener scrollViewListener = null;

	public SettingsCustomScrollView(Context context) {
		super(context);
	}

	public SettingsCustomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SettingsCustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
 
	public void setScrollViewListener(SettingsScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}
 
	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		// With no listener set, the view behaves as a plain HorizontalScrollView.
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
