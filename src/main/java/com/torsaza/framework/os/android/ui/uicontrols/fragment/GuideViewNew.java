/*
 * Shows one bookshelf recommendation from an advert list, either as a wide ad image or as a text
 * panel with cover, title, description and read/collect buttons. refreshData takes the first
 * entry, picks the layout by its type code and reports through OnRefreshCommend: onShowSignView
 * when nothing can be shown, onRefreshTitle with the card title, onRefreshShelf after a successful
 * collect. onClick routes presses by the same type; book presses go through getBookInfo. That
 * method reads or rejects a book already in the cloud history, or else fetches its details first.
 * info, commendType and mBookId are set by refreshData and read on every click path.
 */
package com.torsaza.framework.os.android.ui.uicontrols.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaza.framework.advert.AdverInfoManager;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceFactory;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.uicontrols.WebImageView;
import com.torsaza.framework.os.android.util.DensityUtil;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.util.List;

public class GuideViewNew extends LinearLayout implements View.OnClickListener{
	
	/**
	 * Cover width in dp, converted to pixels in adjustImgViewWH.
	 */
	private static float COVER_IMG_WIDTH = 86.666666667f;
	
	/**
	 * Not a size but the cover's height-to-width ratio: a 130 px wide cover gets (int)(130 * 1.35)
	 * = 175 px of height.
	 */
	private static float COVER_IMG_HEIGHT = 1.35f;
	//文字局右
	private LinearLayout mBackLl;
	//图书封面 
	private WebImageView mCoverIv;
	//推荐的书吗
	private TextView mGuideDetailTitleTv;
	//推荐的描述
	private TextView mGuideDetailTv;
	//图书阅读
	private Button readBtn;
	//图书收藏
	private Button collectBtn;
	//大图
	private WebImageView mAdCover;
	
	private AdvertInfo info;
	
	/**
	 * Starts as the ad code, so before any refreshData the book-only branches in onClick are
	 * skipped.
	 */
	private String commendType = "13";
	
	public static final String COMMEND_TYPE_BOOK = "11";
	public static final String COMMEND_TYPE_BOOKLIST = "12";
	public static final String COMMEND_TYPE_AD = "13";
	
	private Context mContext;
	
	private OnRefreshCommend refreshListener;
	
	private String imgUrl,commendTitle,commendDetailTitle,commendDetail,authorName;
	
	private TextView mAuthorTv;
	//图书Id
	private String mBookId;
	
	public interface OnRefreshCommend{
		public void onShowSignView();
		public void onRefreshTitle(String title);
		public void onRefreshShelf();
	}
	
	public void setRefreshListener(OnRefreshCommend listener){
		this.refreshListener  = listener;
	}

	public GuideViewNew(Context context) {
		this(context,null);
	}
	
	public GuideViewNew(Context context,AttributeSet attrs){
		super(context,attrs);
		mContext = context;
		initUI();
	}
	
