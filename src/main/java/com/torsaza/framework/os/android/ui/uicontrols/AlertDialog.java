/*
 * A Dialog with an optional title or tab header, a text message, a custom view or single-choice
 * list, and up to three buttons. The setters only store values in fields; the first show()
 * inflates dlg_alert and applies them once, guarded by isShowed, so later changes other than
 * setView do not reach the visible dialog. Button taps go through mButtonHandler, which posts the
 * matching listener and, when auto-dismiss is on, a dismiss message to ButtonHandler, so the
 * listener runs before the dialog closes. Lists are built by createListView into a BookList that
 * becomes the custom view.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.ui.uicontrols.widget.HeaderTabView;

import java.lang.ref.WeakReference;

/**
 * 
 * <p>
 * 提示对话框,支持单击和区分点击事件，单击绑定PositiveButton,NegativeButton区分
 * </p>
 */
public class AlertDialog extends Dialog implements View.OnClickListener {
	/** 上下文 */
	private Context mContext;
	/** 确定按钮 */
	protected Button left;
	/** 取消按钮 */
	protected Button mid;
	/** 取消按钮2 */
	protected Button right;
	/** 弹出框内容 */
	protected CharSequence message;
	/** 弹出框标题 */
	protected CharSequence title;
	/** 对话框对应的页面 */
	protected View contentView;
	/** 左按钮事件 */
	protected DialogInterface.OnClickListener positiveListener;
	/** 右按钮事件 */
	protected DialogInterface.OnClickListener negativeListener;
	/** 中间按钮事件 */
	protected DialogInterface.OnClickListener neutralListener;
	/** 左按钮文字 */
	protected CharSequence positiveText;
	/** 右按钮文字 */
	protected CharSequence negativeText;
	/** 中间按钮文字 */
	protected CharSequence neutralText;
	/** 提示语 */
	protected Spanned htmlMessage;

	protected ViewFlipper flipper;
	/** 对话框列表监听器 */
	protected DialogInterface.OnClickListener listOnClickListener;

	/**
	 * Assigned only by the Spanned version of createListView and exposed through getChapterList.
	 */
	private BookList chapterList;

	/**
	 * 左按钮的背景
	 */
	protected int positiveBg = R.drawable.dlg_btn_def_selector;

	/**
	 * 右按钮的背景
	 */
	protected int negativeBg = R.drawable.dlg_btn_def_selector;
	/**
	 * 中间按钮
	 */
	protected int neutralBg = R.drawable.dlg_btn_def_selector;

	/**
	 * 对话框背景
	 */
	private Integer bkgResId = R.drawable.popup_full_bright;

	/**
	 * Turned on by the first show(); it gates the one-time layout build and makes setView edit the
	 * live panel instead of just storing the view.
	 */
	private boolean isShowed = false;

	/**
	 * When true, every button tap also queues a dismiss after the listener's message.
	 */
	private boolean nAutoDismiss = true;

	/**
	 * 有tabs
	 */
	private boolean mHasTabHeader;
	/**
	 * tab点击监听
	 */
	private HeaderTabView.OnTabClickListener mHeaderTabClickListener;

	/**
	 * Read in onCreate, so it must be set before the dialog is first created to change the window
	 * size.
	 */
	private boolean from = false;

	public AlertDialog(Context context) {
		this(context, R.style.Theme_Dialog_Base);
	}

	public void setFromResource(boolean from) {
		this.from = from;
	}

	/**
	 * Defaults to cancelable by back and by touch outside; mContext is kept for the finishing
	 * check in show().
	 */
	public AlertDialog(Context context, int theme) {
		super(context, theme);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (from) {
			WindowManager m = getWindow().getWindowManager();
			Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
			WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
			// For a 1080 x 1920 display this gives a window of 1026 x 1248 pixels.
			p.width = (int) (d.getWidth() * 0.95); // 宽度为屏幕宽的0.95倍
			p.height = (int) (d.getHeight() * 0.65);// 高度为屏幕高的0.65倍
			getWindow().setAttributes(p); // 设置生效
		}
	}

