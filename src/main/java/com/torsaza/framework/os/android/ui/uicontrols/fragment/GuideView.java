/*
 * Shows a dismissible bookshelf strip with one randomly chosen cloud message, plus an advert's
 * image and titles. Construction inflates the layout and calls initCloudMsgEvent. That method
 * builds a main-looper Handler and registers a NotificationReceiver listener. Both the listener
 * and the startup load post to that Handler, so showing and hiding run on the UI thread through
 * updateCloudMsg and hideCloudMsg. mCloudMsgInfo is the shared message set, replaced by the
 * listener, by stored data or by setAdinfoMsg, and currentIndex records which entry a text click
 * opens. The context must be an Activity, since it is cast for the Handler's looper and for
 * opening the store.
 */
package com.torsaza.framework.os.android.ui.uicontrols.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.advert.AdverInfoManager;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.listener.UIListener;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfoSet;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.net.util.UserAnalyseCountUtil;
import com.torsaza.framework.os.android.service.NotificationReceiver;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.lidroid.xutils.BitmapUtils;

import java.util.Random;

public class GuideView extends LinearLayout implements View.OnClickListener {
    private ImageButton mCloseBtn;
    private LinearLayout mGuideLayout;
    private TextView adTitle,adDesc;
    private ImageView adContent;

    private TextView mGuideTv;
    private Context mContext;
    private ListDataModel mDataModel;
    private UIListener listener;
    /**
     * Becomes true when the close button hides the strip; nothing in this class sets it back to
     * false.
     */
    public boolean isClose = false;
    /**
     * Index in mCloudMsgInfo of the message now shown, set by setGuideText and read by the text's
     * click listener; -1 until a message has been displayed.
     */
    private int currentIndex = -1;

    /**
     * Message codes for the Handler: ON shows a message from mCloudMsgInfo, OFF hides the strip.
     */
    protected static final int MSG_UPDATE_CLOUD_MSG_BTN_STATUS_ON = 1;
    protected static final int MSG_UPDATE_CLOUD_MSG_BTN_STATUS_OFF = 2;
    protected NBSAdInfoSet mCloudMsgInfo;
    private AdvertInfo advert;
    private Handler handler;

    public GuideView(Context context) {
        super(context);
        mContext = context;
        initUI();
    }

