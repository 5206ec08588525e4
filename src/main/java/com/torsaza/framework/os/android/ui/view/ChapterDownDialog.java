/*
 * Builds a bottom-anchored purchase dialog where a reader chooses how many chapters, or the whole
 * book, to buy. It shows the price and coin balances, then hands the order to XCharge. The caller
 * passes data through setInfo; each show() rebuilds the page by inflating once, wiring listeners,
 * reading user and book parameters, building the option grid and pricing the default option.
 * Choosing a grid cell updates downCount and reprices it. Pressing pay either submits a BuyInfo
 * or, when the balance is short, opens recharge and registers a receiver that finishes the
 * purchase on a completion broadcast. Dismissal clears the shown flag in AppManager and reports to
 * the listener whether the user cancelled.
 */
package com.torsaza.framework.os.android.ui.view;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.listener.OnDlgDimissListener;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookPromotion;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.net.charge.SubscribeChapterInfo;
import com.torsaza.framework.os.android.net.charge.XCharge;
import com.torsaza.framework.os.android.net.util.BuyInfo;
import com.torsaza.framework.os.android.ui.activity.RechargeActivity;
import com.torsaza.framework.os.android.ui.activity.WAPActivity;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.ArrayList;

/**
 * The dialog is its own click, grid-item and dismiss listener, so every user action and the final
 * dismiss land in this class.
 */
