package com.torsaza.framework.os.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.IHtmlDocument;
import com.torsaza.framework.model.viewer.IPicDocument;
import com.torsaza.framework.model.viewer.ITextDocument;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyStaticManger;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.chapterpage.ChmChapterPage;
import com.torsaza.framework.os.android.ui.page.chapterpage.NewBookmarkPage;
import com.torsaza.framework.os.android.ui.page.chapterpage.NewChapterPage;
import com.torsaza.framework.os.android.ui.page.chapterpage.NewLocalChapterPage;
import com.torsaza.framework.os.android.ui.page.chapterpage.NewThirdPartyChapterPage;
import com.torsaza.framework.os.android.ui.page.chapterpage.NewWithoutCopyrightPage;
import com.torsaza.framework.os.android.ui.page.chapterpage.OnChapterListener;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.util.ArrayList;
import java.util.List;

public class ChapterAcitvity extends BaseActivity implements View.OnClickListener {
	private ImageView iv_back;
	private ViewPager viewPager; // 页卡内容
	private List<View> views; // Tab页面列表
	private ImageView imageView;// 动画图片
	private TextView textView1, textView2;
	/**
	 * Changed only in onPageSelected; setResult reads it to decide which page supplies the result.
	 */
	private int currIndex = 0;// 当前页卡编号
	private Context mContext;

	private NewChapterPage chapterPage;
	private NewLocalChapterPage otherChapterPage;
	private ChmChapterPage chmChapterPage;
	private NewBookmarkPage markPage;

	/**
	 * Set to 2 or 3 in the KOT branch and left at 0 otherwise; onDestroy acts only on 3.
	 */
	private int mBookType;

	/**
	 * True for KOT documents; passed to the bookmark page as its last input.
	 */
	private boolean isOnlineBook;

	private boolean isOffLine;

	/**
	 * Shared by every page in this screen. The result code comes from the setResult(Bundle)
	 * overload below, and the framework setResult(int, Intent) then delivers the filled Bundle to
	 * the caller.
	 */
	private OnChapterListener chapterListener = new OnChapterListener() {
		@Override
		public void onFinish() {
			Bundle backBundle = new Bundle();
			int resultCode = ChapterAcitvity.this.setResult(backBundle);
			Intent backIntent = new Intent();
			backIntent.putExtras(backBundle);
			ChapterAcitvity.this.setResult(resultCode, backIntent);
			ChapterAcitvity.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null){
			Bundle bundle = intent.getExtras();
			if (bundle != null){
				// getBoolean returns false when the key is absent, so a missing extra means
				// online.
				isOffLine = bundle.getBoolean("isOffLine");		
			}
		}
		mContext = this;
		setContentView(R.layout.activity_chapter);
		// The content view must be set before both calls, and the header views must exist before
		// any page change reaches MyOnPageChangeListener.
		InitViews();
		InitViewPager();
	}

