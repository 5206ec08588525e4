/*
 * Dialog offering two buttons. A tap reports 1 or 2 to an NBSApiCallback and closes the dialog.
 * The content view is built in show, after super.show has created the window: initView centres the
 * window, replaces its background, sets the content and wires both buttons to one listener.
 * setCallBack must be called before a button is tapped, since the listener uses the callback
 * without checking it.
 */
package com.torsaza.framework.os.android.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;

public class SelectReaderAccess extends AlertDialog{
	
	private Context mContext; 
	private LayoutInflater mInflater;
	private View mView;
	private Button WoBtn,HeBtn;
	private NBSApiCallback callback;
	private boolean isShowed = false;
	
	public SelectReaderAccess(Context context) {
		// Uses R.style.Theme_Dialog_Base when no theme is given.
		this(context, R.style.Theme_Dialog_Base);
	}
	
	public SelectReaderAccess(Context context,int theme) {
		super(context,theme);
		this.mContext = context;
		this.mInflater = LayoutInflater.from(this.mContext);
	}
	
	public void setCallBack(NBSApiCallback callBack){
		this.callback = callBack;
	}
	
	private View.OnClickListener listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// btn_wo reports 1 and btn_he reports 2. Any other id only dismisses.
			int id = v.getId();
			switch(id){
			case R.id.btn_wo:
				callback.onFinished(1);
				break;
			case R.id.btn_he:
				callback.onFinished(2);
				break;
			default:
				break;
			}
			dismiss();
		}
		
	};
	
	private void initView(){
		// The view is inflated once and reused on later shows, while the window settings, content
		// view and listeners are reapplied each time.
		if(this.mView == null ){
			this.mView = this.mInflater.inflate(R.layout.ll_layout_reader_access, null);
		}
		getWindow().setGravity(Gravity.CENTER);
		// An empty BitmapDrawable replaces the theme's window background behind the content.
		getWindow().setBackgroundDrawable(new BitmapDrawable());
        setCanceledOnTouchOutside(true);  
		this.setContentView(mView);
		this.WoBtn = (Button)mView.findViewById(R.id.btn_wo);
		this.HeBtn = (Button)mView.findViewById(R.id.btn_he);
		this.WoBtn.setOnClickListener(listener);
		this.HeBtn.setOnClickListener(listener);
	}
	@Override
	public void show() {
		if(isShowed == false){
			isShowed = true;
		}
		// super.show runs first, so getWindow and setContentView in initView act on a dialog that
		// has already been created.
		super.show();
		this.initView();
	}

}