public class ChapterDownDialog extends Dialog implements android.view.View.OnClickListener,
		AdapterView.OnItemClickListener, DialogInterface.OnDismissListener {

	/**
	 * Caps downCount in initBookParams and sets the maxCount threshold in getItemCount.
	 */
	private static final int MAX_CHAPTER = 200;
	/**
	 * Broadcast by completeForBookNotify; the receiver from onRegister answers it by retrying
	 * onPayBook without the balance check.
	 */
	private static final String PAY_BOOK_RECHARGE = "ChargingActivity.paybook.recharge";
	private static final String PAY_VIP_RECHARGE = "ChargingActivity.payvip.recharge";
	/**
	 * Makes a waiting receiver unregister itself without buying; sent by closeNotify before a new
	 * receiver is registered.
	 */
	private static final String PAY_VIP_CLOSE = "ChargingActivity.payvip.xclose";
	/**
	 * Chapter counts offered by the grid, one per cell, in cell order; each is clamped to maxCount
	 * when used.
	 */
	final int[] chapterCount = { 1, 30, 100, 200 };
	private Context mContext;
	private LayoutInflater mInflater;
	private View view;
	private ImageView closeIv;
	private TextView subscibePriceTv, downTipsTv, memberTipsTv;
	private TextView titleTv, rechargeCoinTv, giveCoinTv, discountTv,
			cacheTv;
	public String freeDate, dateTime;
	/**
	 * Set only by setCacheInfo to 1, 2 or 3 and copied, with dateTime, into every BuyInfo.
	 */
	public int cacheflag;
	private LinearLayout cacheLayout;
	/**
	 * Used for the free check only when mPayInfo is null; otherwise mPayInfo.freeflag wins.
	 */
	public int freeFlag;
	private GridViewForScrollView gridView;
	private CheckBox autoPayCheck;
	private boolean isShowed, isVip;
	private Button applyMemberBtn, buyBtn;
	/**
	 * Set true by the close and apply-member buttons and never by pay, so the dismiss listener can
	 * tell a cancel from a purchase attempt.
	 */
	private boolean cancelDlg, awardCoinCanBuy;
	private FrameLayout nightView;
	private boolean isVipPay;
	/**
	 * Any non-null card makes isVip() true and supplies the promotion ids in onPayBook.
	 */
	private NBSBookPromotion vipCard = null;
	private SubscribeChapterInfo mSubscribeInfo;
	private NBSChapterBatchPayInfo mPayInfo;
	/**
	 * Number of chapters the order covers; starts at MAX_CHAPTER and is overwritten by
	 * initBookParams and initSelection.
	 */
	private int downCount = MAX_CHAPTER;
	private int m_oid = 0;
	/**
	 * Chapters available from the start chapter, computed in initUserParams as the subscribe max
	 * count minus m_oid.
	 */
	private int maxCount = MAX_CHAPTER;
	/**
	 * Lower-cased comparisons against epub, epub2, kea, keb and cbz pick the whole-book pricing
	 * path and skip the chapter grid.
	 */
	private String ext = "";
	/**
	 * At most one receiver is kept; onRegister unregisters the previous one before creating
	 * another.
	 */
	private BroadcastReceiver receiver;
	private String volumeName = "";
	/**
	 * Holds one SelectOrder per chapterCount entry at the same index, so a grid position indexes
	 * both arrays.
	 */
	private ArrayList<SelectOrder> mOrderList = new ArrayList<SelectOrder>();
	private SelectAdapter mAdapter;
	private boolean wholeBook;
	private OnDlgDimissListener mDimissListener;
	public void setDismissListener(OnDlgDimissListener dimissListener) {
		mDimissListener = dimissListener;
	}
	public ChapterDownDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	public ChapterDownDialog(Context context) {
		this(context, R.style.Theme_Dialog_Base);
	}

	/**
	 * Call before show(), because initViews reads both objects; either may be null and each reader
	 * checks it.
	 */
	public void setInfo(NBSChapterBatchPayInfo info,
			SubscribeChapterInfo subscribeChapterInfo) {
		mPayInfo = info;
		mSubscribeInfo = subscribeChapterInfo;
	}

	/**
	 * Runs on every show(); the layout is inflated only the first time and reused, while every
	 * view lookup and listener is redone.
	 */
	private void initViews() {
		if (view == null) {
			view = mInflater.inflate(R.layout.dlg_recharge_chapterbuy, null);
		}

		// Full-width, wrap-height window pinned to the bottom with a slide animation.
		WindowManager.LayoutParams layoutParams = getWindow()
				.getAttributes();
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(layoutParams);
		// An empty drawable replaces the default dialog frame, so only the layout's own background
		// shows.
		getWindow().setBackgroundDrawable(new BitmapDrawable());
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setWindowAnimations(R.style.AnimBottom);
		setCanceledOnTouchOutside(true);
		setContentView(view);

		View head = view.findViewById(R.id.head_new);
		titleTv = (TextView) head.findViewById(R.id.tv_title);

		gridView = (GridViewForScrollView) head.findViewById(R.id.gv_list);

		closeIv = (ImageView) view.findViewById(R.id.close);
		subscibePriceTv = (TextView) view.findViewById(R.id.dingyue);
		discountTv = (TextView) view.findViewById(R.id.discount_label);
		downTipsTv = (TextView) view.findViewById(R.id.down_tips);
		rechargeCoinTv = (TextView) view.findViewById(R.id.chongzhi_coin);
		giveCoinTv = (TextView) view.findViewById(R.id.jiangli_coin);
		autoPayCheck = (CheckBox) view.findViewById(R.id.auto_pay_check);
		applyMemberBtn = (Button) view.findViewById(R.id.apply_member);
		buyBtn = (Button) view.findViewById(R.id.pay_recharge);
		memberTipsTv = (TextView) view.findViewById(R.id.member_tips);
		cacheTv = (TextView) view.findViewById(R.id.tv_cacheText);
		cacheLayout = (LinearLayout) view.findViewById(R.id.ll_cacheRemid);

		nightView = (FrameLayout) view.findViewById(R.id.night_view);

		closeIv.setOnClickListener(this);
		applyMemberBtn.setOnClickListener(this);
		buyBtn.setOnClickListener(this);
		gridView.setOnItemClickListener(this);

		setOnDismissListener(this);
		// Must follow the view lookups above, because the parameter steps write into those views.
		initPageParams();
		setNightMode();
	}

	/**
	 * Order matters: the vip card must be read before initUserParams calls isVip(). initUserParams
	 * sets maxCount, ext, isVipPay and freeFlag, which initBookParams and setCacheInfo then read.
	 */
	private void initPageParams() {
		takeOutVipCard(); // 拿出会员信息
		initUserParams(); // 用户信息
		initBookParams(); // 不同BOOK的参数设定
		setCacheInfo(); // 设置缓存信息
	}

	/**
	 * Free status comes from mPayInfo.freeflag when present, else from freeFlag. A member (vipday
	 * > 0) on a non-free book that is not vip-pay gets 2 with the member expiry. Other non-free
	 * books get 1 with a far-future date, and free books get 3 with their free date. For example,
	 * vipday 0 and freeflag 0 give 1. Any exception while reading user info also falls back to 1.
	 */
	public void setCacheInfo() {
		try {
			int vipday = AppManager.getInstance().getUserInfo().vipday;
			if (!isVipPay
					&& vipday > 0
					&& (mPayInfo != null ? mPayInfo.freeflag
							: freeFlag) != 1
					) {// 会员用户，非免费书
				cacheflag = 2;
				dateTime = AppManager.getInstance().getUserInfo().memberUnuselessTime;
			} else if ( (mPayInfo != null ? mPayInfo.freeflag
					: freeFlag) != 1) {// 非免费书
				cacheflag = 1;
				dateTime = "3000-01-01";
			} else {
				cacheflag = 3;
				dateTime = mPayInfo != null ? mPayInfo.freedate : freeDate;
			}
			
		} catch (Exception e) {
			cacheflag = 1;
			dateTime = "3000-01-01";
		}
	}

	/**
	 * Only titles 2 and 3 replace the text; other values above 1 keep the layout's default text.
	 */
	private void setViewCache() {
		if(showCacheTitle==2){
			String vipStr = mContext.getResources().getString(R.string.cache_title_vip);
			cacheTv.setText(vipStr);
		}
		if(showCacheTitle==3){
			String freeStr = mContext.getResources().getString(R.string.cache_title_free);
			cacheTv.setText(freeStr);
		}
	}
	
	/**
	 * Clamps to the cap: maxCount 350 gives downCount 200, and maxCount 45 gives 45.
	 */
	private void initBookParams() {
		downCount = maxCount <= MAX_CHAPTER ? maxCount : MAX_CHAPTER;
		initalChapter();
	}

	/**
	 * The five whole-book formats are priced directly without building the grid. Other books get
	 * the grid, whose default selection triggers pricing.
	 */
	private void initalChapter() {

		if (ext.equalsIgnoreCase("epub") || ext.equalsIgnoreCase("kea")
				|| ext.equalsIgnoreCase("keb") || ext.equalsIgnoreCase("cbz")
				|| ext.equalsIgnoreCase("epub2")) {
			initPromotionPrice(); // 非会员、会员用户的价格
		} else {
			showSelectChapter();
		}
	}
	private int showCacheTitle;
	/**
	 * Copies the subscribe fields first, because the balance, member and title sections below
	 * depend on them.
	 */
	private void initUserParams() {
		if (mSubscribeInfo != null) {
			volumeName = mSubscribeInfo.getVolumeName();
			freeFlag = mSubscribeInfo.getFreeFlag();
			freeDate = mSubscribeInfo.getFreeDate();
			showCacheTitle = mSubscribeInfo.getShowCacheTitle();//缓存提醒显示类型（大于1时显示）
			m_oid = mSubscribeInfo.getOrderID();
			int max = mSubscribeInfo.getMaxCount();
			// For example, a max count of 120 with order id 20 gives maxCount 100.
			maxCount = max - m_oid;
			ext = mSubscribeInfo.getExtensionName() == null ? "" : mSubscribeInfo
					.getExtensionName();
			wholeBook = mSubscribeInfo.isBuyWholeBook();
			isVipPay = mSubscribeInfo.getIsVipPay() == 1 ? true : false;
			awardCoinCanBuy = mSubscribeInfo.getiAmtPay() == 0 ? true : false;
			isVip = mSubscribeInfo.isVip();
		}

		if (mPayInfo == null) { // 获取书币信息
			rechargeCoinTv.setVisibility(View.GONE);
			giveCoinTv.setVisibility(View.GONE);
		} else {
			rechargeCoinTv.setVisibility(View.VISIBLE);
			giveCoinTv.setVisibility(View.VISIBLE);
			rechargeCoinTv.setText("充值书币余额："
					+ StringUtil.perThousandSign(mPayInfo.cashBalance) + "书币");
			giveCoinTv.setText("奖励书币余额："
					+ StringUtil.perThousandSign(mPayInfo.couponBalance)
					+ "书币");

			// When iamtpay is 1, award coins cannot pay: the award line is replaced and greyed,
			// and onPayBook and setPrice count only cashBalance.
			if (mPayInfo.iamtpay == 1) {
				giveCoinTv.setText(mContext
						.getString(R.string.recharge_wholebuy_jiangli_no));
				giveCoinTv.setTextColor(mContext.getResources().getColor(
						R.color.text_color_3));
			}
		}

		if (isVip()) { // 是否是会员身份
			applyMemberBtn.setVisibility(View.GONE);
			memberTipsTv.setVisibility(View.GONE);
		} else {
			// The member tip text is set only for non-vip-pay books that award coins can pay for.
			if (!isVipPay && awardCoinCanBuy) { // 判断书是否是会员书
				memberTipsTv.setText(mContext
						.getString(R.string.member_buy_tips));
			}
		}

		if (showCacheTitle > 1) {
			cacheLayout.setVisibility(View.VISIBLE);
			setViewCache();
		} else {
			cacheLayout.setVisibility(View.GONE);
		}

		// Whole-book purchases hide the grid and auto-pay box; chapter purchases instead hide the
		// download tips.
		if (wholeBook) {
			gridView.setVisibility(View.GONE);
			autoPayCheck.setVisibility(View.GONE);
			String title = "<font color='#333333'>您将购买</font><font color='#3a627e'>"
					+ "《" + volumeName + "》" + "</font>";
			titleTv.setText(Html.fromHtml(title));

		} else {
			// Turns off cancelling by the back key or an outside touch, so only the buttons close
			// a chapter purchase.
			setCancelable(false);
			String title = "<font color='#333333'>您将从 </font><font color='#3a627e'>"
					+ volumeName + "</font>"
					+ "<font color='#333333'> 开始购买</font>";
			titleTv.setText(Html.fromHtml(title));
			downTipsTv.setVisibility(View.GONE);
		}
	}

	/**
	 * Without a promotion the card stays at its previous value, which is null on a fresh dialog.
	 */
	private void takeOutVipCard() {
		if (mPayInfo != null && mPayInfo.promotion != null) {
			vipCard = mPayInfo.getVipCard();
		}
	}

	// ************************show chapterView**********************************
	private void showSelectChapter() {
		// The first orderCount cells get labels and the rest are marked unsupported. For example,
		// maxCount 45 gives 3 cells: 1, 30 and 45 (100 clamped), and the fourth cell is
		// unsupported.
		int orderCount = getItemCount(chapterCount);
		int chapterSize = chapterCount.length;
		// show() runs initViews() each time, so the options of an earlier show are dropped
		// before they are built again instead of being appended a second time.
		mOrderList.clear();
		for (int i = 0; i < chapterSize; i++) {
			SelectOrder order = new SelectOrder();
			if (i < orderCount) {
				int temp;
				if (chapterCount[i] > maxCount) {
					temp = maxCount;
				} else {
					temp = chapterCount[i];
				}
				if (temp == 1) {
					order.main = "单章购买";
					// Buy-chapter state 3 switches the label to the following-chapters wording.
					if (mSubscribeInfo != null && 3 == mSubscribeInfo.getBuyChapterState())
						order.main = "购买后1章";
				} else {
					order.main = "购买" + temp + "章";
					if (mSubscribeInfo != null && 3 == mSubscribeInfo.getBuyChapterState())
						order.main = "购买后" + temp + "章";
				}
			} else {
				order.main = "不支持该选项";
			}
			mOrderList.add(order);
		}
		// A fresh adapter per build; selecting cell 0, which getItemCount always enables, sets
		// downCount and the first price.
		mAdapter = new SelectAdapter();
		gridView.setAdapter(mAdapter); // 选章布局，充值部分
		initSelection(0); // 设置默认选项
	}

	/**
	 * Returns how many of the four cells to enable. From maxCount 200 upward, groups * 4 is at
	 * least 100, so the cap below always yields 4 (200: 25 * 4 + 2 = 102, capped to 4). Below 200:
	 * over 100 gives 4, over 30 gives 3, over 1 gives 2, and anything else gives 1.
	 */
	private int getItemCount(int[] chapterCount) {
		int itemCount = 0;
		if (maxCount / MAX_CHAPTER >= 1) {
			int groups = maxCount / 8;
			itemCount = groups * 4;
			// A remainder of 8 is at most 7, so this branch always adds 2.
			int divider = maxCount % 8;
			if (divider > 100) {
				itemCount += 4;
			} else if (divider > 30) {
				itemCount += 3;
			} else {
				itemCount += 2;
			}
		} else {
			if (maxCount > 100) {
				itemCount += 4;
			} else if (maxCount > 30) {
				itemCount += 3;
			} else if (maxCount > 1) {
				itemCount += 2;
			} else {
				itemCount += 1;
			}
		}

		if (itemCount > chapterCount.length) {
			itemCount = chapterCount.length;
		}
		return itemCount;
	}

	// **********************end
	// chapterView****************************************

	@Override
	public void show() {
		// Each show marks the dialog shown in AppManager; onDismiss clears it. The content is
		// built after super.show(), so every show rebuilds it.
		if (!isShowed) {
			isShowed = true;
		}
		AppManager.getInstance().setChapterDlgShow(true);
		super.show();
		initViews();
	}

	/**
	 * Listens for the given action plus PAY_VIP_CLOSE. Unregister failures for an old receiver are
	 * ignored so registration still proceeds.
	 */
	private void onRegister(final String channal1) {

		if (receiver != null) {
			try {
				mContext.unregisterReceiver(receiver);
				receiver = null;
			} catch (Exception e) {
				// 不需要打印错误日志
			} catch (Error e) {
				// 不需要打印错误日志
			}
		}

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent == null) {
					return;
				}
				String action = intent.getAction();
				// A close request only unregisters; no purchase follows.
				if (PAY_VIP_CLOSE.equals(action)) {
					mContext.unregisterReceiver(receiver);
					receiver = null;
					return;
				} else {
					// Either recharge action consumes the receiver before acting, so one
					// completion triggers at most one retry.
					if (null != receiver
							&& (PAY_VIP_RECHARGE.equals(action) || PAY_BOOK_RECHARGE
									.equals(action))) {
						mContext.unregisterReceiver(receiver);
						receiver = null;
					}
				}
				if (PAY_BOOK_RECHARGE.equals(action)) {
					// false skips the balance check, since the recharge just finished.
					onPayBook(false);
				} else if (PAY_VIP_RECHARGE.equals(action)) {

				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(channal1);
		filter.addAction(PAY_VIP_CLOSE);
		mContext.registerReceiver(receiver, filter);
	}

	/**
	 * Broadcasting this lets a dialog waiting in onRegister complete its book purchase.
	 */
	public static void completeForBookNotify(Context ctx) {
		Intent intent = new Intent(PAY_BOOK_RECHARGE);
		ctx.sendBroadcast(intent);
	}

	/**
	 * A waiting receiver unregisters on this action but does nothing else.
	 */
	public static void completeForVipNotify(Context ctx) {
		Intent intent = new Intent(PAY_VIP_RECHARGE);
		ctx.sendBroadcast(intent);
	}

	private void closeNotify(Context ctx) {
		Intent intent = new Intent(PAY_VIP_CLOSE);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Index 1 of the price array is the member price and index 2 the regular price.
	 */
	private int getBookMoney() {
		int[] disMoney = getDiscoutBookMoneyNew(mPayInfo);
		return isVip() ? disMoney[1] : disMoney[2];
	}

	/**
	 * With isJugeMoney true, a short balance leads to recharge instead of purchase. The balance is
	 * cash plus coupons, or cash alone when iamtpay is 1. For example, cash 50 and coupons 30
	 * against a price of 100 gives 80 < 100, so recharge opens.
	 */
	private void onPayBook(boolean isJugeMoney) {
		BuyInfo buyInfo = new BuyInfo();
		buyInfo.canDownCount = downCount;
		buyInfo.isRemenberPay = autoPayCheck.isChecked();
		buyInfo.cacheflag = this.cacheflag;
		buyInfo.dateTime = this.dateTime;

		if (ext.equalsIgnoreCase("epub") || ext.equalsIgnoreCase("epub2")
				|| ext.equalsIgnoreCase("kea") || ext.equalsIgnoreCase("keb")
				|| ext.equalsIgnoreCase("cbz")) {
			// For the five whole-book formats, nothing happens without pay info.
			if (mPayInfo != null) {
				int result = getBookMoney();
				int bookmoney = mPayInfo.cashBalance + mPayInfo.couponBalance;
				if (mPayInfo.iamtpay == 1) {
					bookmoney = mPayInfo.cashBalance;
				}

				if (isJugeMoney && (bookmoney < result)) {
					// Sends close first so any receiver left by an earlier attempt unregisters
					// itself. Waits 500 ms so that broadcast is delivered before the new receiver,
					// which also listens for close, is registered.
					new Thread() {
						@Override
						public void run() {
							closeNotify(mContext);
							try {
								Thread.sleep(500);
							} catch (Exception e) {
							}
							onRegister(PAY_BOOK_RECHARGE);
						}
					}.start();
					RechargeActivity.open(mContext, bookmoney, null, result);
				} else {
					NBSBookPromotion mp = null;
					if (vipCard != null) {
						mp = vipCard;
					}

					// Sends the computed price with the vip card's promotion ids, if any, then
					// dismisses.
					buyInfo.bookmoney = result;
					buyInfo.pmd = "amt";
					if (mp != null) {
						buyInfo.pmid = Integer.toString(mp.pmid);
						buyInfo.upmid = Integer.toString(mp.upmid);
					}
					XCharge.completeNotify(mContext, true, buyInfo);
					dismiss();
				}
			}
		} else {
			// Without pay info, other formats submit a zero-price order, but only when at least
			// one chapter is chosen.
			if (mPayInfo == null) {
				if(downCount>=1){
					buyInfo.bookmoney = 0L;
					buyInfo.pmd = "amt";
					XCharge.completeNotify(mContext, true, buyInfo);
					dismiss();
				}
			} else {
				int result = getBookMoney();
				int bookmoney = mPayInfo.cashBalance + mPayInfo.couponBalance;
				if (mPayInfo.iamtpay == 1) {
					bookmoney = mPayInfo.cashBalance;
				}

				if (isJugeMoney && (bookmoney < result)) {
					new Thread() {
						@Override
						public void run() {
							closeNotify(mContext);
							try {
								Thread.sleep(500);
							} catch (Exception e) {
							}
							onRegister(PAY_BOOK_RECHARGE);
						}
					}.start();
					RechargeActivity.open(mContext, bookmoney, null, result);
				} else {
					NBSBookPromotion mp = null;
					if (vipCard != null) {
						mp = vipCard;
					}

					buyInfo.bookmoney = result;
					buyInfo.pmd = "amt";
					if (mp != null) {
						buyInfo.pmid = Integer.toString(mp.pmid);
						buyInfo.upmid = Integer.toString(mp.upmid);
					}
					XCharge.completeNotify(mContext, true, buyInfo);
					dismiss();
				}
			}

		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		AppManager.getInstance().setChapterDlgShow(false);
		if(mDimissListener != null){
			mDimissListener.onDlgDismiss(cancelDlg);
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.apply_member) { // 申请会员
			// Opens the VipBuySdk web page and counts as a cancel of this dialog.
			String buyVipUrl = ApplicationInfo.nbsApi.getWapUrl(mContext,
					"VipBuySdk");
			WAPActivity.openWAP(mContext, buyVipUrl, "", "");
			cancelDlg = true;
		} else if (viewId == R.id.close) { // 取消对话框
			cancelDlg = true;
		} else if (viewId == R.id.pay_recharge) { // 支付
			onPayBook(true);

		}
		dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		initSelection(position);
	}

	/**
	 * Taps on unsupported cells are ignored, leaving the selection, downCount and price unchanged.
	 * Otherwise the tapped cell is marked selected, its count clamped to maxCount becomes
	 * downCount, and the price is recomputed; for example, cell 2 with maxCount 45 gives downCount
	 * 45.
	 */
	private void initSelection(int position) {

		int size = mOrderList.size();
		if (!mOrderList.get(position).main.equalsIgnoreCase("不支持该选项")) {
			for (int i = 0; i < size; i++) {
				SelectOrder order = mOrderList.get(i);
				if (i == position) {
					order.status = STATUS.SELECTED;
				} else {
					order.status = STATUS.UNSELECTED;
				}
			}
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}

			if (position >= 0 && position < chapterCount.length) {
				downCount = chapterCount[position] > maxCount ? maxCount
						: chapterCount[position];
			}
			initPromotionPrice();
		}
	}

	/**
	 * Returns at least five ints, where 1 is the member price and 2 the regular price. Null info
	 * yields zero prices with downCount at 0. Book-type info uses the whole-book methods, split by
	 * format. Anything else has getKilocharMoney fill the array in place from m_oid and downCount.
	 */
	private int[] getDiscoutBookMoneyNew(NBSChapterBatchPayInfo info) {
		int[] result = new int[5];
		if (info == null) {
			result[0] = downCount;
			result[1] = 0;
			result[2] = 0;
			result[3] = 0;
		} else if ("book".equalsIgnoreCase(info.bookType)
				&& !ext.equalsIgnoreCase("epub")
				&& !ext.equalsIgnoreCase("epub2")
				&& !ext.equalsIgnoreCase("kea")
				&& !ext.equalsIgnoreCase("keb")
				&& !ext.equalsIgnoreCase("cbz")) {
			result = info.getWholeBookMoney(downCount, maxCount);
		} else if ("book".equalsIgnoreCase(info.bookType)
				&& (ext.equalsIgnoreCase("epub") || ext
						.equalsIgnoreCase("epub2")
						|| ext.equalsIgnoreCase("cbz") || ext
						.equalsIgnoreCase("keb") || ext
						.equalsIgnoreCase("kea"))) {
			result = info.getEpubWholeBookMoney();
		} else {
			info.getKilocharMoney(m_oid, downCount, result);
		}
		return result;

	}

	// ************************显示价格信息**************************************
	private void initPromotionPrice() { // 初始化价格问题
		int[] vipdismy = getDiscoutBookMoneyNew(mPayInfo);
		setPrice(vipdismy);
	}

	/**
	 * Members see the member price; when it differs from the regular price, both are shown. With
	 * regular 100 and member 80, "100书币" is 5 chars and "80书币" 4, giving a 10-char string.
	 * Strikethrough covers 0 to 5 and red covers 5 to 10; the +1 accounts for the space.
	 */
	private void setPrice(int[] disMoney) {
		subscibePriceTv.setText(!isVip() ? disMoney[2] + "书币" : disMoney[1]
				+ "书币");
		if (isVip()) {
			if (disMoney[2] == disMoney[1]) {
				discountTv.setVisibility(View.GONE);
			} else {

				discountTv.setVisibility(View.VISIBLE);
				if (disMoney[1] == 0) {
					discountTv.setText(R.string.recharge_wholebuy_free);
				}
				String before = String.valueOf(disMoney[2]) + "书币";
				String after = String.valueOf(disMoney[1]) + "书币";
				SpannableString msp = new SpannableString(before + " " + after);
				msp.setSpan(new StrikethroughSpan(), 0, before.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				msp.setSpan(new ForegroundColorSpan(Color.RED),
						before.length(),
						(before + after).length() + 1,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				subscibePriceTv.setText(msp);
			}
		} else {
			discountTv.setVisibility(View.GONE);
		}

		// The button shows recharge_wholebuy_charge unless the shown price exceeds the usable
		// balance, in which case it shows recharge_wholebuy_buy. The balance counts coupons only
		// when iamtpay is not 1.
		if (mPayInfo != null) {
			int remainBalance = 0;
			int btnTxt = R.string.recharge_wholebuy_charge;
			if (mPayInfo.iamtpay == 1) {
				remainBalance = mPayInfo.cashBalance;
				if (isVip()) {
					if (disMoney[1] > remainBalance) {
						btnTxt = R.string.recharge_wholebuy_buy;
					}
				} else {
					if (disMoney[2] > remainBalance) {
						btnTxt = R.string.recharge_wholebuy_buy;
					}
				}
				buyBtn.setText(mContext.getString(btnTxt));
			} else {
				remainBalance = mPayInfo.cashBalance + mPayInfo.couponBalance;
				if (isVip()) {
					if (disMoney[1] > remainBalance) {
						btnTxt = R.string.recharge_wholebuy_buy;
					}
				} else {
					if (disMoney[2] > remainBalance) {
						btnTxt = R.string.recharge_wholebuy_buy;
					}
				}
				buyBtn.setText(mContext.getString(btnTxt));
			}
		}
	}

	// *************************夜间模式**************************************
	private void setNightMode() {
		// The overlay is only ever made visible here, never hidden.
		if (ApplicationInfo.getDayOrNeightMode()) {
			nightView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Membership comes from a promotion vip card or from the subscribe info flag.
	 */
	private boolean isVip() {
		return vipCard != null || isVip;
	}

	// ===============================内部类=======================================

	public class SelectOrder {
		String main;
		String status = STATUS.UNSELECTED;
	}

	public interface STATUS {
		public static String SELECTED = "1";
		public static String UNSELECTED = "0";
	}

	/**
	 * Caches a cell's views in its tag so recycled cells skip the lookups.
	 */
	public class Holder {
		LinearLayout layout;
		TextView mainTitle;
	}

	/**
	 * Reads mOrderList directly, so changes to it need notifyDataSetChanged to show.
	 */
	private class SelectAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mOrderList.size();
		}

		@Override
		public Object getItem(int position) {
			return mOrderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.order_select_gridtem, null);
				holder.layout = (LinearLayout) convertView
						.findViewById(R.id.layout);
				holder.mainTitle = (TextView) convertView
						.findViewById(R.id.tv_main_title);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			SelectOrder order = mOrderList.get(position);
			if (order != null) {
				holder.mainTitle.setText(order.main);

				// Unsupported cells are disabled with grey text and a distinct frame; supported
				// cells get the selected or plain frame from their status.
				if (!order.main.equals("不支持该选项")) {
					holder.layout.setEnabled(true);
					if (order.status.equals(STATUS.SELECTED)) {
						holder.layout
								.setBackgroundResource(R.drawable.buy_kuang_sel);
					} else {
						holder.layout
								.setBackgroundResource(R.drawable.buy_kuang);
					}
				} else {
					holder.layout.setEnabled(false);
					holder.mainTitle.setTextColor(mContext.getResources()
							.getColor(R.color.text_color_3));
					holder.layout.setBackgroundResource(R.drawable.buy_kuang_no);
				}
			}
			return convertView;
		}

	}

}