	private void InitViewPager() {
		// With no document the screen closes at once and no ViewPager is built.
		if (ApplicationInfo.doc == null) {
			finish();
		} else {
			// CHM and EPUB use composite chapters, falling back to inner files when that list is
			// empty; if both are null no chapter page is made and the bookmark page ends up alone
			// at tab 0.
			if (true == isFormat("CHM") || true == isFormat("EPUB") || true == isFormat("EPUB2")) {
				@SuppressWarnings("unchecked")
				ArrayList<InnerFileInfo> files = (ArrayList<InnerFileInfo>) ApplicationInfo.doc
						.getCompositeFileChapters();
				if (ValueUtil.isListEmpty(files)) {
					files = (ArrayList<InnerFileInfo>) ApplicationInfo.doc.getInnerFiles();
				}
				if (files != null) {
					chmChapterPage = new ChmChapterPage(this);
					chmChapterPage.setOnChapeterListener(chapterListener);
					chmChapterPage.setInputParam(files, ApplicationInfo.doc.getCurOpenInnerFile());
				}
			} else if (true == isFormat("KOT")) {
				isOnlineBook = true;// 表示在线书
				// A KOT document whose type is not 1 (text) returns here, so viewPager stays null
				// and the bookmark page is never filled; the tab click listeners then do nothing
				// because of their null check.
				if (getDocType() != 1) {
					return;
				}
				TextDocument txtDoc = (TextDocument) ApplicationInfo.doc;
				KJTextFileKot kotFile = (KJTextFileKot) txtDoc.getITextFile();
				OnlineResource res = kotFile.getOnlineResource();
				int count = res.getItemCount();
				// When offline and the resource has an id, the chapter count is the one stored
				// locally for that book and the current user instead of the resource's item count.
				if(true == isOffLine && !StringUtil.isEmpty(res.id)){
					int bookid=Integer.parseInt(res.id);
					count=StorageService.instance().getChapterCounts(bookid, ApplicationInfo.nbsApi.getUserName());
				}
				// The page takes a 1-based position: inner file index 0 becomes 1.
				int oid = ApplicationInfo.doc.getCurOpenInnerFileIndex() + 1;
				if (res.cprs == 2) {// 无版权
					mBookType = 2;
					chapterPage = new NewWithoutCopyrightPage(this);
					Object fullPath = ApplicationInfo.doc.getFullPath();
					String path = (String) fullPath;
					count = StorageService.instance().getDownCountFromURLByPath(path);
				} else if (res.cprs == 3) {// 第三方
					mBookType = 3;
					chapterPage = new NewThirdPartyChapterPage(this);
					chapterPage.setOnChapeterListener(chapterListener);
					((NewThirdPartyChapterPage) chapterPage).setInputWOParam(res.cprs, res.woid, res.cwoid, res.cwochid,
							res.heid);
					// Reader flag 1 uses the volume set keyed by woid, any other flag the one
					// keyed by heid; each tries the in-memory set first, then the stored JSON, and
					// if both are null the count keeps its earlier value.
					if (ThridPartyStaticManger.getReaderFlag() == 1) {
						ThridPartyBookVolumeSet woBookVolumLists = ThridPartyStaticManger.GetWoBookVolums(res.woid);
						if (woBookVolumLists == null) {
							woBookVolumLists = StorageService.instance().GetBooklistJson(res.woid);
							if (woBookVolumLists != null) {
								count = woBookVolumLists.getNum();
							}
						} else {
							count = woBookVolumLists.getNum();
						}
					} else {
						ThridPartyBookVolumeSet heBookVolumLists = ThridPartyStaticManger.getHeBookVolumLists(res.heid);
						if (heBookVolumLists == null) {
							heBookVolumLists = StorageService.instance().GetBooklistJson(res.heid);
							if (heBookVolumLists != null) {
								count = heBookVolumLists.getNum();
							}
						} else {
							count = heBookVolumLists.getNum();
						}
					}
				} else {// 版权
					chapterPage = new NewChapterPage(mContext);
					chapterPage.setOnChapeterListener(chapterListener);
					if(true == isOffLine && !StringUtil.isEmpty(res.id)){
						int bookid=Integer.parseInt(res.id);
						count=StorageService.instance().getChapterCounts(bookid, ApplicationInfo.nbsApi.getUserName());
					}
				}
				chapterPage.setInputParam(res.id, oid, count, res.name);
				chapterPage.setOnChapeterListener(chapterListener);
			} else {
				@SuppressWarnings("unchecked")
				ArrayList<BookmarkWithContent> bms = (ArrayList<BookmarkWithContent>) ApplicationInfo.doc
						.getChapters();
				otherChapterPage = new NewLocalChapterPage(this);
				otherChapterPage.setOnChapeterListener(chapterListener);
				otherChapterPage.setInputParam(bms, !ApplicationInfo.doc.canBuildChapters(),
						ApplicationInfo.doc.getCurPos(), (String) ApplicationInfo.doc.getRealPath(),
						(String) ApplicationInfo.doc.getFullPath());
			}
			// Tab 0 holds at most one chapter page, picked in the order chapterPage,
			// chmChapterPage, otherChapterPage; the bookmark page is always added last, so without
			// a chapter page it is the only page.
			viewPager = (ViewPager) findViewById(R.id.viewpager);
			views = new ArrayList<View>();
			markPage = new NewBookmarkPage(mContext);
			if (chapterPage != null) {
				views.add(chapterPage);
			} else if (chmChapterPage != null) {
				views.add(chmChapterPage);
			} else if (otherChapterPage != null) {
				views.add(otherChapterPage);
			}
			views.add(markPage);
			viewPager.setAdapter(new MyViewPagerAdapter(views));
			viewPager.setCurrentItem(0);
			viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
			// Runs after the adapter is set; if this finds no document it finishes the screen.
			parseBookmarkPage(markPage);
		}
	}

