/*
 * Builds and tracks the first-run guide tips. Each tip has a key, stored through StorageService
 * under GUIDE_TIPS_VERSION_CODE, and the key's existence means "already seen". The IsShown methods
 * read that key; several cache the answer in a Boolean field, where null means not read yet. The
 * Disable methods write the key, and the Hide methods only update the cache. viewerTipInit and
 * readingTips add overlays to a caller's parent that hide themselves on touch. The cloud-shelf tip
 * does nothing until initCloundTipsViews has supplied its views.
 */
package com.torsaza.framework.os.android.ui.main;

import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

/**
 * 处理新手引导
 */
public class UserGuideTipHelper {
    
    // 批量下载章节提示
    private ImageView batchChapterDownTipView;
    
    /** 引导提示的版本 */
    public static final String GUIDE_TIPS_VERSION_CODE = "5.0";
    
    /** 引导提示的key */
    public static final String BATCH_CHAPTER_DOWNLOAD = "BATCH_CHAPTER_DOWNLOAD";
    public static final String CLOUD_BOOKSHELF_SHOWN = "CLOUD_BOOKSHELF_SHOWN";
    public static final String ACTION_SLIDING_TO_LEFT = "ACTION_SLIDING_TO_LEFT";
    public static final String ACTION_CREATE_SHORTCUT = "ACTION_CREATE_SHORTCUT";
    public static final String ACTION_SECONDARY_ACTIVITY_OPENED = "ACTION_SECONDARY_OPENED";
    public static final String ACTION_VIEWER = "ACTION_VIEWER_OPEN";
    public static final String READING_SHOWN = "READING_SHOWN";
    public static final String SIGN_SHOWN = "SIGN_SHOWN";
    
    /* 我的书架上 Tip 对象 */
    private Boolean bookShelfTipShown = null;
    private ViewGroup bookShelfTipView = null;
    private ImageView bookShelfTip = null;
    
    /* 远程书架上 Tip 对象 */
    private ViewGroup cloudBookShelfTipsLayout;
    private View cloudBookShelfTipsView;
    
    /* 精品书城上 Tip 对象 */
    private Boolean bookStoreTipShown = null;
    private ViewGroup bookStoreTipView = null;
    private ImageView bookStoreTip = null;
    
    /* 正文页面的桌面快捷方式提示 */
    private Boolean activityTipShown = null;
    private FrameLayout activityTipView = null;
    private ImageView activityTipLeft = null;
    private ImageView activityTipRight = null;
    
    /* 阅读器的手势提示 */
    private Boolean viewerTipShown = null;
    private ViewGroup viewerTipView = null;
    
    /*阅读设置提醒**/
    private LinearLayout readingTipView ;
    
    private Boolean cloudBookShelfShown = null;
    
    /**
     * Handler() binds to the Looper of the thread that creates the helper, so setCloudShelfVisible
     * runs its view changes on that thread; constructing the helper on a thread without a Looper
     * throws.
     */
    private Handler handler;
    
    /**
     * 构造函数
     */
    public UserGuideTipHelper() {
        handler = new Handler();
    }
    
    /**
     * 左右滑动引导提示是否已经显示
     * @return
     */
    public boolean bookShelfTipIsShown() {
        // The stored flag is read once and cached in bookShelfTipShown. bookShelfTipDisable does
        // not touch this cache, so until bookShelfTipHide runs, this keeps returning the first
        // value read.
        if (bookShelfTipShown == null) {
            bookShelfTipShown = StorageService.instance().existWhatNew(GUIDE_TIPS_VERSION_CODE, ACTION_SLIDING_TO_LEFT);
        }
        return bookShelfTipShown;
    }
    
    /**
     * 隐藏左右滑动引导提示
     */
    public void bookShelfTipHide() {
        // Changes only the in-memory answer; nothing is stored, so a new helper instance reads the
        // stored key again.
        bookShelfTipShown = true;
    }
    
