/*
 * Runs the bookshelf page's menu commands and dialogs: it opens other activities, browses folders,
 * deletes, clears and renames books, starts cloud sync and paid downloads, and builds cover
 * thumbnails. The host calls setDatas and setRefreshCallBack first, then passes menu resource IDs
 * to onMenuCmd, which acts on the item at curSelItem. Local books are changed through
 * StorageService and cloud books through SyncUtil, and each change ends with refreshShelf on the
 * callback. The isCloud flag is shared state: setDatas sets it, several commands overwrite it from
 * the selected item, and the delete and clear dialogs read it when a button is pressed. A Handler
 * answers messages 0 to 2 by closing the progress dialog and logging in again, and onFocus starts
 * any pending refresh or sync.
 */
package com.torsaza.framework.os.android.ui.uicontrols.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.html.KJHtmlFileEPub;
import com.torsaza.framework.model.file.format.txt.KJTextFileKeb;
import com.torsaza.framework.model.file.format.txt.KJTextFileUmd;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.os.android.channel.ChannelInfo;
import com.torsaza.framework.os.android.listener.ChoiceActionListener;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.net.charge.BatchDownMenuCharge;
import com.torsaza.framework.os.android.net.charge.SubscribeChapterInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.ChapterDownloadUtil;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.activity.AppSettingActivity;
import com.torsaza.framework.os.android.ui.activity.AppSettingLightActivity;
import com.torsaza.framework.os.android.ui.activity.ImportBook2Activity;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.activity.OpenFileActivity;
import com.torsaza.framework.os.android.ui.activity.ResourceManager;
import com.torsaza.framework.os.android.ui.activity.SearchWapActivity;
import com.torsaza.framework.os.android.ui.activity.UIFactory;
import com.torsaza.framework.os.android.ui.activity.WifiActivity;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.IHomeScreenPage;
import com.torsaza.framework.os.android.ui.uicontrols.AlertDialog;
import com.torsaza.framework.os.android.ui.uicontrols.DiskImgSoftRefMap;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.uicontrols.ProgressDialog;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.view.MoreActionDialog;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.SharedPreferenceUtils;
import com.torsaza.framework.os.android.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AllBookShelfOperation implements IHomeScreenPage{

	
	/**
	 * Host callback. refreshShelf runs after every storage change made here; refreshStyle and
	 * hideBack are only passed on from the more-action dialog.
	 */
	public interface RefreshCallBack {
		void refreshStyle(boolean isList);
		void refreshShelf();
		void hideBack(boolean hide);
	}



    /**
     * getFaceBookSize reads the width, height and density of this drawable's bitmap, and every
     * generated cover is scaled to match them.
     */
    public static final int COVER_ID = R.drawable.shelf_cover_defalt;
    private Context mContext;
    /**
     * Progress dialog owned by the handler below: each message case that closes it also sets it to
     * null, so a later message never dismisses it twice.
     */
    private ProgressDialog progressDlg;


    /**
     * Picks the cloud or the local path when deleting or clearing. Commands overwrite it from the
     * selected ListItem, so the dialogs use whatever value it holds when OK is pressed, not the
     * value at the time setDatas was called.
     */
    private boolean isCloud;//云书架
    private MoreActionDialog moreActionDialog;

    private RefreshCallBack refreshCallBack;
    private ListDataModel dataModel;

    /**
     * Record list that the clear-all, recent-folder and file-browser commands read. Clear-all
     * copies its records before anything is deleted.
     */
    private ReadHistory history;
    /**
     * Index into dataModel of the item the command acts on, with -1 meaning no selection.
     * onMenuCmd resets it to -1 on most paths.
     */
    private int curSelItem = -1;

	public AllBookShelfOperation(Context c) {
		mContext = c;
	}

    /**
     * Keeps the given references, not copies. It must be called before onMenuCmd for any command
     * that reads the history, the list model or the selection.
     */
    public void setDatas(ReadHistory history,ListDataModel dataModel,int curSelItem,boolean isCloud){
        this.history = history;
        this.dataModel = dataModel;
        this.curSelItem =curSelItem;
        this.isCloud = isCloud;
    }

    public void setRefreshCallBack(RefreshCallBack refreshCallBack){
        this.refreshCallBack = refreshCallBack;
    }

    /**
     * Dispatches on a string resource ID. An ID with no branch does nothing except clear the
     * selection. mContext is cast to Activity, so the page must be built with an Activity context.
     */
    public void onMenuCmd(int cmdId) {
    	final Activity act = ((Activity) mContext);
        if (cmdId == R.string.TBI_OpenWifi) {
        	Intent wifi = new Intent(mContext,WifiActivity.class);
        	((Activity)mContext).startActivityForResult(wifi, R.string.TBI_OpenWifi);
        
        } else if (cmdId == R.string.book_local_import || cmdId == R.string.recent_page) {
            launchLastFilePath();
        } else if (cmdId == R.string.recent_page_delete) {
        	// The delete path needs both a model and a selection. It also copies the item's cloud
        	// flag into isCloud, which the delete dialog later reads.
        	if (dataModel != null && curSelItem >= 0) {
        		ListItem item = dataModel.get(curSelItem);
        		isCloud =  item.isCloud; 
        		// Every ListItem tag is cast to BookUrl, here and in each branch below that reads
        		// the selection.
        		BookUrl rec = (BookUrl) ((ListItem) dataModel.get(curSelItem)).tag;
        		// A book still downloading is not deleted, so the downloader never writes into
        		// removed files. A null rec skips both branches.
        		if(rec != null && ChapterDownloadUtil.bookIsDownloading(Long.toString(rec.netBookId))){
        			Toast.makeText(mContext, R.string.book_in_download, Toast.LENGTH_SHORT).show();
        		} else if (rec != null && StorageService.instance() != null) {
					// If the URL fails to parse, whether with an Exception or an Error, the
					// failure is swallowed and no dialog is shown.
					try {
						KJFileUrl url = KJFileUrl.parse(rec.url);
						showDelDlg(rec, url, item.title);
					} catch (Exception e) {
					} catch (Error e) {
					}
				}
			}
        } else if (cmdId == R.string.meun_bookshelf_clear_all) {
            // The clear dialog is only shown when there is at least one history record, so
            // showClearDlg can iterate history.records without a null check.
            if (history != null && dataModel!= null && history.size() > 0) {
            	showClearDlg();
            }
        } else if (cmdId == R.string.TBI_PinToStart) {
            if (curSelItem >= 0) {
                BookUrl rec = (BookUrl) ((ListItem) dataModel.get(curSelItem)).tag;
                // A record with an empty URL gets no home-screen pin.
                if (!StringUtil.isEmpty(rec.url)) {
                    AndroidUtil.pinToStart(mContext, rec.url);
                }
            }
        } else if (cmdId == R.string.recent_page_delete_all) {
        	// After confirmation the whole application database is cleared and the shelf redrawn.
        	// Any exception is shown as a toast with its message.
        	UIFactory.showConfirmDlg(act, R.string.recent_page_delete_all, R.string.conform_dlg_msg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        if (StorageService.instance() != null) {
                            ApplicationInfo.clearDB();
                            refreshCallBack.refreshShelf();
                        }
                    } catch (Exception ex) {
                        ToastHelper.show(act, ex.getMessage());
                    }
                }
            }, null);
        } else if (cmdId == R.string.delete_local_book) {

        	UIFactory.showConfirmDlg(act, R.string.delete_local_book, R.string.conform_dlg_msg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        if (StorageService.instance() != null) {
                        	StorageService.instance().clearLocalBookShelf();
                            // The history is reloaded after the local shelf is cleared, so the
                            // in-memory ApplicationInfo.history matches storage before the redraw.
                            ApplicationInfo.history = StorageService.instance().loadReadHistory();
                            refreshCallBack.refreshShelf();
                        }
                    } catch (Exception ex) {
                        ToastHelper.show(act, ex.getMessage());
                    }
                }
            }, null);
        } else if (cmdId == R.string.recent_page_open_bookshelf) {
            String dir = StorageService.getBookShelfDir();
            launchOpenFileDlg(dir);
        } else if (cmdId == R.string.recent_page_ireader_bookshelf) {
            // This branch and the ones below open the file browser on a fixed folder under the SD
            // card. When getSDCardDir returns null, nothing is opened.
            String dir = StorageService.getSDCardDir("/iReader/books");
            if (dir != null) {
                launchOpenFileDlg(dir);
            }
        } else if (cmdId == R.string.recent_page_panda_bookshelf) {
            String dir = StorageService.getSDCardDir("/91PandaReader");
            if (dir != null) {
                launchOpenFileDlg(dir);
            }
        } else if (cmdId == R.string.recent_page_qq_bookshelf) {
            String dir = StorageService.getSDCardDir("/QQReader/Download/Books");
            if (dir != null) {
                launchOpenFileDlg(dir);
            }
        } else if (cmdId == R.string.recent_page_mx_bookshelf) {
            // 墨香搜书的书架
            String dir = StorageService.getSDCardDir("/墨香搜书/Books");
            if (dir != null) {
                launchOpenFileDlg(dir);
            }
        } else if (cmdId == R.string.recent_page_anyview_bookshelf) {
            String dir = StorageService.getSDCardDir("/Anyview/Books");
            if (dir != null) {
                launchOpenFileDlg(dir);
            }
        } else if (cmdId == R.string.TBI_Import) {
        	// Request codes 132 (import), 107 (settings) and 109 (file browser) are used in this
        	// class. The host's onActivityResult tells the results apart by these codes.
        	Intent intent = new Intent(mContext,ImportBook2Activity.class);
            if (intent != null) {
                ((Activity) mContext).startActivityForResult(intent, 132);
            }
        } else if (cmdId == R.string.recent_page_open_sdcard) {
            // An empty initial path is passed here, while the folder branches above always pass a
            // directory.
            launchOpenFileDlg("");
        } else if (cmdId == R.string.TBI_Menu) {
        	Intent intent;
        	// One named distribution channel gets the light settings activity; every other channel
        	// gets the standard one.
        	if (ChannelInfo.isSameChannel(act, "Meizu")) {
				intent = new Intent(act, AppSettingLightActivity.class);
			} else {
				intent = new Intent(act, AppSettingActivity.class);
			}
            
            act.startActivityForResult(intent, 107);
        } else if (cmdId == R.string.TBI_HelpUs) {
            try {
                // Opens the store listing for this app's package through a market URI. If no
                // activity can handle it, the exception is swallowed and nothing happens.
                Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                act.startActivity(intent);
            } catch (Exception ex) {

            } catch (Error ex) {

            }
        } else if (cmdId == R.string.open_file_dlg_menu_item_rename_file) {
            if (curSelItem >= 0) {
                BookUrl rec = (BookUrl) ((ListItem) dataModel.get(curSelItem)).tag;
                KJFileUrl url = KJFileUrl.parse(rec.url);
                if (url != null) {
                    File file = new File(url.filePath);
                    String extName = FileInfo.getFileExeName(url.filePath);
                    // Rename is allowed when the extension is EPUB2, which skips the existence
                    // check, or when the path is an existing regular file. The return on failure
                    // also skips the selection reset at the end of this method.
                    if ((extName != null && extName.equalsIgnoreCase("EPUB2")) || (file.exists() && file.isFile())) {
                        showFileRenameDlg(url, curSelItem);
                    }else{                    	
                    	ToastHelper.show((Activity)mContext,R.string.operation_fail);
                    	return;
                    }
                }
            }
        } else if (cmdId == R.string.menu_cloud_bookshelf_refresh) {
            // This branch and the later network ones share one gate: with no network the user is
            // asked to turn it on, and a false logined result stops the command silently.
            if(!AndroidHardware.networkIsAvailable(mContext)){				
				ApplicationInfo.youNeedToOpenNet(mContext);
			}else if(ApplicationInfo.logined(mContext)){
				final String userId = ApplicationInfo.nbsApi.getUserName();
				SyncUtil.getInstance().sync(mContext, userId, true,true);
			}
        	
        } else if (cmdId == R.string.menu_discount_center) {
			if(!AndroidHardware.networkIsAvailable(mContext)){				
				ApplicationInfo.youNeedToOpenNet(mContext);
			}else if(ApplicationInfo.logined(mContext)){
				String urlString = ApplicationInfo.nbsApi.getActivityUrl(mContext,"User/Signin");
				OnlineBookStoreActivity.open((Activity) mContext, urlString, null, null,R.string.recent_page_book_store);
			}
        	
        } else if (cmdId == R.string.menu_fast_recharge) {
        	if(!AndroidHardware.networkIsAvailable(mContext)){				
				ApplicationInfo.youNeedToOpenNet(mContext);
			}else if(ApplicationInfo.logined(mContext)){	
				ChargeCenter.recharge(mContext);
			}
            
        } else if (cmdId == R.string.menu_book_detail) {
        	if (curSelItem >= 0) {
        		ListItem item = dataModel.get(curSelItem);
        		toBookDetail(item);
        	
        	}
        } else if (cmdId == R.string.menu_book_comment) {
        	if (curSelItem >= 0) {	
        		ListItem item = dataModel.get(curSelItem);
        		toBookCommend(item);
        	}
        	
        } else if (cmdId == R.string.menu_book_download) {
			// Download needs network, a selection and a login. If this book is already
			// downloading, a toast is shown and the method returns early, which keeps curSelItem.
			if (!AndroidHardware.networkIsAvailable(mContext)) {
				ApplicationInfo.youNeedToOpenNet(mContext);
			} else if (curSelItem >= 0) {
				if(ApplicationInfo.logined(mContext)){
					BookUrl recs = (BookUrl) ((ListItem) dataModel.get(curSelItem)).tag;
					if(ChapterDownloadUtil.bookIsDownloading(String.valueOf(recs.netBookId))){
	        			Toast.makeText(mContext, R.string.book_in_download, Toast.LENGTH_LONG).show();
	        			return;
	        		}
					final String userId = ApplicationInfo.nbsApi.getUserName();
					// The net mark is looked up by the current user name and netBookId. With no
					// mark the command does nothing.
					BookNetMark mark = StorageService.instance().getBookNetMark(userId,recs.netBookId);
					if(mark != null){
						NBSBookInfo book = mark.creatNBSBookInfo();
						
						Intent intent = new Intent(mContext,SearchWapActivity.class);
						
						// Example: a book named X with id 42 gives a search URL ending in
						// word=X&bid=42.
						String mSelectUrl ="http://m.baidu.com/s?word="+  book.name;
						
						mSelectUrl = mSelectUrl +"&bid=" + book.id;
						
						intent.putExtra("IP_WAP_URL", mSelectUrl);
						// mark.vct must be a decimal integer string, or parseInt throws before the
						// activity starts.
						book.volumeCount = Integer.parseInt(mark.vct);
						// The book info is handed over statically before startActivity so that the
						// search activity can read it.
						SearchWapActivity.setBookInfo(book);
						mContext.startActivity(intent);
					}			
				}			
			}
			
		
        } else if (cmdId == R.string.menu_book_face_image) {
        	if (!AndroidHardware.networkIsAvailable(mContext)) {
				ApplicationInfo.youNeedToOpenNet(mContext);
			} else if (curSelItem >= 0) {
				if(ApplicationInfo.logined(mContext)){
					BookUrl rec = (BookUrl) ((ListItem) dataModel.get(curSelItem)).tag;
					final String userId = ApplicationInfo.nbsApi.getUserName();
					
					BookNetMark mark = StorageService.instance().getBookNetMark(userId,rec.netBookId);
					// The cover is only downloaded when the mark has a non-empty front image URL.
					if(mark != null && !StringUtil.isEmpty(mark.front_image_url)){
						ApplicationInfo.nbsApi.downloadBookImage(mContext, mark.front_image_url,mark.book_name);
					}
				}			
			}
			
		}else if(cmdId == R.string.menu_load_other_cloud_books){
			loadOtherUserBooks();
        } else if (cmdId == R.string.common_web_tel) {
			Dialog dlg = UIFactory.createCustomServiceDlg(mContext);
			if (dlg != null) {
				dlg.show();
			}
        }else if(cmdId == R.string.menu_book_cloud_repair){
        	// Repair returns without a network and keeps the selection. Otherwise it deletes the
        	// book's file and, for cloud items, the .koc file next to it, then redraws. All of
        	// this runs on the calling thread.
        	if(!AndroidHardware.networkIsAvailable(mContext)){
				ApplicationInfo.youNeedToOpenNet(mContext);
				return;
			}
        	if(dataModel != null && curSelItem >= 0){
        		BookUrl rec = (BookUrl) ((ListItem) dataModel.get(curSelItem)).tag;
        		KJFileUrl url = KJFileUrl.parse(rec.url);
        		FileSystem.deleteFile(url.filePath);    	        	
                isCloud = ((ListItem) dataModel.get(curSelItem)).isCloud;   
                if(isCloud){
                	// String.replace changes every ".kot" in the path, e.g. /b/x.kot becomes
                	// /b/x.koc.
                	FileSystem.deleteFile(url.filePath.replace(".kot", ".koc"));		                		
                }
                refreshCallBack.refreshShelf();
				ToastHelper.show(mContext, R.string.menu_book_cloud_repair_suc);
        	}
        }else if(cmdId == R.string.chapter_shelf_batch_down){
        	if(dataModel != null && curSelItem >= 0){
        		BookUrl rec = (BookUrl) ((ListItem) dataModel.get(curSelItem)).tag;
        		bacthDownload(rec);
        	}
        }else if(cmdId == R.string.menu_classic_books){
        	if(!AndroidHardware.networkIsAvailable(mContext)){
				ApplicationInfo.youNeedToOpenNet(mContext);
			}else if(ApplicationInfo.logined(mContext)){
				// The classify URL always gets hidetop=1 appended as an extra query parameter.
				String urlString = ApplicationInfo.nbsApi.getClassifyUrl(mContext) + "&hidetop=1";
				OnlineBookStoreActivity.open((Activity) mContext, urlString, null, null,R.string.recent_page_book_store);
			}
		}else if(cmdId == R.string.menu_days_free_books){
        	if(!AndroidHardware.networkIsAvailable(mContext)){
				ApplicationInfo.youNeedToOpenNet(mContext);
			}else if(ApplicationInfo.logined(mContext)){				
				final String url  = ApplicationInfo.nbsApi.getFreeBookUrl(mContext);			
				OnlineBookStoreActivity.open((Activity) mContext, url, null, null,R.string.recent_page_book_store);
			}	        	
        }
        // Only the book-detail command keeps curSelItem; every other branch that reaches this line
        // clears it.
        if(R.string.menu_book_detail != cmdId)
        	curSelItem = -1;
    }

    /**
     * Overwrites isCloud from the item. A local book shows a dialog with its name and path. A
     * cloud book needs network and login, then opens the online detail page for its netBookId with
     * the cb_detail tag. A null item does nothing.
     */
    public void toBookDetail(ListItem item){
    	if(item != null){
			BookUrl rec = null;
    		isCloud = item.isCloud;
			if (!isCloud) {
				/***
				 * 
				 *  本地书籍：书名，路径			
				 *
				 * 
				 */
				showBookDetailDlg(item);
			} else {
				/***
				 * 
				 * 云书籍：打开在线详情页
				 *   
				 */
				if(!AndroidHardware.networkIsAvailable(mContext)){				
					ApplicationInfo.youNeedToOpenNet(mContext);
					return;
				}
				if(ApplicationInfo.logined(mContext)){
					rec = (BookUrl) item.tag;	
					OnlineBookStoreActivity.open((Activity) mContext, ApplicationInfo.nbsApi.getBookDetailUrl(mContext,Long.toString(rec.netBookId),"cb_detail"), null, null,R.string.recent_page_book_store);
				}					
			}   		
    	}
    }
    
    /**
     * Builds the comment page from the item's netBookId without checking whether the book is a
     * cloud book. The item must not be null once the network and login gates pass.
     */
    public void toBookCommend(ListItem item){
    	if(!AndroidHardware.networkIsAvailable(mContext)){				
			ApplicationInfo.youNeedToOpenNet(mContext);
			return;
		}
		if(ApplicationInfo.logined(mContext)){
			BookUrl rec = (BookUrl) item.tag;
			String urlString = ApplicationInfo.nbsApi.getBookComment(mContext,Long.toString(rec.netBookId));
			OnlineBookStoreActivity.open((Activity) mContext,urlString , null, null,R.string.recent_page_book_store);
    	}
    }
    
    protected void showDialog(boolean isList, ImageButton btn) {
		// One MoreActionDialog is created lazily and reused. The listener is set again on each
		// call, and style and back-button changes reach the host only when a callback is set.
		if (moreActionDialog == null) {
			moreActionDialog = new MoreActionDialog(mContext);
		}
		moreActionDialog.setChoiceAction(new ChoiceActionListener() {
			
			@Override
			public void importBooks() {
				onBatchImportBooks();			
			}
			
			@Override
			public void setShelfStyle(boolean isList) {
				if(refreshCallBack != null){
					refreshCallBack.refreshStyle(isList);
				}			
			}
			
			@Override
			public void hideBack(boolean hide) {
				if(refreshCallBack != null){
					refreshCallBack.hideBack(hide);
				}			
			}

			@Override
			public void gotoUserCenter() {
			}
		});
		moreActionDialog.show(isList, btn);
	}
    
    /**
     * Single-choice dialog: option 0 starts the import activity with request code 132 and option 1
     * starts the Wi-Fi transfer activity. The dialog is dismissed before either one starts.
     */
    protected void onBatchImportBooks(){
    	AlertDialog dlg = new AlertDialog(mContext);
    	dlg.setSingleChoiceItems(R.array.dlg_import_batch_books, -1,    	    	
    	    	new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					switch (which) {
					case 0:
						Intent intent = new Intent(mContext,ImportBook2Activity.class);
						((Activity) mContext).startActivityForResult(intent, 132);
						break;
					
					case 1:
						Intent wifi = new Intent(mContext,WifiActivity.class);
			        	((Activity)mContext).startActivityForResult(wifi, R.string.TBI_OpenWifi);
					default:
						break;
					}	
				}
			});
    	dlg.setTitle("选择导入图书方式");
    	dlg.show();
    }
    
    /**
     * Needs network, a login and a net mark. The read position and chapter count are parsed from
     * the mark and must be integer strings. The batch-download charge menu opens with a
     * subscription that starts at that position and is capped at the chapter count.
     */
    private void bacthDownload(BookUrl rec){
    	if(!AndroidHardware.networkIsAvailable(mContext)){				
			ApplicationInfo.youNeedToOpenNet(mContext);
			return;
		}
		if(ApplicationInfo.logined(mContext)){
			final String userId = ApplicationInfo.nbsApi.getUserName();
			BookNetMark mark = StorageService.instance().getBookNetMark(userId,rec.netBookId);
			if(mark != null){
				int oid =Integer.parseInt(mark.oid);
				int vct = Integer.parseInt(mark.vct);
				// Example: with vct 20, oid 19 shows the end-of-chapters toast, while oid 18 goes
				// on to the batch download.
				if(oid >= vct -1){
					ToastHelper.show(mContext,R.string.tips_end_of_chapter,3000);
					return ;
				}
				String bid = Long.toString(rec.netBookId);
				String bn = mark.book_name;
				String svid = mark.vid;
				String svn = mark.vn;
				int count = vct;
				SubscribeChapterInfo info = new SubscribeChapterInfo(oid,bid,bn,svid,svn);
				info.setMaxCount(count);
				BatchDownMenuCharge charge =  new BatchDownMenuCharge(mContext);
				charge.setSubscribeInfo(info);
				charge.onClickBatchDownMenu(null);			
			}	
		}
    }

    /**
     * Asks for confirmation before clearing the whole shelf. The delete-files checkbox is hidden
     * in cloud mode, because clearFile deletes cloud files whether or not it is checked.
     */
    private void showClearDlg() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dlg_quit_confirm, null);

        TextView text = (TextView) layout.findViewById(R.id.content);
        text.setText(R.string.is_clear_book);

        final CheckBox btn = (CheckBox) layout.findViewById(R.id.btn_visible);
        btn.setText(R.string.delete_info);
        btn.setChecked(false);
        
        if(isCloud){
        	btn.setVisibility(View.GONE);
        }

        AlertDialog dlg = new AlertDialog(mContext);
        dlg.setView(layout);
        dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	
            	// Without a network only cloud clearing is refused. A cloud clear also returns
            	// quietly when the login check fails.
            	boolean net = AndroidHardware.networkIsAvailable(mContext);
				if(!net && isCloud ){
					ApplicationInfo.youNeedToOpenNet(mContext);
				}else{
					if(isCloud){
						boolean logined = ApplicationInfo.logined(mContext);
						if(!logined){
							return;
						}
					}
					
					// The records are copied into a new list before storage is cleared, so that
					// clearFile's background thread works on a list of its own.
					List<BookUrl> list = new ArrayList<BookUrl>(); 
					
					for(BookUrl item: history.records){
						list.add(item);	
					}
					// Entries are removed from storage first; the file deletions then start on a
					// separate thread.
					clearAllItem(list);					
					clearFile(list,btn.isChecked());						
				}	
            }
        });

        dlg.setNegativeButton(R.string.seekbar_bar_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dlg.clearBlurBehind();
        dlg.show();
    }
    
    /**
     * Confirms deletion of one book. The checkbox decides whether a local book's file is deleted
     * too; a cloud book's files are always deleted.
     */
    private void showDelDlg(final BookUrl rec,final KJFileUrl url, final String bookName){
    	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dlg_quit_confirm, null);

        TextView text = (TextView) layout.findViewById(R.id.content);
        text.setText(R.string.is_delete_book);
        
        final CheckBox btn = (CheckBox) layout.findViewById(R.id.btn_visible);
        btn.setVisibility(View.VISIBLE);
        btn.setText(R.string.delete_info);
        btn.setChecked(false);
        
        final AlertDialog dlg = new AlertDialog(mContext);
        dlg.setView(layout);
        dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Removes this book's id from the stored recommended-book list.
            	String preloadIds = SharedPreferenceUtils.getSP(mContext, "recommendBook", "bookIds", "");
            	String thisBoodId  = ""+rec.netBookId;
            	if(preloadIds.contains(thisBoodId)){
            		// The pattern ".?" plus the id also removes one character before it, e.g.
            		// 11,42,7 with id 42 becomes 11,7.
            		preloadIds = preloadIds.replaceAll(".?"+thisBoodId, "");
            		SharedPreferenceUtils.inputSP(mContext, "recommendBook", "bookIds", preloadIds);
            	}
            	SharedPreferenceUtils.getSP(mContext, "recommendBook", "bookIds", "");
            	// Cloud deletion needs network and a login, the same as the clear dialog. Local
            	// deletion needs neither.
            	boolean net = AndroidHardware.networkIsAvailable(mContext);
            	if(!net && isCloud){
            		ApplicationInfo.youNeedToOpenNet(mContext);
            	}else{
            		if(isCloud){
            			boolean logined = ApplicationInfo.logined(mContext);
        				if(!logined){
        					return;
        				}
            		}
            		// The shelf entry is removed right away on the UI thread. File cleanup runs
            		// afterwards on a new thread and only when the book is cloud or the checkbox
            		// is ticked.
            		deletOneItem(rec, mContext);
            		if(isCloud || btn.isChecked()){
            			Thread th = new Thread(new Runnable() {				
							@Override
							public void run() {
								// The thread reads isCloud when it runs, not when it was created.
								FileSystem.deleteFile(url.filePath);								
								if (isCloud) {
									String kocfile = url.filePath.replace(".kot", ".koc");
									FileSystem.deleteFile(kocfile);
									// For cloud books, the per-user chapter directory keyed by
									// user name and book name is deleted as well.
									String userName = ApplicationInfo.nbsApi.getUserName();
				        			String kocDir = StorageService.getSingleChapterKocDirectory(userName,bookName);
				        			FileSystem.deleteDir(kocDir);
								} else {								
									// For local books, the home-screen shortcut named after the
									// book file is removed if it exists.
									String name = FileSystem.getBooknameFromPath(url.filePath);
					                if (AndroidUtil.isShortCutExist(mContext, name)) {
					                    AndroidUtil.deleteShortCut(mContext, rec.url, name);
					                }								
								}
							}
            			});
            			th.start();
            		}       			
            		
            	}	
            }
        });

        dlg.setNegativeButton(R.string.seekbar_bar_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dlg.clearBlurBehind();
        dlg.show();
    }
    
    /**
     * Cloud mode sends the whole list to SyncUtil for deletion; local mode clears every stored
     * book. Both then redraw.
     */
    private void clearAllItem(List<BookUrl> urls){
    	if (isCloud) {
			SyncUtil.getInstance().deleteCloudBook(urls, mContext);
		} else {
			StorageService.instance().clearAllBook();			
		}
    	refreshCallBack.refreshShelf();         	
    }
    
    /**
     * Books with cprs 3 are also removed from the DeleteWoShelf store under the current user.
     * Local deletion redraws at once, and both paths post another redraw after 1000 ms.
     */
    private void deletOneItem(BookUrl rec,Context ctx){
    	if (isCloud) {
    		/*
        	 * WO商店判断UserId
        	 * 
        	 * */
    		if(rec.cprs == 3 ){    			
    			String userId = ApplicationInfo.nbsApi.getUserName();
    			StorageService.instance().DeleteWoShelf(userId, rec.netBookId+"");
    		}
			SyncUtil.getInstance().deletOneCloudBook(rec, ctx);
		} else {
			StorageService.instance().deleteBookById(rec.bookId);
			if(rec.cprs == 3 ){    			
    			String userId = ApplicationInfo.nbsApi.getUserName();
    			StorageService.instance().DeleteWoShelf(userId, rec.netBookId+"");
    		}
			refreshCallBack.refreshShelf();
		}
    	// new Handler() binds to the calling thread's Looper, so this method must run on a thread
    	// that has one, such as the dialog's UI thread.
    	Handler handler = new Handler();
		handler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				refreshCallBack.refreshShelf();
			}
		}, 1000);
    }
    
    /**
     * Does nothing for a null or empty list. Otherwise one thread works through every record: for
     * cloud books it deletes both the .kot and .koc files, and for local books it deletes the file
     * only when isChecked is true.
     */
    private void clearFile(final List<BookUrl> list,final boolean isChecked){
    	if (list == null || list.size() == 0) {
			return;
		}
		Thread thread = new Thread() {
			public void run() {
				for (BookUrl rec : list) {
					// KJFileUrl.parse is called for each record, and its filePath is used without
					// a null check.
					KJFileUrl url = KJFileUrl.parse(rec.url);
					if (isCloud) {//云书籍，需要删除koc文件
						FileSystem.deleteFile(url.filePath);
						String kocfile = url.filePath.replace(".kot", ".koc");
						FileSystem.deleteFile(kocfile);
                    } else {//本地书籍，直接删除文件，需要判定是否删除	
                    	if(isChecked)
                    		FileSystem.deleteFile(url.filePath);
					} 					
				}
			}
		};
		thread.start();
    }

    /**
     * Starts the file browser with format filter 1 and request code 109. A null bundle leaves the
     * intent without extras.
     */
    private void launchOpenFileDlg(String initPath) {
        Bundle bundle = OpenFileActivity.createInputParam(initPath, OpenFileActivity.getFileFormatFilter(1));
        Intent intent = new Intent(mContext, OpenFileActivity.class);
        if (intent != null) {
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            ((Activity) mContext).startActivityForResult(intent, 109);
        }
    }

    /**
     * 启动上次打开的目录
     */
    private void launchLastFilePath() {
        // The browser opens in the folder of the most recently read book. If that file no longer
        // exists, the path is passed as it is. With no history, a fixed SD-card folder is used
        // instead, which may be null.
        String initPath = "";
        BookUrl rec = null;
        if (history != null && history.size() > 0) {
            rec = history.getRecent();
            KJFileUrl url = KJFileUrl.parse(rec.url);
            if (url != null) {
                initPath = url.getRealFilePath2();
                // getFilePath turns an existing file path into its directory, so the browser opens
                // on the folder and not on the file.
                if (FileSystem.fileIsExist(initPath)) {
                    initPath = FileInfo.getFilePath(initPath);
                }
            }
        } else {
            initPath = StorageService.getSDCardDir("/91PandaReader");
        }
        launchOpenFileDlg(initPath);
    }

    /**
     * Only works in cloud mode. After the network and login gates, it lists every stored account
     * except the current one, compared ignoring case, in a sync dialog.
     */
    private void loadOtherUserBooks() {
        if (isCloud) {
        	if(!AndroidHardware.networkIsAvailable(mContext)){				
    			ApplicationInfo.youNeedToOpenNet(mContext);
    			return;
    		}
    		if(ApplicationInfo.logined(mContext)){
    			String[] names = StorageService.instance().loadUserNames();
    			String my = ApplicationInfo.nbsApi.getUserName();
    			// Returns early when the only stored account is the current user. The other
    			// accounts are collected into a list, so any number of matches is handled.
    			if(names == null || (names.length == 1 && names[0].equalsIgnoreCase(my))){
    				ToastHelper.show(mContext, "没有其他用户账号");
    				return;
    			}
    			List<CharSequence> otherList = new ArrayList<CharSequence>();
    			for(int i = 0; i < names.length; i++){
    				if(names[i].equalsIgnoreCase(my)){
    					continue;
    				}else{
    					otherList.add(names[i]);
    				}
    			}
    			CharSequence[] other = otherList.toArray(new CharSequence[otherList.size()]);
    			UIFactory.showSyncOtherUserListDlg(mContext,other);
    		}
        }
    }

    /**
     * Fills the entry field with the file name without its extension. On OK it renames the file,
     * keeping the folder and extension, then updates the shortcut, the history and storage. An
     * empty or blank name only closes the dialog.
     */
    private void showFileRenameDlg(KJFileUrl url,int index) {
        if (url != null) {
            final String curFile = url.filePath;
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dlg_text_entry, null);

            final EditText textEntryView = (EditText) view.findViewById(R.id.text_entry);
            String fileName = FileInfo.getFileName(curFile);
            // Only the last dot counts: a.b.txt is shown as a.b, and a name without a dot is shown
            // whole.
            int pos = fileName.lastIndexOf('.');
            if (pos != -1) {
                fileName = fileName.substring(0, pos);
            }
            textEntryView.setText(fileName);

            AlertDialog dlg = new AlertDialog(mContext);
            dlg.setView(view);

            dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Editable newName = textEntryView.getText();
                    String newFileName = newName.toString();
                    newFileName = newFileName.trim();
                    if (newFileName.length() > 0) {
                        // Example: /b/story.txt renamed to tale becomes the folder path joined
                        // with tale, plus . and the old extension txt.
                        newFileName = FileInfo.convertPath(FileInfo.getFilePath(curFile), newFileName) + "." + FileInfo.getFileExeName(curFile);

                        String fileName = FileInfo.getFileName(curFile);
                        int pos = fileName.lastIndexOf('.');
                        if (pos != -1) {
                            fileName = fileName.substring(0, pos);
                        }
                        // Nothing after this runs unless the rename on disk succeeds, so storage
                        // never points at a name that does not exist.
                        if (FileSystem.renameFile(curFile, newFileName)) {
                            if (AndroidUtil.isShortCutExist(mContext, fileName)) {
                                AndroidUtil.deleteShortCut(mContext, url.filePath, fileName);
                            }
                            // The current history is saved before renameBook and then reloaded, so
                            // the in-memory history holds the new path after the rename.
                            StorageService.instance().saveReadHistory(ApplicationInfo.history);
                            StorageService.instance().renameBook(curFile, newFileName);
                            ApplicationInfo.history = StorageService.instance().loadReadHistory();
                            refreshCallBack.refreshShelf();
                        }
                    }

                    dialog.dismiss();
                }
            });

            dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            dlg.clearBlurBehind();
            dlg.show();
        }
    }

    /**
     * Shows the book URL's file name without its extension as the title and the raw URL as the
     * path. The close button dismisses the dialog.
     */
    private void showBookDetailDlg(ListItem item) {
    	final AlertDialog dlg = new AlertDialog(mContext);
    	BookUrl rec = (BookUrl) (item.tag);     
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlg_book_detail, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.title);
        TextView tvPath = (TextView) view.findViewById(R.id.path);
        Button button  = (Button) view.findViewById(R.id.btn_close);
        button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(dlg != null){
					dlg.dismiss();
				}
			}
		});
        String fileName = FileInfo.getFileName(rec.url);
        int pos = fileName.lastIndexOf('.');
        if (pos != -1) {
            fileName = fileName.substring(0, pos);
        }       
        tvTitle.setText(fileName);
        tvPath.setText(rec.url);
        
        
        dlg.setView(view);
        dlg.show();
    }

    /**
     * Returns null for a negative position or a missing model. Other positions go straight to
     * dataModel.get.
     */
    public ListItem getListItem(int pos) {
        return (pos >= 0 && dataModel != null) ? dataModel.get(pos) : null;
    }

    /**
     * Builds the cover for the most recent cloud book if the cloud history has any records, and
     * otherwise for the most recent local book. When both are empty nothing happens.
     */
    public  void refreshFaceBook() {
        if (ApplicationInfo.cloudHistory != null && ApplicationInfo.cloudHistory.size() > 0) {
            updateFaceBook(ApplicationInfo.cloudHistory.getRecent());
            refreshCallBack.refreshShelf();
        } else if (ApplicationInfo.history != null && ApplicationInfo.history.size() > 0) {
            updateFaceBook(ApplicationInfo.history.getRecent());
            refreshCallBack.refreshShelf();
        }
    }

    /**
     * Works out a type for the book: DIR for a folder, with imgPath pointing at the inner file,
     * otherwise the file extension. If no cover is stored yet, it looks for an image next to the
     * book, then for a cover embedded in the file. Any Error or Exception is printed and
     * swallowed.
     */
    private void updateFaceBook(BookUrl rec) {
        try {
            KJFileUrl url = KJFileUrl.parse(rec.url);
            if (url != null) {
                String extName = null;
                String imgPath = null;
                if (url.filePath != null) {
                    // Example: a root folder gives /cover.jpg and /sd/book gives
                    // /sd/book/cover.jpg, so no double slash appears for /.
                    if (FileSystem.dirIsExist(url.filePath)) {
                        extName = "DIR";
                        if (url.filePath.equalsIgnoreCase("/")) {
                            imgPath = url.filePath + url.innerFilePath;
                        } else {
                            imgPath = url.filePath + "/" + url.innerFilePath;
                        }
                    } else {
                        extName = FileInfo.getFileExeName(url.filePath);
                    }
                }

                if (extName != null) {
                    // The stored-cover check applies only to the image file and embedded-cover
                    // steps. A DIR book skips both and reaches the folder-image step below even
                    // when a cover already exists.
                    boolean hasFaceBook = StorageService.instance().hasFaceBook(rec.bookId);
                    if (!hasFaceBook) {
                        if (!"DIR".equalsIgnoreCase(extName)) {

                        	String path = FileInfo.getFilePath(url.filePath);
                        	String name = FileInfo.getFileName(url.filePath);
                        	// A matching image found by name wins over any embedded cover.
                        	String picFile = getCover(path, name, extName);
                        	if (picFile != null) {
                                Bitmap bmp = DiskImgSoftRefMap.getInstance().get(picFile);
                                if (bmp != null) {
                                    saveFaceBook(rec, bmp);
                                }
                                // Once an image file is found, the method returns even if the
                                // cache gives no bitmap, so the embedded cover is never tried.
                                return;
                            }
                        }

                        byte[] face = null;
                        boolean isEpub2 = false;
                        // Embedded covers are read from UMD, KEB and EPUB files.
                        if ("UMD".equalsIgnoreCase(extName)) {
                            face = KJTextFileUmd.getFaceBook(url.filePath);
                        } else if ("KEB".equalsIgnoreCase(extName)) {
                            face = KJTextFileKeb.getFaceBook(url.filePath);
                        } else if ("EPUB".equalsIgnoreCase(extName)) {
                            face = KJHtmlFileEPub.getFaceBook(url.filePath);
                        } else {
                            isEpub2 = "EPUB2".equalsIgnoreCase(extName);
                            if (isEpub2) {
                                // EPUB2 paths drop their last character to reach the EPUB file,
                                // e.g. a.epub2 becomes a.epub.
                                face = KJHtmlFileEPub.getFaceBook(url.filePath.substring(0, url.filePath.length() - 1));
                            }
                        }

                        if (face != null) {
                            Bitmap bmp = BitmapFactory.decodeByteArray(face, 0, face.length);
                            if (isEpub2) {
                                // EPUB2 covers are converted to grayscale. The colour bitmap is
                                // recycled only when a grayscale copy was made.
                                Bitmap grayBmp = ResourceManager.createGrayBitmap(bmp);
                                if (grayBmp != null) {
                                    bmp.recycle();
                                    bmp = grayBmp;
                                }
                            }
                            saveFaceBook(rec, bmp);
                            return;
                        }
                    }

                    // Folder books use the image at the inner path, decoded straight from disk,
                    // whenever that file exists.
                    if ("DIR".equalsIgnoreCase(extName) && FileSystem.fileIsExist(imgPath)) {
                        Bitmap bmp = BitmapFactory.decodeFile(imgPath);
                        saveFaceBook(rec, bmp);
                    }
                }
            }
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Looks for an image named after the book: JPG, JPEG and then PNG in the cover folder, then
     * the same three in the book's own folder. Returns the first one that exists, or null. The ext
     * check only stops names without an extension.
     */
    public String getCover(String path, String name, String extName) {
    	String picFile = null;
    	String coerPath = StorageService.getCoverfDir();
    	String ext = FileInfo.getFileExeName(name);
        if (path != null && name != null && ext != null) {
        	// Only extName's length is cut off, so the dot stays: book.umd with UMD gives book.
        	// and the first candidate is book.JPG.
        	String s = name.substring(0, name.length() - extName.length());
        	picFile = FileInfo.convertPath(coerPath, s + "JPG");
			if (!FileSystem.fileIsExist(picFile)) {
				picFile = FileInfo.convertPath(coerPath, s + "JPEG");
				if (!FileSystem.fileIsExist(picFile)) {
					picFile = FileInfo.convertPath(coerPath, s + "PNG");
					if (!FileSystem.fileIsExist(picFile)) {
						picFile = FileInfo.convertPath(path, s + "JPG");
						if (!FileSystem.fileIsExist(picFile)) {
							picFile = FileInfo.convertPath(path, s + "JPEG");
							if (!FileSystem.fileIsExist(picFile)) {
								picFile = FileInfo.convertPath(path, s + "PNG");
								if (!FileSystem.fileIsExist(picFile)) {
									picFile = null;
								}
							}
						}
					}
				}
			}
		}
    	return picFile;
    }

    /**
     * Scales the source to the default cover's size and stores it under the book id. The finally
     * block recycles both the source and the scaled bitmap, so callers must not use src after this
     * call.
     */
    private void saveFaceBook(BookUrl rec, Bitmap src) {

        Bitmap facebook = null;

        try {
            // Writes into the shared faceBookInfo instance, so the width, height and density are
            // only valid until the next call.
            getFaceBookSize(src.getDensity(), faceBookInfo);
            facebook = ResourceManager.createScaledBitmap(src, faceBookInfo.width, faceBookInfo.height, true);
            if (facebook != null && StorageService.instance() != null) {
                facebook.setDensity(faceBookInfo.density);
                StorageService.instance().saveFaceBook(rec.bookId, facebook);
            }
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (src != null && !src.isRecycled()) {
                src.recycle();
            }
            if (facebook != null && !facebook.isRecycled()) {
                facebook.recycle();
            }
        }
    }

    /**
     * One holder is reused by every saveFaceBook call instead of creating a new one each time.
     */
    private FaceBookInfo faceBookInfo = new FaceBookInfo();

    /**
     * Scales the default cover's size by the ratio of the bitmap's density to the cover's density,
     * while the density is kept from the default cover.
     */
    private void getFaceBookSize(int bmpDensity, FaceBookInfo info) {
        Bitmap mask = ((BitmapDrawable) mContext.getResources().getDrawable(AllBookShelfOperation.COVER_ID)).getBitmap();
        // Example: a 120x160 mask at density 240 with a density-160 bitmap gives a scale of about
        // 0.667 and a size of 80x106 after int truncation. A bitmap density of 0 gives a size of
        // 0x0.
        float scale = (float) bmpDensity / (float) mask.getDensity();

        info.width = (int) (mask.getWidth() * scale);
        info.height = (int) (mask.getHeight() * scale);
        info.density = mask.getDensity();
    }

    /**
     * Mutable holder for the computed cover width, height and density. All three start at 0 until
     * getFaceBookSize fills them in.
     */
    private class FaceBookInfo {
        public int width = 0;
        public int height = 0;
        public int density = 0;
    }

    /**
     * The home-screen page interface requires this method; it has no menu work to do here.
     */
    @Override
    public void showMenu() {

    }
    
    /**
     * Created while the object is being constructed, so it runs on the constructing thread's
     * Looper. Messages 1 and 2 expect msg.obj to be a String for their toast.
     */
    private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 0 redraws the shelf and closes any progress dialog.
			case 0:
				refreshCallBack.refreshShelf();
				if(progressDlg != null){
					progressDlg.dismiss();
					progressDlg = null;
				}
				break;

			case 1://登录
				if(progressDlg!= null){
					progressDlg.dismiss();
					progressDlg = null;
				}
				ToastHelper.show(mContext, (String)msg.obj);
				// Message 1 replaces the API object with empty login info. With a network it
				// auto-logs in, then redraws and syncs for the new user. Without one it restores
				// the saved account offline.
				ApplicationInfo.nbsApi = new NBSApi(new NBSLoginInfo());		
				if(AndroidHardware.networkIsAvailable(mContext)){	
					refreshCallBack.refreshShelf();
					NBSApiCallback callback = new NBSApiCallback() {
						@Override
						public void onFinished(Object result) {
							refreshCallBack.refreshShelf();
							String userId = ApplicationInfo.nbsApi.getUserName();	
							SyncUtil.getInstance().sync(mContext, userId,true,false);		
						}
					};
					// The callback redraws the shelf and syncs only after auto-login finishes, so
					// the sync uses the new user name.
					ApplicationInfo.nbsApi.autoLogin(mContext,"",callback);
				}else{
					NBSLoginInfo info = StorageService.instance().loadNBSLoginInfo();
					if (info != null) {
						// The saved account is restored with its token set to null. The cloud
						// shelf folder is created for that user name, so the shelf can still be
						// shown offline.
						info.token = null;
						ApplicationInfo.nbsApi.setLoginInfo(info);
						String dir = StorageService.getOnlineCacheDir();
						ApplicationInfo.nbsApi.onCreatUserCloudBookShelfDir(dir,info.userName);
					}
					refreshCallBack.refreshShelf();
				}			
				break;  
			case 2:
				if(progressDlg != null){
					progressDlg.dismiss();
					progressDlg = null;
				}				
				ToastHelper.show(mContext, (String)msg.obj);
				break;
			default:
				break;
			}
		}
    	
    };

	/**
	 * Defers its checks twice, first onto the decor view's queue and then onto this object's
	 * handler. They only run for a logged-in user.
	 */
	@Override
	public void onFocus() {
		((Activity) mContext).getWindow().getDecorView().post(new Runnable() {
			
			@Override
			public void run() {		
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						if (ApplicationInfo.logined(mContext)) {
							// The need-refresh flag is cleared before the redraw, so each request
							// causes one redraw.
							if(SyncUtil.getInstance().getIsNeedRefresh()){
								SyncUtil.getInstance().setIsNeedRefresh(false);
								refreshCallBack.refreshShelf();
							}		
							// A non-zero sync state and the app manager's refresh check each start
							// a sync on their own, so one focus can start two syncs.
							if (SyncUtil.getInstance().getSyncState() != 0) {
								String userId = ApplicationInfo.nbsApi.getUserName();
								SyncUtil.getInstance().sync(
										mContext, userId, false,
										true);
							}
							if (AppManager.getInstance().checkNeedRefresh(
									mContext)) {
								String userId = ApplicationInfo.nbsApi
										.getUserName();
								SyncUtil.getInstance().sync(mContext, userId,
										false, true);
							}
						}

					}
				});
			}
		});	
	}

}