	public void refreshData(List<AdvertInfo> recommendDataList){
		
		// An empty list, a null first entry, a book with no id or a book already in the shelf all
		// end in showSignView and return before onRefreshTitle is called.
		if(!ValueUtil.isListNotEmpty(recommendDataList)){
			showSignView();
			return;
		}
		info = recommendDataList.get(0);
		if(info == null){
			showSignView();
			return;
		}
		Resources res = mContext.getResources();
		commendType = info.getiAdvType();
		// An empty third title falls back to the app name, as do the detail title and text below;
		// an empty first title gives an empty author line instead of a bare label.
		commendTitle = StringUtil.isEmpty(info.getVcThrTitle())?res.getString(R.string.app_name):info.getVcThrTitle();
		imgUrl = info.getVcImgUrl();
		
		//广告展示
		if(commendType.equals(COMMEND_TYPE_AD)){
			setCoverImg(mAdCover,imgUrl,true);
			commendUISet(false ,false);
		}else{
			commendDetailTitle = StringUtil.isEmpty(info.getVcAdvName())?res.getString(R.string.app_name):info.getVcAdvName();
			commendDetail = StringUtil.isEmpty(info.getVcSecTitle())?res.getString(R.string.app_name):info.getVcSecTitle();
			authorName = StringUtil.isEmpty(info.getVcFstTitle())?"":res.getString(R.string.shelf_commend_auther) + info.getVcFstTitle();
			
			if(commendType.equals(COMMEND_TYPE_BOOK)){
				// For a book card the go-URL field holds the book id, later parsed as a long.
				mBookId = info.getVcGoUrl();
				if(mBookId == null){
					showSignView();
					return;
				}
				// Checks the stored net bookmark for the current user; a book the user already has
				// is not recommended.
				if(checkBookInShelf(mBookId)){
					showSignView();
					return;
				}
				commendUISet(true ,true);
				mAuthorTv.setText(authorName);
				
				
			}else if (commendType.equals(COMMEND_TYPE_BOOKLIST)) {
				// A book list reuses the read button as a details button and hides collect and
				// author. A type matching none of the three codes changes no visibility, keeping
				// what the previous refresh set.
				readBtn.setText(res.getString(R.string.shelf_commend_detail_btn));
				commendUISet(true,false);
			}
			// Cover and texts are filled for both the book and the book-list cases.
			setCoverImg(mCoverIv,imgUrl,false);
			mGuideDetailTitleTv.setText(commendDetailTitle);
			mGuideDetailTv.setText(commendDetail);
		}
		
		if(refreshListener!=null){
			refreshListener.onRefreshTitle(commendTitle);
		}
	}
	
	/**
	 * book selects the text panel over the ad image; collect also shows the collect button and
	 * author; without collect both are hidden again.
	 */
	private void commendUISet(boolean book, boolean collect){
		//类型为图书
		if(book){
			if(collect){
				collectBtn.setVisibility(View.VISIBLE);
				mAuthorTv.setVisibility(View.VISIBLE);
			}else{
				collectBtn.setVisibility(View.GONE);
				mAuthorTv.setVisibility(View.GONE);
			}
			readBtn.setVisibility(View.VISIBLE);
			//书籍信息呈现的容器
			mBackLl.setVisibility(View.VISIBLE);
			//封面
			mAdCover.setVisibility(View.GONE);
		}else{
			//信息容器
			mBackLl.setVisibility(View.GONE);
			//封面
			mAdCover.setVisibility(View.VISIBLE);
		}
	}
	
	private void showSignView(){
		if(refreshListener!=null){
			refreshListener.onShowSignView();
		}
	}
	
	/**
	 * Fixes the cover size before its image loads: the dp width in pixels, and the height from the
	 * 1.35 ratio, truncated.
	 */
	private void adjustImgViewWH(){
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mCoverIv.getLayoutParams();
		
		lp.width = DensityUtil.dip2px(mContext,COVER_IMG_WIDTH);
		lp.height = (int) (lp.width * COVER_IMG_HEIGHT);
		mCoverIv.setLayoutParams(lp);
	}
	