    /**
     * 记录书架上新手引导已被读过。
     */
    public void bookShelfTipDisable() {
        StorageService.instance().saveWhatNew(GUIDE_TIPS_VERSION_CODE, ACTION_SLIDING_TO_LEFT);
    }
    
    public void initCloundTipsViews(ViewGroup tipLayout, View tipView) {
        cloudBookShelfTipsLayout = tipLayout;
        cloudBookShelfTipsView = tipView;
    }
    
    public boolean cloudBookShelfIsShown() {
        // cloudBookShelfTipDisable and cloudBookShelfTipsEnable keep this cache in step with
        // storage, unlike the other cached tips.
        if (cloudBookShelfShown == null) {
            cloudBookShelfShown = StorageService.instance().existWhatNew(GUIDE_TIPS_VERSION_CODE, CLOUD_BOOKSHELF_SHOWN);
        }
        return cloudBookShelfShown;
    }
    
    public void cloudBookShelfTipDisable() {
        StorageService.instance().saveWhatNew(GUIDE_TIPS_VERSION_CODE, CLOUD_BOOKSHELF_SHOWN);
        cloudBookShelfShown = true;
    }
    
    public void cloudBookShelfTipsEnable() {
        // Clears the cache and deletes the stored key, so the tip counts as not yet seen again.
        cloudBookShelfShown = false;
        StorageService.instance().deleteWhatNew(GUIDE_TIPS_VERSION_CODE, CLOUD_BOOKSHELF_SHOWN);
    }
    
