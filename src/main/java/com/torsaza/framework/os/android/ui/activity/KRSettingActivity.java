/*
 * Shows the reader's settings page and keeps its controls in step with the shared settings reached
 * through the static viewer. When its content view is set up, it inflates the layout and samples
 * the unselected text colour. It then highlights the current orientation, page-turn effect and
 * screen-timeout choice, sets the four slip switches from the settings, and only then attaches
 * their change handlers. A click first repaints the highlight of the clicked group, then writes
 * the new value into the settings and applies it to the viewer's activity. Restoring defaults is
 * handed to the viewer, which reports back through a callback that refreshes this page and closes
 * it.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.listener.UIListener;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.uicontrols.KRSlipButton;
import com.torsaza.framework.os.android.ui.uicontrols.KRSlipButton.OnChangedListener;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.StringUtil;

@SuppressLint("NewApi")
public class KRSettingActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Reader whose settings this page edits and whose activity receives the orientation,
	 * window-flag and timeout changes. Being static, it must be assigned before this activity
	 * builds its content; getPageModel is the only method here that checks it for null.
	 */
	public static AndroidKJViewer viewer;

	Button mBtnRoll; // 滚动
	Button mBtnNun; // 无
	Button mBtnSys; // 系统默认
	Button mBtnFive; // 5分钟
	Button mBtnThirty; // 30分钟
	Button mBtnOn; // 常亮
	Button mBtnSlide; // 滑动
	Button mBtnRestoreDef; // 恢复默认
	Button mBtnSimulat; // 仿真
	Button mBtnLandscape; // 横屏
	Button mBtnVertical; // 竖屏
	Button mBtnSelf; // 自动旋转屏

	/**
	 * Slip switches for the status bar, the start-up bookshelf, the bottom info in full screen and
	 * the key pair, in that order. See initSbtnSelect for how each check state maps to its
	 * setting; two of them are inverted.
	 */
	KRSlipButton mSbtnState;
	KRSlipButton mSbtnRight;
	KRSlipButton mSbtnCloseBottom;
	KRSlipButton mSbtnVoiceKey;
	/**
	 * Clickable row that opens charset selection through the viewer; unlike the buttons it never
	 * gets a selected background.
	 */
	LinearLayout mImgCode;

	/**
	 * Text colour for unselected choices, sampled from the kr_btn_hp_def button in init. Selected
	 * choices get white text on kr_set_select_bk instead.
	 */
	int defaultColor;

	@Override
	protected void initContentView(Bundle savedInstanceState) {
		super.initContentView(savedInstanceState);
		setTitle(getString(R.string.kr_new_reader_setting));
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent, so the root's layout_ attributes from the XML are ignored;
		// setContentView(View) then gives it match-parent parameters.
		View page = inflater.inflate(R.layout.kr_setting_more_layout, null);
		setContentView(page);
		// init needs the inflated page to find its controls, so it must come after inflation.
		init(page);
	}

	/**
	 * Looks up every control in the inflated page, routes click handling to this activity and then
	 * loads the current settings into the controls.
	 */
	private void init(View page) {
		mImgCode = (LinearLayout) page.findViewById(R.id.llyt_charset_select);
		mBtnLandscape = (Button) page.findViewById(R.id.kr_btn_hp_model);
		mBtnVertical = (Button) page.findViewById(R.id.kr_btn_sp_model);
		mBtnSelf = (Button) page.findViewById(R.id.kr_btn_zd_model);
		// Used only as a colour sample; it gets no click listener.
		Button mDefBtn = (Button) page.findViewById(R.id.kr_btn_hp_def);
		mBtnSimulat = (Button) page.findViewById(R.id.kr_btn_fz_model);
		mBtnSlide = (Button) page.findViewById(R.id.kr_btn_hd_model);
		mBtnRoll = (Button) page.findViewById(R.id.kr_btn_gd_model);
		mBtnNun = (Button) page.findViewById(R.id.kr_btn_wu_model);
		mBtnSys = (Button) page.findViewById(R.id.kr_btn_xt_model);
		mBtnFive = (Button) page.findViewById(R.id.kr_btn_wfz_model);
		mBtnThirty = (Button) page.findViewById(R.id.kr_btn_ssfz_model);
		mBtnOn = (Button) page.findViewById(R.id.kr_btn_cl_model);
		mBtnRestoreDef = (Button) page.findViewById(R.id.kr_btn_restore_def);
		mSbtnState = (KRSlipButton) page.findViewById(R.id.kr_sp_show_state);
		mSbtnRight = (KRSlipButton) page.findViewById(R.id.kr_sp_show_right);
		mSbtnCloseBottom = (KRSlipButton) page
				.findViewById(R.id.kr_sp_show_close_bottom);
		mSbtnVoiceKey = (KRSlipButton) page
				.findViewById(R.id.kr_sp_show_voice_key);

		// Must run before initAll, because the init methods paint unselected buttons with
		// defaultColor. Left at its int default of 0, that colour would give them fully
		// transparent text.
		ColorStateList textColors = mDefBtn.getTextColors();
		defaultColor = textColors.getDefaultColor();
		// The slip switches are not registered here; they report through OnChangedListener in
		// sbOnChanged rather than through click events.
		mImgCode.setOnClickListener(this);
		mBtnLandscape.setOnClickListener(this);
		mBtnVertical.setOnClickListener(this);
		mBtnSelf.setOnClickListener(this);
		mBtnSimulat.setOnClickListener(this);
		mBtnSlide.setOnClickListener(this);
		mBtnRoll.setOnClickListener(this);
		mBtnNun.setOnClickListener(this);
		mBtnSys.setOnClickListener(this);
		mBtnFive.setOnClickListener(this);
		mBtnThirty.setOnClickListener(this);
		mBtnOn.setOnClickListener(this);
		mBtnRestoreDef.setOnClickListener(this);
		initAll();
	}

	/**
	 * Paints the highlights, then sets the switch states, then attaches the switch handlers, so
	 * setting the initial states never goes through those handlers. Any exception, such as one
	 * from a null viewer, is caught and ignored, and the remaining steps do not run.
	 */
	private void initAll() {
		try {
			getInitSetingData();
			// false is the from value for a freshly opened page; the reset callback passes true.
			initSbtnSelect(false);
			sbOnChanged();
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		try {
			// The highlight is repainted before the setting is written. Both calls share one try,
			// so an exception while repainting skips executeClickListener for that click and is
			// silently dropped.
			setSelectBtnStyle(v);
			executeClickListener(v);
		} catch (Exception e) {
		}
	}

	/**
	 * Each handler writes straight into the shared settings as the switch is moved, using the same
	 * mappings that initSbtnSelect reads back.
	 */
	public void sbOnChanged() {
		mSbtnState.SetOnChangedListener(new OnChangedListener() {
			@Override
			public void OnChanged(boolean CheckState) {
				setStateDef(CheckState);
			}
		});

		mSbtnRight.SetOnChangedListener(new OnChangedListener() {
			@Override
			public void OnChanged(boolean CheckState) {
				// Inverted: a checked switch means the bookshelf is not shown at start-up.
				viewer.setting.globSetting.startupShowBookShelf = !CheckState;
			}
		});

		mSbtnCloseBottom.SetOnChangedListener(new OnChangedListener() {
			@Override
			public void OnChanged(boolean CheckState) {
				// Also inverted: checked means showInfoInFullScreen is false. The work-area event
				// fires after the flag is written, so whatever handles it sees the new value.
				viewer.setting.txtSetting.showInfoInFullScreen = !CheckState;
				viewer.fireChangeWorkAreaSizeEvent(null);
			}
		});

		mSbtnVoiceKey.SetOnChangedListener(new OnChangedListener() {
			@Override
			public void OnChanged(boolean CheckState) {
				// Checked writes 0x75 and 0x74 to both the text and picture keyboards, and
				// unchecked zeroes all four fields. initSbtnSelect reads back only
				// txtKeyboard.keyVolUp == 0x75, so these values must stay in step with that test.
				if (CheckState) {
					viewer.setting.picKeyboard.keyVolUp = viewer.setting.txtKeyboard.keyVolUp = 0x75;
					viewer.setting.picKeyboard.keyVolDown = viewer.setting.txtKeyboard.keyVolDown = 0x74;
				} else {
					viewer.setting.txtKeyboard.keyVolUp = viewer.setting.txtKeyboard.keyVolDown = viewer.setting.picKeyboard.keyVolUp = viewer.setting.picKeyboard.keyVolDown = 0;
				}
			}
		});
	}

	/**
	 * Stores the status-bar flag and then adjusts the viewer's window. false adds
	 * FLAG_LAYOUT_IN_SCREEN and FLAG_LAYOUT_NO_LIMITS so content may be laid out over the whole
	 * screen, and true clears both. AndroidUtil.setStatusBar is called last with the same flag.
	 */
	private void setStateDef(boolean CheckState) {
		viewer.setting.globSetting.showSysCaptionBar = CheckState;
		if (!CheckState) {
			viewer.getActivity().getWindow()
					.addFlags(
							WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
									| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			viewer.getActivity().getWindow()
					.clearFlags(
							WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
									| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
		AndroidUtil.setStatusBar(viewer.getActivity(), CheckState);
	}

	/**
	 * Copies the stored settings onto the four switches, passing from to each switch before its
	 * check state is set. Example: startupShowBookShelf true leaves mSbtnRight unchecked, and
	 * txtKeyboard.keyVolUp 0 leaves mSbtnVoiceKey unchecked.
	 */
	private void initSbtnSelect(boolean from) {
		mSbtnState.setFrom(from);
		mSbtnRight.setFrom(from);
		mSbtnCloseBottom.setFrom(from);
		mSbtnVoiceKey.setFrom(from);

		boolean showSysCaptionBar = viewer.setting.globSetting.showSysCaptionBar;
		mSbtnState.setCheck(showSysCaptionBar);

		boolean startupShowBookShelf = viewer.setting.globSetting.startupShowBookShelf;
		mSbtnRight.setCheck(!startupShowBookShelf);

		boolean showInfoInFullScreen = viewer.setting.txtSetting.showInfoInFullScreen;
		mSbtnCloseBottom.setCheck(!showInfoInFullScreen);

		int keyVolUp = viewer.setting.txtKeyboard.keyVolUp;
		mSbtnVoiceKey.setCheck(keyVolUp == 0x75);
	}

	// 得到屏幕相关参数
	public void getInitSetingData() {
		// The three groups use disjoint sets of buttons, so the order of these calls does not
		// affect the result.
		setScreenInit();
		setTrunPageInit();
		setScreenSuspentInit();
	}

	// 屏幕休眠
	private void setScreenSuspentInit() {
		// Values map to buttons as 0 always on, 1 system default, 2 five minutes and 3 thirty
		// minutes, matching what executeClickListener stores. Any other value falls to default and
		// leaves the group as the layout drew it.
		int screenCanSuspend = viewer.setting.globSetting.screenCanSuspend;
		switch (screenCanSuspend) {
		case 0:
			mBtnSys.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnFive.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnThirty.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnOn.setBackgroundResource(R.drawable.kr_set_select_bk);

			mBtnSys.setTextColor(defaultColor);
			mBtnFive.setTextColor(defaultColor);
			mBtnThirty.setTextColor(defaultColor);
			mBtnOn.setTextColor(Color.WHITE);
			break;
		case 1:
			mBtnSys.setBackgroundResource(R.drawable.kr_set_select_bk);
			mBtnFive.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnThirty.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnOn.setBackgroundResource(R.drawable.kr_set_unselect_bk);

			mBtnSys.setTextColor(Color.WHITE);
			mBtnFive.setTextColor(defaultColor);
			mBtnThirty.setTextColor(defaultColor);
			mBtnOn.setTextColor(defaultColor);
			break;
		case 2:
			mBtnSys.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnFive.setBackgroundResource(R.drawable.kr_set_select_bk);
			mBtnThirty.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnOn.setBackgroundResource(R.drawable.kr_set_unselect_bk);

			mBtnSys.setTextColor(defaultColor);
			mBtnFive.setTextColor(Color.WHITE);
			mBtnThirty.setTextColor(defaultColor);
			mBtnOn.setTextColor(defaultColor);
			break;
		case 3:
			mBtnSys.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnFive.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnThirty.setBackgroundResource(R.drawable.kr_set_select_bk);
			mBtnOn.setBackgroundResource(R.drawable.kr_set_unselect_bk);

			mBtnSys.setTextColor(defaultColor);
			mBtnFive.setTextColor(defaultColor);
			mBtnThirty.setTextColor(Color.WHITE);
			mBtnOn.setTextColor(defaultColor);
			break;

		default:
			break;
		}
	}

	// 翻页
	private void setTrunPageInit() {
		// fxType is read up front but is used only when the active tool is not the drag tool.
		int fx = viewer.setting.mediaSetting.aniFXTxtNextPage.fxType;
		// Simulation is decided by the active tool, not by fxType, and it takes precedence over
		// any stored effect.
		if (getPageModel()) {
			mBtnSimulat.setBackgroundResource(R.drawable.kr_set_select_bk);
			mBtnSlide.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnRoll.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnNun.setBackgroundResource(R.drawable.kr_set_unselect_bk);

			mBtnSimulat.setTextColor(Color.WHITE);
			mBtnSlide.setTextColor(defaultColor);
			mBtnRoll.setTextColor(defaultColor);
			mBtnNun.setTextColor(defaultColor);
		} else {
			// 0 means none, 1 roll and 14 slide, as stored by the click handler; any other value
			// is shown as slide.
			switch (fx) {
			case 0:
				mBtnSimulat.setBackgroundResource(R.drawable.kr_set_unselect_bk);
				mBtnSlide.setBackgroundResource(R.drawable.kr_set_unselect_bk);
				mBtnRoll.setBackgroundResource(R.drawable.kr_set_unselect_bk);
				mBtnNun.setBackgroundResource(R.drawable.kr_set_select_bk);

				mBtnSimulat.setTextColor(defaultColor);
				mBtnSlide.setTextColor(defaultColor);
				mBtnRoll.setTextColor(defaultColor);
				mBtnNun.setTextColor(Color.WHITE);
				break;
			case 1:
				mBtnSimulat.setBackgroundResource(R.drawable.kr_set_unselect_bk);
				mBtnSlide.setBackgroundResource(R.drawable.kr_set_unselect_bk);
				mBtnRoll.setBackgroundResource(R.drawable.kr_set_select_bk);
				mBtnNun.setBackgroundResource(R.drawable.kr_set_unselect_bk);

				mBtnSimulat.setTextColor(defaultColor);
				mBtnSlide.setTextColor(defaultColor);
				mBtnRoll.setTextColor(Color.WHITE);
				mBtnNun.setTextColor(defaultColor);
				break;
			case 14:
				mBtnSimulat.setBackgroundResource(R.drawable.kr_set_unselect_bk);
				mBtnSlide.setBackgroundResource(R.drawable.kr_set_select_bk);
				mBtnRoll.setBackgroundResource(R.drawable.kr_set_unselect_bk);
				mBtnNun.setBackgroundResource(R.drawable.kr_set_unselect_bk);

				mBtnSimulat.setTextColor(defaultColor);
				mBtnSlide.setTextColor(Color.WHITE);
				mBtnRoll.setTextColor(defaultColor);
				mBtnNun.setTextColor(defaultColor);
				break;
			default:
				mBtnSimulat.setBackgroundResource(R.drawable.kr_set_unselect_bk);
				mBtnSlide.setBackgroundResource(R.drawable.kr_set_select_bk);
				mBtnRoll.setBackgroundResource(R.drawable.kr_set_unselect_bk);
				mBtnNun.setBackgroundResource(R.drawable.kr_set_unselect_bk);

				mBtnSimulat.setTextColor(defaultColor);
				mBtnSlide.setTextColor(Color.WHITE);
				mBtnRoll.setTextColor(defaultColor);
				mBtnNun.setTextColor(defaultColor);
				break;
			}
		}
	}

	/**
	 * Returns true when the viewer's active tool is named Text.DragTool, compared ignoring case. A
	 * null viewer, tool or name gives false.
	 */
	private boolean getPageModel() {
		String name = "";
		if (viewer != null && viewer.getActiveTool() != null
				&& viewer.getActiveTool().getName() != null) {
			name = viewer.getActiveTool().getName().toString();
		}
		boolean pagemodel = "Text.DragTool".equalsIgnoreCase(name);

		return pagemodel;
	}

	// 横竖屏方向判断设置
	@SuppressLint("NewApi")
	public void setScreenInit() {
		// screenMode 1 is auto-rotate, 2 portrait and 3 landscape, as written by
		// executeClickListener. Other values match no case and leave all three buttons as the
		// layout drew them.
		switch (viewer.setting.globSetting.screenMode) {
		case 1:
			mBtnSelf.setBackgroundResource(R.drawable.kr_set_select_bk);
			mBtnLandscape.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnVertical.setBackgroundResource(R.drawable.kr_set_unselect_bk);

			mBtnSelf.setTextColor(Color.WHITE);
			mBtnVertical.setTextColor(defaultColor);
			mBtnLandscape.setTextColor(defaultColor);
			break;
		case 2:
			mBtnVertical.setBackgroundResource(R.drawable.kr_set_select_bk);
			mBtnLandscape.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnSelf.setBackgroundResource(R.drawable.kr_set_unselect_bk);

			mBtnVertical.setTextColor(Color.WHITE);
			mBtnLandscape.setTextColor(defaultColor);
			mBtnSelf.setTextColor(defaultColor);
			break;
		case 3:
			mBtnLandscape.setBackgroundResource(R.drawable.kr_set_select_bk);
			mBtnVertical.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnSelf.setBackgroundResource(R.drawable.kr_set_unselect_bk);

			mBtnLandscape.setTextColor(Color.WHITE);
			mBtnSelf.setTextColor(defaultColor);
			mBtnVertical.setTextColor(defaultColor);
			break;
		}
	}

	/**
	 * Writes the clicked choice into the settings and applies it; setSelectBtnStyle has already
	 * painted the highlight. The charset row and unknown ids match no branch here and have no
	 * effect.
	 */
	public void executeClickListener(View v) {
		int id = v.getId();
		// 横屏模式
		if (id == R.id.kr_btn_hp_model) {
			viewer.setting.globSetting.screenMode = 3;
			AndroidHardware.setActivityOrientation(viewer.getActivity(),
					ApplicationInfo.setting.globSetting.screenMode);
		}
		// 竖屏模式
		else if (id == R.id.kr_btn_sp_model) {
			viewer.setting.globSetting.screenMode = 2;
			AndroidHardware.setActivityOrientation(viewer.getActivity(),
					ApplicationInfo.setting.globSetting.screenMode);
		}
		// 自动旋转|传感器(根据屏幕方向切换)
		else if (id == R.id.kr_btn_zd_model) {
			viewer.setting.globSetting.screenMode = 1;
			AndroidHardware.setActivityOrientation(viewer.getActivity(),
					ApplicationInfo.setting.globSetting.screenMode);

		}
		// 仿真
		else if (id == R.id.kr_btn_fz_model) {
			// 1 selects simulation; the stored text turn animation is left unchanged.
			viewer.onCmd_ChoosePageModel(1);
		}
		// 滑屏
		else if (id == R.id.kr_btn_hd_model) {
			// The three non-simulation choices pass 0 and then set the text turn animation: 14
			// here, 1 for roll and 0 for none, the same values setTrunPageInit reads back.
			viewer.onCmd_ChoosePageModel(0);
			viewer.setting.mediaSetting
					.setTxtTurnPageAni(14);
		}
		// 滚动
		else if (id == R.id.kr_btn_gd_model) {
			viewer.onCmd_ChoosePageModel(0);
			viewer.setting.mediaSetting
					.setTxtTurnPageAni(1);
		}
		// 无
		else if (id == R.id.kr_btn_wu_model) {
			viewer.onCmd_ChoosePageModel(0);
			viewer.setting.mediaSetting
					.setTxtTurnPageAni(0);
		}
		// 恢复默认
		else if (id == R.id.kr_btn_restore_def) {
			// The reset itself runs in the viewer. The callback's first argument is a result
			// string, and only a result reading "ok" in any case refreshes this page.
			viewer.onCmd_ResetSettingNew(KRSettingActivity.this,
					new UIListener() {
						@Override
						public void notifyUI(Object... object) {
							String rest = (String) object[0];
							if (!StringUtil.isEmpty(rest)) {
								if (rest.equalsIgnoreCase("ok")) {
									// After the reset, this forces the hidden-status-bar window
									// layout and then reloads the highlights and switches with
									// from set to true. It reapplies brightness when
									// img_night_model is set, and finally closes the page.
									setStateDef(false);
									getInitSetingData();
									initSbtnSelect(true);
									if (img_night_model != null) {
										ApplicationInfo.setBrightness();
									}
									finish();
								}
							}

						}
					});
		}
		// 系统默认
		else if (id == R.id.kr_btn_xt_model) {
			// Modes 1 and 0 pass 0 as the duration; only the two timed modes pass a real duration.
			viewer.setting.globSetting.screenCanSuspend = 1;
			AndroidHardware.setScreenOffTimeOutNew(viewer.getActivity(),
					viewer.setting.globSetting.screenCanSuspend, 0);
		}
		// 5分钟
		else if (id == R.id.kr_btn_wfz_model) {
			viewer.setting.globSetting.screenCanSuspend = 2;
			// 300 * 1000 = 300000 ms, five minutes.
			AndroidHardware.setScreenOffTimeOutNew(viewer.getActivity(),
					viewer.setting.globSetting.screenCanSuspend,
					300 * 1000);
		}
		// 30分钟
		else if (id == R.id.kr_btn_ssfz_model) {
			viewer.setting.globSetting.screenCanSuspend = 3;
			// 1800 * 1000 = 1800000 ms, thirty minutes, well within int range.
			AndroidHardware.setScreenOffTimeOutNew(viewer.getActivity(),
					viewer.setting.globSetting.screenCanSuspend,
					1800 * 1000);
		}
		// 常亮
		else if (id == R.id.kr_btn_cl_model) {
			viewer.setting.globSetting.screenCanSuspend = 0;
			AndroidHardware.setScreenOffTimeOutNew(viewer.getActivity(),
					viewer.setting.globSetting.screenCanSuspend, 0);
		}

	}

	@SuppressLint("NewApi")
	private void setSelectBtnStyle(View v) {
		int id = v.getId();
		if (id == R.id.llyt_charset_select) {
			viewer.onCmd_ChooseCharsetNew(KRSettingActivity.this);
		}
		// 横屏模式
		else if (id == R.id.kr_btn_hp_model) {
			mBtnLandscape.setBackgroundResource(R.drawable.kr_set_select_bk);
			mBtnVertical.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnSelf.setBackgroundResource(R.drawable.kr_set_unselect_bk);

			mBtnLandscape.setTextColor(Color.WHITE);
			mBtnSelf.setTextColor(defaultColor);
			mBtnVertical.setTextColor(defaultColor);
		}
		// 竖屏模式
		else if (id == R.id.kr_btn_sp_model) {
			mBtnVertical.setBackgroundResource(R.drawable.kr_set_select_bk);
			mBtnLandscape.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnSelf.setBackgroundResource(R.drawable.kr_set_unselect_bk);

			mBtnVertical.setTextColor(Color.WHITE);
			mBtnLandscape.setTextColor(defaultColor);
			mBtnSelf.setTextColor(defaultColor);
		}
		// 自动旋转|传感器(根据屏幕方向切换)
		else if (id == R.id.kr_btn_zd_model) {
			mBtnSelf.setBackgroundResource(R.drawable.kr_set_select_bk);
			mBtnLandscape.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnVertical.setBackgroundResource(R.drawable.kr_set_unselect_bk);

			mBtnSelf.setTextColor(Color.WHITE);
			mBtnVertical.setTextColor(defaultColor);
			mBtnLandscape.setTextColor(defaultColor);
		}
		// 仿真
		else if (id == R.id.kr_btn_fz_model) {
			mBtnSimulat.setBackgroundResource(R.drawable.kr_set_select_bk);
			mBtnSlide.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnRoll.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnNun.setBackgroundResource(R.drawable.kr_set_unselect_bk);

			mBtnSimulat.setTextColor(Color.WHITE);
			mBtnSlide.setTextColor(defaultColor);
			mBtnRoll.setTextColor(defaultColor);
			mBtnNun.setTextColor(defaultColor);
		}
		// 滑屏
		else if (id == R.id.kr_btn_hd_model) {
			mBtnSimulat.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnSlide.setBackgroundResource(R.drawable.kr_set_select_bk);
			mBtnRoll.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnNun.setBackgroundResource(R.drawable.kr_set_unselect_bk);

			mBtnSimulat.setTextColor(defaultColor);
			mBtnSlide.setTextColor(Color.WHITE);
			mBtnRoll.setTextColor(defaultColor);
			mBtnNun.setTextColor(defaultColor);
		}
		// 滚动
		else if (id == R.id.kr_btn_gd_model) {
			mBtnSimulat.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnSlide.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnRoll.setBackgroundResource(R.drawable.kr_set_select_bk);
			mBtnNun.setBackgroundResource(R.drawable.kr_set_unselect_bk);

			mBtnSimulat.setTextColor(defaultColor);
			mBtnSlide.setTextColor(defaultColor);
			mBtnRoll.setTextColor(Color.WHITE);
			mBtnNun.setTextColor(defaultColor);
		}
		// 无
		else if (id == R.id.kr_btn_wu_model) {
			mBtnSimulat.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnSlide.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnRoll.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnNun.setBackgroundResource(R.drawable.kr_set_select_bk);

			mBtnSimulat.setTextColor(defaultColor);
			mBtnSlide.setTextColor(defaultColor);
			mBtnRoll.setTextColor(defaultColor);
			mBtnNun.setTextColor(Color.WHITE);
		}
		// 系统默认
		else if (id == R.id.kr_btn_xt_model) {
			mBtnSys.setBackgroundResource(R.drawable.kr_set_select_bk);
			mBtnFive.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnThirty.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnOn.setBackgroundResource(R.drawable.kr_set_unselect_bk);

			mBtnSys.setTextColor(Color.WHITE);
			mBtnFive.setTextColor(defaultColor);
			mBtnThirty.setTextColor(defaultColor);
			mBtnOn.setTextColor(defaultColor);
		}
		// 5分钟
		else if (id == R.id.kr_btn_wfz_model) {
			mBtnSys.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnFive.setBackgroundResource(R.drawable.kr_set_select_bk);
			mBtnThirty.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnOn.setBackgroundResource(R.drawable.kr_set_unselect_bk);

			mBtnSys.setTextColor(defaultColor);
			mBtnFive.setTextColor(Color.WHITE);
			mBtnThirty.setTextColor(defaultColor);
			mBtnOn.setTextColor(defaultColor);
		}
		// 30分钟
		else if (id == R.id.kr_btn_ssfz_model) {
			mBtnSys.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnFive.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnThirty.setBackgroundResource(R.drawable.kr_set_select_bk);
			mBtnOn.setBackgroundResource(R.drawable.kr_set_unselect_bk);

			mBtnSys.setTextColor(defaultColor);
			mBtnFive.setTextColor(defaultColor);
			mBtnThirty.setTextColor(Color.WHITE);
			mBtnOn.setTextColor(defaultColor);
		}
		// 常亮
		else if (id == R.id.kr_btn_cl_model) {
			mBtnSys.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnFive.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnThirty.setBackgroundResource(R.drawable.kr_set_unselect_bk);
			mBtnOn.setBackgroundResource(R.drawable.kr_set_select_bk);

			mBtnSys.setTextColor(defaultColor);
			mBtnFive.setTextColor(defaultColor);
			mBtnThirty.setTextColor(defaultColor);
			mBtnOn.setTextColor(Color.WHITE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Reapplies the stored timeout to this activity rather than to the viewer's. It uses the click
	 * handler's mapping: 2 gives 300000 ms, 3 gives 1800000 ms and anything else gives 0.
	 */
	private void onRessumeSet() {
		if (viewer.setting.globSetting.screenCanSuspend == 2) {
			AndroidHardware.setScreenOffTimeOutNew(this,
					viewer.setting.globSetting.screenCanSuspend, 300 * 1000);
		} else if (viewer.setting.globSetting.screenCanSuspend == 3) {
			AndroidHardware.setScreenOffTimeOutNew(this,
					viewer.setting.globSetting.screenCanSuspend, 1800 * 1000);
		} else {
			AndroidHardware.setScreenOffTimeOutNew(this,
					viewer.setting.globSetting.screenCanSuspend, 0);
		}
	}

	/**
	 * For the two timed modes, passes AndroidHardware.SystemScreenSupent as the duration instead
	 * of the mode's own length. Modes 0 and 1, and any other value, make no call.
	 */
	private void setSysScreen() {
		switch (viewer.setting.globSetting.screenCanSuspend) {
		case 2:
			AndroidHardware.setScreenOffTimeOutNew(this,
					viewer.setting.globSetting.screenCanSuspend,
					AndroidHardware.SystemScreenSupent);
			break;
		case 3:
			AndroidHardware.setScreenOffTimeOutNew(this,
					viewer.setting.globSetting.screenCanSuspend,
					AndroidHardware.SystemScreenSupent);
			break;
		}
	}

}
