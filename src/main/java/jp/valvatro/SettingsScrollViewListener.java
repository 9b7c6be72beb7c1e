/*
 * Callback receiving the scroll view with its new and old scroll positions.
 */
package jp.valvatro;

/** スクロールビュー*/
public interface SettingsScrollViewListener {

	void onScrollChanged(SettingsCustomScrollView scrollView, int x, int y, int oldx, int oldy); 
}
