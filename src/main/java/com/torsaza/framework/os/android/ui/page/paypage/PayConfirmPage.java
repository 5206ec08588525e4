/*
 * Shows an order's payment channel, amount and order number. For the three prepaid-card channels
 * it also collects a card number and password and runs the card payment. initalParams must be
 * called after construction: it fills the order fields, picks the help text and shows or hides the
 * card inputs. Tapping confirm calls payCard, which chains three asynchronous calls: the card
 * payment, a submit of the payment info, then a trade-status check five seconds later. The result
 * of that check switches the page to PaySuccess or PayFail.
 */
package com.torsaza.framework.os.android.ui.page.paypage;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.recharge.api.PayApiCallBack;
import com.torsaza.framework.os.android.net.recharge.api.SystemPay;
import com.torsaza.framework.os.android.ui.activity.PayOSActivity;
import com.torsaza.framework.os.android.ui.page.ManangerPage;
import com.torsaza.framework.os.android.ui.page.XBasePage;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.StringUtil;

public class PayConfirmPage extends XBasePage implements View.OnClickListener
{
	/**
	 * Indexed by channel, so the entry order must match the channel constants 0 to 5.
	 */
	private final String PAY_CHANNEL[] = { "支付宝", "财付通", "易宝", "中国移动","中国联通","中国电信"  };

	private static final int ALIPAY_CHANNEL = 0;
	private static final int TENPAY_CHANNEL = 1;
	/**
	 * The three card constants must stay consecutive, because the range check in initalParams and
	 * the cardType offset in payCard both rely on CARD_YD_CHANNEL through CARD_DX_CHANNEL being 3,
	 * 4 and 5.
	 */
	public static final int YEEPAY_CHANNEL = 2;
	public static final int CARD_YD_CHANNEL = 3;
	public static final int CARD_LT_CHANNEL = 4;
	public static final int CARD_DX_CHANNEL = 5;
	private int channel = ALIPAY_CHANNEL;
	private TextView mConfirmText;
	private TextView mConfirmButn;
	private TextView mSuccess;
	private String tid = "";
	/**
	 * Held in the unit StringUtil.toYuan converts for display, and passed unchanged to the card
	 * payment call.
	 */
	private long bookmoney = 0;
	private String product_name = "";
	private String productDesc = "";
	private Context mContext;
	private ScrollView mScrollView;
	private SystemPay systemPay;

