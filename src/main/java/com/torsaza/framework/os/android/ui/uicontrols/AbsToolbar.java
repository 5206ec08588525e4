/*
 * A LinearLayout base for a toolbar of up to five item views with the fixed ids in ItemIds, where
 * subclasses give the usable count through getmaxItemCount and build the layout themselves. The
 * index helpers (findViewIndex, getItem) turn a position into a view and back, and setEnable,
 * setVisiblity, setSelector and changeGravity build on them. onClick and onLongClick accept only
 * the five item ids and forward them to performClick/performLongClick, which hand the item view to
 * the toolbar-level listeners stored by the overloaded setOnClickListener/setOnLongClickListener.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.torsaza.framework.hd.R;

/**
 * 
 * <p>
 * 工具条抽象类
 * <p>
 * ui的更新和显示应该独立，放在initUI方法中，对资源的处理如相应的点击，分类型点击(单击和长按),显示资源的更改都需要独立
 * <p>
 */
public abstract class AbsToolbar extends LinearLayout implements
		View.OnClickListener, View.OnLongClickListener {

	/**
	 * 按钮资源
	 */
	public static int ItemIds[] = { R.id.toolbar_item1, R.id.toolbar_item2,
			R.id.toolbar_item3, R.id.toolbar_item4, R.id.toolbar_item5, };

	/** 按钮选中框 */
	protected int selectorId;
	/** 按钮点击事件监听 */
	private OnToolbarItemClickListener listener;
	/** 按钮长按事件监听 */
	private OnToolbarItemLongClickListener longListener;

	/** 最大按钮数量 */
	public abstract int getmaxItemCount();

	/**
	 * <p>
	 * 初始化
	 * <p>
	 * 
	 * @param context
	 *            :全局上下文
	 * @param attrs
	 *            :xml属性
	 * @param defStyle
	 *            :默认属性
	 */

	public AbsToolbar(Context context) {
		this(context, null);
	}

	/**
	 * Chains to the three-argument constructor with a zero default style.
	 */
	public AbsToolbar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * defStyle is not passed to super and initUI is not called here, so a subclass must call
	 * initUI itself.
	 */
	public AbsToolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
	}

	/**
	 * Empty hook for subclasses to build and fill the layout.
	 */
	protected void initUI(Context context, AttributeSet attr, int defStyle) {
		// 什么都不做，具体由子类实现
	}

	/**
	 * <p>
	 * 根据ID获取该按钮在ToolBar中统一排序的排序值
	 * <p>
	 * 
	 * @param v
	 *            :按钮资源
	 * @return 该按钮的排序值
	 */

	public int findViewIndex(View v) {
		if (v != null) {
			// The bound is the smaller of the array length and getmaxItemCount, so with a count of
			// 3 a view with id toolbar_item4 is not matched and yields -1.
			for (int i = 0; i < ItemIds.length && i < getmaxItemCount(); i++) {
				if (ItemIds[i] == v.getId())
					return i;
			}
		}
		// Returned for a null view or an id outside the usable range.
		return -1;
	}

	/**
	 * <p>
	 * 根据位置index找到相应的按钮资源
	 * <p>
	 * 
	 * @param index
	 *            :按钮的排序值
	 * @return 按钮资源
	 */

	public View getItem(int index) {
		// Maps positions 0 to 4 onto toolbar_item1 to toolbar_item5 regardless of getmaxItemCount;
		// any other index, or an exception from the lookup, gives null.
		switch (index) {
		case 0:
			try {
				return findViewById(R.id.toolbar_item1);
			} catch (Exception e) {
				return null;
			}
		case 1:
			try {
				return findViewById(R.id.toolbar_item2);
			} catch (Exception e) {
				return null;
			}
		case 2:
			try {
				return findViewById(R.id.toolbar_item3);
			} catch (Exception e) {
				return null;
			}
		case 3:
			try {
				return findViewById(R.id.toolbar_item4);
			} catch (Exception e) {
				return null;
			}
		case 4:
			try {
				return findViewById(R.id.toolbar_item5);
			} catch (Exception e) {
				return null;
			}
		default:
			return null;
		}
	}

	/**
	 * <p>
	 * 设置某个按钮的可用不可用状态
	 * <p>
	 * 
	 * @param index
	 *            :按钮的排序值
	 * @param isEnable
	 *            :是否可用
	 */

	public void setEnable(int index, boolean isEnable) {
		// Out-of-range indexes and missing views are ignored silently.
		View item = getItem(index);
		if (item != null) {
			item.setEnabled(isEnable);
		}
	}

	/**
	 * <p>
	 * 设置某个按钮的可见性状态
	 * <p>
	 * 
	 * @param index
	 *            :按钮的排序值
	 * @param visibility
	 *            :是否可见
	 */

	public void setVisiblity(int index, int visibility) {
		View view = getItem(index);
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * <p>
	 * 设置按钮的点击事件
	 * <p>
	 * 
	 * @param clickListener
	 *            :按钮的点击事件
	 */

	public void setOnClickListener(OnToolbarItemClickListener clickListener) {
		// This overload takes the toolbar's own listener type, so it sits beside
		// View.setOnClickListener rather than replacing it.
		if (!this.isClickable()) {
			this.setClickable(true);
		}
		listener = clickListener;
	}

	/**
	 * Plays the click sound and reports true only when a listener is set; findViewById may pass
	 * null to the listener if itemId is not inside this toolbar.
	 */
	public boolean performClick(int itemId) {
		boolean handled = false;
		if (listener != null) {
			playSoundEffect(SoundEffectConstants.CLICK);
			listener.onClick(findViewById(itemId));
			handled = true;
		}
		return handled;
	}

	/**
	 * <p>
	 * 设置按钮的长按事件
	 * <p>
	 * 
	 * @param clickListener
	 *            :按钮的长按事件
	 */

	public void setOnLongClickListener(
			OnToolbarItemLongClickListener clickListener) {
		longListener = clickListener;
	}

	/**
	 * Unlike performClick, no sound effect is played.
	 */
	public boolean performLongClick(int itemId) {
		boolean handled = false;
		if (longListener != null) {
			longListener.onLongClick(findViewById(itemId));
			handled = true;
		}
		return handled;
	}

	/**
	 * <p>
	 * 显示ToolBar
	 * <p>
	 * 
	 * @param aniRes显示动画
	 */

	public void show(int aniRes) {
		Animation ani = AnimationUtils.loadAnimation(getContext(), aniRes);
		if (ani != null) {
			startAnimation(ani);
		}
		// Visibility is switched right after the animation starts.
		setVisibility(VISIBLE);
	}

	/**
	 * <p>
	 * 隐藏ToolBar
	 * <p>
	 * 
	 * @param aniRes隐藏动画
	 */

	public void hide(int aniRes) {
		Animation ani = AnimationUtils.loadAnimation(getContext(), aniRes);
		if (ani != null) {
			startAnimation(ani);
		}
		setVisibility(GONE);
	}

	/**
	 * 设置选中状态
	 * <p>
	 * 
	 * @param resSelector
	 *            :选中状态资源
	 */

	public void setSelector(int resSelector) {
		// Items past index 4 come back null from getItem and are skipped; selectorId records the
		// last selector for subclasses.
		for (int i = 0; i < getmaxItemCount(); i++) {
			View v = getItem(i);
			if (null != v) {
				v.setBackgroundResource(resSelector);
			}
		}
		selectorId = resSelector;
	}

	/**
	 * 改变停靠方式
	 * 
	 * @param gravity
	 */
	public void changeGravity(int gravity) {
		for (int i = 0; i < getmaxItemCount(); i++) {
			View v = getItem(i);
			if (v != null) {
				// The cast requires each item's parent to be a LinearLayout; setLayoutParams is
				// called again so the new gravity takes effect.
				LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) v
						.getLayoutParams();
				if (lps != null) {
					lps.gravity = gravity;
					v.setLayoutParams(lps);
				}
			}
		}
	}

	/**
	 * -------------------------------类型点击绑定-----------------------------
	 * -
	 */

	@Override
	public void onClick(View v) {

		// Clicks on views other than the five item ids are ignored.
		int viewId = v.getId();
		if (viewId == R.id.toolbar_item1 || viewId == R.id.toolbar_item2
				|| viewId == R.id.toolbar_item3 || viewId == R.id.toolbar_item4
				|| viewId == R.id.toolbar_item5) {
			performClick(v.getId());
		}
	}

	@Override
	public boolean onLongClick(View v) {

		int viewId = v.getId();
		if (viewId == R.id.toolbar_item1 || viewId == R.id.toolbar_item2
				|| viewId == R.id.toolbar_item3 || viewId == R.id.toolbar_item4
				|| viewId == R.id.toolbar_item5) {
			performLongClick(v.getId());
		}

		// Always consumes the long press, even for non-item ids or when no long-click listener is
		// set.
		return true;
	}
}
