package com.torsaza.framework.os.android.ui.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.IKJViewerEventListener;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.KJViewerEventArgs;
import com.torsaza.framework.model.viewer.KJViewerEventListenerBase;
import com.torsaza.framework.model.viewer.KJViewerOpenFileFailedEventArgs;
import com.torsaza.framework.model.viewer.KJViewerQuickAdjustmentEventArgs;
import com.torsaza.framework.model.viewer.PicDocument;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.config.HtmlSetting;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.AndroidKJViewerEventListener;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyStaticManger;
import com.torsaza.framework.os.android.ui.activity.KRSettingActivity;
import com.torsaza.framework.os.android.ui.activity.ResourceManager;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.BottomTipBar;
import com.torsaza.framework.os.android.ui.uicontrols.CaptionBar2;
import com.torsaza.framework.os.android.ui.uicontrols.FloatingPanel;
import com.torsaza.framework.os.android.ui.uicontrols.KReaderBottomNew;
import com.torsaza.framework.os.android.ui.uicontrols.KReaderSetFont;
import com.torsaza.framework.os.android.ui.uicontrols.KReaderSetShowMethod;
import com.torsaza.framework.os.android.ui.uicontrols.KReaderSetTheme;
import com.torsaza.framework.os.android.ui.uicontrols.OnEventListener;
import com.torsaza.framework.os.android.ui.view.LoadingFailLayout;
import com.torsaza.framework.os.android.ui.view.ReadingSelectView;
import com.torsaza.framework.os.android.ui.view.ReadingSetBar;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.MLog;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;
import com.torsaza.framework.os.android.vicereading.ReadingParagraph;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AndroidKJFileViewFrame extends FrameLayout implements View.OnTouchListener {

	/**
	 * Field initializers run after super() and before the constructor body, so the viewer already
	 * exists when the constructors call initLayout.
	 */
	protected AndroidKJViewer viewer = new AndroidKJViewer(this);

	/**
	 * These three full-size content views overlap; swichView keeps one showing and makes it the
	 * viewer's active view, and releaseResource sets all three to null.
	 */
	protected AndroidKJFileView mainView;
	protected AndroidKJFileHtmlView htmlView;
	protected AndroidEpubView epubView;

	protected CaptionBar2 captionBar;
	protected BottomTipBar bottomBar;
	protected AndroidKJFileViewSearchFrame searchBar;
	protected FloatingPanel floatingPanel;
	protected LoadingFailLayout reloadView;
	private ProgressBar progressBar;// 等待图标
	protected ReadingSetBar readingSetBar;// 听说朗读里的对话框
	/** 画面底部模块 */
	private KReaderBottomNew kReaderBottomNew;
	/** 点击底部设置字体样式模块 */
	private KReaderSetFont kReaderSetFont;
	/** 样式设置模块 */
	private KReaderSetTheme kReaderSetTheme;
	/** 翻页方式 */
	private KReaderSetShowMethod kReaderSetShowMethod;
	/**
	 * The frame itself is this view's touch listener, so onTouch drives its line drawing and the
	 * readingSetBar toggle.
	 */
	private ReadingSelectView speakSelectView;
	/**
	 * Set to null on every ACTION_DOWN in onTouch.
	 */
	private ReadingParagraph fastSelectParagraph;
	/**
	 * Path handed to viewer.init; while it is empty, showMenu(true) still keeps both bars hidden.
	 */
	private String initOpenFilePath = null;
	/**
	 * Milliseconds between entering full screen and running a clicked command in exeCmd;
	 * showSearchBar uses the same delay before showing the search bar.
	 */
	private int menubarAniDuration = 110;
	private boolean turnNextPage = true;
	/**
	 * Raw screen Y captured on ACTION_DOWN; MOVE and UP compare against it with mTouchSlop.
	 */
	private int downY;
	private boolean asyncOpenFileResult = false;
	/**
	 * Assigned at the start of initLayout and cast to Activity in several places, so the frame
	 * must be built with an Activity context.
	 */
	private Context mContext;
	/**
	 * Set true by onOpenFileFailed and false by onChangeFile; updateCaption reads it before it
	 * forces caption item 31 visible.
	 */
	private boolean openFileFaild;

	/**
	 * Of these callbacks only onDialogDimiss acts: it re-attaches the frame as speakSelectView's
	 * touch listener.
	 */
	protected ReadingSetBar.OnEventListener readBarEventListener = new ReadingSetBar.OnEventListener() {

		@Override
		public void onResumeLocalReading(String key_name) {

		}

		@Override
		public void onPauseLocalReading() {

		}

		@Override
		public boolean onClickItem(int witch) {
			return true;
		}

		@Override
		public void onDialogDimiss() {
			setSelectSpeakViewOnTouchListener(true);
		}

		@Override
		public void onSeekBarProgress(int progress) {

		}

	};

	/**
	 * Held weakly; every posted step calls get() first, and if the handler has been collected the
	 * step is skipped without notice.
	 */
	private WeakReference<Handler> handlerReference;

	/**
	 * Click handler for the caption bar; returning true marks each click as consumed, including
	 * ones dropped as repeats.
	 */
	protected OnEventListener capBarClkListener = new OnEventListener() {

		@Override
		public boolean onClickItem(final View v, final int witch) {
			// When JSCatch.isJustClick() reports true, the click is swallowed without running any
			// command.
			if (JSCatch.isJustClick())
				return true;

			// Id 5 runs refreshMenuBar and showMoreMenu in exeCmd, so the bars are not hidden for
			// it; every other id enters full screen first.
			if (witch != 5) {
				viewer.setFullScreen(true);
			}

			// exeCmd runs menubarAniDuration (110) ms later on the supplied handler, with the same
			// view and id captured as finals.
			Handler handler = handlerReference.get();
			if (handler != null) {
				handler.postDelayed(new Runnable() {
					public void run() {
						exeCmd(v, witch);
					}
				}, menubarAniDuration);
			}

			return true;
		}

		@Override
		public boolean onLongPressItem(View v, int witch) {
			return true;
		}
	};

	/**
	 * Added to the viewer in initLayout and removed in releaseResource, which also sets this field
	 * to null.
	 */
	protected IKJViewerEventListener viewEventListener = new KJViewerEventListenerBase() {
		@Override
		public void onChangeScreenMode(KJViewerEventArgs arg) {
			if (bottomBar.isShown())
				showBottomBar(false);
			// Both branches close the first visible panel in the order font, theme, show method;
			// only when none is visible do they hide the menu (full screen) or show it (windowed).
			// The windowed branch also refreshes the caption and reading tips.
			if (viewer.setting.isFullScreenMode()) {
				if (kReaderSetFont != null && kReaderSetFont.getVisibility() == VISIBLE) {
					showSetFont(false);
				} else if (kReaderSetTheme != null && kReaderSetTheme.getVisibility() == VISIBLE) {
					showSetStyle(false);
				} else if (kReaderSetShowMethod != null && kReaderSetShowMethod.getVisibility() == VISIBLE) {
					showSetShowMethod(false);
				} else {
					showMenu(false);
				}
			} else {
				if (kReaderSetFont != null && kReaderSetFont.getVisibility() == VISIBLE) {
					showSetFont(false);
				} else if (kReaderSetTheme != null && kReaderSetTheme.getVisibility() == VISIBLE) {
					showSetStyle(false);
				} else if (kReaderSetShowMethod != null && kReaderSetShowMethod.getVisibility() == VISIBLE) {
					showSetShowMethod(false);
				} else {
					showMenu(true);
				}
				updateCaption();
				showReadTips();
			}
		}

		@Override
		public void onChangeInfo(KJViewerEventArgs arg) {
			updateCaption();
		}

		// Redraws only in full-screen mode.
		public void onChangeBatteryInfo(KJViewerEventArgs arg) {
			if (viewer.setting.isFullScreenMode())
				viewer.refresh(false, null);
		};

		@Override
		public void onOpenFileFailed(KJViewerOpenFileFailedEventArgs arg) {
			// The flag is set before any message so that the later updateCaption call sees the
			// failure.
			openFileFaild = true;
			// Messages are chosen in order: no network first; then a reason recorded in
			// ApplicationInfo, but only when its bookId equals the current readBookId; otherwise a
			// fixed message, unless the ThridPartyStaticManger flag is set, in which case the flag
			// is cleared and nothing is shown.
			if (!AndroidHardware.networkIsAvailable(mContext)) {
				Toast.makeText(mContext, R.string.tips_network_unavailable, Toast.LENGTH_SHORT).show();
			} else if (ApplicationInfo.openFailedReason != null && ApplicationInfo.openFailedReason.reason != null
					&& ApplicationInfo.readBookId == ApplicationInfo.openFailedReason.bookId) {

				if (ApplicationInfo.openFailedReason.reason.equals("请求超时")) {
				}
				Toast.makeText(mContext, ApplicationInfo.openFailedReason.reason, Toast.LENGTH_SHORT).show();
			} else {
				if (!ThridPartyStaticManger.isWoFailFlag()) {
					Toast.makeText(mContext, "打开文件超时,请稍后重试", Toast.LENGTH_SHORT).show();
				} else {
					ThridPartyStaticManger.setWoFailFlag(false);
				}
			}

			// Same tail as onChangeFile: caption, floating panel reset, then the content view
			// switch.
			updateCaption();

			setDefaultTool();

			swichView();
		}

		public void onChangeFile(KJViewerEventArgs arg) {
			// Cleared before updateCaption runs so caption item 31 can be shown again for the new
			// file.
			openFileFaild = false;

			if (reloadView != null)
				reloadView.setVisibility(View.INVISIBLE);

			updateCaption();

			setDefaultTool();

			swichView();

			// When the static scrollToNextChapter flag is set and the new document is a
			// TextDocument, scrolling starts again with the stop flag set on the document.
			if (TextDocument.scrollToNextChapter) {
				if (null != viewer && null != viewer.doc && viewer.doc instanceof TextDocument) {
					TextDocument doc = (TextDocument) viewer.doc;
					doc.setScrollNextChapterStop(true);
					viewer.doc.startScroll();
				}
			}
		};

		@Override
		public void onQuickAdjustment(KJViewerQuickAdjustmentEventArgs state) {
			// A finished adjustment only removes the info window; otherwise state.value must hold
			// an Integer for every type handled below, since each case casts it.
			if (null != state) {
				if (state.isAdjustFinished()) {
					hideInfo();
				}

				else {
					switch (state.type) {
					case 1: {
						// Type 1 applies brightness and shows it as a percent, e.g. value 60 shows
						// "60%".
						int brightness = (Integer) state.value;
						viewer.setBrightness(brightness);
						showInfo(Integer.toString(brightness) + "%", state.tipGravity);
					}
						break;
					case 2: {
						// Type 2 shows the size with a P suffix (18 shows "18P"), writes it into
						// the text theme font, then fires the theme change event with the same
						// state.
						int fontSize = (Integer) state.value;
						showInfo(Integer.toString(fontSize) + "P", state.tipGravity);
						viewer.setting.txtTheme.font.size = fontSize;
						viewer.fireChangeThemeEvent(state);
					}
						break;
					case 3: {
						// Type 3 acts only when the doc type is 3, where the doc is a PicDocument;
						// the value is a percent turned into a scale, so 150 becomes 1.5f.
						int zoomScale = (Integer) state.value;
						switch (viewer.getDocType()) {
						case 3: {
							((PicDocument) viewer.doc).setZoomScale((float) zoomScale / 100);
						}
							break;
						}
					}
						break;
					case 4: {
						// Type 4 only shows the value as a percent; no viewer call is made here.
						int volume = (Integer) state.value;
						showInfo(Integer.toString(volume) + "%", state.tipGravity);
					}
						break;
					}
				}
			}
		};

		// Empties and hides the floating panel; in selection mode with an open doc, it casts the
		// doc to TextDocument to reset its tool.
		private void setDefaultTool() {
			floatingPanel.clearContentView();
			floatingPanel.setVisibility(View.INVISIBLE);
			if (viewer.isSelectionMode() && viewer.doc != null) {
				((TextDocument) viewer.doc).setDefaultTool();
			}
		}
	};
	/**
	 * Click handler for the bottom module, debounced and delayed the same way as
	 * capBarClkListener.
	 */
	protected OnEventListener krBottomEventListener = new OnEventListener() {

		@Override
		public boolean onLongPressItem(View v, int witch) {
			return true;
		}

		@Override
		public boolean onClickItem(final View v, final int witch) {
			if (JSCatch.isJustClick())
				return true;

			// Ids 11, 12, 13 and 14 leave the bars visible; in exeCmd 11 toggles day/night, 13
			// sends command 121 and 14 sends 122 or 175.
			if (witch != 11 && witch != 12 && witch != 14 && witch != 13) {
				viewer.setFullScreen(true);
			}

			Handler handler = handlerReference.get();
			if (handler != null) {
				handler.postDelayed(new Runnable() {
					public void run() {
						exeCmd(v, witch);
					}
				}, menubarAniDuration);
			}

			return true;
		}
	};

	/**
	 * Stores the new path and reopens through initOpenPath, which always ends in full screen.
	 */
	public void updateView(String openBookPath) {
		this.initOpenFilePath = openBookPath;
		initOpenPath();
	}

	/**
	 * 获取打开文件路径
	 *
	 * @return 所打开文件路径
	 */
	public String getOpenFilePath() {
		return initOpenFilePath;
	}

	/**
	 * 获取打开文件状态
	 *
	 * @return 文件是否打开失败
	 */
	public boolean getOpenFileStatus() {
		return this.openFileFaild;
	}

	/**
	 * 获取KJViewer
	 *
	 * @return KJViewer
	 */
	public KJViewer getKJViewer() {
		return this.viewer;
	}

	/**
	 * 获取KJFileView
	 *
	 * @return KJFileView
	 */
	public AndroidKJFileView getKJFileView() {
		return this.mainView;
	}

	/**
	 * 获取 CaptionBar2
	 *
	 * @return CaptionBar2
	 */
	public CaptionBar2 getCaptionBar() {
		return this.captionBar;
	}

	/**
	 * 获取 ReadingSetBar
	 *
	 * @return ReadingSetBar
	 */
	public ReadingSetBar getReadSetBar() {
		return this.readingSetBar;
	}

	/**
	 * 获取 SearchBar
	 *
	 * @return AndroidKJFileViewSearchFrame
	 */
	public AndroidKJFileViewSearchFrame getSearchBar() {
		return this.searchBar;
	}

	/**
	 * 获取 ReaderBottomNew
	 *
	 * @return KReaderBottomNew
	 */
	public KReaderBottomNew getReaderBottomNew() {
		return this.kReaderBottomNew;
	}

	/**
	 * 获取 FloatingPanel
	 *
	 * @return FloatingPanel
	 */
	public FloatingPanel getFloatingPanel() {
		return this.floatingPanel;
	}

	/**
	 * 获取 reloadView 的显示状态
	 *
	 * @return 错误提示框显示状态
	 */
	public int getReloadViewVisibily() {
		// Reports INVISIBLE when reloadView has not been created.
		return reloadView != null ? reloadView.getVisibility() : View.INVISIBLE;
	}

	/**
	 * 获取 SpeakSelectView
	 *
	 * @return ReadingSelectView
	 */
	public ReadingSelectView getSpeakSelectView() {
		return speakSelectView;
	}

	/**
	 * Throws ClassCastException if the frame was built with a context that is not an Activity.
	 */
	private final Activity getActivity() {
		return (Activity) getContext();
	}

	/**
	 * 设置文件打开状态
	 *
	 * @param openfaild
	 *            是否打开失败
	 */
	public void setOpenFileStatus(boolean openfaild) {
		this.openFileFaild = openfaild;
	}

	/**
	 * 设置错误提示框显示状态
	 *
	 * @param showState
	 *            显示状态
	 */
	public void setReloadViewVisibility(int showState) {
		if (reloadView != null) {
			reloadView.setVisibility(showState);
		}
	}

	/**
	 * 设置朗读选择View的显示状态
	 *
	 * @param showState
	 *            显示状态
	 */
	public void setspeakSelectViewVisibility(int showState) {
		if (speakSelectView != null) {
			speakSelectView.setVisibility(showState);
		}
	}

	/**
	 * 显示搜索栏
	 */
	public void showSearchBar() {
		// Search shows only for doc types 1 and 4; type 1 also needs the viewer to be out of
		// selection mode. When windowed, the bars are hidden first and the search bar appears
		// menubarAniDuration ms later.
		if (viewer != null && searchBar != null) {
			int docType = viewer.getDocType();
			if ((docType == 1 || docType == 4)
					&& (!viewer.isSelectionMode() || docType == 4)) {
				if (!viewer.setting.isFullScreenMode()) {
					viewer.setFullScreen(true);
					Handler handler = handlerReference.get();
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							public void run() {
								searchBar.show(viewer);
							}
						}, menubarAniDuration);
					}
				} else {
					searchBar.show(viewer);
				}
			}
		}
	}

	/**
	 * 设置菜单是否显示
	 *
	 * @param showMenu
	 *            是否显示
	 */
	public final void showMenu(boolean showMenu) {
		// Hiding always hides both bars; showing also requires a non-empty initOpenFilePath.
		if (!showMenu) {
			kReaderBottomNew.hide();
			captionBar.hide();
		} else {
			if (ValueUtil.isStrEmpty(this.initOpenFilePath)) {
				kReaderBottomNew.hide();
				captionBar.hide();
			} else {
				kReaderBottomNew.show();
				captionBar.show();
			}
		}
		// 设置view高度
		if (ApplicationInfo.setting != null && ApplicationInfo.setting.globSetting.showSysCaptionBar == false) {
			setStatusBar(showMenu);
		} else {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) captionBar.getLayoutParams();
			lp.topMargin = 0;
			captionBar.setLayoutParams(lp);
		}

	}

	/**
	 * Only the show path moves the caption bar below the status bar; on hide the margin is left as
	 * it was and only the status bar state changes.
	 */
	private void setStatusBar(boolean showMenu) {
		if (showMenu) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) captionBar.getLayoutParams();
			lp.topMargin = AndroidUtil.getStatusBarHeight(mContext);
			captionBar.setLayoutParams(lp);
		}

		AndroidUtil.setStatusBar((Activity) mContext, showMenu);
	}

	/**
	 * 设置KReaderSetFont是否显示
	 *
	 * @param showMenu
	 *            是否显示
	 */
	public final void showSetFont(boolean showMenu) {
		// Hiding acts only while the panel is visible and also enters full screen; showing does
		// not check the current state.
		if (!showMenu) {
			if (kReaderSetFont.getVisibility() == View.VISIBLE) {
				viewer.setFullScreen(true);
				kReaderSetFont.hide(R.anim.menu_exit);
			}

		} else {
			kReaderSetFont.show(R.anim.menu_enter);
		}
	}

	/**
	 * 设置KReaderSetTheme是否显示
	 *
	 * @param showMenu
	 *            是否显示
	 **/
	public final void showSetStyle(boolean showMenu) {
		if (!showMenu) {
			if (kReaderSetTheme.getVisibility() == View.VISIBLE) {
				viewer.setFullScreen(true);
				kReaderSetTheme.hide(R.anim.menu_exit);
			}
		} else {
			kReaderSetTheme.show(R.anim.menu_enter);
		}

	}

	/**
	 * 显示阅读提示
	 */
	public void showReadTips() {
		// Tips are shown only while the caption bar's listen item is visible, the format is KOT or
		// TXT, and ApplicationInfo.tips exists.
		if (null != viewer && null != captionBar) {
			if (captionBar.getListenIsVisible()) {
				if (viewer.isFormat("KOT") || viewer.isFormat("TXT")) {
					if (ApplicationInfo.tips != null) {
						ApplicationInfo.tips.showReadingTips();
					}
				}
			}
		}
	}

	/**
	 * 设置KReaderSetShowMethod是否显示
	 *
	 * @param showMenu
	 *            是否显示
	 */
	public final void showSetShowMethod(boolean showMenu) {
		if (!showMenu) {
			if (kReaderSetShowMethod.getVisibility() == View.VISIBLE) {
				viewer.setFullScreen(true);
				kReaderSetShowMethod.hide(R.anim.menu_exit);
			}
		} else {
			kReaderSetShowMethod.show(R.anim.menu_enter);
		}
	}

	/**
	 * Unlike the settings panels, readingSetBar is hidden without a visibility check and without
	 * entering full screen.
	 */
	public void showSetBar(boolean showMenu) {
		if (!showMenu) {
			readingSetBar.hide(R.anim.menu_exit);
		} else {
			readingSetBar.show(R.anim.menu_enter);
		}
	}

	private final void showBottomBar(boolean b) {
	}

	/**
	 * 重新设定view的大小
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The viewer's work area is rebuilt only when this frame's size or position changed.
		super.onLayout(changed, l, t, r, b);

		if (changed) {
			recalcLayout();
		}
	}

	/**
	 * 释放资源和事件
	 */
	@SuppressLint("NewApi")
	public void releaseResource() {
		// Order matters: the views stop taking input and the viewer drops its active view and
		// listener before the info window is removed, the views are set to null and the viewer
		// exits.
		MLog.d("RESOURCE", "******AndroidKJFileViewFrame releaseResource");

		if (mainView != null) {
			mainView.setEnabled(false);

			// cancelPendingInputEvents exists from API 19, hence the version check and the NewApi
			// suppression.
			if (Build.VERSION.SDK_INT >= 19) {
				mainView.cancelPendingInputEvents();
			}
		}

		if (htmlView != null) {
			htmlView.setEnabled(false);
		}

		if (epubView != null) {
			epubView.setEnabled(false);

		}

		viewer.setActiveView(null);
		viewer.removeListener(viewEventListener);
		// After this no viewer event reaches the frame, and exeCmd cases that check mainView do
		// nothing.
		viewEventListener = null;

		// 在退出时，清除提示信息
		removeInfoView();

		mainView = null;
		htmlView = null;
		epubView = null;

		viewer.exit(true);
	}

	/**
	 * 处理Activity返回结果
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// for search bar
		searchBar.onActivityResult(requestCode, resultCode, data);

		viewer.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {

		int ori = getResources().getConfiguration().orientation;
	}

	/**
	 * 初始化KJViewer视图
	 */
	private void initKJViewer() {
		// The viewer starts with a 320x480 work area; recalcLayout replaces it with the frame's
		// real size on the first layout that changes.
		viewer.initKJViewer(getActivity());
		viewer.registReceiver();

		viewer.initWorkArea(new Rect(0, 0, 320, 480));
		Handler handler = handlerReference.get();
		// viewer.init runs only after a post through the decor view and another through the
		// supplied handler. It then hides the progress bar and enters full screen if no file
		// opened; if the handler was collected, nothing is opened and the progress bar stays
		// visible.
		if (handler != null) {
			((Activity) mContext).getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							viewer.init(initOpenFilePath);
							progressBar.setVisibility(View.GONE);
							if (viewer.isOpen() == false) {
								viewer.setFullScreen(true);
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Same two-step post as initKJViewer, but always enters full screen after init.
	 */
	private void initOpenPath() {
		Handler handler = handlerReference.get();
		if (handler != null) {
			((Activity) mContext).getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							viewer.init(initOpenFilePath);
							progressBar.setVisibility(View.GONE);
							viewer.setFullScreen(true);
						}
					});
				}
			});
		}
	}

	/**
	 * Children are added bottom to top, so later ones draw above earlier ones: content views,
	 * reload view, bars, search, floating panel, progress bar, then the panels added after
	 * initKJViewer.
	 */
	private void initLayout(Context context) {
		mContext = context;

		epubView = new AndroidEpubView(context);
		epubView.setVisibility(View.GONE);
		addView(epubView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		htmlView = new AndroidKJFileHtmlView(context);
		htmlView.setVisibility(View.INVISIBLE);
		addView(htmlView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mainView = new AndroidKJFileView(context);
		// Back closes the first shown panel in the order font, theme, show method; returning false
		// when none is shown leaves back handling to the caller.
		mainView.setKeyEvent(new AndroidKJFileView.KeyEventListener() {
			@Override
			public boolean onKeyBack() {
				if (kReaderSetFont.getShowStatus()) {
					showSetFont(false);
				} else if (kReaderSetTheme.getShowStatus()) {
					showSetStyle(false);
				} else if (kReaderSetShowMethod.getShowStatus()) {
					showSetShowMethod(false);
				} else {
					return false;
				}
				return true;
			}
		});
		addView(mainView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		reloadView = new LoadingFailLayout(context);
		reloadView.setBackgroundColor(getResources().getColor(R.color.chapter_loading_fail_bg));
		reloadView.setOnReloadClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// When no file is open, the main view reloads; otherwise the current path is
				// reopened through asyncOpenFile with 109 as its third argument.
				if (!viewer.isOpen()) {
					mainView.reLoad();
				} else {
					viewer.asyncOpenFile(viewer.currentFilePath, null, 109);
				}

			}
		});
		reloadView.setVisibility(View.INVISIBLE);
		addView(reloadView);
		// 顶部
		captionBar = new CaptionBar2(context);
		captionBar.setVisibility(View.GONE);
		captionBar.setOnEventListener(capBarClkListener);
		addView(captionBar);

		// 设置底部模块
		kReaderBottomNew = new KReaderBottomNew(context);
		kReaderBottomNew.setVisibility(View.GONE);
		kReaderBottomNew.setOnEventListener(krBottomEventListener);
		kReaderBottomNew.setViewer(viewer);
		addView(kReaderBottomNew, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM));
		// 底部
		bottomBar = new BottomTipBar(context);
		bottomBar.setVisibility(View.GONE);
		addView(bottomBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		// 搜索
		searchBar = new AndroidKJFileViewSearchFrame(context);
		searchBar.setVisibility(View.GONE);
		addView(searchBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.BOTTOM));

		// 选择后操作面板
		floatingPanel = new FloatingPanel(context);
		floatingPanel.setVisibility(View.INVISIBLE);
		addView(floatingPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// 进度条
		progressBar = new ProgressBar(mContext);
		progressBar.setIndeterminateDrawable(mContext.getResources().getDrawable(R.drawable.progress_loading));
		progressBar.setVisibility(VISIBLE);
		FrameLayout.LayoutParams proLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);
		addView(progressBar, proLP);

		// 翻页方式模块
		kReaderSetShowMethod = new KReaderSetShowMethod(mContext, viewer);
		kReaderSetShowMethod.setVisibility(View.GONE);
		addView(kReaderSetShowMethod, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM));

		// mainView is set last, so it ends up as the active view.
		viewer.setActiveView(htmlView);
		viewer.setActiveView(mainView);
		// Registered before initKJViewer so events from the first open reach this frame.
		viewer.addListener(viewEventListener);

		initKJViewer();

		// updateCaption below runs on the construction thread and reads cprs and withoutCopyRight,
		// which the handler constructor sets before initLayout.
		if (viewer.setting.isFullScreenMode())
			showMenu(false);

		updateCaption();

		// 阅读看书提示
		if (null != ApplicationInfo.tips)
			ApplicationInfo.tips.viewerTipInit(context, this);

		// speakSelectView, readingSetBar and the font and theme panels are created after
		// initKJViewer, so viewEventListener checks the panels for null.
		speakSelectView = new ReadingSelectView(mContext);
		speakSelectView.setOnTouchListener(this);
		speakSelectView.setVisibility(View.GONE);
		addView(speakSelectView);
		// 听书控制模块
		readingSetBar = new ReadingSetBar(context);
		readingSetBar.setVisibility(View.GONE);
		readingSetBar.setOnEventListener(readBarEventListener);
		addView(readingSetBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		// 设置字体模块
		kReaderSetFont = new KReaderSetFont(context, viewer);
		kReaderSetFont.setVisibility(View.GONE);
		addView(kReaderSetFont, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		// 设置样式模块
		kReaderSetTheme = new KReaderSetTheme(context);
		kReaderSetTheme.setKJViewer(viewer);
		kReaderSetTheme.setVisibility(View.GONE);
		addView(kReaderSetTheme, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		// 阅读管理看书提示
		if (ApplicationInfo.tips != null) {
			ApplicationInfo.tips.readingTips(mContext, this);
		}

	}

	public void oldrefreshMenuBar() {
		ArrayList<Integer> cmdIds = new ArrayList<Integer>();
		ArrayList<Integer> imgResIds = new ArrayList<Integer>();
		ArrayList<Integer> titleIds = new ArrayList<Integer>();

		int[] cmds = null;
		switch (viewer.getDocType()) {
		case 2:
			cmds = new int[] { 133, 143, 119, 118, 111, 104 };

			if (viewer.viewerCmdIsEnable(139) == true)
				addCmd(cmdIds, imgResIds, titleIds, 139);

			break;

		case 3:
			cmds = new int[] { 133, 119, 136, 174, 129, 176, 108, 130 };
			break;

		case 4:
			cmds = new int[] { 133, 143, 112, 119, 118, 111 };
			break;

		default:
			if (viewer.viewerCmdIsEnable(140)) {
				cmds = new int[] { 140, 133, 143, 119, 131, 101, 108, 111 };
			} else {
				cmds = new int[] { 133, 143, 119, 131, 118, 101, 108, 111 };
			}
			break;
		}

		for (int i = 0; i < cmds.length; ++i) {
			switch (cmds[i]) {
			case 136:
				if (viewer.isPaperMode()) {
					cmdIds.add(136);
					imgResIds.add(R.drawable.icon_mode_pan);
					titleIds.add(R.string.drag_mode);
				} else {
					cmdIds.add(136);
					imgResIds.add(R.drawable.icon_mode_drag);
					titleIds.add(R.string.turn_page_mode);
				}
				break;

			default:
				addCmd(cmdIds, imgResIds, titleIds, cmds[i]);
				break;
			}
		}
		// 下面的分组
		cmdIds.clear();
		imgResIds.clear();
		titleIds.clear();

		int[] cmds1 = null;
		switch (viewer.getDocType()) {
		case 2:
			cmds1 = new int[] { 174, 130, 141 };
			break;

		case 3:
			cmds1 = new int[] { 104, 175, 141 };
			break;

		case 4:
			cmds1 = new int[] { 104, 131, 141 };
			break;

		default:
			boolean isOnlineKot = isOnline();
			if (isOnlineKot) {
				cmds1 = new int[] { 104, 136, 130, 126, 141, 145, 159 };
			} else {
				cmds1 = new int[] { 104, 136, 130, 126, 141, 145 };
			}
			break;
		}

		int i;
		for (i = 0; i < cmds1.length; ++i) {
			switch (cmds1[i]) {
			case 136:
				if (viewer.isPaperMode()) {
					cmdIds.add(136);
					imgResIds.add(R.drawable.icon_mode_pan);
					titleIds.add(R.string.drag_mode);
				} else {
					cmdIds.add(136);
					imgResIds.add(R.drawable.icon_mode_drag);
					titleIds.add(R.string.turn_page_mode);
				}
				break;

			default:
				addCmd(cmdIds, imgResIds, titleIds, cmds1[i]);
				break;
			}

		}
		cmdIds.clear();
		imgResIds.clear();
		titleIds.clear();
		boolean isOnline = isOnline();
		if (isOnline) {
			cmds1 = new int[] { 163, 164, 153, 154, 100, 155, 160 };
		} else {
			cmds1 = new int[] { 163, 164, 155 };
		}
		for (i = 0; i < cmds1.length; ++i) {
			addCmd(cmdIds, imgResIds, titleIds, cmds1[i]);
		}

		// 再下面分组
		cmdIds.clear();
		imgResIds.clear();
		titleIds.clear();

		switch (viewer.getDocType()) {
		case 2:
			cmds1 = new int[] { 112, 151, 152, 103, 147, 146 };
			break;

		case 3:
			cmds1 = new int[] { 151, 103, 137, 147, 146 };
			break;

		case 4:
			cmds1 = new int[] { 112, 152, 147, 146 };
			break;

		default:
			cmds1 = new int[] { 112, 151, 152, 142, 103, 147, 146 };
			break;
		}
		for (i = 0; i < cmds1.length; ++i) {
			addCmd(cmdIds, imgResIds, titleIds, cmds1[i]);
		}
	}

	/**
	 * For doc types 2 and 3 the online group is skipped and the second group is added at the
	 * shared addCmdGroup below, giving three groups; other types get four.
	 */
	public void refreshMenuBar() {
		ArrayList<Integer> cmdIds = new ArrayList<Integer>();
		ArrayList<Integer> imgResIds = new ArrayList<Integer>();
		ArrayList<Integer> titleIds = new ArrayList<Integer>();

		int[] cmds = null;
		// Each group below is rebuilt into the same three lists, handed to the caption bar's "more"
		// list and cleared. The lists stay index-aligned: command id, icon and title at the same position.
		captionBar.clearCmdGroups();
		switch (viewer.getDocType()) {
		case 2:
			cmds = new int[] { 133, 143, 119, 118, 111, 104 };

			// For doc type 2, command 139 is added before the loop, so when enabled it comes first
			// in the first group.
			if (viewer.viewerCmdIsEnable(139) == true)
				addCmd(cmdIds, imgResIds, titleIds, 139);

			break;

		case 3:
			cmds = new int[] { 133, 119, 136, 174, 129, 176, 108, 130 };
			break;

		case 4:
			cmds = new int[] { 144, 133, 112, 143, 119, 118, 111 };
			break;

		default:
			// With command 140 enabled, the default doc type uses a list without the day/night
			// item 144.
			if (viewer.viewerCmdIsEnable(140)) {
				cmds = new int[] { 140, 133, 143, 119, 131, 101, 108, 111 };
			} else {
				cmds = new int[] { 144, 133, 112, 143, 119, 118, 108, 131 };
			}
			break;
		}

		for (int i = 0; i < cmds.length; ++i) {
			switch (cmds[i]) {
			// The item shows the mode it switches to: when not in daytime mode it uses the daytime
			// icon and title.
			case 144:
				if (!viewer.readingIsDaytimeMode()) {
					cmdIds.add(144);
					imgResIds.add(R.drawable.icon_daytim_mode);
					titleIds.add(R.string.menu_seting_daytime);
				} else {
					cmdIds.add(144);
					imgResIds.add(R.drawable.icon_night_mode);
					titleIds.add(R.string.menu_seting_night);
				}
				break;
			// Icon and title follow paper mode: drag mode in paper mode, turn-page mode otherwise.
			case 136:
				if (viewer.isPaperMode()) {
					cmdIds.add(136);
					imgResIds.add(R.drawable.icon_mode_pan);
					titleIds.add(R.string.drag_mode);
				} else {
					cmdIds.add(136);
					imgResIds.add(R.drawable.icon_mode_drag);
					titleIds.add(R.string.turn_page_mode);
				}
				break;

			default:
				addCmd(cmdIds, imgResIds, titleIds, cmds[i]);
				break;
			}
		}
		// 下面的分组
		captionBar.addCmdGroup(cmdIds, titleIds);
		cmdIds.clear();
		imgResIds.clear();
		titleIds.clear();

		int[] cmds1 = null;
		switch (viewer.getDocType()) {
		case 2:
			cmds1 = new int[] { 174, 130, 141 };
			break;

		case 3:
			cmds1 = new int[] { 104, 175, 141 };
			break;

		case 4:
			cmds1 = new int[] { 104, 131, 141 };
			break;

		default:
			boolean isOnlineKot = isOnline();
			if (isOnlineKot) {
				cmds1 = new int[] { 104, 101, 136, 130, 126, 141, 145 };
			} else {
				cmds1 = new int[] { 104, 101, 136, 130, 126, 141, 145 };
			}
			break;
		}

		int i;
		for (i = 0; i < cmds1.length; ++i) {
			switch (cmds1[i]) {
			case 136:
				if (viewer.isPaperMode()) {
					cmdIds.add(136);
					imgResIds.add(R.drawable.icon_mode_pan);
					titleIds.add(R.string.drag_mode);
				} else {
					cmdIds.add(136);
					imgResIds.add(R.drawable.icon_mode_drag);
					titleIds.add(R.string.turn_page_mode);
				}
				break;

			default:
				addCmd(cmdIds, imgResIds, titleIds, cmds1[i]);
				break;
			}

		}
		if (viewer.getDocType() != 3 && viewer.getDocType() != 2) {
			captionBar.addCmdGroup(cmdIds, titleIds);
			cmdIds.clear();
			imgResIds.clear();
			titleIds.clear();
			// Online KOT adds seven commands to this group; otherwise only three.
			boolean isOnline = isOnline();
			if (isOnline) {
				cmds1 = new int[] { 163, 164, 153, 154, 100, 156, 160 };
			} else {
				cmds1 = new int[] { 163, 164, 156 };
			}
			for (i = 0; i < cmds1.length; ++i) {
				addCmd(cmdIds, imgResIds, titleIds, cmds1[i]);
			}
		}

		// 再下面分组
		captionBar.addCmdGroup(cmdIds, titleIds);
		cmdIds.clear();
		imgResIds.clear();
		titleIds.clear();

		switch (viewer.getDocType()) {

		case 2:
			cmds1 = new int[] { 112, 151, 152, 103, 147, 146 };
			break;

		case 3:
			cmds1 = new int[] { 151, 103, 137, 147, 146 };
			break;

		case 4:
			cmds1 = new int[] { 152, 147, 146 };
			break;

		default:
			cmds1 = new int[] { 151, 152, 142, 103, 147, 146, 168 };
			break;
		}
		for (i = 0; i < cmds1.length; ++i) {
			addCmd(cmdIds, imgResIds, titleIds, cmds1[i]);
		}
		// Feedback (110) while it is enabled (online).
		if (viewer.viewerCmdIsEnable(110)) {
			addCmd(cmdIds, imgResIds, titleIds, 110);
		}
		captionBar.addCmdGroup(cmdIds, titleIds);
	}

	/** 添加命令及其图标和标题 */
	private void addCmd(List<Integer> cmdIds, List<Integer> imgResIds, List<Integer> titleResIds, int cmd) {
		cmdIds.add(cmd);
		imgResIds.add(ResourceManager.getToolbarIcon(cmd));
		titleResIds.add(ResourceManager.getToolbarText(cmd));
	}

	/**
	 * The work area always starts at the origin with the frame's current width and height.
	 */
	public void recalcLayout() {
		if (viewer != null) {
			Rect workArea = new Rect(0, 0, getWidth(), getHeight());
			viewer.initWorkArea(workArea);
		}
	}

	/**
	 * Runs only on the main thread and only while the caption bar is visible; calls from other
	 * threads return without doing anything.
	 */
	private void updateCaption() {
		if (Looper.getMainLooper().equals(Looper.myLooper())) {
			if (captionBar.getVisibility() == View.VISIBLE) {
				captionBar.menuhide(R.anim.kr_new_fade_out);
				// Branches are tried in order: no subscription, KOT, CHM, doc type 4 or 2, doc
				// type 3, then the rest. Each sets caption items 5, 10 and 31, the drop list and
				// the bottom book type.
				if (withoutCopyRight) {
					captionBar.setChildVisibility(5, View.VISIBLE);
					captionBar.setChildVisibility(10, View.VISIBLE);
					captionBar.setChildVisibility(31, View.VISIBLE);
					captionBar.setPrcent(null);
					captionBar.setDropList(2);
					kReaderBottomNew.setShowBookType(2);
					viewer.isOnlineBook = true;
				} else {
					if (viewer.isFormat("KOT")) {
						viewer.isOnlineBook = true;
						captionBar.setChildVisibility(10, View.VISIBLE);
						captionBar.setChildVisibility(5, View.VISIBLE);
						captionBar.setPrcent(null);
						captionBar.setDropList(1);

						// cprs 3 hides item 31 and selects bottom book type 5; any other value
						// shows it with type 1.
						if (cprs == 3) {
							captionBar.setChildVisibility(31, View.GONE);
							kReaderBottomNew.setShowBookType(5);
						} else {
							captionBar.setChildVisibility(31, View.VISIBLE);
							kReaderBottomNew.setShowBookType(1);
						}
					} else if (viewer.isFormat("CHM")) {
						captionBar.setChildVisibility(5, View.VISIBLE);
						captionBar.setChildVisibility(10, View.VISIBLE);
						captionBar.setChildVisibility(31, View.GONE);
						captionBar.setPrcent(null);
						captionBar.setDropList(3);
						kReaderBottomNew.setShowBookType(3);
					} else if (viewer.getDocType() == 4 || viewer.getDocType() == 2) {
						captionBar.setChildVisibility(5, View.VISIBLE);
						captionBar.setChildVisibility(10, View.VISIBLE);
						captionBar.setChildVisibility(31, View.GONE);
						captionBar.setPrcent(null);
						captionBar.setDropList(3);

						kReaderBottomNew.setShowBookType(3);
					} else if (viewer.getDocType() == 3) {
						// For doc type 3, item 10 and the percent are set only when the viewer is
						// open and returns a non-empty percent string.
						String percent = "";
						if (viewer.isOpen()) {
							percent = viewer.setting.infoArea.getPercentString();
						}

						captionBar.setChildVisibility(5, View.VISIBLE);
						captionBar.setChildVisibility(31, View.VISIBLE);
						if (!StringUtil.isEmpty(percent)) {
							captionBar.setChildVisibility(10, View.VISIBLE);
							captionBar.setPrcent(percent);
						}
						captionBar.setDropList(4);
						kReaderBottomNew.setShowBookType(4);
					} else {
						if (viewer.viewerCmdIsEnable(140) || viewer.isFormat("KOT")) {

						} else {
							captionBar.setChildVisibility(5, View.VISIBLE);
							if (viewer.isFormat("TXT")) {
							}
							captionBar.setChildVisibility(31, View.GONE);

							captionBar.setChildVisibility(10, View.VISIBLE);
							captionBar.setPrcent(null);
							captionBar.setDropList(2);

							kReaderBottomNew.setShowBookType(2);
						}
					}
				}
				// After the branches, doc type 1 with a successful open and cprs other than 3
				// forces item 31 visible again.
				if (!openFileFaild) {
					if (viewer.getDocType() == 1) {
						if (cprs != 3) {
							captionBar.setChildVisibility(31, View.VISIBLE);
						}
					}
				}
			}
		}
	}

	/** 根据文件格式（HTML，EPUB）切换显示的视图 */
	public void swichView() {
		// whether the html view is currently visible
		boolean isHTMLVisible = htmlView != null && htmlView.getVisibility() == View.VISIBLE;
		int docType = viewer.getDocType();
		HtmlSetting setting = viewer.setting.htmlSetting;
		if (docType == 4) {
			epubView.setVisibility(View.VISIBLE);
			mainView.setVisibility(View.GONE);
			htmlView.setVisibility(View.INVISIBLE);
			hideInfo();

			viewer.setActiveView(epubView);
			// Command 120 is sent only when windowed, after the epub or HTML view becomes active.
			if (!viewer.setting.isFullScreenMode()) {
				viewer.onViewerCmd(120);
			}
		} else if (isHTMLVisible) {
			if (docType != 2 || setting.isTextMode) { // from html view to text view
				mainView.setVisibility(View.VISIBLE);
				htmlView.setVisibility(View.INVISIBLE);
				epubView.setVisibility(View.GONE);
				hideInfo();

				viewer.setActiveView(mainView);
			}
		} else {
			if (docType == 2 && !setting.isTextMode) { // from text view to html view
				htmlView.setVisibility(View.VISIBLE);
				mainView.setVisibility(View.INVISIBLE);
				epubView.setVisibility(View.GONE);
				hideInfo();

				viewer.setActiveView(htmlView);
				if (!viewer.setting.isFullScreenMode()) {
					viewer.onViewerCmd(120);
				}
			} else if (epubView.getVisibility() == View.VISIBLE) { // from epub view to text view
				mainView.setVisibility(View.VISIBLE);
				epubView.setVisibility(View.GONE);
				hideInfo();

				viewer.setActiveView(mainView);
			}
		}
	}

	/** 执行命令 */
	private void exeCmd(View v, int witch) {
		// Ids below 100 are widget ids mapped to viewer commands; the default case passes ids of
		// 100 and above unchanged, and lower unlisted ids are dropped.
		switch (witch) {
		case 1:
			// Most cases check mainView, which releaseResource sets to null, so a delayed click
			// that arrives after release does nothing.
			if (null != mainView) {
				this.getActivity().finish();
			}
			break;

		case 2:
			if (null != mainView) {
				// KOT sends 161, or 118 without a subscription; doc type 3 sends 174; other
				// documents send 118 only when command 140 is disabled.
				if (viewer.isFormat("KOT")) {
					if (!withoutCopyRight) {
						viewer.onViewerCmd(161);
					} else {
						viewer.onViewerCmd(118);
					}
				} else if (viewer.getDocType() == 3) {
					viewer.onViewerCmd(174);
				} else if (!viewer.viewerCmdIsEnable(140)) {
					viewer.onViewerCmd(118);
				}
			}
			break;

		case 4:
			if (null != mainView) {
				viewer.onViewerCmd(111);
			}
			break;

		case 5:// 更多菜单
			refreshMenuBar();
			captionBar.showMoreMenu();
			break;

		case 6:
			if (null != mainView) {
				viewer.onViewerCmd(101);
			}
			break;

		case 7:
			if (null != mainView) {
				viewer.onViewerCmd(153);
			}
			break;

		case 8:
			if (null != mainView) {
				viewer.onViewerCmd(154);
			}
			break;

		case 9:
			if (null != mainView) {
				viewer.onViewerCmd(141);
			}
			break;

		case 10:
			if (null != mainView) {
				viewer.onViewerCmd(104);
			}
			break;

		case 11:// 日夜间模式切换
			if (null != mainView) {
				viewer.onViewerCmd(144);

				// The bottom module is updated after the toggle so it reflects the new daytime
				// state.
				kReaderBottomNew.setnightModel(viewer.readingIsDaytimeMode());
			}
			break;
		case 13: {
			viewer.onViewerCmd(121);
			break;
		}
		case 14: {
			if (viewer.isFormat("KOT")) {
				viewer.onViewerCmd(175);
			} else {
				viewer.onViewerCmd(122);
			}
			break;
		}
		case 15:
			showSetFont(true);
			break;

		case 16:
			showSetStyle(true);
			break;

		case 17:
			// The activity gets the viewer through a static field set before it starts; its result
			// returns with request code 174.
			KRSettingActivity.viewer = viewer;
			this.getActivity().startActivityForResult(new Intent(mContext, KRSettingActivity.class), 174);
			break;
		case 18:
			if (null != mainView) {
				viewer.onViewerCmd(109);
			}
			break;
		case 19: {
			viewer.onViewerCmd(119);
			break;
		}
		case 20:// 翻页方式
			showSetShowMethod(true);
			break;
		case 31:
			if (null != mainView) {
				viewer.onViewerCmd(108);
			}
			break;
		default:// 更多菜单里的阅读器命令
			if (witch >= 100) {
				viewer.onViewerCmd(witch);
			}
			break;
		}
	}

	/**
	 * The info text lives in its own window added through WindowManager, not as a child of this
	 * frame.
	 */
	private WindowManager winMgr;

	private TextView infoView;

	/**
	 * Milliseconds the info window stays after the most recent showInfo call.
	 */
	private int infoViewDuration = 2000;

	/**
	 * Created with the looper of the thread that builds the frame.
	 */
	private Handler infoViewHandler = new Handler();

	/** 显示信息 */
	public void showInfo(String info, int gravity) {
		if (infoView == null) {
			addInfoView(gravity);
		}

		if (infoView != null) {
			infoView.setText(info);

			infoViewHandler.removeCallbacks(hideWin);
			infoViewHandler.postDelayed(hideWin, infoViewDuration);

			if (infoView.getVisibility() != View.VISIBLE) {
				infoView.setVisibility(View.VISIBLE);
			}
		}

	}

	private Runnable hideWin = new Runnable() {
		@Override
		public void run() {
			hideInfo();
		}
	};

	/** 隐藏信息 */
	private void hideInfo() {
		removeInfoView();
	}

	/** 添加信息 */
	private void addInfoView(int gravity) {
		// The window is neither touchable nor focusable, so touches and keys go past it to the
		// reader; a gravity of 0 keeps the default placement.
		LayoutInflater inflate = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		infoView = (TextView) inflate.inflate(R.layout.dlg_info_view, null);
		infoView.setVisibility(View.INVISIBLE);

		winMgr = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

		if (gravity != 0) {
			lp.gravity = gravity;
		}

		winMgr.addView(infoView, lp);
	}

	/** 删除信息 */
	private void removeInfoView() {
		// winMgr is assigned whenever infoView is, so it is set here; a pending hideWin that runs
		// later finds infoView null and does nothing.
		if (infoView != null) {
			winMgr.removeView(infoView);
			infoView = null;
		}
	}

	/**
	 * Handles 121 (next chapter), 122 and 175 (previous chapter) and 162; it returns false for any
	 * other id and for documents that are not KOT.
	 */
	public boolean onViewerCmd(int cmdId) {
		boolean isDoCmd = false;

		switch (cmdId) {
		case 121:
			isDoCmd = nextChapter();
			break;

		case 122:
		case 175:
			// The reload view is hidden before moving to the previous chapter.
			reloadView.setVisibility(View.INVISIBLE);
			isDoCmd = prevChapter(cmdId);
			break;
		case 162:
			isDoCmd = offlineChapterBar();
			break;
		default:
			break;
		}

		return isDoCmd;
	}

	/** 打开下一章 */
	private boolean nextChapter() {
		boolean isDoCMD = false;

		if (viewer.isFormat("KOT")) {
			AndroidKJViewerEventListener lis = new AndroidKJViewerEventListener(viewer);
			lis.openNextChapter();
			isDoCMD = true;
		} else {
			isDoCMD = false;
		}
		return isDoCMD;
	}

	/** 打开上一章 */
	private boolean prevChapter(int cmdId) {
		boolean isDoCMD = false;

		if (viewer.isFormat("KOT")) {
			AndroidKJViewerEventListener lis = new AndroidKJViewerEventListener(viewer);
			lis.openPrevChapter(cmdId);
			isDoCMD = true;
		} else {
			isDoCMD = false;
		}
		return isDoCMD;
	}

	/** 更新离线章节信息 */
	public final boolean offlineChapterBar() {
		boolean isCmd = false;
		if (viewer.isFormat("KOT")) {
			TextDocument doc = (TextDocument) viewer.doc;
			KJTextFileKot tf = (KJTextFileKot) doc.getITextFile();
			OnlineResource resource = tf.getOnlineResource();
			int id = tf.getCurOpenInnerFileIndex();
			String userId = ApplicationInfo.nbsApi.getUserName();
			int[] chapterOtherArgs = new int[2];
			boolean isDownload = KOCFileUtil.offlineChapterPos(getContext(), userId, resource.name, resource.id, id, chapterOtherArgs);
			// Both flags are written before the early return, so a chapter that is not stored
			// offline still clears isoffline.
			viewer.setting.offlineModeSeting.isoffline = isDownload;
			viewer.setting.offlineModeSeting.isinlineBook = true;
			if (!isDownload) {
				return false;
			}
			bottomBar.setCurChapter(id);
			bottomBar.setPgChapter(chapterOtherArgs[0], chapterOtherArgs[1]);
			if (!bottomBar.isShown()) {
				showBottomBar(true);
			}

			Handler handler = handlerReference.get();
			if (handler != null) {
				handler.postDelayed(new Runnable() {
					public void run() {
						if (bottomBar.isShown())
							showBottomBar(false);
					}
				}, 3000);
			}
			// When the second value written by offlineChapterPos is 0 and the book is subscribed,
			// the next inner file is fetched in the background; having no next item returns false.
			if (chapterOtherArgs[1] == 0 && !withoutCopyRight) {
				OnlineResourceItem item = (OnlineResourceItem) tf.getNextInnerFile();
				if (item == null) {
					return false;
				}
				// 后台下载下一章
				ChargeCenter chargeCenter = new ChargeCenter(getContext());
				chargeCenter.invisibleDownloadChapter(id, item, resource);
			}
			isCmd = true;
		} else {
			viewer.setting.offlineModeSeting.isinlineBook = false;
		}
		return isCmd;
	}

	/**
	 * True only for an open KOT document, with the format name compared ignoring case, and a
	 * subscribed book.
	 */
	private boolean isOnline() {
		return viewer.isOpen() && "KOT".equalsIgnoreCase((String) viewer.doc.getFormatName()) && !withoutCopyRight;
	}

	/**
	 * Scaled system touch slop; only the handler constructor sets it, so with the other
	 * constructor any move of one pixel counts.
	 */
	private int mTouchSlop;

	/**
	 * Read from StorageService for the opened path; 2 sets withoutCopyRight, and 3 hides caption
	 * item 31 in updateCaption.
	 */
	int cprs;// 版本权限判断

	private boolean withoutCopyRight;// 是否未订购

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			fastSelectParagraph = null;
			downY = (int) event.getRawY();
			break;
		case MotionEvent.ACTION_UP: {
			if (!speakSelectView.getShowLineState()) {
				if (readingSetBar.getShowStatus())
					showSetBar(false);
				else
					showSetBar(true);
				break;
			} else {
				speakSelectView.setShowLineState(false);
			}
			int upY = (int) event.getRawY();
			int offsetY = Math.abs(upY - downY);
			if (offsetY > mTouchSlop) {

			} else {
				break;
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			int moveY = (int) event.getRawY();
			int offsetY = Math.abs(moveY - downY);
			if (offsetY > mTouchSlop) {
				viewer.calcLinePos();
				int x = (int) event.getX();
				speakSelectView.setShowLineState(true);
				speakSelectView.setDrawLineY(event.getY());
			}
			break;
		}
		}
		// Every event redraws the view and is consumed.
		speakSelectView.invalidate();
		return true;
	}

	/** 正在朗读OnTouchListener */
	public void setSelectSpeakViewOnTouchListener(boolean isSet) {
		if (speakSelectView != null) {
			if (isSet)
				speakSelectView.setOnTouchListener(AndroidKJFileViewFrame.this);
			else {
				speakSelectView.setOnTouchListener(null);
				speakSelectView.setShowLineState(false);
				speakSelectView.invalidate();
			}
		}
	}

	public AndroidKJFileViewFrame(Context context, android.os.Handler handler, String openFilePath) {
		super(context);
		// Only a weak reference is kept to the caller's handler, so the frame does not keep it
		// alive.
		this.handlerReference = new WeakReference<Handler>(handler);

		initOpenFilePath = openFilePath;
		// cprs and withoutCopyRight are set before initLayout because updateCaption, called from
		// initLayout, reads them.
		cprs = StorageService.startService(context).getCopyrightFromURLByPath(openFilePath);
		// Only cprs 2 marks the book as not subscribed.
		withoutCopyRight = cprs == 2 ? true : false;// 未订购

		initLayout(context);

		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * This constructor never sets cprs, withoutCopyRight or mTouchSlop. handlerReference refers
	 * to the frame's own info handler, which initKJViewer and the posted steps in other methods
	 * use.
	 */
	public AndroidKJFileViewFrame(Context context, AttributeSet attrs, String openFilePath) {
		super(context, attrs);
		this.handlerReference = new WeakReference<Handler>(infoViewHandler);
		initOpenFilePath = openFilePath;

		initLayout(context);
	}

}
