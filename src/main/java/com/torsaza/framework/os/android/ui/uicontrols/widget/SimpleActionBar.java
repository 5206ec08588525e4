/*
 * A horizontal bar that lays out MenuItems as equal-width buttons, each with its icon above its
 * title; when items exceed the limit, the tail goes into a "更多" (more) dropdown. add() records
 * items and asks for a layout, onLayout posts layoutItems() to rebuild the buttons, and clicks
 * come back through onClick or the dropdown as (item, index) callbacks. An item's id is BASE_ID
 * plus its list index, and the click handlers turn a button id back into that index. hide() and
 * show() slide the parent view out or in by its own height, and mInScreen records the last call
 * made.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torsaza.framework.hd.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * 简单的类ActionBar，通过LinearLayout模拟ActionBar的风格。
 * 将MenuItem显示在LinearLayout上，超出数量限制时最后一项为 "更多",点击会弹出菜单，所有的MenuItem大小一致
 */
public class SimpleActionBar extends LinearLayout implements View.OnClickListener {
   /**
    * Offset shared by item ids and button ids; onClick and findItem subtract it to get the list
    * index, so it must not change once items exist.
    */
   public static int       BASE_ID            = 100;
   protected List<MenuItem> items            = new ArrayList<MenuItem>();
   protected LayoutInflater mLayoutInflater;
   protected OnItemClickListener onItemClicklistener; // 按钮点击事件的监听器
   protected OnEndClickListener onEndListener;        // 结束按钮点击事件的监听器
   /**
    * Counts the more button too: at most mIconNumLimit - 1 items are placed directly before the
    * overflow goes to the dropdown.
    */
   protected int             mIconNumLimit = 12;      // 最多显示的图标数量

   ActionBarPopMenuButton             btnMenu;                 // 更多菜单的按钮

   /** 文本的颜色 */
   private int             mTextColor;
   /** 文本大小 */
   private float           mTextSize;

   /**
    * Posted from onLayout so that the buttons are rebuilt after the current layout pass rather
    * than during it.
    */
   Runnable                layoutRunable = new Runnable() {
                                            @Override
                                            public void run() {
                                               layoutItems();
                                            }
                                         };
   /**
    * Lets onLayout hide the bar, with no animation, only on the first layout that changes its
    * bounds.
    */
   private boolean         firstLayout   = true;                 // 第一次进行布局
   /** 是否在屏幕内 */
   private boolean         mInScreen;
   // 回调事件
   private OnAnimationListener onAnimationListener;
   /**
    * Multiplies the parent's height in hide/show: 1 puts the hidden bar below its resting place
    * (positive translationY), -1 puts it above.
    */
   private int               mDirection = 1;                      // 动画的方向
   
   public SimpleActionBar(Context context) {
      super(context);
      init();
   }

   public SimpleActionBar(Context context, AttributeSet attrs) {
      super(context, attrs);
      init();
   }

   protected void init() {
      mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.setOrientation(HORIZONTAL);
      // 初始化文本的字体大小及颜色
      mTextColor = this.getContext().getResources().getColor(R.color.blue_text);
      mTextSize = this.getContext().getResources().getDimension(R.dimen.menu_dialog_btn_text_size);
      // Small dimension values are doubled, e.g. 5 px becomes 10 px.
      if (mTextSize <= 6) {
         mTextSize *= 2;
      }
   }

   public MenuItem add(CharSequence title, Drawable drawable) {
      // Ids follow the list order, so the third item added gets 102; this only works because items
      // are only ever appended.
      int id = BASE_ID + items.size();
      MenuItem item = new MenuItem(id, title, drawable, false);
      items.add(item);
      this.requestLayout();
      return item;
   }

   public MenuItem add(int titleRes, int iconRes) {
      Resources rs = this.getContext().getResources();
      return add(rs.getString(titleRes), rs.getDrawable(iconRes));
   }

   public void clear() {}

   public void open() {}

   public void close() {}

   public MenuItem findItem(int id) {
      // Reverses the id formula from add; any id outside the current list gives null.
      int index = id - BASE_ID;
      if (index >= 0 && index < items.size()) {
         return getItem(index);
      }
      return null;
   }

   public MenuItem getItem(int index) {
      return items.get(index);
   }

   public boolean hasVisibleItems() {
      return false;
   }

   public void removeItem(int id) {}

   public int size() {
      return items.size();
   }

   @Override
   public void onClick(View v) {
      if (onItemClicklistener != null) {
         // Each button's id is its item's id (set in MenuItem.initButton), so subtracting BASE_ID
         // gives the list index.
         int position = v.getId() - BASE_ID;
         onItemClicklistener.onItemClick(getItem(position), position);
      }
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      super.onLayout(changed, l, t, r, b);
      // Layouts that leave the bounds unchanged do not rebuild the buttons.
      if (changed) {
         if (firstLayout) {
            // Moves the parent off screen straight away, so the bar starts hidden until show() is
            // called.
            hide(false);
            firstLayout = false;
         }
         this.postDelayed(layoutRunable, 20);
      }
   }

