/*
 * Provides a base activity that wraps each subclass screen in a shared layout with a title bar, a
 * right-side caption panel for action items and a night-mode overlay image. onCreate hands the
 * saved state, or else the intent extras, to initContentView, which builds the frame and records
 * the activity in ActivityStack. onDestroy removes it from ActivityStack again. Subclass views go
 * into the inner panel. Back and quit both route through close(). finish() builds the activity
 * result through the overridable setResult(Bundle).
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.Home2Activity;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.uicontrols.TextToolbar;
import com.torsaza.framework.os.android.ui.uicontrols.widget.ActionBarPopMenuImage;
import com.torsaza.framework.os.android.util.ActivityStack;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.ValueUtil;
import com.torsaza.framework.sign.SignManager;

/**
 * Base activity abstract class for activities in application.
 * 
 */
public abstract class BaseActivity extends Activity {

	/**
	 * menu animation duration
	 */
	public static final int SLIDING_MENU_ANI_DURATION = 300;
	/**
	 * input flag name of data.
	 */
	protected static final String INPUT_PARAM_IS_MODIFIED = "IP_IS_MODIFIED";

	/**
	 * flag to indicate the data in the activity is modified.
	 */
	protected boolean isModified = false;
	/**
	 * flag to remark back button is pressed.
	 */
	protected boolean keyBackPressed = false;
	/**
	 * container to loading the activity view.
	 */
	protected ViewGroup panel;
	// contains the caption bar view container
	protected ViewGroup rightPanel;

	/**
	 * Outer layout container, used to set the whole-screen background and to find the title bar.
	 */
	protected ViewGroup root;
	/**
	 * Image display when theme is night mode is on
	 */
	protected ImageView img_night_model;

	protected TextView titleView;
	protected ImageView ivTipsLeft;
	protected ImageView ivTipsRight;

	/**
	 * When true, finish() leaves the result unset.
	 */
	protected boolean fromApplyMember = false;

	/**
	 * initial intent arguments for the activity.
	 * 
	 * @param data
	 *            input parameter.
	 */
	protected void parseInputParam(Bundle data) {
		// A null bundle, such as an intent with no extras, keeps isModified at its default of
		// false.
		if (data != null) {
			isModified = data.getBoolean(INPUT_PARAM_IS_MODIFIED, false);
		}
	}