	private void InitViews() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		textView1 = (TextView) findViewById(R.id.text1);
		textView2 = (TextView) findViewById(R.id.text2);
		imageView = (ImageView) findViewById(R.id.cursor);
		iv_back.setOnClickListener(this);
		textView1.setOnClickListener(new MyOnClickListener(0));
		textView2.setOnClickListener(new MyOnClickListener(1));
		
		img_night_model = (ImageView) findViewById(R.id.img_night_model);
		img_night_model.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				img_night_model.setVisibility(View.GONE);
				ApplicationInfo.setBrightness();
			}
		});
	}

	/**
	 * Moves the pager to the clicked tab and recolours the titles directly.
	 */
	private class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int tabIndex) {
			index = tabIndex;
		}

		public void onClick(View v) {
			if (viewPager == null) {
				return;
			}
			viewPager.setCurrentItem(index);
			setTitleViewColor(index);
		}
	};

	/**
	 * Serves a fixed list of ready-made views: each view is its own key object, so
	 * isViewFromObject is an identity check.
	 */
	public class MyViewPagerAdapter extends PagerAdapter {
		private List<View> mListViews;

		public MyViewPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mListViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Added at index 0; order among children does not matter since ViewPager lays pages
			// out by position.
			container.addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		int	offset;

		public void onPageScrollStateChanged(int arg0) {

		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/**
		 * The cursor slides horizontally using textView2's left edge as the tab width: with left =
		 * 360 px, going from tab 0 to tab 1 translates from 0 to 360, and fillAfter keeps it
		 * there. currIndex is updated here, so a later setResult uses the newly selected tab.
		 */
		public void onPageSelected(int arg0) {
			offset = textView2.getLeft();
			Animation animation = new TranslateAnimation(offset*currIndex, offset*arg0, 0, 0);
			currIndex = arg0;
			animation.setFillAfter(true);
			animation.setDuration(300);
			imageView.startAnimation(animation);
			setTitleViewColor(viewPager.getCurrentItem());
		}
	}

	/**
	 * Only indices 0 and 1 change colours; any other index leaves them as they are.
	 */
	private void setTitleViewColor(int index) {
		if (index == 0) {
			textView1.setTextColor(mContext.getResources().getColor(R.color.theme_color_1));
			textView2.setTextColor(mContext.getResources().getColor(R.color.text_color_6));
		} else if (index == 1) {
			textView2.setTextColor(mContext.getResources().getColor(R.color.theme_color_1));
			textView1.setTextColor(mContext.getResources().getColor(R.color.text_color_6));
		}
	}

	/**
	 * The total length given to the bookmark page depends on the document type. Type 4 estimates
	 * it from position and percent: curPos 500 at percent 0.25 gives 2000; percent 0 gives
	 * Infinity, which the long cast turns into Long.MAX_VALUE (or 0 when curPos is also 0). Other
	 * types leave 0. Any exception is printed and the page is left without input.
	 */
	private void parseBookmarkPage(NewBookmarkPage markPage) {
		if (ApplicationInfo.doc == null) {
			finish();
		} else {
			try {
				@SuppressWarnings("unchecked")
				ArrayList<BookmarkWithContent> bms = (ArrayList<BookmarkWithContent>) ApplicationInfo.doc.getBookmarks();
				long flength = 0;
				switch (getDocType()) {
				case 3:
					flength = ((IPicDocument) ApplicationInfo.doc).getIKJPicFile().getPicCount();
					break;
				case 1:
					flength = ((ITextDocument) ApplicationInfo.doc).getITextFile().getTextLength();
					break;
				case 2:
					flength = ((IHtmlDocument) ApplicationInfo.doc).getContentLength();
					break;
				case 4:
					float percent = ApplicationInfo.doc.getPercent();
					long curPos = ApplicationInfo.doc.getCurPos();
					flength = (long) (curPos / percent);
					break;
				}
				markPage.setOnChapeterListener(chapterListener);
				markPage.setInputParam(bms, ApplicationInfo.doc.getBookmark(), flength, isOnlineBook);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Case-insensitive match against the document's format name; false when no document is open or
	 * the name is null.
	 */
	private boolean isFormat(String formatName) {
		if (isOpen() == false || formatName == null) {
			return false;
		}
		return formatName.equalsIgnoreCase((String) ApplicationInfo.doc.getFormatName());
	}

	public boolean isOpen() {
		return ApplicationInfo.doc != null && ApplicationInfo.doc.isOpen();
	}

	public int getDocType() {
		// Returns 0 when no document is open, which matches no case in parseBookmarkPage and fails
		// the KOT type check.
		return isOpen() ? ApplicationInfo.doc.getDocType() : 0;
	}

	/**
	 * The result comes from the page on the current tab. When tab 0 has no chapter page, the
	 * bookmark page sits there and supplies the result.
	 */
	protected int setResult(Bundle bundle) {
		if (currIndex == 0) {
			if (chapterPage != null) {
				return chapterPage.setResult(bundle);
			} else if (chmChapterPage != null) {
				return chmChapterPage.setResult(bundle);
			} else if (otherChapterPage != null) {
				return otherChapterPage.setResult(bundle);
			} else {
				return markPage.setResult(bundle);
			}
		} else if (currIndex == 1) {
			return markPage.setResult(bundle);
		}
		// Only reached if currIndex is neither 0 nor 1.
		return 0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}

	/**
	 * Every exit through finish, whether back button, chosen entry or missing document, clears the
	 * shared document first.
	 */
	public void finish() {
		ApplicationInfo.doc = null;
		super.finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Full-screen mode is reapplied on every resume.
		AndroidUtil.setGolbalFullScreeen(this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the third-party chapter page has teardown to run.
		switch (mBookType) {
		case 1:
			break;
		case 2:
			break;
		case 3:
			if (chapterPage instanceof NewThirdPartyChapterPage) {
				((NewThirdPartyChapterPage) chapterPage).onDestroy();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// For request 6 cancelled, or request 7 returning code 1, while isGoback is false, the
		// chapter page closes everything; any other result only hides its dialog.
		if (requestCode == 6 && resultCode == RESULT_CANCELED && ThridPartyStaticManger.isGoback == false) {
			((NewThirdPartyChapterPage) chapterPage).OnFinshAll();
			ThridPartyStaticManger.isGoback = false;
		} else if (requestCode == 7 && resultCode == 1 && ThridPartyStaticManger.isGoback == false) {
			((NewThirdPartyChapterPage) chapterPage).OnFinshAll();
			ThridPartyStaticManger.isGoback = false;
		} else {
			if (chapterPage instanceof NewThirdPartyChapterPage) {
				((NewThirdPartyChapterPage) chapterPage).HideDialog();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