	/**
	 * Buttons are wired to mButtonHandler, so this override does nothing.
	 */
	@Override
	public void onClick(View v) {

	}

	/**
	 * <p>
	 * 设置左按钮的事件监听
	 * </p>
	 * 
	 * @param nId
	 *            :左按钮的文字资源
	 * @param nListener
	 *            :左按钮的事件监听
	 */

	public AlertDialog setPositiveButton(int nId, DialogInterface.OnClickListener nListener) {
		return setPositiveButton(getContext().getText(nId), nListener);
	}

	/**
	 * A button is shown only when its text is non-empty; a null listener still shows it, and a tap
	 * then only queues the auto-dismiss.
	 */
	public AlertDialog setPositiveButton(CharSequence cs, DialogInterface.OnClickListener nListener) {
		this.positiveText = cs;
		positiveListener = nListener;
		return this;
	}

	/**
	 * <p>
	 * 设置右按钮的事件监听
	 * </p>
	 * 
	 * @param nId
	 *            :右按钮的文字资源
	 * @param nListener
	 *            :右按钮的事件监听
	 */

	public AlertDialog setNegativeButton(int nId, DialogInterface.OnClickListener nListener) {
		return setNegativeButton(getContext().getText(nId), nListener);
	}

	public AlertDialog setNegativeButton(CharSequence cs, DialogInterface.OnClickListener nListener) {

		negativeText = cs;
		negativeListener = nListener;
		return this;
	}

	/**
	 * <p>
	 * 设置中间按钮的事件监听
	 * </p>
	 * 
	 * @param nId
	 *            :中间按钮的文字资源
	 * @param nListener
	 *            :中间按钮的事件监听
	 */

	public AlertDialog setNeutralButton(int nId, DialogInterface.OnClickListener nListener) {
		return setNeutralButton(getContext().getText(nId), nListener);
	}

	public AlertDialog setNeutralButton(CharSequence cs, DialogInterface.OnClickListener nListener) {
		neutralText = cs;
		neutralListener = nListener;
		return this;
	}

	/**
	 * <p>
	 * 设置左按钮的背景
	 * </p>
	 * 
	 * @param bgId
	 *            :背景的资源id
	 */

	public void setPositiveButtonBg(int bgId) {
		positiveBg = bgId;
	}

	/**
	 * <p>
	 * 设置右按钮的背景
	 * </p>
	 * 
	 * @param bgId
	 *            :背景的资源id
	 */

	public void setNegativeButtonBg(int bgId) {
		negativeBg = bgId;
	}

	/**
	 * <p>
	 * 设置中间按钮的背景
	 * </p>
	 * 
	 * @param bgId
	 *            :背景的资源id
	 */

	public void setNeutralButtonBg(int bgId) {
		neutralBg = bgId;
	}

	@Override
	public void setTitle(int textId) {
		// Goes through setTitle(CharSequence) so the title field is also filled for setupTitle.
		setTitle(getContext().getString(textId));
	}

	/**
	 * <p>
	 * 设置对话框的tab头
	 * </p>
	 * 
	 * @param enable
	 *            :是否显示tab头
	 * @param l
	 *            :tab点击监听
	 * @param isOne
	 *            :是否只有一个tab
	 * @param nameId
	 *            :tab名称资源
	 */
	public void enableTabs(boolean enable, HeaderTabView.OnTabClickListener l, boolean isOne, int nameId) {
		// Read only by setupTabHeader during the first show(), so it must be called before that.
		mHasTabHeader = enable;
		mHeaderTabClickListener = l;
		headerIsOne = isOne;
		itemNameId = nameId;
	}