    public void setCloudShelfVisible(boolean isShow, final Context context) {
        // Returns quietly until both views have been registered through initCloundTipsViews.
        if (cloudBookShelfTipsLayout == null || cloudBookShelfTipsView == null) {
            return;
        }
        if (isShow) {
            // Showing the tip deletes its seen flag, and hiding it stores the flag, so the stored
            // state follows the last call.
            cloudBookShelfTipsEnable();
            // The animation and visibility change run later on the Handler's thread, not during
            // this call.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_loop);
                    cloudBookShelfTipsView.startAnimation(anim);
                    cloudBookShelfTipsLayout.setVisibility(View.VISIBLE);
                }
            });
        }
        else {
            cloudBookShelfTipDisable();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // isShown() is true only when the layout and all its ancestors are visible and
                    // it is attached to a window; otherwise the animation is left running and the
                    // visibility unchanged.
                    if (cloudBookShelfTipsLayout.isShown()) {
                        cloudBookShelfTipsView.clearAnimation();
                        cloudBookShelfTipsLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
    
    /**
     * 左右滑动引导提示是否已经显示
     * @return
     */
    public boolean bookStoreTipIsShown() {
        if (bookStoreTipShown == null) {
            bookStoreTipShown = StorageService.instance().existWhatNew(GUIDE_TIPS_VERSION_CODE, ACTION_SLIDING_TO_LEFT);
        }
        return bookStoreTipShown;
    }
    
    /**
     * 隐藏左右滑动引导提示
     */
    public void bookStoreTipHide() {
        bookStoreTipShown = true;
    }
    
    /**
     * 记录远程书城上新手引导已被读过。
     */
    public void bookStoreTipDisable() {
        // Writes ACTION_SLIDING_TO_LEFT, the key bookStoreTipIsShown reads.
        StorageService.instance().saveWhatNew(GUIDE_TIPS_VERSION_CODE, ACTION_SLIDING_TO_LEFT);
    }
    
    /**
     * 桌面快捷方式是否已经显示
     * @return
     */
    public boolean activityTipIsShown() {
        if (activityTipShown == null) {
            activityTipShown = StorageService.instance().existWhatNew(GUIDE_TIPS_VERSION_CODE, ACTION_SECONDARY_ACTIVITY_OPENED);
        }
        return activityTipShown;
    }
    
    /**
     * 隐藏桌面快捷方式
     * @return 若确实有显示桌面快捷方式，并且隐藏成功，则返回 true，否则 false
     */
    public boolean activityTipHide() {
        activityTipShown = true;
        boolean result = false;
        // A null or invisible view is skipped. The result is true if at least one of the two views
        // was visible and is now gone, and the seen flag is stored once for each such view.
        if (activityTipLeft != null && activityTipLeft.isShown()) {
            activityTipDisable();
            activityTipLeft.clearAnimation();
            activityTipLeft.setVisibility(View.GONE);
            result = true;
        }
        if (activityTipRight != null && activityTipRight.isShown()) {
            activityTipDisable();
            activityTipRight.clearAnimation();
            activityTipRight.setVisibility(View.GONE);
            result = true;
        }
        return result;
    }
    
    /**
     * 记录桌面快捷方式引导已被读过。
     */
    public void activityTipDisable() {
        StorageService.instance().saveWhatNew(GUIDE_TIPS_VERSION_CODE, ACTION_SECONDARY_ACTIVITY_OPENED);
    }
    
    /**
     * 正文阅读器的手势说明是否已经显示
     * @return
     */
    public boolean viewerTipIsShown() {
        if (viewerTipShown == null) {
            viewerTipShown = StorageService.instance().existWhatNew(GUIDE_TIPS_VERSION_CODE, ACTION_VIEWER);
        }
        return viewerTipShown;
    }
    
    /**
     * 隐藏正文阅读器的手势说明
     */
    public void viewerTipHide() {
        viewerTipShown = true;
    }
    
    /**
     * 记录正文阅读器的手势说明已被读过
     */
    public void viewerTipDisable() {
        StorageService.instance().saveWhatNew(GUIDE_TIPS_VERSION_CODE, ACTION_VIEWER);
    }
    
    public boolean readingTipIsShown(){
        return StorageService.instance().existWhatNew(GUIDE_TIPS_VERSION_CODE, READING_SHOWN);
    }
    
    public void readingTipDisable(){
        StorageService.instance().saveWhatNew(GUIDE_TIPS_VERSION_CODE,READING_SHOWN);
    }
    
    
    /**
     * 签到提示是否已经显示
     * @return 已经显示过返回 true，否则 false
     */
    public boolean signTipIsShown(){
        return StorageService.instance().existWhatNew(GUIDE_TIPS_VERSION_CODE, SIGN_SHOWN);
    }
    
    public void signTipDisable(){
        StorageService.instance().saveWhatNew(GUIDE_TIPS_VERSION_CODE,SIGN_SHOWN);
    }
    
    /**
     * 为正文阅读器创建、显示手势引导提示
     * @param context 上下文环境
     * @param parent 提示元素的父容器
     * @return 若创建了提示则返回 true，否则 false
     */
    public boolean viewerTipInit(final Context context, ViewGroup parent) {
        // The field check stops a second overlay from being added by the same helper. The field is
        // never cleared after a touch hides the overlay, so later calls return false too.
        if (viewerTipView != null || viewerTipIsShown()) {
            return false;
        }
        // 容器
        viewerTipView = new FrameLayout(context);
        viewerTipView.setBackgroundResource(R.drawable.kjfileviewer_guide_bkg);
        // Any touch stops the centre image's animation and hides the whole overlay. Returning true
        // consumes the touch, so views underneath receive none while the overlay is visible.
        viewerTipView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View cv = v.findViewWithTag("Center Image");
                if (cv != null) {
                    cv.clearAnimation();
                }
                v.setVisibility(View.GONE);
                return true;
            }
        });
        // The overlay fills the parent, so it covers the whole reader area.
        parent.addView(viewerTipView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // 点按提示
        ImageView cImg = new ImageView(context);
        cImg.setImageResource(R.drawable.icon_kjviewer_guide_tips_center);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        clp.gravity = Gravity.CENTER;
        cImg.startAnimation(AnimationUtils.loadAnimation(context, R.anim.floating_10p));
        cImg.setTag("Center Image");
        viewerTipView.addView(cImg, clp);
        // 左滑提示
        ImageView lImg = new ImageView(context);
        lImg.setImageResource(R.drawable.icon_kjviewer_guide_tips_left);
        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        llp.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, metrics);
        // Places the left image halfway between the screen edge and a point 75dp before one third
        // of the width. Example: widthPixels 1080 at density 3 gives 1080/3 = 360, 75dp = 225px,
        // and (360 - 225) / 2 = 67.5, cast to 67px.
        llp.leftMargin = (int) ((metrics.widthPixels / 3 - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75,
                metrics)) / 2);
        viewerTipView.addView(lImg, llp);
        // 右滑提示
        ImageView rImg = new ImageView(context);
        rImg.setImageResource(R.drawable.icon_kjviewer_guide_tips_right);
        FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        rlp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        // Copying the left margins keeps the two side images mirrored at the same height.
        rlp.topMargin = llp.topMargin;
        rlp.rightMargin = llp.leftMargin;
        viewerTipView.addView(rImg, rlp);
        // 记录已经被显示过
        viewerTipDisable();
        // The seen flag was stored before returning, so the tip is treated as shown even if the
        // user never touches it.
        return true;
    }
    
    /**
     * 初始化阅读设置提醒*/
    public boolean readingTips(final Context context ,ViewGroup parent){
       
        // Unlike viewerTipInit, there is no check for an existing view, so each call made while
        // the key is missing adds another overlay and replaces readingTipView.
        if(readingTipIsShown()){
            return false;
        }
        LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        readingTipView = new LinearLayout(context);
        readingTipView.setGravity(Gravity.RIGHT);
        // Padding values are raw pixels, not dp, so the image's offset from the top-right corner
        // changes with screen density.
        readingTipView.setPadding(0, 150, 80, 0);
        int bg = R.color.shade_color;
        readingTipView.setBackgroundResource(bg);
        // Alpha uses a 0–255 scale, so 100 makes the shade about 39% opaque.
        readingTipView.getBackground().setAlpha(100);
        // The overlay starts hidden; showReadingTips is what makes it visible.
        readingTipView.setVisibility(View.GONE);
        readingTipView.setLayoutParams(fillParams);
    
        readingTipView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch only hides the overlay; the view stays in the parent.
                v.setVisibility(View.GONE);
                return true;
            }
        });
        ImageView iv = new ImageView(context);
        iv.setBackgroundResource(R.drawable.reading_guide);
        readingTipView.addView(iv);
        
        parent.addView(readingTipView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,Gravity.BOTTOM));
        
        return true;
    }
    
    public void showReadingTips(){
        // If the key is already stored, nothing is shown. Otherwise the overlay is made visible
        // when it exists, and the key is stored either way, so a call made before readingTips
        // still uses up the tip.
        if(readingTipIsShown()){return ;}
        if(readingTipView!=null){
            readingTipView.setVisibility(View.VISIBLE);
        }
    
        readingTipDisable();
    }
    
    /**
     * Returns true only on the first call for a stored state without SIGN_SHOWN. Because that call
     * writes the key, every later call returns false.
     */
    public boolean showSignTips(){
        boolean isSigned = false;
        if(!signTipIsShown()){
            isSigned = true;
            signTipDisable();
        }
        return isSigned;
    }
    
    private void disableBatchChapteDownTip() {
        StorageService.instance().saveWhatNew(GUIDE_TIPS_VERSION_CODE, BATCH_CHAPTER_DOWNLOAD);
    }
    
    public boolean isneedBatchChapterShown() {
        // Negates the stored flag: this is true only while BATCH_CHAPTER_DOWNLOAD has never been
        // saved.
        return !StorageService.instance().existWhatNew(GUIDE_TIPS_VERSION_CODE, BATCH_CHAPTER_DOWNLOAD);
    }
    
}