    public GuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initUI();
    }

    @SuppressLint("NewApi")
	public GuideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initUI();
    }

    /**
     * The model is only stored, and initCloudMsgEvent runs again, so a fresh Handler is created
     * and another listener is passed to NotificationReceiver.setReceiveListener.
     */
    public void initDataModel(ListDataModel dataModel) {
        mDataModel = dataModel;
        initCloudMsgEvent();
    }

    private void initUI() {
        // Inflated with no parent and then added, so the layout's root becomes a child of this
        // LinearLayout.
        View view = LayoutInflater.from(mContext).inflate(R.layout.ctrl_bookshelf_guide_item, null);
        this.addView(view);
        mCloseBtn = (ImageButton) view.findViewById(R.id.ibtn_close);
        mGuideTv = (TextView) view.findViewById(R.id.tv_scroll);
        mGuideLayout = (LinearLayout) view.findViewById(R.id.llyt_guideLayout);
        adTitle = (TextView) view.findViewById(R.id.tv_ad_title);
        adDesc = (TextView) view.findViewById(R.id.tv_ad_desc);
        adContent = (ImageView) view.findViewById(R.id.iv_ad_content);
        // Runs after the views are found, since the messages it posts lead to methods that use
        // mGuideTv and mGuideLayout.
        initCloudMsgEvent();
        mCloseBtn.setOnClickListener(this);
    }
    
    public void setAdvert(AdvertInfo advert){
    	this.advert = advert;
    	if(advert!=null){
    		// A null advert leaves the previous image and titles in place; otherwise the icon URL
    		// loads into adContent and an exposure is reported each time an advert is set.
    		BitmapUtils bit = new BitmapUtils(mContext);
    		bit.display(adContent, advert.vcIconUrl);
    		adTitle.setText(advert.getVcFstTitle());
    		adDesc.setText(advert.getVcSecTitle());
    		AdverInfoManager.getInstance().doExpose(mContext, adContent, advert);
    	}
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Only the guide layout is hidden; a later ON message reaching updateCloudMsg makes it
        // visible again.
        if (i == R.id.ibtn_close) {
            mGuideLayout.setVisibility(GONE);
             isClose = true;
        }
    }

    private void initCloudMsgEvent() {
        // Bound to the Activity's main looper, so any thread can post to it while the view changes
        // run on the main thread.
        handler = new Handler(((Activity) mContext).getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_UPDATE_CLOUD_MSG_BTN_STATUS_ON:
                        updateCloudMsg();
                        break;
                    case MSG_UPDATE_CLOUD_MSG_BTN_STATUS_OFF:
                        hideCloudMsg();
                        break;
                    default:
                        break;
                }
            }
        };

        // Each set delivered by NotificationReceiver replaces mCloudMsgInfo whole and triggers a
        // redisplay through the Handler.
        NotificationReceiver.ReceiveCloudMsgListener receiveListener = new NotificationReceiver.ReceiveCloudMsgListener() {
            @Override
            public void OnReceivedNewMsg(NBSAdInfoSet notifications) {
                mCloudMsgInfo = notifications;
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_UPDATE_CLOUD_MSG_BTN_STATUS_ON);
                }
            }
        };
        NotificationReceiver.setReceiveListener(receiveListener);

        // Offline: hide the strip without reading stored messages. Online but with no
        // StorageService instance, nothing is posted and the strip keeps its inflated state.
        if (!AndroidHardware.networkIsAvailable(mContext)) handler.sendEmptyMessage(MSG_UPDATE_CLOUD_MSG_BTN_STATUS_OFF);
        else if (StorageService.instance() != null) {
            mCloudMsgInfo = StorageService.instance().getAllCloudMsg("");
            if (mCloudMsgInfo == null || mCloudMsgInfo.size() == 0) {
                // Nothing stored yet: after 200 ms ask NotificationReceiver to check for cloud
                // messages; any result comes back through the listener above.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        NotificationReceiver.NotificationUtil.checkCloudMsg(mContext, false, false);
                    }
                }, 200);
            }
            else {
                // Above 100 saved messages the stored set is deleted and the in-memory copy is cut
                // from the front down to 12. With 150 entries, indices 0 to 137 are dropped and
                // the last 12 kept; with 50, nothing changes.
                if (mCloudMsgInfo.size() > 100) {
                    StorageService.instance().deleteAllCloudMsg("");
                    while (mCloudMsgInfo.size() > 12)
                        mCloudMsgInfo.remove(0); // 删除多余的老数据
                }
                handler.sendEmptyMessage(MSG_UPDATE_CLOUD_MSG_BTN_STATUS_ON);
            }
        }
    }

    /**
     * Picks an index uniformly in 0 to size-1 and shows that entry's extra text. Random.nextInt
     * throws on an empty set, so the caller must check size first, as updateCloudMsg does.
     */
    int setGuideText() {
        Random ra = new Random();
        int length = mCloudMsgInfo.size();
        int i = ra.nextInt(length);
        String text = mCloudMsgInfo.get(i).extra;
        mGuideTv.setText(text);
        return i;
    }

    /**
     * Does nothing without the text view. A non-empty set shows the strip and a random message and
     * binds a new click listener; a null or empty set hides the strip.
     */
    private void updateCloudMsg() {
        if (mGuideTv != null) {
            boolean display = (mCloudMsgInfo != null && mCloudMsgInfo.size() > 0);
            if (display) {
                mGuideLayout.setVisibility(VISIBLE);
                mGuideTv.setVisibility(VISIBLE);
                currentIndex = setGuideText();
                mGuideTv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 检查用户是否登录
                        if (ApplicationInfo.nbsApi.isLogin()) {
                            try {
                                if (mCloudMsgInfo != null) {
                                    // The entry is looked up at click time, so it follows
                                    // whichever message was displayed last.
                                    NBSAdInfo item = mCloudMsgInfo.get(currentIndex);
                                    String url = ApplicationInfo.nbsApi.getUrl(mContext, item);
                                    if (url != null) {
                                    	UserAnalyseCountUtil.onClickCount(mContext, "local_bkshelf_scrolltxt_5", Long.toString(item.id));
                                        // URLs starting with the book store URL, ignoring case,
                                        // open in OnlineBookStoreActivity and the click is
                                        // recorded in storage; any other URL sends the item's
                                        // goUrl to the system VIEW intent.
                                        if (!url.toLowerCase().startsWith(NBSConstant.URL_BOOK_STORE.toLowerCase())) {
                                            Intent intent = new Intent("android.intent.action.VIEW");
                                            intent.setData(Uri.parse(item.goUrl));
                                            mContext.startActivity(intent);
                                        }
                                        else {
                                            OnlineBookStoreActivity.open((Activity) mContext, url, null, null, R.string.recent_page_book_store);
                                            StorageService.instance().updateCloudMsg(String.valueOf(item.id),
                                                            1, ApplicationInfo.nbsApi.getUserName());// 更新点击通知的监控信息
                                        }
                                    }
                                }
                            }
                            catch (Exception e) {
                                // Any failure while opening is only printed, leaving the view
                                // unchanged.
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
            else hideCloudMsg();
        }
    }

    protected void hideCloudMsg() {
        if (mGuideTv != null) {
            mGuideTv.setVisibility(GONE);
            mGuideLayout.setVisibility(GONE);
        }
    }
    
    /**
     * Replaces the message set and redisplays it at once, without the Handler, so it must be
     * called on the UI thread.
     */
    public void setAdinfoMsg(NBSAdInfoSet adinfo){
    	mCloudMsgInfo = adinfo;
    	updateCloudMsg();
    }
    
   
    
    public void setAdInfoMsgListener(UIListener listener){
    	this.listener = listener;
    }
}