	/**
	 * <p>
	 * 设置自定义弹出窗的标题
	 * </p>
	 * 
	 * @param title
	 *            :自定义弹出窗的标题
	 */
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// Kept because setupTitle reads this field when the layout is built.
		this.title = title;
	}

	/**
	 * <p>
	 * 设置对话框的提示
	 * </p>
	 * 
	 * @param textId
	 *            :对话框提示资源
	 */

	public void setMessage(int textId) {
		setMessage(getContext().getString(textId));
	}

	public void setMessage(CharSequence message) {
		// The two message forms exclude each other and the last call wins; a Spanned whose static
		// type is CharSequence lands here and loses nothing in storage.
		this.message = message;
		htmlMessage = null;
	}

	public void setMessage(Spanned message) {
		// show() checks htmlMessage first.
		this.htmlMessage = message;
		this.message = null;
	}

	/**
	 * <p>
	 * 设置自定义弹出窗内容
	 * </p>
	 * 
	 * @param v
	 *            :自定义弹出窗内容
	 */
	public void setView(View v) { // 显示自定义的界面
		// Before show() has run the view is only stored, since the layout is inflated and filled
		// later in show(). After that, calls replace the panel's content directly.
		boolean firstSet = !isShowed;
		contentView = v;
		if (!firstSet) {
			// After the first show the frame is emptied and refilled, and a null view hides the
			// whole custom panel.
			ViewGroup contentPanel = (ViewGroup) this.findViewById(R.id.customPanel);
			if (contentView != null) {
				contentPanel.setVisibility(View.VISIBLE);
				FrameLayout frame = (FrameLayout) this.findViewById(R.id.custom);
				frame.removeAllViews();
				frame.addView(contentView);
				FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) contentView
						.getLayoutParams();
				// Forces the content to fill the panel's width.
				lps.width = ViewGroup.LayoutParams.MATCH_PARENT;
				contentView.setLayoutParams(lps);
			} else {
				contentPanel.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * <p>
	 * 设置对话框背景图片
	 * </p>
	 */
	public void setCustomBackground(Integer res) {
		// A null res makes setupTitle clear the body background when the title is hidden.
		bkgResId = res;
	}

	/**
	 * 设置对话框是否自动关闭
	 * 
	 * @param isAuto
	 */

	public void setAutoDismiss(boolean isAuto) {
		this.nAutoDismiss = isAuto;
	}

	/**
	 * <p>
	 * 设置对话框显示列表
	 * </p>
	 * 
	 * @param itemsId
	 *            :对话框显示列表资源
	 * @param checkedItem
	 *            :列表当前选中项
	 * @param listener
	 *            :列表事件监听
	 */

	public AlertDialog setSingleChoiceItems(int itemsId, int checkedItem,
			DialogInterface.OnClickListener listener) {
		return setSingleChoiceItems(getContext().getResources().getTextArray(itemsId), checkedItem, listener);
	}

	public AlertDialog setSingleChoiceItems(CharSequence[] items, int checkedItem,
			DialogInterface.OnClickListener listener) {
		return setSingleChoiceItems(items, (Drawable[]) null, checkedItem, listener);
	}

	/**
	 * <p>
	 * 设置对话框显示列表
	 * </p>
	 * 
	 * @param items
	 *            :对话框显示列表资源
	 * @param icons
	 *            :对话框显示列表右端跟随的资源图
	 * @param checkedItem
	 *            :列表当前选中项
	 * @param listener
	 *            :列表事件监听
	 */

	public AlertDialog setSingleChoiceItems(CharSequence[] items, int[] icons, int checkedItem,
			DialogInterface.OnClickListener listener) {
		if (icons == null) {
			return setSingleChoiceItems(items, (Drawable[]) null, checkedItem, listener);
		} else {
			// A zero id becomes a null icon for that row; the icons array must be at least as long
			// as items, since createListView indexes it by item position.
			Drawable[] drs = new Drawable[icons.length];
			for (int i = 0; i < icons.length; ++i) {
				drs[i] = icons[i] == 0 ? null : getContext().getResources().getDrawable(icons[i]);
			}
			return setSingleChoiceItems(items, drs, checkedItem, listener);
		}
	}

	public AlertDialog setSingleChoiceItems(CharSequence[] items, Drawable[] icons, int checkedItem,
			DialogInterface.OnClickListener listener) {
		listOnClickListener = listener;
		// The list goes in through setView, so a later setView or list call replaces it; last call
		// wins.
		createListView(items, icons, checkedItem);
		return this;
	}

	public AlertDialog setSingleChoiceItems(Spanned[] items, int checkedItem,
			DialogInterface.OnClickListener listener) {
		return setSingleChoiceItems(items, (Drawable[]) null, checkedItem, listener);
	}

	/**
	 * <p>
	 * 设置对话框显示列表
	 * </p>
	 * 
	 * @param items
	 *            :对话框显示列表资源
	 * @param icons
	 *            :对话框显示列表右端跟随的资源图
	 * @param checkedItem
	 *            :列表当前选中项
	 * @param listener
	 *            :列表监听事件
	 */

	public AlertDialog setSingleChoiceItems(Spanned[] items, int[] icons, int checkedItem,
			DialogInterface.OnClickListener listener) {
		if (icons == null) {
			return setSingleChoiceItems(items, (Drawable[]) null, checkedItem, listener);
		} else {
			Drawable[] drs = new Drawable[icons.length];
			for (int i = 0; i < icons.length; ++i) {
				drs[i] = icons[i] == 0 ? null : getContext().getResources().getDrawable(icons[i]);
			}
			return setSingleChoiceItems(items, drs, checkedItem, listener);
		}
	}

	public AlertDialog setSingleChoiceItems(Spanned[] items, Drawable[] icons, int checkedItem,
			DialogInterface.OnClickListener listener) {
		listOnClickListener = listener;
		createListView(items, icons, checkedItem);
		return this;
	}

	/**
	 * 
	 * <p>
	 * 提示对话框的显示，也包括相应的事件监听的响应
	 * </p>
	 */

	@Override
	public void show() {
		// The cast requires the context to be an Activity; nothing is shown while that activity is
		// finishing.
		if (mContext == null || !((Activity) mContext).isFinishing()) {
			// Building runs only once; later calls just show the existing layout again.
			if (!isShowed) {
				isShowed = true;
				super.setContentView(R.layout.dlg_alert);
				// With tabs enabled the title panel is hidden, so a title set by setupTitle stays
				// out of view.
				setupTabHeader();
				setupTitle();

				ViewGroup contentPanel = (ViewGroup) this.findViewById(R.id.contentPanel);
				// A Spanned message takes precedence; with neither message the message panel is
				// hidden.
				if (htmlMessage != null) {
					contentPanel.setVisibility(View.VISIBLE);
					((TextView) this.findViewById(R.id.message)).setText(htmlMessage);
				} else if (message != null) {
					contentPanel.setVisibility(View.VISIBLE);
					((TextView) this.findViewById(R.id.message)).setText(message);
				} else {
					contentPanel.setVisibility(View.GONE);
				}

				contentPanel = (ViewGroup) this.findViewById(R.id.customPanel);
				if (contentView != null) {
					contentPanel.setVisibility(View.VISIBLE);
					FrameLayout frame = (FrameLayout) this.findViewById(R.id.custom);
					// The content view must not already have a parent, or addView throws.
					frame.addView(contentView);
					FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) contentView
							.getLayoutParams();
					lps.width = ViewGroup.LayoutParams.MATCH_PARENT;
					contentView.setLayoutParams(lps);
				} else {
					contentPanel.setVisibility(View.GONE);
				}
				setupButtons();
			}
			// Reached on every call, including repeats after the first build.
			super.show();
		}

	}

	/**
	 * Tabs replace the title panel; otherwise the tab header is hidden.
	 */
	private void setupTabHeader() {
		if (mHasTabHeader) {
			findViewById(R.id.titlePanel).setVisibility(View.GONE);
			View tabHeader = findViewById(R.id.tab_header);
			tabHeader.setVisibility(View.VISIBLE);
			HeaderTabView header = (HeaderTabView) findViewById(R.id.tabs);
			if (mHeaderTabClickListener != null) {
				header.setOnTabCllickListener(mHeaderTabClickListener);
			}
			header.setOnlyOneTab(headerIsOne, itemNameId);
		} else {
			View tabHeader = findViewById(R.id.tab_header);
			tabHeader.setVisibility(View.GONE);
		}
	}

	/**
	 * <p>
	 * 切换到指定的tab
	 * </p>
	 */

	public void setTabHeader(int index) {
		// Does nothing unless tabs were enabled, and needs the layout from show() to exist.
		if (mHasTabHeader) {
			HeaderTabView header = (HeaderTabView) findViewById(R.id.tabs);
			header.setTab(index);
		}

	}

	/**
	 * Clears both flags, so the screen behind is neither blurred nor dimmed.
	 */
	public void clearBlurBehind() {
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND
						| WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	/**
	 * Sets the window's alpha, where 0 is transparent and 1 opaque.
	 */
	public void setAlpha(float a) {
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.alpha = a;
		getWindow().setAttributes(p);
	}

	private boolean headerIsOne = false;
	private int itemNameId;

	/**
	 * <p>
	 * 对标题进行样式调整
	 * </p>
	 */

	private void setupTitle() {
		// A title sets the text; no title and no tabs hides the title panel and puts bkgResId (or
		// no background) on the body; no title with tabs changes nothing here.
		TextView titleView = (TextView) findViewById(R.id.title);
		if (title != null) {
			titleView.setText(title);
		} else if (!mHasTabHeader) {
			// 自动隐藏title
			findViewById(R.id.titlePanel).setVisibility(View.GONE);
			if (bkgResId != null) {
				findViewById(R.id.bodyPanel).setBackgroundResource(bkgResId);
			} else {
				findViewById(R.id.bodyPanel).setBackgroundDrawable(null);
			}
		}
		// Without tabs the body's side margins are cleared, but only if its params are
		// LinearLayout params.
		if (!mHasTabHeader) {
			View body = findViewById(R.id.bodyPanel);
			if (body != null) {
				ViewGroup.LayoutParams lp = body.getLayoutParams();
				if (lp != null && lp instanceof LinearLayout.LayoutParams) {
					((LinearLayout.LayoutParams) lp).leftMargin = 0;
					((LinearLayout.LayoutParams) lp).rightMargin = 0;
				}
			}
		}
	}

	/**
	 * <p>
	 * 区分左右按钮的事件监听
	 * </p>
	 */

	private boolean setupButtons() {
		// 三个按钮
		View defaultButton = null;
		// One bit per visible button, so for example positive plus neutral gives 1 | 4 = 5.
		int BIT_BUTTON_POSITIVE = 1;
		int BIT_BUTTON_NEGATIVE = 2;
		int BIT_BUTTON_NEUTRAL = 4;
		int whichButtons = 0;
		Button mButtonPositive = (Button) findViewById(R.id.button1);
		// The handler is attached even to buttons hidden below, which are never tapped.
		mButtonPositive.setOnClickListener(mButtonHandler);
		mButtonPositive.setBackgroundResource(positiveBg);
		if (TextUtils.isEmpty(positiveText)) {
			mButtonPositive.setVisibility(View.GONE);
		} else {
			mButtonPositive.setText(positiveText);
			mButtonPositive.setVisibility(View.VISIBLE);
			defaultButton = mButtonPositive;
			whichButtons = whichButtons | BIT_BUTTON_POSITIVE;
		}

		Button mButtonNegative = (Button) findViewById(R.id.button2);
		mButtonNegative.setOnClickListener(mButtonHandler);
		mButtonNegative.setBackgroundResource(negativeBg);
		if (TextUtils.isEmpty(negativeText)) {
			mButtonNegative.setVisibility(View.GONE);
		} else {
			mButtonNegative.setText(negativeText);
			mButtonNegative.setVisibility(View.VISIBLE);
			if (defaultButton == null) {
				defaultButton = mButtonNegative;
			}
			whichButtons = whichButtons | BIT_BUTTON_NEGATIVE;
		}

		Button mButtonNeutral = (Button) findViewById(R.id.button3);
		mButtonNeutral.setOnClickListener(mButtonHandler);
		mButtonNeutral.setBackgroundResource(neutralBg);
		if (TextUtils.isEmpty(neutralText)) {
			mButtonNeutral.setVisibility(View.GONE);
		} else {
			mButtonNeutral.setText(neutralText);
			mButtonNeutral.setVisibility(View.VISIBLE);
			whichButtons = whichButtons | BIT_BUTTON_NEUTRAL;
		}
		// A single visible button is centered horizontally.
		if (whichButtons == BIT_BUTTON_POSITIVE) {
			centerButton(mButtonPositive);
		} else if (whichButtons == BIT_BUTTON_NEGATIVE) {
			centerButton(mButtonNegative);
		} else if (whichButtons == BIT_BUTTON_NEUTRAL) {
			centerButton(mButtonNeutral);
		}
		boolean showButton = whichButtons != 0;
		findViewById(R.id.buttonPanel).setVisibility(showButton ? View.VISIBLE : View.GONE);
		// 处理spacer
		switch (whichButtons) {
		case 1:
			break;
		case 2:
			break;
		case 4:
			break;
		case 3:
		case 6:
		case 7:
			findViewById(R.id.leftSpacer).setVisibility(
					whichButtons == 7 ? View.VISIBLE : View.GONE);
			findViewById(R.id.rightSpacer).setVisibility(View.VISIBLE);
			break;
		case 5:
			findViewById(R.id.leftSpacer).setVisibility(View.VISIBLE);
			findViewById(R.id.rightSpacer).setVisibility(View.GONE);
			break;
		}
		return showButton;
	}

	private void centerButton(Button button) {
		// The cast requires the button's parent to be a LinearLayout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
		params.gravity = Gravity.CENTER_HORIZONTAL;
		button.setLayoutParams(params);
	}

	/**
	 * <p>
	 * 创建对话框显示列表
	 * </p>
	 * 
	 * @param items
	 *            :对话框显示列表资源
	 * @param icons
	 *            :对话框显示列表右端跟随的资源
	 * @param checkedItem
	 *            :列表当前选中项
	 */

	private void createListView(CharSequence[] items, Drawable[] icons, int checkedItem) {
		// Null items leave any earlier custom view in place.
		if (items == null)
			return;
		final BookList list = new BookList(getContext());
		ListDataModel mDataModel = new ListDataModel();
		for (int i = 0; i < items.length; i++) {
			ListItem item = new ListItem();
			// Each item is converted to a plain String, so any styling is dropped.
			item.title = items[i] != null ? items[i].toString() : null;
			item.cover = icons != null ? icons[i] : null;
			// Marks the checked row; a checkedItem of -1 or beyond the last item marks none.
			item.showBm = checkedItem == i;
			mDataModel.add(item);
		}
		list.initDataModel(mDataModel);
		list.fill(6);
		if (checkedItem >= 0)
			list.setSelectionItem(checkedItem);
		list.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// When the adapter id is valid and differs from the position, the id is used as
				// the index: pos 3 with id 1 selects item 1.
				if (id != -1 && id != pos) {
					pos = (int) id;
				}
				ListDataModel mDataModel = list.getDataModel();
				// Keeps a single checked mark by clearing every other row.
				for (int i = 0; i < mDataModel.size(); i++) {
					((ListItem) mDataModel.get(i)).showBm = pos == i;
				}
				list.invalidateDataSet();
				if (listOnClickListener != null) {
					// The dialog is not dismissed here; the listener gets the dialog and the
					// chosen index.
					listOnClickListener.onClick(AlertDialog.this, pos);
				}
			}
		});
		setView(list);
	}

	/**
	 * <p>
	 * 创建对话框显示列表
	 * </p>
	 * 
	 * @param items
	 *            :对话框显示列表资源
	 * @param icons
	 *            :对话框显示列表右端跟随的资源
	 * @param checkedItem
	 *            :列表当前选中项
	 */

	private void createListView(Spanned[] items, Drawable[] icons, int checkedItem) {
		if (items == null)
			return;
		final BookList list = new BookList(getContext());
		ListDataModel mDataModel = new ListDataModel();
		for (int i = 0; i < items.length; i++) {
			ListItem item = new ListItem();
			item.spanTitle = items[i];
			item.cover = icons != null ? icons[i] : null;
			item.showBm = checkedItem == i;
			mDataModel.add(item);
		}
		list.initDataModel(mDataModel);
		list.fill(6);
		if (checkedItem >= 0)
			list.setSelectionItem(checkedItem);
		list.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				if (id != -1 && id != pos) {
					pos = (int) id;
				}
				ListDataModel mDataModel = list.getDataModel();
				for (int i = 0; i < mDataModel.size(); i++) {
					((ListItem) mDataModel.get(i)).showBm = pos == i;
				}
				list.invalidateDataSet();
				if (listOnClickListener != null) {
					listOnClickListener.onClick(AlertDialog.this, pos);
				}
			}
		});
		// Only this Spanned variant records the list for getChapterList.
		chapterList = list;
		setView(list);
	}

	/**
	 * <p>
	 * 按钮事件监听
	 * </p>
	 */
	View.OnClickListener mButtonHandler = new View.OnClickListener() {
		public void onClick(View v) {
			Message m = null;
			// A message is built only when the tapped id matches and its listener is set.
			if (v.getId() == R.id.button1 && positiveListener != null) {
				m = mHandler.obtainMessage(DialogInterface.BUTTON1, positiveListener);
			} else if (v.getId() == R.id.button2 && negativeListener != null) {
				m = mHandler.obtainMessage(DialogInterface.BUTTON2, negativeListener);
			} else if (v.getId() == R.id.button3 && neutralListener != null) {
				m = mHandler.obtainMessage(DialogInterface.BUTTON3, neutralListener);
			}
			if (m != null) {
				m.sendToTarget();
			}

			/*
			 * Post a message so we dismiss after the above handlers are
			 * executed.
			 */
			if (nAutoDismiss) {
				// Both messages go to the same handler queue, so the listener's message is handled
				// before this dismiss.
				Message mAutoDismissMessage = mHandler.obtainMessage(ButtonHandler.MSG_DISMISS_DIALOG,
						AlertDialog.this);
				mAutoDismissMessage.sendToTarget();
			}
		}
	};

	/**
	 * <p>
	 * 在经过相应的事件监听后，dialog需要dismiss
	 * </p>
	 */
	private static final class ButtonHandler extends Handler {
		/**
		 * DialogInterface.BUTTON1 to BUTTON3 are negative constants, so this value cannot clash
		 * with them.
		 */
		private static final int MSG_DISMISS_DIALOG = 1;

		/**
		 * Held weakly so the handler does not keep the dialog alive; get() can return null, which
		 * is then passed to the listener.
		 */
		private WeakReference<DialogInterface> mDialog;

		public ButtonHandler(DialogInterface dialog) {
			mDialog = new WeakReference<DialogInterface>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DialogInterface.BUTTON1:
			case DialogInterface.BUTTON2:
			case DialogInterface.BUTTON3:
				((DialogInterface.OnClickListener) msg.obj).onClick(mDialog.get(), msg.what);
				break;
			case MSG_DISMISS_DIALOG:
				((DialogInterface) msg.obj).dismiss();
			}
		}
	}

	/**
	 * Created during construction, so messages are handled on the Looper of the thread that built
	 * the dialog.
	 */
	private ButtonHandler mHandler = new ButtonHandler(this);

	/**
	 * A zero title skips the title, a null negative listener leaves only the OK button, and
	 * dimming behind is turned off before showing.
	 */
	public static void showConfirmDlg(Activity act, int title, int msg,
			DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
		AlertDialog dlg = new AlertDialog(act);
		if (title != 0) {
			dlg.setTitle(title);
		}
		dlg.setMessage(msg);
		dlg.setPositiveButton(R.string.ok, positive);
		if (negative != null) {
			dlg.setNegativeButton(R.string.cancel, negative);
		}
		dlg.clearBlurBehind();
		dlg.show();
	}

	public DialogInterface.OnClickListener getListOnClickListener() {
		return listOnClickListener;
	}

	public BookList getChapterList() {
		return chapterList;
	}
}
