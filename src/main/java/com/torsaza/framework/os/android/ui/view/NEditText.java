/*
 * Combines a text field and a delete button into one widget. Each constructor stores the context
 * and then calls init, which inflates the layout and adds it as this LinearLayout's only child.
 * Tapping the delete button clears the field. A text watcher hides the button whenever
 * StringUtil.isEmpty reports the new text as empty. Callers read and write the field through
 * getInput, setInput and the two setHintText overloads.
 */
package com.torsaza.framework.os.android.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.util.StringUtil;

public class NEditText extends LinearLayout implements View.OnClickListener {

	/**
	 * Root of the inflated layout. Both inner views are looked up from it before it is added as
	 * this view's child.
	 */
	private View mView;

	private EditText mContentEdt;
	private ImageButton mDelBtn;

	private Context mContext;
	private NTextWatcher mWatcher;

	public NEditText(Context context) {
		super(context);
		this.mContext = context;
		this.init();
	}

	public NEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		this.init();
	}

	@SuppressLint("NewApi")
	public NEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		this.init();
	}

	/**
	 * Every constructor calls this after super and after mContext is set, so the inflater always
	 * has a context. Inflating with a null parent means the XML root's layout params are not
	 * applied, and addView gives it this LinearLayout's defaults.
	 */
	private void init() {
		mView = LayoutInflater.from(this.mContext).inflate(R.layout.edit_layout,
				null);

		mContentEdt = (EditText) this.mView.findViewById(R.id.edt_input);
		mDelBtn = (ImageButton) mView.findViewById(R.id.ibtn_delete);
		this.addView(mView);

		this.mDelBtn.setOnClickListener(this);
		if (this.mWatcher == null) {
			this.mWatcher = new NTextWatcher();
		}
		this.mContentEdt.addTextChangedListener(this.mWatcher);
	}

	/**
	 * The result is trimmed while the field itself is not. For example, "  ab " returns "ab", and
	 * input made only of spaces returns "".
	 */
	public String getInput() {
		return this.mContentEdt.getText().toString().trim();
	}

	public void setInput(String content) {
		this.mContentEdt.setText(content);
	}

	public void setHintText(int id) {
		this.mContentEdt.setHint(id);
	}

	public void setHintText(String text) {
		this.mContentEdt.setHint(text);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.ibtn_delete:
			// Clearing the text fires NTextWatcher, which then hides this same button.
			this.mContentEdt.setText("");
			break;
		}
	}

	/**
	 * Only afterTextChanged acts. The other two callbacks are required by TextWatcher and stay
	 * empty.
	 */
	private class NTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Visibility changes only on a text change, so until the first edit the button keeps
			// the visibility set in the layout.
			mDelBtn.setVisibility(StringUtil.isEmpty(s.toString()) ? View.GONE
					: View.VISIBLE);
		}
	}
}
