/*
 * Lets the user search a directory tree for book files, pick some of the results and add them to
 * the reading history. The search button starts a worker thread that applies the chosen format,
 * name and size filters, walks the directories depth-first with scanBooks, sorts the results and
 * posts message 0 to the handler. While the scan runs, message 1 shows the current directory and
 * refreshes the list in batches. All threads read and write the one results list,
 * filterResult.files. Import runs on a second worker thread that removes each imported entry from
 * that list and posts message 2, which rebuilds the list and restores the layout.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.PathFileInfo;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.AlertDialog;
import com.torsaza.framework.os.android.ui.uicontrols.BlueEditText;
import com.torsaza.framework.os.android.ui.uicontrols.BookList;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.uicontrols.ProgressDialog;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.uicontrols.widget.ActionBarPopMenuImage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class ImportBook2Activity extends BaseActivity
		implements AdapterView.OnItemClickListener,
						View.OnCreateContextMenuListener,
						DialogInterface.OnCancelListener,
						View.OnClickListener
{
	/**
	 * Bundle key for the starting directory, written by createInputParam and read back by
	 * parseInputParam.
	 */
	public static final String INPUT_PARAM_PATH = "IP_PATH";
	private String from;
	public static Bundle createInputParam(String from) {
		Bundle b = new Bundle();
		b.putString(INPUT_PARAM_PATH, from);
		return b;
	}

	/**
	 * If reading the key throws, from stays null, and the scan then starts at the external storage
	 * root.
	 */
	@Override protected void parseInputParam(Bundle b) {
		super.parseInputParam(b);
		try {
			from = b.getString(INPUT_PARAM_PATH);
		}
		catch(Exception e) {
			from = null;
		}
	}
	/**
	 * The back bundle is ignored; the result is RESULT_OK only after an import run has set
	 * isModified.
	 */
	@Override protected int setResult(Bundle backBundle) {
		return isModified ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
	}

	/**
	 * Shared by the search and import flows; the handler and onCancel set it to null after
	 * dismissing it, so a later dismiss is skipped.
	 */
	private ProgressDialog progressDlg;
	/**
	 * The running search thread; onCancel interrupts it, and scanBooks checks the interrupt flag
	 * at each directory.
	 */
	private Thread thread;
	private BlueEditText searchBar;
	private View filterLayout;
	private View resetSearchLayout;
	private View fastSearchLayout;
	private Button fastSearchButn;
	private TextView tip;
	private BookList list;
	/**
	 * Base title saved at init; updateTitle appends "(checked/total)" to it on every refresh.
	 */
	private String title;

	@Override protected void initContentView(Bundle b) {
		super.initContentView(b);
		hideShadow();

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.activity2_search_book, null, false);
		setContentView(v);

		list = (BookList) v.findViewById(R.id.book_list);
		list.getListView().setOnItemClickListener(this);
		list.getListView().setOnCreateContextMenuListener(this);

		fastSearchLayout = v.findViewById(R.id.fast_search);
		fastSearchButn = (Button) fastSearchLayout.findViewById(R.id.fast_search_btn);

		// The fast search button hides the soft keyboard before starting the scan, so it does not
		// cover the progress dialog.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);

				onSearchTHreadStart();
			}
		};

		fastSearchButn.setOnClickListener(listener);

		searchBar = (BlueEditText) v.findViewById(R.id.search_bar);
		searchBar.setHint(R.string.import_dlg_search_hint);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);

		tip = (TextView) v.findViewById(R.id.tip);

		title = (String) getTitle();

		resetSearchLayout = v.findViewById(R.id.reset_search);
		resetSearchLayout.setVisibility(View.GONE);
		View search = resetSearchLayout.findViewById(R.id.reset);
		search.setOnClickListener(this);
		View importfile = resetSearchLayout.findViewById(R.id.import_file);
		importfile.setOnClickListener(this);

		filterLayout = v.findViewById(R.id.filter);
		filterLayout.setVisibility(View.VISIBLE);
		View formatFilter = filterLayout.findViewById(R.id.format_filter);
		formatFilter.setOnClickListener(this);
		View fileSizeFilter = filterLayout.findViewById(R.id.file_size_filter);
		fileSizeFilter.setOnClickListener(this);
		View sortType = filterLayout.findViewById(R.id.result_sort_type);
		sortType.setOnClickListener(this);

		File sdcard = null;
		if(from != null) {
			sdcard = new File(from);
			if(!sdcard.exists())
				sdcard = null;
		}
		if(sdcard == null)
			sdcard = Environment.getExternalStorageDirectory();
		sdcard.getAbsolutePath();
		((TextView)filterLayout.findViewById(R.id.format_filter_txt)).setText("不限");
		((TextView)filterLayout.findViewById(R.id.file_size_filter_txt)).setText("不限");
		((TextView)filterLayout.findViewById(R.id.result_sort_type_txt)).setText("名称排序");

		// Gives the result holder an empty list before any scan appends to it; intialActionBar and
		// fillList both read this list.
		filterResult.files = new ArrayList<FileInfo>();
	}

	/**
	 * 初始化Action Bar
	 */
	@Override
	public void intialActionBar() {
		// The dropdown depends on whether there are results: with none it offers only "clean
		// filter", otherwise selection and sort commands as well. The handler maps the tapped
		// index back through itemsArr, so onMenuCmd receives a string resource id.
		ActionBarPopMenuImage btn0 = getActionImageBar(0, R.drawable.icon_menu);
		if(filterResult.files == null || filterResult.files.size() == 0){
			final int[] itemsArr = new int[] {
					R.string.common_clean_filter
			};
			btn0.reset();
			btn0.setDropdownListScaleWidth(2.6F);
			btn0.setItems(itemsArr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					d.dismiss();
					onMenuCmd(itemsArr[which]);
				}
			});
		}else {
			final int[] itemsArr = new int[] {
					R.string.common_select_all,
					R.string.common_select_invert,
					R.string.bookshelf_page_order_by_name,
					R.string.bookshelf_page_order_by_date,
					R.string.bookshelf_page_order_by_size,
					R.string.bookshelf_page_order_by_size2,
					R.string.common_clean_filter
			};
			btn0.reset();
			btn0.setDropdownListScaleWidth(2.7F);
			btn0.setItems(itemsArr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					d.dismiss();
					onMenuCmd(itemsArr[which]);
				}
			});

		}

	}

	/**
	 * 响应搜索事件
	 */
	private void onSearchTHreadStart() {
		// Hides the inputs and shows the path tip. It also clears earlier results and resets
		// searchItemCount so that batched refreshes start again from zero.
		fastSearchLayout.setVisibility(View.GONE);
		searchBar.setVisibility(View.GONE);
		tip.setVisibility(View.VISIBLE);
		resetSearchLayout.setVisibility(View.GONE);
		filterLayout.setVisibility(View.GONE);

		filterResult.files.clear();
		searchItemCount = 0;
		fillList();
		updateTitle(false);

		thread = new Thread() {
			@Override
			public void run() {
				try {
					File sdcard = null;
					if(from != null) {
						sdcard = new File(from);
						if(!sdcard.exists())
							sdcard = null;
					}
					if(sdcard == null)
						sdcard = Environment.getExternalStorageDirectory();
					if(sdcard != null && sdcard.exists()){
						String key = searchBar.getText().toString();
						// Dialog index 0 means "no limit", so each choice is shifted down by one:
						// "no limit" becomes -1, and "TXT" (index 1) becomes 0.
						bookFilter.setFilter(fileFormatFilterType - 1, key, fileSizeFilterType - 1);
						scanBooks(sdcard);
						filter();
						// Message 0 tells the handler the scan is finished; onCancel posts the
						// same message after an interrupt.
						handler.sendEmptyMessage(0);
					}
				}
				catch(Exception e){}
				catch(Error e) {}
			}
		};

		// The thread starts before the cancellable dialog is shown; cancelling the dialog calls
		// onCancel through this activity.
		thread.start();
		progressDlg = ProgressDialog.show(this, null, getString(R.string.tips_wait_for_search), true, true, this);
		// Removes the dim and blur flags so the tip and the growing list stay visible behind the
		// dialog.
		progressDlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
	}
	/**
	 * 排序
	 */
	private void filter(){
		// Runs on the scan thread once the walk ends. Each case matches the order of the sort
		// dialog: 0 name, 1 date, 2 largest first, 3 smallest first.
		PathFileInfo r = getCurResult();
		switch(fileSortType){
			case 0: // 文件名排序
				r.sortByName();
				break;

			case 1: // 按修改时间
				r.sortByDate(true);
				break;

			case 2: // 文件长度(降序)
				r.sortByLength(true);
				break;

			case 3: // 文件长度(升序)
				r.sortByLength(false);
				break;
		}
	}

	/**
	 * Handler message 1 rebuilds the list only after more than this many results have arrived
	 * since the last rebuild.
	 */
	private final int MAX_SEARCH_ITEM_COUNT = 10;
	/**
	 * 重置搜索
	 */
	private void resetFilter(){
		filterResult.files.clear();
		searchItemCount = 0;
		resetSearchLayout.setVisibility(View.GONE);
		filterLayout.setVisibility(View.VISIBLE);
		searchBar.setVisibility(View.VISIBLE);
		fastSearchLayout.setVisibility(View.VISIBLE);
		fillList();
		updateTitle(false);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if(id == R.id.reset){
			resetFilter();
			intialActionBar();
		} else if (id == R.id.import_file){

			// Import needs at least one result; importBookList then checks for checked entries
			// itself.
			if(filterResult.files.size() > 0){
				importBookList();
				updateTitle(true);
			}
		}else if (id == R.id.format_filter){
			final AlertDialog dlg = new AlertDialog(this);
			// Index 0 is "no limit"; the chosen index is stored as is and shifted down by one when
			// the search starts.
			final CharSequence[] format = new CharSequence[] {
					"不限",
					"TXT", "UMD", "CHM",
					"EPUB", "KEB", "RAR",
					"CBZ", "PDF", "HTML",
					"HTM", "ZIP"
			};
			dlg.setTitle(R.string.import_dlg_file_format);
			dlg.setSingleChoiceItems(format, fileFormatFilterType, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Writes the label and the filter value only for an index inside the option
					// array.
					if(which >= 0 && which < format.length){
						((TextView)filterLayout.findViewById(R.id.format_filter_txt)).setText(format[which]);
						fileFormatFilterType = which;
					}
					dialog.dismiss();
				}
			});

			dlg.clearBlurBehind();
			dlg.show();
		}else if (id == R.id.file_size_filter){
			final AlertDialog dlg = new AlertDialog(this);
			// Size limits, kept as an index into this array with 0 meaning "no limit".
			final CharSequence[] format = new CharSequence[] {
					"不限",
					"< 1K", "< 2K", "< 5K",
					"< 10K", "< 20K", "< 50K",
					"< 100K"
			};
			dlg.setTitle(R.string.import_dlg_skip_file);
			dlg.setSingleChoiceItems(format, fileSizeFilterType, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which >= 0 && which < format.length){
						fileSizeFilterType = which;
						((TextView)filterLayout.findViewById(R.id.file_size_filter_txt)).setText(format[which]);
					}
					dialog.dismiss();
				}
			});

			dlg.clearBlurBehind();
			dlg.show();
		}else if (id == R.id.result_sort_type){
			final AlertDialog dlg = new AlertDialog(this);
			// The order of these options must match the cases in filter().
			final CharSequence[] format = new CharSequence[] {
					"名称排序", "日期排序", "从大到小",
					"从小到大"
			};
			dlg.setTitle(R.string.import_dlg_sort_file);
			dlg.setSingleChoiceItems(format, fileSortType, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which >= 0 && which < format.length){
						fileSortType = which;
						((TextView)filterLayout.findViewById(R.id.result_sort_type_txt)).setText(format[which]);
					}
					dialog.dismiss();
				}
			});

			dlg.clearBlurBehind();
			dlg.show();
		}

	}

	/**
	 * Recursive depth-first walk that stops on an interrupt or at a hidden directory. It posts the
	 * current path as message 1, adds the files accepted by bookFilter, and then recurses into
	 * each entry of bookFilter.dir.
	 */
	private void scanBooks(File dir) {
		if(Thread.currentThread().isInterrupted() || dir.isHidden())
			return;

		handler.sendMessage(handler.obtainMessage(1, dir.getAbsolutePath()));

		File[] files = dir.listFiles(bookFilter);
		if(files != null) {
			if(files.length > 0) {
				int i;
				for (i = 0; i < files.length; i++) {
					// Appends from the scan thread to the list the UI thread reads during batched
					// refreshes.
					filterResult.files.add(new FileInfo(files[i]));
				}
			}
		}

		// The iterator is taken before bookFilter.init() runs, and the recursion then follows that
		// iterator.
		Iterator<File> iter = bookFilter.dir.iterator();
		bookFilter.init();
		while(iter.hasNext()) {
			scanBooks(iter.next());
		}
	}

	/**
	 * Maps an upper-cased extension to an icon resource; an unknown extension falls back to the
	 * txt icon.
	 */
	private HashMap<String, Integer> formatFilter = OpenFileActivity.getFileFormatFilter(1);
	/**
	 * Rebuilds the whole list model from the results. For example, "novel.txt" shows the name
	 * "novel", looks up the icon for "TXT", and gets the detail "txt  <size>". "readme" has no
	 * dot, so the detail is just the size. A directory gets the folder icon and no detail.
	 */
	private void fillList() {
		try {
			ListDataModel dm = new ListDataModel();
			PathFileInfo r = getCurResult();
			int i, len = r.files.size();
			for (i = 0; i < len; ++i) {
				FileInfo fileInfo = r.files.get(i);
				String name = fileInfo.fileOrDir;
				String ext = null;
				String detailInfo = null;
				Integer icon = null;
				if (fileInfo.isFile) {
					int position = fileInfo.fileOrDir.lastIndexOf('.');
					if (position != -1) {
						name = fileInfo.fileOrDir.substring(0, position);
						ext = fileInfo.fileOrDir.substring(position + 1);
					} else {
						name = fileInfo.fileOrDir;
					}
					if (ext != null) {
						icon = formatFilter.get(ext.toUpperCase());
					}
					if (icon == null)
						icon = R.drawable.format_txt;
					detailInfo = fileInfo.formatFileLength();
				} else {
					icon = R.drawable.format_dir;
				}

				ListItem item = new ListItem(
						getResources().getDrawable(icon),
						name,
						ext == null ? detailInfo : (ext.toLowerCase() + "  " + detailInfo),
						null, fileInfo.isChecked, 0, fileInfo);
				dm.add(item);
			}

			list.initDataModel(dm);
			list.fill(2);
		}
		catch (Exception e){
		}
	}

	private final PathFileInfo getCurResult() {
		return filterResult;
	}

	/**
	 * Dismisses the dialog and interrupts the scan, then posts message 0 so the handler shows
	 * whatever was found before the cancel.
	 */
	@Override public void onCancel(DialogInterface dialogInterface) {
		try {
			if(progressDlg != null) {
				progressDlg.dismiss();
				progressDlg = null;
			}

			if(thread != null)
				thread.interrupt();

			thread = null;
            handler.sendEmptyMessage(0);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		catch(Error e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Prefers the adapter id when it is valid and differs from the position: position 3 with
		// id 2 toggles entry 2.
		if(id!=-1 && id!=position)
			position = (int)id;

		PathFileInfo r = getCurResult();
		if(position >= 0 && position < r.files.size()) {
			FileInfo fileInfo = r.files.get(position);
			fileInfo.isChecked = !fileInfo.isChecked;
			updateLayoutInfo(position);
			updateTitle(true);
		}
	}

	/**
	 * Counts checked entries only when setCheckState is true; otherwise the title shows 0 checked,
	 * as in "Title(0/15)". The back button reads "import" when something is checked and "exit"
	 * otherwise.
	 */
	private void updateTitle(boolean setCheckState) {
		PathFileInfo r = getCurResult();
		int count = 0;
		if(setCheckState) {
			// The lock wrapper covers only calls made through it, not iteration, and the scan
			// thread appends without it. A failed element read therefore ends the count.
			Iterator<FileInfo> iter = Collections.synchronizedList(r.files).iterator();
			while (iter.hasNext()) {
				try {
					if (iter.next().isChecked)
						count++;
				}catch(Exception e){
					e.printStackTrace();
					break;
				}
			}
		}

		setTitle(title + "(" + count + "/" + r.files.size() + ")");

		if (count > 0) {
			setBackTitle(getString(R.string.common_dlg_text_toolbar_import));
		} else {
			setBackTitle(getString(R.string.common_dlg_text_toolbar_exit));
		}
	}

	/**
	 * Copies the entry's checked state into the row's showBm flag and redraws, without rebuilding
	 * the model.
	 */
	private void updateLayoutInfo(int position) {
		ListItem item = list.getListItem(position);
		if (item != null) {
			PathFileInfo r = getCurResult();
			FileInfo  fileInfo = r.files.get(position);
			item.showBm = fileInfo.isChecked;
			list.invalidateDataSet();
		}
	}

	/**
	 * True as soon as one entry is checked; false for an empty list.
	 */
	private boolean canImport() {
		PathFileInfo r = getCurResult();
		Iterator<FileInfo> iter = Collections.synchronizedList(r.files).iterator();
		while(iter.hasNext()){
			if(iter.next().isChecked)
				return true;
		}
		return false;
	}

	/**
	 * Loads the history and cloud data, using the stored NBS user name when there is one, then
	 * adds each checked file to the history. An existing history entry for the same file is
	 * reused, and the entries the add returns are deleted from storage.
	 */
	private void importBookList() {
		new Thread() {
			@Override
			public void run() {
				ApplicationInfo.loadHistory(ImportBook2Activity.this);
				try {
					NBSLoginInfo infoU = null;
					if (StorageService.instance() != null) {
						infoU = StorageService.instance().loadNBSLoginInfo();
					}
					if (null != infoU) {
						ApplicationInfo.loadCloud(ImportBook2Activity.this, infoU.userName);
					} else {
						ApplicationInfo.loadCloud(ImportBook2Activity.this, null);
					}

					ApplicationInfo.loadHistory(ImportBook2Activity.this);
					ReadHistory his = ApplicationInfo.history;
					if (!canImport() || StorageService.instance() == null || his == null)
						return;

					PathFileInfo r = getCurResult();
					// Walks from the end so that removing entry i does not shift the lower indices
					// still to be visited.
					for (int i = r.files.size(); --i >= 0; ) {
						FileInfo info = r.files.get(i);
						if (!info.isChecked)
							continue;

						BookUrl url = new BookUrl(info.file.getAbsolutePath());
						BookUrl newUrl = his.find(url);
						if (newUrl == null)
							newUrl = url;

						List<BookUrl> removeUrls = ApplicationInfo.history.add(newUrl, true);
						StorageService.instance().deleteReadHistory(removeUrls);
						//移除文件信息
						r.files.remove(i);
					}

					if (his.size() > 0)
						his.get(0).id = 0;

					// Makes setResult report RESULT_OK when the activity closes.
					isModified = true;

					StorageService.instance().saveReadHistory(his);
				} catch (Error e) {
				} catch (Exception e) {
				} finally {
					// Posted even after an early return or a caught throwable, so the progress
					// dialog is dismissed in every case.
					handler.sendEmptyMessage(2);
				}
			}
		}.start();

		progressDlg = ProgressDialog.show(this, null, getString(R.string.tips_wait_for_operator));
	}

	/**
	 * Indexes into the dialog option arrays; 0 means no format limit, no size limit and sorting by
	 * name.
	 */
	private int fileSizeFilterType = 0, fileFormatFilterType = 0, fileSortType = 0;
	/**
	 * Number of results at the last batched refresh during a scan.
	 */
	private int searchItemCount = 0;

	/**
	 * Sort commands do nothing on an empty list. Select all and invert update each row, then the
	 * title. Clean filter resets all three choices and their labels and rebuilds the menu. The
	 * method returns true in every case.
	 */
	protected boolean onMenuCmd(int id){
		PathFileInfo r = getCurResult();
		int i, len = r.files.size();
		if(id == R.string.bookshelf_page_order_by_name){
			if(len > 0){
				r.sortByName();
				fillList();
				updateTitle(true);
			}

		}else if (id == R.string.bookshelf_page_order_by_date){
			if(len > 0) {
				r.sortByDate(true);
				fillList();
				updateTitle(true);
			}
		}else if (id == R.string.bookshelf_page_order_by_size){
			if(len > 0) {
				r.sortByLength(true);
				fillList();
				updateTitle(true);
			}
		}else if (id == R.string.bookshelf_page_order_by_size2){
			if(len > 0) {
				r.sortByLength(false);
				fillList();
				updateTitle(true);
			}
		}else if (id == R.string.common_select_all || id == R.string.common_select_invert){
			if(len > 0) {
				for (i = 0; i < len; ++i) {
					FileInfo info = r.files.get(i);
					if (id == R.string.common_select_all)
						info.isChecked = true;
					else
						info.isChecked = !info.isChecked;
					updateLayoutInfo(i);
				}
				updateTitle(true);
			}
		} else if(id == R.string.common_clean_filter){
			resetFilter();
			fileSizeFilterType = fileFormatFilterType = fileSortType = 0;
			((TextView)filterLayout.findViewById(R.id.format_filter_txt)).setText("不限");
			((TextView)filterLayout.findViewById(R.id.file_size_filter_txt)).setText("不限");
			((TextView)filterLayout.findViewById(R.id.result_sort_type_txt)).setText("名称排序");
			intialActionBar();
		}

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

	}

	/**
	 * The single results list, shared by the scan thread, the import thread and the UI thread.
	 */
	private PathFileInfo filterResult = new PathFileInfo(null, null);
	private BookNewFilter bookFilter = new BookNewFilter();
	/**
	 * Message codes: 0 means the search finished or was cancelled, 1 carries the directory being
	 * scanned, 2 means the import finished. The handler is built in a field initializer, so it
	 * runs on the looper of the thread that creates the activity.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what){
				case 0:
				case 2:
					if(progressDlg != null){
						progressDlg.dismiss();
						progressDlg = null;
					}
					thread = null;
					fillList();
					// After an import the checked entries are counted. After a search nothing has
					// been checked yet, so the count stays 0.
					updateTitle(message.what == 2);
					PathFileInfo r = getCurResult();
					int len = r.files.size();
					// An empty result after a search shows a toast and restores the search inputs.
					// Any other case shows the reset and import bar instead.
					if(len <= 0 && message.what == 0){
						ToastHelper.show(ImportBook2Activity.this,
								"没有找到相应的图书");
						resetSearchLayout.setVisibility(View.GONE);
						filterLayout.setVisibility(View.VISIBLE);
						searchBar.setVisibility(View.VISIBLE);
						fastSearchLayout.setVisibility(View.VISIBLE);
					}else{
						resetSearchLayout.setVisibility(View.VISIBLE);
						filterLayout.setVisibility(View.GONE);
					}
					tip.setVisibility(View.GONE);
					intialActionBar();
					break;

				case 1:
					if(tip != null)
						tip.setText((String)message.obj);

					r = getCurResult();
					len = r.files.size();
					// refresh the list only after enough new results have arrived
					if(searchItemCount + MAX_SEARCH_ITEM_COUNT < len){
						searchItemCount = len;
						fillList();
						updateTitle(false);
					}
					break;
			}
		}
	};

	public void onCmd(int cmd){
		switch(cmd){
			case R.drawable.sb_btn_voice:
				break;
		}
	}

}