	private void adjustADWH(){
		
		DisplayMetrics  disp = mContext.getResources().getDisplayMetrics();
		
		// The params object comes from mCoverIv but is applied to mAdCover: width is the full
		// screen width and height a third of it with integer division, so 1080 px gives 360 px.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mCoverIv.getLayoutParams();
		lp.width = disp.widthPixels;
		lp.height  = lp.width /3;
		
		mAdCover.setLayoutParams(lp);
		
	}
	
	
	private void initUI() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.shelf_commend_view, null);
		addView(view);
		//文字信息容器
		mBackLl = (LinearLayout) view.findViewById(R.id.ll_back);
		//封面
		mCoverIv = (WebImageView) view.findViewById(R.id.img);
		//图书信息标签
		mGuideDetailTitleTv = (TextView) view.findViewById(R.id.commend_book_title_txt);
		//图书描述信息
		mGuideDetailTv = (TextView) view.findViewById(R.id.commend_book_detail_txt);
		//作者
		mAuthorTv = (TextView) view.findViewById(R.id.commend_book_detail_author);
		readBtn =(Button) view.findViewById(R.id.commend_book_btn1);
		
		collectBtn = (Button) view.findViewById(R.id.commend_book_btn2);
		
		//广告封面
		mAdCover = (WebImageView) view.findViewById(R.id.ad_img);
		
		// Read, collect, the ad image and the text panel all route to onClick.
		readBtn.setOnClickListener(this);
		collectBtn.setOnClickListener(this);
		mAdCover.setOnClickListener(this);
		mBackLl.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		// Read button and ad image share one path: a book card opens or fetches the book, any
		// other card opens the advert through AdverInfoManager. Nothing happens before refreshData
		// has set info.
		if (i == R.id.commend_book_btn1 || i == R.id.ad_img) {
			if(info == null) return;
			if(commendType.equals(COMMEND_TYPE_BOOK)){
				getBookInfo(1);
			}else{
				AdverInfoManager.getInstance().openWAP(mContext, info);
			}
		} else if (i == R.id.commend_book_btn2) {
			// 单本书的收藏
			getBookInfo(2);
		} else if (i == R.id.ll_back) {
			// 如果是图书
			if (commendType.equals(COMMEND_TYPE_BOOK)) {
				// The text panel of a book card needs a network and a login; a non-empty guide URL
				// from nbsApi then opens in OnlineBookStoreActivity. If logined returns false,
				// nothing else happens here.
				if (!AndroidHardware.networkIsAvailable(mContext))  ApplicationInfo.youNeedToOpenNet(mContext);
			    else if (ApplicationInfo.logined(mContext)) {
					String url = ApplicationInfo.nbsApi.getGuideUrl(mContext, info);
					if (!StringUtil.isEmpty(url)) OnlineBookStoreActivity.open((Activity) mContext, url, null, null,R.string.recent_page_book_store);
				}
			}
		}
	}

	// 获取信息
	private void getBookInfo(final int type) {
		// type 1 reads, type 2 collects. An empty mBookId, as on ad and book-list cards, ends the
		// call without a message.
		if (!StringUtil.isEmpty(mBookId)) {
			// The no-argument check scans ApplicationInfo.cloudHistory by netBookId; on a match
			// the shelf copy is read offline or the user is told it is already collected, with no
			// network call.
			if (checkBookInShelf()) {
				if (type == 1) readBook(null, true);// 阅读在线图书
				else ToastHelper.show(mContext, mContext.getResources().getString(R.string.have_allready_collect));
			}
			else {
				INBSApiCallback callback = new NBSApiCallback() {

					@Override
					public void onFinished(Object result) {
						if (result instanceof NBSBookInfo) {
							if (type == 1) readBook((NBSBookInfo) result, false);// 阅读在线图书
							else addBook((NBSBookInfo) result);
						}
					}

					@Override
					public void onFailed(NBSError err) {
						ToastHelper.show(mContext, mContext.getResources().getString(R.string.collect_net_error));
					}
				};
				// Fetches details behind a WaitDialog; only an NBSBookInfo result continues, any
				// other result type is dropped without a message.
				ApplicationInfo.nbsApi.getBookDetails(mContext, mBookId, callback, new WaitDialog(mContext, true));
			}
		}
	}

	// 添加book
	private void addBook(NBSBookInfo book) {
		addBookSilent(book, false);
	}

	/**
	 * silent suppresses every toast but not the shelf refresh. With no external storage path or no
	 * user name it returns without a callback or message.
	 */
	public void addBookSilent(NBSBookInfo nbsbook, final boolean silent) {
		boolean succ = true;
		// Collecting stores the book under the card's cache folder, so it goes on only
		// with a writable card.
		if (AndroidHardware.getExternalStoragePath() == null) succ = false;
		if (succ) {
			OnlineResource olres = OnlineResourceFactory.getOnlineResource(nbsbook);
			String username = ApplicationInfo.nbsApi.getUserName();
			if (!StringUtil.isEmpty(username)) {
				// 收藏添加用户名
				String locPath = KJFileUrl.makePath(StorageService.getOnlineCacheDir() + "/" + username + "/" + nbsbook.name + ".kot", "0");
				BookUrl url = new BookUrl(locPath);
				// The entry starts with a new last-read bookmark and its time set by initTime.
				url.lastReadBmc = new BookmarkWithContent();
				url.initTime();
				NBSApiCallback callback = new NBSApiCallback() {
					@Override
					public void onFinished(Object result) {
						boolean flag = false;
						// Only the String "1" counts as success; any other result is reported like
						// a network failure.
						if (result instanceof String) {
							String resultid = (String) result;
							if (resultid.equals("1")) flag = true;
						}
						if (flag) {
							if (!silent) ToastHelper.show(mContext, R.string.collect_success);
							if(refreshListener!=null){
								refreshListener.onRefreshShelf();
							}
						}
						else {
							if (!silent) ToastHelper.show(mContext, mContext.getResources().getString(R.string.collect_net_error));
						}
					}

					@Override
					public void onFailed(NBSError err) {
						if (!silent) ToastHelper.show(mContext, mContext.getResources().getString(R.string.collect_net_error));
					}
				};
				SyncUtil.addCloudBook("cll", url, olres, mContext, true, callback, nbsbook.cv, nbsbook.coid, nbsbook.rwy);
			}
		}
	}

	// goto readBook.阅读图书
	private void readBook(NBSBookInfo nbsbook, boolean off) {
		// off means the book is already in the shelf and opens from there by mBookId parsed as a
		// long; otherwise the fetched details go to online reading.
		ChargeCenter chargeCenter = new ChargeCenter(mContext);
		// 查看本地图书
		if (off) chargeCenter.BookshelfOpen(mContext, Long.parseLong(mBookId), null, false);
		else chargeCenter.OnlineRead(nbsbook);
	}

	// 检查书架是否已经有这本书
	private boolean checkBookInShelf() {
		boolean contain = false;
		// Any exception during the scan leaves the answer false.
		try {
			int num = ApplicationInfo.cloudHistory.size();
			for (int i=0; i<num; i++) {
				BookUrl item = ApplicationInfo.cloudHistory.get(i);
				if (String.valueOf(item.netBookId).equals(mBookId)) {
					contain = true;
					break;
				}
			}
		}
		catch (Exception e) {
		}
		return contain;
	}

	// 书籍是否存在
	private boolean checkBookInShelf(String book_id) {
		boolean contain = false;
		try {
			String username = getUserName();
			// Looks up a net bookmark for the user and id; a non-numeric id or any other exception
			// counts as not in the shelf.
			BookNetMark rmark = StorageService.instance().getBookNetMark(username, Long.parseLong(book_id));
			if (rmark != null) contain = true;
		}
		catch (Exception e) {
		}
		return contain;
	}

	// 获取当前用户名
	private String getUserName() {
		String username = null;
		// Prefers the logged-in name from nbsApi, falls back to the stored login info, and returns
		// null when neither has one.
		if (ApplicationInfo.nbsApi.getUserName() == null) {
			NBSLoginInfo loginfo = StorageService.instance().loadNBSLoginInfo();
			if (loginfo != null) username = loginfo.userName;
		} else username = ApplicationInfo.nbsApi.getUserName();
		return username;
	}
	
	private void setCoverImg(WebImageView img,String coverurl,boolean isAD){
		// The view is resized first so the image loads into its final size; a null URL shows the
		// default cover instead.
		if(isAD){
			adjustADWH();
		}else{
			adjustImgViewWH();
		}
		if(coverurl != null){
			img.setImageUrl(coverurl,320);
		//默认封面
		}else{
				img.setImageResource(R.drawable.shelf_cover_defalt_list);
		}
	}

}
