/*
 * A StaggeredGridView that turns clicks, long clicks and touches on its child views into item
 * callbacks carrying the grid position. obtainView stamps each child with the id BASE_ID plus its
 * position and registers this grid as that child's click, long-click and touch listener, and the
 * handlers subtract BASE_ID to recover the position. The mLongClicked flag, set by onLongClick and
 * cleared by the next ACTION_UP in onTouch, makes sure that the touch-up of a long press does not
 * also reach onItemUp.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torsaza.framework.os.android.util.ValueUtil;

/**
 * 实现了点击事件的分页图标网格视图。支持DOWN，UP
 */
public class StaggeredGridViewExpand2 extends StaggeredGridView implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
   private static final int ACTION_MASK      = 0xff;
   private static final int BASE_ID          = 1000;
   OnItemClickListener      mOnItemClickListener;
   OnItemLongClickListener  mOnItemLongClickListener;
   OnItemSelectedListener   mOnItemSelectedListener;
   OnItemMotionListener     mOnItemMotionListener;
   /** 是否进入可编辑模式 */
   boolean                  mEnableEditMode;
   /** 当前是否执行了长按 */
   private boolean          mLongClicked;

   public StaggeredGridViewExpand2(Context context) {
      super(context);
      init();
   }

   public StaggeredGridViewExpand2(Context context, AttributeSet attrs) {
      super(context, attrs);
      init();
   }

   public StaggeredGridViewExpand2(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      init();
   }

   private void init() {}

   /**
    * A recycled view is stamped again with its new position, so the id always follows the position
    * currently shown.
    */
   @Override
   View obtainView(final int position, View optScrap, boolean reuse) {
      final View view = super.obtainView(position, optScrap, reuse);
      // 避免view为空的情况
      if (ValueUtil.isNotEmpty(view)) {
         // Position 7 gets id 1007; the handlers pass 1007 - 1000 = 7 as the position and 1007 as
         // the id.
         view.setId(position + BASE_ID); // 计算ID
         view.setOnClickListener(this);
         view.setOnLongClickListener(this);
         view.setOnTouchListener(this);
      }
      return view;
   }

   public static interface OnItemClickListener {
      public void onItemClick(ViewGroup parent, View view, int position, long id);
      public void onItemClickUp(ViewGroup parent, View view, int position, long id);
   }

   public static interface OnItemLongClickListener {
      public boolean onItemLongClick(ViewGroup parent, View view, int position, long id);
   }

   public static interface OnItemSelectedListener {
   }

   public static interface OnItemMotionListener {
      public boolean onItemDown(ViewGroup parent, View view, int position, long id);
      public boolean onItemUp(ViewGroup parent, View view, int position, long id);
   }

   public StaggeredGridViewExpand2.OnItemClickListener getOnItemClickListener() {
      return mOnItemClickListener;
   }

   public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
      this.mOnItemClickListener = mOnItemClickListener;
   }

   public OnItemLongClickListener getOnItemLongClickListener() {
      return mOnItemLongClickListener;
   }

   public void setOnItemLongClickListener(OnItemLongClickListener mOnItemLongClickListener) {
      this.mOnItemLongClickListener = mOnItemLongClickListener;
   }

   public OnItemSelectedListener getOnItemSelectedListener() {
      return mOnItemSelectedListener;
   }

   public void setOnItemSelectedListener(OnItemSelectedListener mOnItemSelectedListener) {
      this.mOnItemSelectedListener = mOnItemSelectedListener;
   }

   /**
    * 获得第一滚动组件的顶部位置。
    * 
    * @return the firstScrollTop
    */
   public int getFirstScrollTop() {
      return mItemTops[0];
   }

   /**
    * 获得当header显示的高度。
    * 
    * @return the mHeaderViewHeight
    */
   public int getHeaderViewHeight() {
      return mHeaderViewHeight;
   }

   @Override
   public boolean onLongClick(View v) {
      // The flag is set only when a long-click listener is present, so onItemUp is skipped only
      // after a delivered long click.
      if (mOnItemLongClickListener != null) {
         mLongClicked = true;
         return mOnItemLongClickListener.onItemLongClick(StaggeredGridViewExpand2.this, v, v.getId() - BASE_ID, v.getId());
      }
      // Returning true consumes the long press even when no listener is set, so no click follows
      // it.
      return true;
   }

   @Override
   public void onClick(View v) {
      if (mOnItemClickListener != null) {
         mOnItemClickListener.onItemClick(StaggeredGridViewExpand2.this, v, v.getId() - BASE_ID, v.getId());
      }
   }

   @Override
   public boolean onTouchEvent(MotionEvent ev) {
      return super.onTouchEvent(ev);
   }

   public OnItemMotionListener getOnItemMotionListener() {
      return mOnItemMotionListener;
   }

   public void setOnItemMotionListener(OnItemMotionListener mOnItemMotionListener) {
      this.mOnItemMotionListener = mOnItemMotionListener;
   }

   /** 返回是否允许进入编辑模式 */
   public boolean isEnableEditMode() {
      return mEnableEditMode;
   }

   /** 是否允许进入编辑模式 */
   public void setEnableEditMode(boolean mEnableEditMode) {
      this.mEnableEditMode = mEnableEditMode;
   }

   @Override
   public boolean onTouch(View v, MotionEvent event) {

      boolean handle = false;
      final int action = event.getAction();
      // Uses the raw action code, so only single-pointer DOWN and UP are matched; any other action
      // returns false.
      switch (action) {
         case MotionEvent.ACTION_DOWN :
            if (mOnItemMotionListener != null) {
               // When the listener returns true here, the view's own touch handling is bypassed,
               // so no click or long click will follow for this press.
               handle = mOnItemMotionListener.onItemDown(StaggeredGridViewExpand2.this, v, v.getId() - BASE_ID, v.getId());
            }
            break;
         case MotionEvent.ACTION_UP :
            // Consumes the flag once, so the next ordinary press reports onItemUp again.
            if (mLongClicked) {
               mLongClicked = false;
               break;
            }
            if (mOnItemMotionListener != null) {
               handle = mOnItemMotionListener.onItemUp(StaggeredGridViewExpand2.this, v, v.getId() - BASE_ID, v.getId());
            }
            break;
         default :
            break;
      }
      // Returning false lets the view go on with its normal click and long-click detection.
      return handle;
   }

}