	public PayConfirmPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// Both constructors build the views here, so the view fields exist before initalParams or
		// onClick use them.
		InitalPage();
	}

	public PayConfirmPage(Context context, XBasePage mBlack) {
		super(context, mBlack);
		mContext = context;
		InitalPage();
	}

	@Override
	public String getPageTitle() {
		String title = mContext.getResources().getString(R.string.pay_confirmed);
		return title;
	}

	@Override
	public void InitalPage() {
		LayoutInflater inflater = LayoutInflater.from(mContext);

		View view = inflater.inflate(R.layout.page_pay_confirm, null);
		mConfirmText = (TextView) view.findViewById(R.id.order_info);
		mConfirmButn = (TextView) view.findViewById(R.id.confirm);
		mSuccess = (TextView) view.findViewById(R.id.success);
		
		mConfirmButn.setOnClickListener(this);

		// The card input block stays hidden until initalParams selects a card channel.
		cardView = view.findViewById(R.id.card_recharge);
		cardView.setVisibility(View.GONE);
		cardNum = ((EditText)cardView.findViewById(R.id.card_num));
		cardPswd = ((EditText)cardView.findViewById(R.id.card_pswd));
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		view.setLayoutParams(params);

		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		setLayoutParams(params);

		addView(view);

		mScrollView = (ScrollView) view.findViewById(R.id.scrollview);

		// 滚动到底
		if (mScrollView != null) {
			mScrollView.post(new Runnable() {
				@Override
				public void run() {				
					mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
		}
		systemPay = new SystemPay();
	}

	/**
	 * ch must be 0 to 5, or the PAY_CHANNEL lookup throws ArrayIndexOutOfBoundsException; for
	 * example, ch = 4 shows the card inputs and the CARD_LT_CHANNEL help text.
	 */
	public void initalParams(int ch, String tid, long bookmoney, String p_name, String p_desc) {
		this.channel = ch;
		this.tid = tid;
		this.bookmoney = bookmoney;
		this.product_name = p_name;
		this.productDesc = p_desc;

		String mesg = "支付渠道：<font color=#333333 >" + PAY_CHANNEL[channel]
				+ "</font><br/><br/>交易金额：<font color=#fc6218 >" + StringUtil.toYuan(bookmoney)
				+ "元</font><br/><br/>订单编号：<font color=#333333 >" + tid + "</font><br/>";
		mConfirmText.setText(Html.fromHtml(mesg));
		if(channel>=CARD_YD_CHANNEL&&channel<=CARD_DX_CHANNEL){
			cardView.setVisibility(View.VISIBLE);
		}else{
			cardView.setVisibility(View.GONE);
		}
		addHelpTxt();
	}
	
	private void addHelpTxt(){
		// The tips view is found through the page itself because the inflated layout was added as
		// its child in InitalPage.
		TextView text = (TextView)findViewById(R.id.tips);
		String smsg = "";
		// Card channels set card-specific hints and help text; every other channel leaves the
		// hints unchanged and gets the general text.
		switch(channel){
			case CARD_YD_CHANNEL:
				cardNum.setHint("移动全国卡卡号17位");
				cardPswd.setHint("移动全国卡卡密18位");
				smsg="1.全国神州行卡（卡号17位，卡密18位）<br/>"+
						"2.江苏地方卡（卡号16位，卡密17位）<br/>"+
						"3.浙江地方卡（卡号10位，卡密8位）<br/>"+
						"4.辽宁地方卡（卡号16位，卡密21位）<br/>"+
						"5.福建地方卡（卡号16位，卡密17位）<br/>"+
						"6.充值卡在线充若遇到充值问题，请立即联系神州付客服。客服电话:400-001-0195 "+" 客服QQ:478936873";
				break;
			case CARD_LT_CHANNEL:
				smsg="1.联通全国卡(卡号15位，卡密19位）<br/>"+
						"2.充值卡在线充若遇到充值问题，请立即联系神州付客服<br/>"+
						"3.客服电话:400-001-0195 "+" 客服QQ:478936873";
				cardNum.setHint("联通全国卡卡号15位");
				cardPswd.setHint("联通全国卡卡密19位");
				break;
			case CARD_DX_CHANNEL:
				smsg="1.电信全国卡（卡号19位，卡密18位）<br/>"+
						"2.充值卡在线充若遇到充值问题，请立即联系神州付客服<br/>"+
						"3.客服电话:400-001-0195 "+" 客服QQ:478936873";
				cardNum.setHint("电信全国卡卡号19位");
				cardPswd.setHint("电信全国卡卡密18位");
				break;
			default:
				smsg = "　  确认提交后，请根据提示进行充值操作，注意充值结果提示，并到用户中心刷新账户余额。如果提示付款已成功但账户余额未显示到账，请等待1-5分钟后重新刷新账户余额查看。如果确认出现已扣款但未充值成功的情况，请及时联系我们。<br/>　 示例阅读客服：021-00000000";
			break;
		}
		text.setText(Html.fromHtml(smsg));
	}
	
	public void PaySuccess(){
		((PayOSActivity)ManangerPage.getInstance().getActivity()).setPageCode(R.string.pay_center);
		mConfirmButn.setVisibility(GONE);
		mSuccess.setVisibility(VISIBLE);
		mSuccess.setText("充值成功！");
		cardView.setVisibility(View.GONE);
		blackPage = null;
	}
	
	public void PayFail(){
		mConfirmButn.setVisibility(GONE);
		mSuccess.setVisibility(VISIBLE);
		mSuccess.setText("充值失败！");
		cardView.setVisibility(View.GONE);
	}

	public void onResume() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Only the confirm view starts a payment, and only for the card channels; any other channel
	 * does nothing here.
	 */
	public void onClick(View v) {
		 if(v.getId() == R.id.confirm){
			switch (channel) {
				case CARD_YD_CHANNEL:
				case CARD_LT_CHANNEL:
				case CARD_DX_CHANNEL:
					payCard(channel);
					break;
				default:
					break;
			}
	}}

	private EditText cardNum;
	private EditText cardPswd;
	private View cardView;
	/**
	 * The Handler is created on the thread that builds the page, and the result callbacks post
	 * their UI updates through it.
	 */
	private Handler mHandler = new Handler();
	private void payCard(final int channal) {
		// Maps the card channels to card types 0, 1 and 2; for example, CARD_LT_CHANNEL (4) gives
		// 1. A non-card channel gives a negative value and returns early.
		int cardType = channal - CARD_YD_CHANNEL;
		if(cardType<0)return;
		String cardID = cardNum.getText().toString();
		String cardmima = cardPswd.getText().toString();
		// Empty fields show a toast and make no call; the length of each field is not checked.
		if (StringUtil.isEmpty(cardID)) {
			ToastHelper.show(mContext, "充值卡号不能为空");
		}
		else if (StringUtil.isEmpty(cardmima)) {
			ToastHelper.show(mContext, "充值卡号密码不能为空");
		}
		else {
			String msg = mContext.getResources().getString(R.string.please_wait);
			final WaitDialog wait = new WaitDialog(mContext, true);
			wait.setMessage(msg);
			
			// Final step: only the exact string "successed" counts as success, and null or
			// anything else leads to PayFail, with the UI change posted through mHandler.
			final NBSApiCallback checkCallback = new NBSApiCallback(){

			 	@Override
				public void onFinished(Object result) {
					final String str = (String)result;
					wait.hide();
					mHandler.post(new Runnable(){
						public void run() {
							if(str!=null&&str.equals("successed")){
								PaySuccess();
							}else{
								PayFail();
							}
						}
					});
				}
				@Override
				public void onFailed(NBSError err) {
					showErr(mContext,err);
					wait.hide();
				}
					
		 	};
		 	// Second step: success and failure of the submit both schedule the same status check
		 	// after 5000 ms, so a failed submit still reaches the check.
		 	final NBSApiCallback notifycallBack = new NBSApiCallback(){
				@Override
				public void onFinished(Object result) {
					mHandler.postDelayed(new Runnable(){
						public void run() {
							ApplicationInfo.nbsApi.checkTradeStatus(mContext, tid, checkCallback, null);
						}
					}, 5000);
				}

				@Override
				public void onFailed(NBSError err) {
					mHandler.postDelayed(new Runnable(){
						public void run() {
							ApplicationInfo.nbsApi.checkTradeStatus(mContext, tid, checkCallback, null);
						}
					}, 5000);
				}};
			
					// First step: only the result "200" continues to the submit, and any other
					// result marks the payment failed and hides the dialog.
					PayApiCallBack channalBack = new PayApiCallBack(mContext){
						@Override
						public void onFinished(Object result) {
							if (result.equals("200")) {
								// 充值卡渠道编号从5开始
								String channalId =Integer.toString(cardType+ 5);
								ApplicationInfo.nbsApi.SubmitFastPayInfo(mContext,false,channalId, tid, null,null, notifycallBack, null);
							}
							else {
								PayFail();
								wait.hide();
							}			
						}

						@Override
						public void onFailed(NBSError err) {
							wait.hide();
							PayFail();
						}
					};
					
			 // The card type goes over as the string "0", "1" or "2", along with the amount, order
			 // id and the entered card number and password.
			 systemPay.ShenZhouFuPay(mContext,bookmoney,tid,Integer.toString(cardType),cardID,cardmima,channalBack,null);
		}
	}
}