	protected void initContentView(Bundle data) {
		// Any exception is printed and not rethrown, so the steps after the failing one are
		// skipped and later fields may stay null.
		try {
			parseInputParam(data);
			// This calls Activity's int overload, which is not overridden here, so the base layout
			// fills the window. Later View-based setContentView calls go into panel.
			setContentView(R.layout.activity_base);
			titleView = (TextView) findViewById(R.id.title);
			root = (ViewGroup) findViewById(R.id.root);
			findViewById(R.id.back).setOnClickListener(onQuitClickListener);
			setTitle(getTitle());
			setBackgroundResource(R.color.activity_bkc);
			panel = (ViewGroup) findViewById(R.id.panel);
			rightPanel = (ViewGroup) findViewById(R.id.right_panel);
			img_night_model = (ImageView) findViewById(R.id.img_night_model);
			img_night_model.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					img_night_model.setVisibility(View.GONE);
					ApplicationInfo.setBrightness();
				}
			});
			// Runs after rightPanel is found, because it clears that panel.
			intialActionBar(); // 初始添加actionBar
			// This push is undone in onDestroy through removeActivity.
			ActivityStack.getInstance().pushActivity(this);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始添加actionBar
	 */
	public void intialActionBar() {
		clearCaptionPanelViews();
	}

	// ////////////////////////////actionbar
	public final ActionBarPopMenuImage getActionImageBar(int index, int iconResId) {
		// Index 0 to 2 selects menu0 to menu2, while index 3 or -1 returns null.
		int[] IDCONS = { R.id.menu0, R.id.menu1, R.id.menu2 };
		ActionBarPopMenuImage bar = null;
		if (index < 0 || index >= IDCONS.length) {
			return null;
		}
		bar = (ActionBarPopMenuImage) rightPanel.findViewById(IDCONS[index]);
		bar.setImageResource(iconResId);
		bar.setVisibility(View.VISIBLE);
		return bar;
	}

	public void showActionMenu() {
		if (null != rightPanel) {
			ActionBarPopMenuImage bar = (ActionBarPopMenuImage) rightPanel.findViewById(R.id.menu0);
			if (null != bar)
				bar.click();
		}
	}

	// /////////////////////////// actionbar

	@Override
	public void setContentView(View view) {
		// Calls made before initContentView has found panel are ignored. Each view is added with
		// weight 1 next to any earlier ones rather than replacing them.
		if (view != null && panel != null) {
			android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			panel.addView(view, lp);
		}
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		if (view != null && panel != null) {
			panel.addView(view, params);
		}
	}

	public void removePanelView() {
		if (panel != null && panel.getChildCount() > 0) {
			panel.removeAllViews();
		}
	}

	public void clearCaptionPanelViews() {
		if (null != rightPanel) {
			rightPanel.removeAllViews();
		}
	}

	/**
	 * Replaces whatever the caption panel held with this single view, sized to its content.
	 */
	public void setCaptionPanelView(View view) {
		if (null != view && null != rightPanel) {
			rightPanel.removeAllViews();
			ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rightPanel.addView(view, params);
		}
	}

	public void setCaptionPanelView(View view, ViewGroup.LayoutParams params) {
		if (null != view && null != rightPanel) {
			rightPanel.removeAllViews();
			rightPanel.addView(view, params);
		}
	}

	/**
	 * 创建标题栏的文本工具箱
	 * 
	 * @param wvDp width in dp
	 * @return the created toolbar
	 */
	public TextToolbar createCaptionPanelTxtToolbar(int wvDp) {
		clearCaptionPanelViews();
		TextToolbar txtToolBar = new TextToolbar(this);
		// Converts dp to pixels and truncates the result. For example, 80 dp at density 2.0 gives
		// 160 px.
		int w = (int) (wvDp * AndroidHardware.getDensity(this));
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER | Gravity.RIGHT;
		setCaptionPanelView(txtToolBar, lp);
		txtToolBar.setTextSize(14.0f);
		return txtToolBar;
	}

	/**
	 * 关闭页面并回传数据
	 * 
	 * @return the result code
	 */
	protected int setResult(Bundle data) {
		// The default returns 0, which equals Activity.RESULT_CANCELED. Subclasses override it to
		// fill the bundle and choose the code that finish() sends back.
		return 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationInfo.initActivityEnv(this, 0);
		// Saved state takes priority over intent extras, so the isModified value written in
		// onSaveInstanceState survives recreation.
		Bundle data = savedInstanceState;
		if (data == null)
			data = getIntent().getExtras();
		initContentView(data);
	}

	@Override
	public void onResume() {
		super.onResume();
		setGolbalDayMode();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Clears only the fullscreen bit by ANDing with its complement, leaving the other window
		// flags unchanged.
		lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(lp);
	}

	protected void setGolbalDayMode() {
		if (ApplicationInfo.getDayOrNeightMode()) {
			// Brightness 15 is applied only when ApplicationInfo.getDayOrNeightMode() is true. The
			// overlay image is updated in both cases.
			AndroidHardware.setActivityBrightness(this, 15);
		}
		setImageNight();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(INPUT_PARAM_IS_MODIFIED, isModified);
	}

	@Override
	public void finish() {
		// A result is set only when neither the user-edit flag nor the sign-page flag is on and
		// fromApplyMember is false. Otherwise the activity closes without setting a result.
		if (!AppManager.getInstance().isUserEdit && !SignManager.getInstance().getSignPage()) {
			Intent intent = new Intent();
			if (!fromApplyMember) {
				Bundle data = new Bundle();
				int code = setResult(data);
				intent.putExtras(data);
				setResult(code, intent);
			}
		}
		// The sign-page flag is reset on every finish, whatever branch was taken above.
		SignManager.getInstance().setSignPage(false);
		super.finish();
	}

	// 隐藏可以跳转阅读界面的按钮
	protected void hideMenuButton() {
	}

	protected void hideAppButton() {
	}

	/**
	 * Hides the default menu view and appends the given view to the right panel without clearing
	 * what is already there.
	 */
	protected void setMenuView(View view) {
		View menuView = findViewById(R.id.menu);
		menuView.setVisibility(View.GONE);
		ViewGroup panelRight = (ViewGroup) findViewById(R.id.right_panel);
		panelRight.addView(view);
	}

	public void hideShadow() {

	}

	public void hideMoreMenu() {
		View menuView = findViewById(R.id.menu);
		menuView.setVisibility(View.GONE);
	}

	public void setBackTitle(CharSequence text) {
	}

	public void setTitleBackgroundResource(int resid) {
		if (root != null) {
			root.findViewById(R.id.titlebar).setBackgroundResource(resid);
		}
	}

	public void setBackgroundResource(int resid) {
		if (root != null) {
			Drawable drawable = getResources().getDrawable(resid);
			// Bitmap drawables go through ResourceManager.createFullScreenDrawable, while any
			// other drawable type is set directly by resource id.
			if (drawable instanceof BitmapDrawable) {
				root.setBackgroundDrawable(ResourceManager.createFullScreenDrawable(this, resid));
			} else {
				root.setBackgroundResource(resid);
			}
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		if (titleView != null) {
			// Reads the title back after super.setTitle. An empty or ValueUtil.isEmpty title shows
			// a placeholder string instead.
			title = (String) this.getTitle();
			titleView.setText("".equals(title) || ValueUtil.isEmpty(title) ? "内容获取中…" : title);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// Only records the press. The action happens on key up, so a release without a
			// matching press in this activity does nothing.
			keyBackPressed = true;
		}
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (keyBackPressed) {
				keyBackPressed = false;
				onBackward();
			}
			// Back is always consumed, even when no matching press was recorded.
			return true;
		case KeyEvent.KEYCODE_MENU:
			// With no break, the menu case falls through, so the event also reaches super.onKeyUp
			// after the menu is shown.
			showActionMenu();
		default:
			return super.onKeyUp(keyCode, event);
		}
	}

	/**
	 * backward event callback method.
	 */
	protected void onBackward() {
		close();
	}

	/**
	 * Attached to the back button in initContentView, so tapping it closes the screen the same way
	 * as the hardware back key.
	 */
	protected View.OnClickListener onQuitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			close();
		}
	};

	/**
	 * quit current activity and return to the last activity.
	 */
	protected void close() {
		// When EndPageFlag is set, activities are popped back to Home2Activity and the flag is
		// cleared, so it takes effect once. Otherwise this activity alone finishes.
		if (ApplicationInfo.EndPageFlag) {
			ActivityStack.getInstance().popAllActivityUntilCls(Home2Activity.class);
			ApplicationInfo.EndPageFlag = false;
		} else
			finish();
	}

	@Override
	public boolean onSearchRequested() {
		// Returning true without starting a search leaves the search key with no effect.
		return true;
	}

	protected void showMenu(Object obj) {

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean b = false;
		// If the tip reports that it hid, the touch is consumed and does not reach any view.
		if (ApplicationInfo.tips != null)
			b = ApplicationInfo.tips.activityTipHide();
		if (b) {
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	@Override
	protected void onDestroy() {
		if (ApplicationInfo.tips != null)
			ApplicationInfo.tips.activityTipHide();
		super.onDestroy();
		// Runs after super.onDestroy, pairing with the push made in initContentView.
		ActivityStack.getInstance().removeActivity(this);
	}

	protected void setImageNight() {
		if (img_night_model != null) {
			if (ApplicationInfo.getDayOrNeightMode()) {
				img_night_model.setVisibility(View.VISIBLE);
			} else {
				img_night_model.setVisibility(View.GONE);
			}
			// Registers the same listener as initContentView: tapping hides the overlay and
			// restores brightness through ApplicationInfo.setBrightness.
			img_night_model.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					img_night_model.setVisibility(View.GONE);
					ApplicationInfo.setBrightness();
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
