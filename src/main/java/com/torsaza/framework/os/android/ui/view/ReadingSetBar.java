/*
 * Panel for choosing a reading voice, a reading speed and a sleep timer, or for quitting, with
 * each choice reported to an OnEventListener. A timer checkbox starts a java.util.Timer whose task
 * posts a message every second to MyHandler. On the handler's thread, that message counts elapsed
 * seconds, writes the remaining "mm : ss" into the checkbox and calls quitReading when the chosen
 * length is reached. Voice file downloads post their start, success and failure through the same
 * handler, which drives an animated progress image beside the matching voice button. Click
 * handling and the handler share timerStatus, timer, timerTask, remainTime and recLen.
 */
package com.torsaza.framework.os.android.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.ui.activity.UIFactory;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.FileUtils;
import com.torsaza.framework.os.android.util.IntentActionUtil;
import com.torsaza.framework.os.android.util.xUtilsHelper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class ReadingSetBar extends RelativeLayout implements View.OnClickListener ,VoiceSpeedSeekBar.OnSeekBarChangeListener,RadioGroup.OnCheckedChangeListener{
	/**
	 * Values of timerStatus. PREPARE means no countdown is running; START means it is counting.
	 * PASUSE means the Timer was cancelled while recLen and lastTimerID were kept, so
	 * setPauseState can resume it.
	 */
	public static final int TIMER_PREPARE = 0;
	public static final int TIMER_START   = 1;
	public static final int TIMER_PASUSE  = 2;
	
	/**
	 * MSG_UPDATE_TIME and MSG_UPDATE_DOWNLOAD_STATE are compared against Message.what. The START,
	 * SUCCESS and FAILED download values are carried and compared in arg1, so equal numbers across
	 * the two groups are told apart by the field they sit in.
	 */
	public static final int  MSG_UPDATE_TIME       = 1;
	public static final int  MSG_UPDATE_DOWNLOAD_START   = 1;//开始下载
	public static final int  MSG_UPDATE_DOWNLOAD_STATE   = 2;//更新下载界面状态
	public static final int  MSG_UPDATE_DOWNLOAD_SUCCESS = 2;//下载成功
	public static final int  MSG_UPDATE_DOWNLOAD_FAILED  = 3;//下载失败
	
	private MyHandler  mHandler;
	private MyTimerTask timerTask;
	private Context    mContext;
	private OnEventListener eventListener;
	private boolean isShow=false;
	private int lastLocalVoiceID=R.id.rb_voice_woman;
	private RadioGroup voiceGroup;
	private RadioButton voice_onlineRbtn;
	private RadioButton voice_womanRbtn;	  
	private RadioButton voice_boyRbtn;	  
	private CheckBox    timer_15Cbtn;
	private CheckBox    timer_30Cbtn;
	private CheckBox    timer_60Cbtn;
	private CheckBox    timer_90Cbtn;
	private ImageView womanProgressView,boyProgressView;
	private VoiceSpeedSeekBar seekbar;
	private TextView quitTv;
	/**
	 * Id of the last clicked timer checkbox, reset to 0 by quitReading. Clicking the same id again
	 * toggles the countdown instead of restarting it.
	 */
	private int lastTimerID;
	private Timer timer;
	private AnimationDrawable  animationDrawable; 
	private int timerStatus=TIMER_PREPARE;
	/**
	 * remainTime is the chosen total in seconds and recLen is the number of ticks counted so far.
	 * Their difference is the time shown.
	 */
	private int remainTime=0;
	private int recLen=0;
	
	public ReadingSetBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context;
		// The handler is created on the thread that builds the view, so download and tick messages
		// are handled there.
		mHandler=new MyHandler(this);
		initUI(context);
		refreshSetBar();
	}

	public ReadingSetBar(Context context) {
		super(context);
		mContext=context;
		mHandler=new MyHandler(this);
		initUI(context);
		refreshSetBar();
	}
	public void setOnEventListener(OnEventListener listener){
		this.eventListener=listener;
	}
	
	@SuppressLint("ResourceAsColor")
	private void refreshSetBar(){
		if(animationDrawable!=null){	
			animationDrawable.stop();
		}
	}
	
	/**
	 * 将计时器状态置为暂停状态
	 * @param toPause
	 */
	public void setPauseState(boolean toPause){
		// Does nothing unless a countdown was started and its Timer still exists. Pausing cancels
		// the Timer. Resuming builds a new one through startTimer with the same checkbox id,
		// because a cancelled java.util.Timer cannot be rescheduled. recLen is untouched, so
		// counting continues from where it stopped.
		if(timer!=null&&timerStatus!=TIMER_PREPARE){
			if(toPause){
				if(timerStatus!=TIMER_PASUSE){
					timer.cancel();
					timerStatus=TIMER_PASUSE;
				}
			}else{
				if(timerStatus!=TIMER_START){
					startTimer(timerTask.getId());
					timerStatus=TIMER_START;
				}
			}
		}
	}
	
	protected void initUI(Context context) {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this makes the panel's views direct descendants, so the findViewById calls
		// below search this view.
		inflater.inflate(R.layout.dlg_read_set, this, true);
	    voiceGroup=(RadioGroup)findViewById(R.id.voice_group);
	    voice_onlineRbtn=(RadioButton)findViewById(R.id.rb_voice_online);
	    voice_womanRbtn=(RadioButton)findViewById(R.id.rb_voice_woman);   
	    voice_boyRbtn=(RadioButton)findViewById(R.id.rb_voice_boy);   
	    timer_15Cbtn=(CheckBox)findViewById(R.id.cb_timer_15);
	    timer_30Cbtn=(CheckBox)findViewById(R.id.cb_timer_30);
	    timer_60Cbtn=(CheckBox)findViewById(R.id.cb_timer_60);
	    timer_90Cbtn=(CheckBox)findViewById(R.id.cb_timer_90);
	    womanProgressView=(ImageView)findViewById(R.id.woman_progress);
	    boyProgressView=(ImageView)findViewById(R.id.boy_progress);
	    seekbar=(VoiceSpeedSeekBar)findViewById(R.id.read_speed_seekbar);
	    seekbar.setChangeListener(this);
	    quitTv=(TextView)findViewById(R.id.quit_reading);
	    quitTv.setOnClickListener(this);
	    
	    
		voiceGroup.setOnCheckedChangeListener(this);
		timer_15Cbtn.setOnClickListener(this);
		timer_30Cbtn.setOnClickListener(this);
		timer_60Cbtn.setOnClickListener(this);
		timer_90Cbtn.setOnClickListener(this);
	}

	/**
	 * res is an animation resource. Stopping any download animation first, the view is made
	 * visible while the animation plays.
	 */
	public void show(int res) {
		refreshSetBar();
		Animation ani = AnimationUtils.loadAnimation(getContext(), res);
		if (null != ani) {
			this.startAnimation(ani);
		}
		this.setVisibility(View.VISIBLE);
		isShow=true;
	}

	public void hide(int res) {
		Animation ani = AnimationUtils.loadAnimation(getContext(), res);
		if (null != ani) {
			this.startAnimation(ani);
		}
		this.setVisibility(View.GONE);
		isShow=false;
	}
	public boolean getShowStatus(){
		return isShow;
	}
	
	/**
	 * Pauses local reading, then shows a confirm dialog. noNet selects the no-network text with a
	 * settings button that opens network settings; otherwise it shows the link-failed text, whose
	 * OK falls back to the local voice. Cancel quits reading unless noNet is true and isFromFlip
	 * is false. Both button handlers dismiss the dialog, so the dismiss listener also runs after
	 * either button as well as on other dismissals.
	 */
	public void showSetNetDlg(final boolean noNet,final boolean isFromFlip){
		if(eventListener!=null){
			eventListener.onPauseLocalReading();
		}
		int content = R.string.reading_dlg_online_nonet;
		int btnOKId = R.string.reading_dlg_set;
		int btnCancelId = R.string.reading_dlg_cancel;
		if(!noNet){
			content=R.string.reading_dlg_online_link_faild;
			btnOKId=R.string.reading_dlg_ensure;
		}
		UIFactory.showConfirmDlg((Activity) mContext, R.string.tips_title,  
				content, btnOKId, btnCancelId,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (null != dialog) {
							dialog.dismiss();
						}
						if(noNet){
							ReadingSetBar.this.mContext.startActivity(IntentActionUtil.getNetSetting());
						}else{
							useLocalVoice();
						}
					}
				}, 
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (null != dialog) {
							dialog.dismiss();
						}
						if(noNet){
							if(isFromFlip){
								quitReading(R.id.quit_reading);
							}else{
								useLocalVoice();
							}
						}else{
							quitReading(R.id.quit_reading);
						}
					}
				},
				new DialogInterface.OnDismissListener() {	
					@Override
					public void onDismiss(DialogInterface dialog) {
						if(isFromFlip){
							if(eventListener!=null){
								eventListener.onDialogDimiss();
							}
						}else{
							useLocalVoice();
						}
					}
				});
	}
	private void useLocalVoice(){
	}
	/**
	 * 下载音频文件
	 * @param downUrl 下载地址
	 * @param fileName 文件名
	 * @param localVoiceID 对应语音按钮的ID
	 */
	public void downOtherLocalJet(String downUrl,final String fileName,final int localVoiceID){
		// Saved as the app download directory plus "/" plus fileName plus ".jet". The file is
		// deleted on failure so no partial file is left.
		final String fileSavePath=StorageService.getAppDownloadDir()+"/"+fileName+".jet";
		RequestCallBack<File> httpHandler=new RequestCallBack<File>() {  
            @Override  
            public void onStart() {  
        		// Each callback posts MSG_UPDATE_DOWNLOAD_STATE with the phase in arg1 and the
        		// voice button id in arg2, so the handler can update the matching progress view on
        		// its own thread.
        		Message msg=new Message();
        		msg.what=MSG_UPDATE_DOWNLOAD_STATE;
        		msg.arg1=MSG_UPDATE_DOWNLOAD_START;
        		msg.arg2=localVoiceID;
        		mHandler.sendMessage(msg);
            }  
            @Override  
            public void onFailure(HttpException arg0, String arg1) { 
        		Message msg=new Message();
        		FileUtils.deleteFile(fileSavePath);
        		msg.what=MSG_UPDATE_DOWNLOAD_STATE;
        		msg.arg1=MSG_UPDATE_DOWNLOAD_FAILED;
        		msg.arg2=localVoiceID;
        		mHandler.sendMessage(msg);
            }  
            @Override  
            public void onSuccess(ResponseInfo<File> arg0) {  
        		Message msg=new Message();
        		msg.what=MSG_UPDATE_DOWNLOAD_STATE;
        		msg.arg1=MSG_UPDATE_DOWNLOAD_SUCCESS;
        		msg.arg2=localVoiceID;
        		mHandler.sendMessage(msg);
            }
		};
		xUtilsHelper.download(downUrl,fileName,fileSavePath,httpHandler);
	}
	/**
	 * 设置语音类型按钮选中状态
	 * @param voiceType 语音类型
	 */
	public void setLocalVoiceButtonSelect(int voiceType) {
		// 1 selects the online voice, 2 the woman voice and 3 the boy voice; any other value
		// leaves the selection as it is. Checking a button that was not already checked fires
		// onCheckedChanged, so the listener hears about it as if the user had tapped it.
		switch (voiceType) {
		case 1:
			voice_onlineRbtn.setChecked(true);
			break;
		case 2:
			voice_womanRbtn.setChecked(true);
			break;
		case 3:
			voice_boyRbtn.setChecked(true);
			break;
		default:
			break;
		}
	}
	@Override
	public void onStopTrackingTouch(int progress) {
		if(eventListener!=null){
			eventListener.onSeekBarProgress(progress);
		}
	}
	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkbtnId) {
		if(radioGroup.getId()==R.id.voice_group){
			// The online voice needs a network. Without one, the no-network dialog is shown and
			// the listener is not told. Both local voices record lastLocalVoiceID and notify the
			// listener.
			if(voice_onlineRbtn.getId()==checkbtnId){
				if(!AndroidHardware.networkIsAvailable(mContext)){
					showSetNetDlg(true,false);
				}else{
					if(eventListener!=null){
						eventListener.onClickItem(checkbtnId);
					}
				}
			}else if(voice_womanRbtn.getId()==checkbtnId){
				lastLocalVoiceID=checkbtnId;
				if(eventListener!=null){
					eventListener.onClickItem(checkbtnId);
				}
			}else if(voice_boyRbtn.getId()==checkbtnId){
				lastLocalVoiceID=checkbtnId;
				if(eventListener!=null){
					eventListener.onClickItem(checkbtnId);
				}
			}
		}
	}
	@Override
	public void onClick(View viewBtn) {
		switch (viewBtn.getId()) {
		case R.id.quit_reading:
			quitReading(viewBtn.getId());
			break;
		case R.id.cb_timer_15:		
		case R.id.cb_timer_30:
		case R.id.cb_timer_60:
		case R.id.cb_timer_90:
			// The same box clicked again toggles the countdown. If it is running or paused, the
			// countdown is cancelled and all boxes are cleared back to PREPARE; if it is PREPARE,
			// a fresh countdown starts. A different box cancels any running Timer, resets all
			// boxes and starts a new countdown. lastTimerID starts at 0, so the first click takes
			// the second path.
			int btnId=viewBtn.getId();
			if(btnId==lastTimerID){
				switch (timerStatus) {
				case TIMER_PASUSE:
				case TIMER_START:
					if(timer!=null){
						timer.cancel();
					}
					updateTimerViews(false, 0);
					timerStatus=TIMER_PREPARE;
					break;
				case TIMER_PREPARE:
					updateTimerViews(false, 0);
					initTimerStatus(viewBtn.getId());
					startTimer(btnId);
					timerStatus=TIMER_START;
					break;
				default:
					break;
				}
			}else{
				if(timer!=null){
					timer.cancel();
				}
				updateTimerViews(false, 0);
				initTimerStatus(viewBtn.getId());
				startTimer(btnId);
				timerStatus=TIMER_START;
			}
			lastTimerID=btnId;
			if(eventListener!=null){
				// After any timer click, the listener receives 0 instead of the checkbox id.
				eventListener.onClickItem(0);
			}
			break;
		default:
			if(eventListener!=null){
				eventListener.onClickItem(viewBtn.getId());
			}
			break;
		}
	}
	
	/**
	 * 退出阅读状态
	 * @param quitId 退出事件的ID
	 */
	public void quitReading(int quitId){
		// The listener is notified before the timer is torn down. timerStatus is not reset here,
		// but with timer set to null, setPauseState does nothing until the next timer click.
		if(eventListener!=null){
			eventListener.onClickItem(quitId);
		}
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
		if(timerTask!=null){
			timerTask.cancel();
			timerTask=null;
		}
		lastTimerID=0;
		updateTimerViews(false, 0);
	}
	
	/**
	 * @param yu 计时按钮的ID
	 * @return 计时的总时长（秒）
	 */
	private int getStartRemainTime(int yu)	{
		// Maps a checkbox id to seconds. For example, cb_timer_30 gives 60 * 30 = 1800, and any
		// other id gives 0.
		return yu == R.id.cb_timer_15 ? 60 * 15 :
		  (yu == R.id.cb_timer_30 ? 60 * 30 : 
		     (yu == R.id.cb_timer_60 ? 60 * 60 :
		        (yu == R.id.cb_timer_90 ? 60 * 90 : 0)));
	}
	
	/**
	 * 更新计时按钮的选中状态和文字
	  */
	private void updateTimerViews(boolean isItemClick,int id){
		// true only checks the box matching id and leaves the other boxes and all labels alone.
		// false restores all four default labels and unchecks every box.
		if(isItemClick){
			if(id==R.id.cb_timer_15){
				timer_15Cbtn.setChecked(true);
			}else if(id==R.id.cb_timer_30){
				timer_30Cbtn.setChecked(true);
			}else if(id==R.id.cb_timer_60){
				timer_60Cbtn.setChecked(true);
			}else if(id==R.id.cb_timer_90){
				timer_90Cbtn.setChecked(true);
			}
		}else{
			timer_15Cbtn.setText(R.string.reading_timing_15);
			timer_30Cbtn.setText(R.string.reading_timing_30);
			timer_60Cbtn.setText(R.string.reading_timing_60);
			timer_90Cbtn.setText(R.string.reading_timing_90);
			timer_15Cbtn.setChecked(false);
			timer_30Cbtn.setChecked(false);
			timer_60Cbtn.setChecked(false);
			timer_90Cbtn.setChecked(false);
		}
	}
	
    /**  
	 * @return  返回计时器的字符串         	
	*/
	private String getRemainTime(){
		// For example, remainTime 900 and recLen 61 leave 839 seconds, shown as "13 : 59".
		int remainSecond=remainTime-recLen;
		String time=format(remainSecond/60) + " : " + format(remainSecond%60);
		return time;
	}
	
	/**
	 * Pads a single digit to two characters, so 5 becomes "05" and 12 stays "12".
	 */
	private String format(int x){
		String s=""+x;
		if(x<10){
			s="0"+x;
		}
		return s;
	}
		
	/**
	 * 初始化计时器的状态值
	 * @param id 计时按钮的ID
	 */
	private void initTimerStatus(int id) {
        // Starts counting afresh for the chosen box and checks it. The caller then sets
        // TIMER_START after startTimer.
        timerStatus=TIMER_PREPARE;
		remainTime = getStartRemainTime(id);
		recLen = 0;
        updateTimerViews(true, id);
	}
	private void startTimer(int id){
		if(timerStatus==TIMER_PREPARE){
			
		}
		// A new Timer is needed each time, because a cancelled one cannot be reused. The first
		// tick fires with no delay, then one every 1000 ms on the Timer's own thread.
		timer = new Timer();
		timerTask=new MyTimerTask(id);
		timer.scheduleAtFixedRate(timerTask, 0, 1000);	
	}
	
	/**
	 * 更新下载界面状态
	 * @param progressView 下载进度图
	 * @param voiceBtn 对应的语音按钮
	 */
	private void updateDownloadUI(ImageView progressView,RadioButton voiceBtn,int state,int clickID){
		// state is the arg1 phase of a download message. START shows and starts the progress
		// animation. SUCCESS checks the voice button, which runs onCheckedChanged, stops the
		// animation and notifies with clickID. FAILED shows two toasts and notifies with the
		// online voice id. The casts require the image's drawable to be an AnimationDrawable.
		if(state==MSG_UPDATE_DOWNLOAD_START){
			progressView.setVisibility(View.VISIBLE);
			progressView.setImageResource(R.drawable.reading_file_download);
			animationDrawable =(AnimationDrawable)progressView.getDrawable(); 
			animationDrawable.start();
		}else if(state==MSG_UPDATE_DOWNLOAD_SUCCESS){
			voiceBtn.setChecked(true);
			animationDrawable =(AnimationDrawable)progressView.getDrawable(); 
			animationDrawable.stop();
			progressView.setVisibility(View.GONE);
			if(eventListener!=null){
				eventListener.onClickItem(clickID);
			}
		}else if(state==MSG_UPDATE_DOWNLOAD_FAILED){
			ToastHelper.show(mContext, R.string.reading_download_failed);
			animationDrawable =(AnimationDrawable)progressView.getDrawable(); 
			animationDrawable.stop();
			progressView.setVisibility(View.GONE);
			if(eventListener!=null){
				eventListener.onClickItem(R.id.rb_voice_online);
			}
			ToastHelper.show(mContext, R.string.reading_local_down_failed);
		}
	}
	/**
	 * Static, and holds the panel only weakly, so queued messages do not keep it alive. Messages
	 * that arrive after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
        WeakReference<ReadingSetBar> mSetBar;
        MyHandler(ReadingSetBar bar) {
        	mSetBar=new WeakReference<ReadingSetBar>(bar);
		}
        
		@Override
		public void handleMessage(Message msg) {
			ReadingSetBar readingBar= mSetBar.get();
			 if(readingBar!=null){
				 if(msg.what==MSG_UPDATE_TIME){
					 // arg1 carries the checkbox id, so each tick for a real timer box adds one
					 // second. When recLen reaches remainTime, the task is cancelled, the state is
					 // reset and reading quits; for the 15-minute box that is the 900th tick.
					 if(msg.arg1!=0){
				            readingBar.recLen++;
					 }
			            if(readingBar.remainTime==  readingBar.recLen){
			            	if(readingBar.timerTask!=null){
			                	readingBar.timerTask.cancel();
			            	}
			            	readingBar.initTimerStatus(msg.arg1);
			            	readingBar.quitReading(R.id.quit_reading);
			            }else {
			                // The label is written only while timer and timerTask are still set,
			                // so a tick already queued before quitReading nulled them cannot
			                // overwrite the restored label.
			                if(readingBar.timer!=null&&readingBar.timerTask!=null){
			    				int id = msg.arg1;
			        			if(id==R.id.cb_timer_15){
			        				readingBar. timer_15Cbtn.setText( readingBar.getRemainTime());
			        			}else if(id==R.id.cb_timer_30){
			        				readingBar.timer_30Cbtn.setText( readingBar.getRemainTime());
			        			}else if(id==R.id.cb_timer_60){
			        				readingBar.timer_60Cbtn.setText( readingBar.getRemainTime());
			        			}else if(id==R.id.cb_timer_90){
			        				readingBar.timer_90Cbtn.setText( readingBar.getRemainTime());
			        			}
			                }
			            }
				 }else if(msg.what==MSG_UPDATE_DOWNLOAD_STATE){
					 // arg2 selects the progress view and button of the woman or boy voice. Any
					 // other id is ignored.
					 if(msg.arg2==R.id.rb_voice_woman){
						 readingBar.updateDownloadUI(readingBar.womanProgressView,readingBar.voice_womanRbtn,msg.arg1,msg.arg2);
					 }else if(msg.arg2==R.id.rb_voice_boy){
						 readingBar.updateDownloadUI(readingBar.boyProgressView,readingBar.voice_boyRbtn,msg.arg1,msg.arg2);
					 }
				 }
			 }
		}
    }
	private class MyTimerTask extends  TimerTask {
		private int id;

		public MyTimerTask(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/**
		 * Runs on the Timer thread and only posts a message, so every view and counter change
		 * happens on the handler's thread.
		 */
		public void run() {
			Message msg = new Message();
			msg.what = MSG_UPDATE_TIME;
			msg.arg1 = id;
			mHandler.sendMessage(msg);
		}
	};
	
	/**
	 * onClickItem receives a voice button id, the quit id, 0 after a timer click, or any other
	 * clicked view's id.
	 */
	public interface OnEventListener{
		public void onPauseLocalReading();
		public void onResumeLocalReading(String voicePath);
		/**
		 * 提示框关闭
		 */
		public void onDialogDimiss();
		/**
		 * 进度条变化
		 * @param progress 进度数值
		 */
		public void onSeekBarProgress(int progress);
		/**
		 * 
		 * @param id 
		 */
		public boolean onClickItem(int id);
	}
}