    /**
     * Each child gets weight 1, so the buttons, including the more button, share the bar's width
     * equally.
     */
    public LayoutParams initButton(Button btn, Drawable icon) {
     btn.setBackgroundResource(R.drawable.ctrl_menudialog_list_item_selector);
     LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
     lp.weight = 1.0f;
      btn.setLayoutParams(lp);
      return lp;
   }

   /**
    * 布局Item
    */
   public void layoutItems() {
      // Rebuilds everything from items on each call. A MenuItem keeps its Button, so that same
      // button is added again.
      this.removeAllViews();
      int i = 0;
      // Places up to mIconNumLimit - 1 items; i ends as the smaller of that bound and the item
      // count.
      for (; i < mIconNumLimit - 1; i++) {
         if (i >= items.size()) {
            break;
         }
         MenuItem item = items.get(i);
         item.initButton();
         LayoutParams lp = initButton(item.btn, item.icon);
         this.addView(item.btn, lp); //添加项
      }

      // If exactly one item is left over, it gets a button of its own, since a one-entry dropdown
      // would not save space. With the limit at 12, 12 items give 12 buttons, while 15 items give
      // 11 buttons plus a more button listing items 11 to 14. With no items, neither branch runs.
      if(i == items.size() - 1){
     	MenuItem item = items.get(i);
        item.initButton();
        LayoutParams lp = initButton(item.btn, item.icon);
        this.addView(item.btn, lp);
   
      }else if (i < items.size() - 1) { // 处理更多
         Context ctx = this.getContext();
         Resources rs = ctx.getResources();
         btnMenu = new ActionBarPopMenuButton(getContext());
         LayoutParams lp = initButton(btnMenu, rs.getDrawable(R.drawable.ctrl_btn_more));
         ColorStateList colorStateList = rs.getColorStateList(R.drawable.lfy_first_page_txt_selector);
         btnMenu.setTextColor(colorStateList);
         btnMenu.setText("更多"); //设置文字为更多
         btnMenu.setTextSize(10);
         // The dropdown holds only the titles of items from index i onward.
         CharSequence[] menuitems = new CharSequence[items.size() - i];
         int index = 0;
         // Kept final so that the dropdown listener can map its row back to a list index.
         final int startPosition = i;
         for (; i < items.size(); i++) {
            menuitems[index++] = items.get(i).getTitle();
         }
         btnMenu.setItems(menuitems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               // The end listener runs before the item listener, and both run only for dropdown
               // picks, not for direct buttons.
               dialog.dismiss();
               // 点击确定后
               if (onEndListener != null) {
                  onEndListener.onEndClick();
               }
               if (onItemClicklistener != null) {
                  onItemClicklistener.onItemClick(getItem(startPosition + which), startPosition + which);
               }
            }
         });
         // 设置菜单的位置和大小
         btnMenu.setDropdownListVGravity(4);
         btnMenu.setDropdownListVOffset(-5);
         btnMenu.setDropdownListScaleWidth(2.5f);
         this.addView(btnMenu, lp); // 添加更多
      }
   }

   /**
    * Inner class, so its button reads the bar's context, text size, text colour and height.
    */
   public class MenuItem {
      int                id;
      CharSequence       title;
      Drawable           icon;
      Button             btn;
      boolean showText; // 是否显示文本

      public MenuItem(int id, CharSequence title, Drawable icon, boolean showText) {
         this.id = id;
         this.title = title;
         this.icon = icon;
         this.showText = showText;
      }

      public void initButton() {
         // The button is built only once per item; title and icon are read from it at that moment.
         if (btn == null) {
            btn = new Button(getContext());
            if (btn != null) {
               btn.setId(id);
               btn.setGravity(Gravity.CENTER);
               btn.setSingleLine(true);
               btn.setText(title);//设置图标下的文字
               btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);//设置文字大小
               btn.setTextColor(mTextColor);
               // Drops the icon by a quarter of the space the bar height leaves over: with a
               // height of 100 and an icon 48 tall, the bounds run from 13 to 61.
               icon.setBounds(0, (getHeight() - icon.getIntrinsicHeight()) / 4, icon.getIntrinsicWidth(), (getHeight() - icon.getIntrinsicHeight()) / 4 + icon.getIntrinsicHeight());
               btn.setCompoundDrawables(null, icon, null, null);
               btn.setContentDescription(title);
               // Routes all direct clicks to the bar's onClick, which converts the id to an index.
               btn.setOnClickListener(SimpleActionBar.this);
            }
         }
      }

      public int getId() {
         return id;
      }

      public void setTitle(CharSequence title) {
         this.title = title;
      }

      public CharSequence getTitle() {
         return title;
      }

      public void setIcon(Drawable icon) {
         this.icon = icon;
      }

      public Drawable getIcon() {
         return icon;
      }
   }

   /**
    * 按钮的监听器
    */
   public static interface OnItemClickListener {
      public void onItemClick(MenuItem item, int which);
   }

   public OnItemClickListener getOnItemClicklistener() {
      return onItemClicklistener;
   }

   public void setOnItemClicklistener(OnItemClickListener l) {
      this.onItemClicklistener = l;
   }

   /**
    * @return the mIconNumLimit
    */
   public int getIconNumLimit() {
      return mIconNumLimit;
   }

   /**
    * @param mIconNumLimit
    *           the mIconNumLimit to set
    */
   public void setIconNumLimit(int mIconNumLimit) {
      this.mIconNumLimit = mIconNumLimit;
   }

   /**
    * 按钮的监听器
    */
   public static interface OnEndClickListener {
      public void onEndClick();
   }

   /**
    * @param withAnimation 是否要执行动画
    */
   public void hide(boolean withAnimation) {
      // Set at the start, before any animation runs, so isInScreen reflects the request rather
      // than the finished motion.
      mInScreen = false;
      int childcount = getChildCount();
      final AnimatorSet as = new AnimatorSet();
      List<Animator> anims = new ArrayList<Animator>();
      final View parent = (View) getParent();//获取parent,偏移整个父layout
      if (parent != null) { // 父layout为空时不做偏移
         // Without a parent nothing moves, and the hidden callback fires at once from the else
         // branch below.
         Animator animator = ObjectAnimator.ofFloat(parent, "translationY", mDirection * parent.getMeasuredHeight()); //偏移的向量
         animator.setDuration(100);
         anims.add(animator);
         //没有动画,直接开启
         if (!withAnimation) {
            // With no animation, the move is applied immediately and removed from the list so that
            // the set does not play it a second time; the callback then fires directly.
            animator.setDuration(0);
            animator.start();
            //将动画取消以免重复执行
            anims.clear();
         }
      }
      if (anims.size() > 0) {
         as.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {}
            @Override
            public void onAnimationRepeat(Animator arg0) {}
            @Override
            public void onAnimationEnd(Animator arg0) {
               if (onAnimationListener != null) {
                  onAnimationListener.onHiddenAnimationEnd();
               }
            }
            @Override
            public void onAnimationCancel(Animator arg0) {}
         });
         // An AnimatorSet duration is applied to every child animation, so the move runs in 15 ms
         // rather than the 100 ms set above.
         as.setDuration(15);
         as.playTogether(anims);
         as.start();
      } else {
         // 直接回调
         if (onAnimationListener != null) {
            onAnimationListener.onHiddenAnimationEnd();
         }
      }
   }

   public void show(boolean showParentAnimationOnly) {
      mInScreen = true;
      int childcount = getChildCount();
      final AnimatorSet as = new AnimatorSet();
      List<Animator> anims = new ArrayList<Animator>();

      //恢复显示所有的控件
      if (!showParentAnimationOnly) {
         // Each child slides in from the right by its own width, with an overshoot, and each
         // starts 75 ms after the one before it (75 ms, 150 ms, 225 ms and so on).
         for (int i = 0; i < childcount; i++) {
            View view = getChildAt(i);
            AnimatorSet as1 = new AnimatorSet();
            Animator animator = ObjectAnimator.ofFloat(view, "translationX", view.getMeasuredWidth(), 0);
            animator.setInterpolator(new OvershootInterpolator(1.6f));
            as1.play(animator);
            as1.setStartDelay((i + 1) * 75);
            anims.add(as1);
         }
      }
      final View parent = (View) getParent();
      if (parent != null) {
         Animator animator = ObjectAnimator.ofFloat(parent, "translationY", mDirection * parent.getMeasuredHeight(), 0);
         animator.setDuration(100);
         anims.add(animator);
         // When only the parent should move, it runs alone at 100 ms, and the children are left
         // where they are.
         if (showParentAnimationOnly) {
            animator.start();
            //将动画取消以免重复执行
            anims.clear();
         }
      }
      if (anims.size() > 0) {
         // As in hide, this duration replaces the durations of the children, but the staggered
         // start delays stay.
         as.setDuration(15);
         as.playTogether(anims);
         as.start();
      }
   }

   public boolean isInScreen() {
      return mInScreen;
   }

   /**
    * 展示和隐藏动画的监听接口
    */
   public interface OnAnimationListener {
      void onHiddenAnimationEnd();

      void onShownAnimationEnd();
   }

   public OnAnimationListener getOnAnimationListener() {
      return onAnimationListener;
   }

   public void setOnAnimationListener(OnAnimationListener onAnimationListener) {
      this.onAnimationListener = onAnimationListener;
   }

   public void hide(boolean b, OnAnimationListener l) {
      // The listener stays set after this call and is used again by later hide() calls.
      setOnAnimationListener(l);
      hide(b);
   }

   /**
    * @return the mDirection
    */
   public int getDirection() {
      return mDirection;
   }

   /**
    * 设置方向
    * 
    * @param mDirection
    *                void
    */
   public void setDirection(int mDirection) {
      // Takes effect at the next hide or show call.
      this.mDirection = mDirection;
   }

   public void setOnEndCloseListener(OnEndClickListener listener) {
      // Only dropdown picks call this listener.
      onEndListener = listener;
   }

}
