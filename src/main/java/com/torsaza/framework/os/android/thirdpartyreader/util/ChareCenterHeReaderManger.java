/*
 * Drives reading of chapters from a third-party book service: it fetches chapter lists and chapter
 * text, caches them as volumes and items, and turns the viewer to the next or previous inner file.
 * A single shared instance keeps the last chapter total, a feedback UI and progress dialogs
 * between asynchronous callbacks. Chapter lists go through RuqestUtlisHeReader, are converted to
 * NBSBookVolume sets, and are stored both in ThridPartyStaticManger and via StorageService as
 * JSON. Chapter text is passed through ThridPartyHelper.RegexContent before it is cached. When the
 * service answers with purchase data instead of text, a buy or code dialog is shown, and reading
 * resumes through a shared completion callback.
 */
package com.torsaza.framework.os.android.thirdpartyreader.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.BookList;
import com.torsaza.framework.os.android.model.data.BookListItem;
import com.torsaza.framework.os.android.model.data.HeBookContent;
import com.torsaza.framework.os.android.model.data.HeWholeBuyContent;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.IFeedbackUI;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.net.util.ThridPartyHelper;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ProgressDialog;
import com.torsaza.framework.os.android.ui.view.HeReadChapterBuyDlg;
import com.torsaza.framework.os.android.ui.view.HeReadValidatedCodeDlg;
import com.torsaza.framework.os.android.vicereading.ReadingStopReason;

import java.util.List;

public class ChareCenterHeReaderManger extends AbstractChareCenterReaderManger {

	/**
	 * Lazily created in getInstance; the class has only a private constructor, so this is the one
	 * instance.
	 */
	private static ChareCenterHeReaderManger _instance = null;

	/**
	 * Chapter total last read from a list response or from isIncludeVolum; shared by every
	 * callback of the instance.
	 */
	private int _chapternum;

	/**
	 * Feedback UI shown while a list request runs; each list callback hides it and clears it.
	 */
	private IFeedbackUI mfeedback;
	private String _urlRedriect = "http://wap.cmread.com/r/p/myspacedata.jsp?vt=9";

	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	synchronized public static ChareCenterHeReaderManger getInstance() {
		if (_instance == null)
			_instance = new ChareCenterHeReaderManger();
		return _instance;
	}

	private ChareCenterHeReaderManger() {

	}

	public void getHeReaderConfig(IHttpCallback iCallback) {
		RuqestUtlisHeReader.getHeReaderConfigInfo(iCallback);
	}

	public void validateSmsLogin(IHttpCallback iCallback) {
		// Needs the config stored in ThridPartyStaticManger, so the config request must have
		// completed first.
		RuqestUtlisHeReader.getLoginVlalidate(ThridPartyStaticManger.getHeReaerConfigInfo().getCmccRm(), _urlRedriect, iCallback);
	}

	@SuppressLint("NewApi")
	public void sendSmsLongin(Context activityFrom, INBSApiCallback needLogin, INBSApiCallback paymentComplete) {
		boolean isSuccess = ThridPartyStaticManger.getPreferenceCookies(activityFrom);
		if (isSuccess && paymentComplete != null) {
			paymentComplete.onFinished(null);
		}
	}

	/**
	 * Blocking fetch with three outcomes: null when the request gives nothing, the marker
	 * "notlogin" when the reply has no content, or the content after RegexContent.
	 */
	public String getSynHeReaderBookContent(String bid, String cid, String cm) {
		String bookContent = null;
		Object obj = RuqestUtlisHeReader.getSynBookContent(bid, cid, cm);
		if (obj != null) {
			// The request result is cast without a type check, so any non-null result must be a
			// HeBookContent.
			HeBookContent bContent = (HeBookContent) obj;
			if (bContent.getContent() != null) {
				bookContent = ThridPartyHelper.RegexContent(bContent.getContent());

			} else {
				bookContent = "notlogin";
			}
		}
		return bookContent;
	}

	public void getHeReaderBookContent(String bid, String cid, String cm, IHttpCallback bookContent) {
		RuqestUtlisHeReader.getBookContent(bid, cid, cm, bookContent);
	}

	/**
	 * Looks up the cached volume set for heid and the volume at preIndex, then fetches it
	 * synchronously; returns null when the set, its list or that volume is missing.
	 */
	public String getHeBufferContent(int preIndex, String heid) {
		String bookContent = null;
		ThridPartyBookVolumeSet heSet = ThridPartyStaticManger.getHeBookVolumLists(heid);

		NBSBookVolumeSet hebookLists = heSet == null ? null : heSet.getBookVolumList();

		NBSBookVolume preNbsVolume = hebookLists == null ? null : hebookLists.get(preIndex);
		if (hebookLists != null && preNbsVolume != null) {

			bookContent = getSynHeReaderBookContent(preNbsVolume.bid, preNbsVolume.id, ThridPartyStaticManger.getCMCode());
		}
		return bookContent;
	}

	/**
	 * Loads the chapter for item chapter, caches it and then pages the viewer forward when next is
	 * true or backward otherwise. With no cached volume set for res.heid, or no volume at
	 * chapter.index, nothing is requested and progressDlg stays as it is.
	 */
	public void getHeReaderBookContent(TextDocument txtDoc, OnlineResource res, final OnlineResourceItem chapter, final boolean next,
			final AndroidKJViewer viewer, final ProgressDialog progressDlg) {
		final Context ctx = viewer.getActivity();
		// 102: verification still in progress, wait for its broadcast
		if (VerifySuccessBroadcast.getVerifyStatus() == 102) {
			// Runs once the verification broadcast arrives: status 100 continues paging, 101 stops
			// with a login-failed message, and any other status does nothing.
			NBSApiCallback getVerifyeCallback = new NBSApiCallback() {
				public void onFinished(Object result) {
					super.onFinished(result);
					if (VerifySuccessBroadcast.getVerifyStatus() == 100) {
						openPageInnerFile(txtDoc, next, progressDlg);
					} else if (VerifySuccessBroadcast.getVerifyStatus() == 101) {
						hideProgress(progressDlg);
						Toast.makeText(ctx, ctx.getResources().getString(R.string.thrid_read_he_login_faild), Toast.LENGTH_SHORT).show();
						readingStopReason(1, viewer);
					}
				};
			};
			new VerifySuccessBroadcast(ctx, getVerifyeCallback);
		} else {
			// Verification is not pending, so the chapter is requested right away.
			ThridPartyBookVolumeSet heSet = ThridPartyStaticManger.getHeBookVolumLists(res.heid);
			if (heSet != null) {
				NBSBookVolumeSet hebookLists = heSet.getBookVolumList();
				final NBSBookVolume mVolume = hebookLists.get(chapter.index);
				if (mVolume != null) {
					// Passed to the buy and code dialogs so reading can resume after they finish.
					// A HeBookContent with text is saved and opened; one without text only hides
					// progress; any other result opens the page without saving.
					final NBSApiCallback getContentComplete = new NBSApiCallback() {
						public void onFinished(Object result) {
							hideProgress(progressDlg);

							if (result instanceof HeBookContent) {
								HeBookContent bContent = (HeBookContent) result;
								if (bContent.getContent() != null) {
									byte[] binary = ThridPartyHelper.RegexContent(bContent.getContent()).getBytes();
									// Saved before paging, so the item holds the chapter bytes
									// when the document moves.
									saveChapterContent(chapter, res, binary);
									openPageInnerFile(txtDoc, next, progressDlg);
								}
							} else {
								openPageInnerFile(txtDoc, next, progressDlg);
							}

						}

						@Override
						public void onFailed(NBSError err) {
							super.onFailed(err);
							hideProgress(progressDlg);
						}

					};
					NBSApiCallback needLogin = new NBSApiCallback() {
						public void onFinished(Object result) {
							if (result == null) {
								getHeReaderBookContent(mVolume.bid, mVolume.id, ThridPartyStaticManger.getCMCode(), new IHttpCallback() {

									public void onError(Object reason) {
										hideProgress(progressDlg);
										Toast.makeText(ctx, ctx.getResources().getString(R.string.thrid_read_he_login_faild),
												Toast.LENGTH_SHORT).show();
										readingStopReason(1, viewer);
									}

									public void onFinished(Object result) {
										if (result instanceof HeBookContent) {
											HeBookContent bContent = (HeBookContent) result;
											if (bContent.getContent() != null) {
												byte[] binary = ThridPartyHelper.RegexContent(bContent.getContent()).getBytes();
												saveChapterContent(chapter, res, binary);
												openPageInnerFile(txtDoc, next, progressDlg);
											} else if (bContent.getShowName() != null) {
												hideProgress(progressDlg);
												HeReadChapterBuyDlg buyDlg = new HeReadChapterBuyDlg(ctx);
												buyDlg.show(bContent, getContentComplete);
												readingStopReason(1, viewer);
											} else {
												hideProgress(progressDlg);
												Toast.makeText(ctx, ctx.getResources().getString(R.string.thrid_read_he_getcontent_faild),
														Toast.LENGTH_SHORT).show();
											}
										} else if (result instanceof HeWholeBuyContent) {
											hideProgress(progressDlg);
											HeWholeBuyContent heWholeBuyContent = (HeWholeBuyContent) result;
											HeReadValidatedCodeDlg codeDlg = new HeReadValidatedCodeDlg(ctx);
											codeDlg.show(heWholeBuyContent, getContentComplete);
											readingStopReason(1, viewer);
										} else {
											hideProgress(progressDlg);
											Toast.makeText(ctx, ctx.getResources().getString(R.string.thrid_read_he_getcontent_faild),
													Toast.LENGTH_SHORT).show();
										}
									}
								});

							} else {
								hideProgress(progressDlg);
								Toast.makeText(ctx, ctx.getResources().getString(R.string.thrid_read_he_login_faild), Toast.LENGTH_SHORT).show();
								readingStopReason(1, viewer);

							}
						};

						@Override
						public void onFailed(NBSError err) {
							super.onFailed(err);
							readingStopReason(2, viewer);
							hideProgress(progressDlg);
						}

					};

					// Main chapter request; its result decides between paging, a purchase dialog
					// or storing reply data.
					getHeReaderBookContent(mVolume.bid, mVolume.id, ThridPartyStaticManger.getCMCode(), new IHttpCallback() {

						public void onError(Object reason) {

							hideProgress(progressDlg);
							Toast.makeText(ctx, ctx.getResources().getString(R.string.thrid_read_he_login_faild), Toast.LENGTH_SHORT).show();
						}

						public void onFinished(Object result) {
							try {
								// A null result hides nothing: progressDlg is kept in proDlg while
								// the context is a TorsaZaApp that is not finishing.
								if (result == null) {
									Activity ctmp = (Activity) ctx;
									if (ctx instanceof TorsaZaApp && !ctmp.isFinishing()) {
										proDlg = progressDlg;
									}
								} else if (result instanceof HeBookContent) {
									HeBookContent bContent = (HeBookContent) result;
									if (bContent.getContent() != null) {
										byte[] binary = ThridPartyHelper.RegexContent(bContent.getContent()).getBytes();
										saveChapterContent(chapter, res, binary);
										openPageInnerFile(txtDoc, next, progressDlg);
									} else if (bContent.getShowName() != null) {
										hideProgress(progressDlg);
										HeReadChapterBuyDlg buyDlg = new HeReadChapterBuyDlg(ctx);
										buyDlg.show(bContent, getContentComplete);
										readingStopReason(1, viewer);
									} else {
										// Neither text nor show name: the progress dialog stays
										// open and the reply is stored as the service config.
										proDlg = progressDlg;
										ThridPartyStaticManger.setHeReaerConfigInfo(bContent);
									}
								} else if (result instanceof HeWholeBuyContent) {
									hideProgress(progressDlg);
									HeWholeBuyContent heWholeBuyContent = (HeWholeBuyContent) result;
									HeReadValidatedCodeDlg codeDlg = new HeReadValidatedCodeDlg(ctx);
									codeDlg.show(heWholeBuyContent, getContentComplete);
									readingStopReason(1, viewer);
								}

							} catch (Exception err) {
							}
						}

					});
				}
			}

		}
	}

	/**
	 * Picks reason id 1 with the next-charge text by default, and id 2 with the only-support text
	 * when reasonIds is 2.
	 */
	private void readingStopReason(int reasonIds, AndroidKJViewer viewer) {
		ReadingStopReason reasonId = new ReadingStopReason(1);
		String richSrc = viewer.getActivity().getResources().getString(R.string.reading_stop_next_charge);

		if (reasonIds == 2) {
			reasonId.setId(2);
			richSrc = viewer.getActivity().getResources().getString(R.string.reading_stop_only_support_yd);
		}

	}

	/**
	 * Caches binary on the item, keys it by item id (id "42" gives "key42") and saves it under the
	 * resource name and id.
	 */
	public void saveChapterContent(OnlineResourceItem item, OnlineResource res, byte[] binary) {
		item.setCache(binary);
		item.key = "key" + item.id;
		ThridPartyStaticManger.firstItemSave(item, res.name, res.id);
	}

	/**
	 * Builds a fresh item for mVolume from the document currently held in ApplicationInfo.doc,
	 * which must be a TextDocument backed by KJTextFileKot. The key uses volumeallindex rather
	 * than the volume id.
	 */
	public void saveChapterContent(String bookContent, NBSBookVolume mVolume, InnerFileInfo mInnerFileInfo) {
		String result = ThridPartyHelper.RegexContent(bookContent);
		String userName = ApplicationInfo.nbsApi.getUserName();
		TextDocument txtDoc = (TextDocument) ApplicationInfo.doc;
		KJTextFileKot textFileKot = (KJTextFileKot) txtDoc.getITextFile();

		OnlineResource res = textFileKot.getOnlineResource();
		OnlineResourceItem resourceItem = new OnlineResourceItem();
		resourceItem.id = mVolume.id;
		resourceItem.innerFilePath = mInnerFileInfo.innerFilePath;
		resourceItem.title = mInnerFileInfo.title;
		resourceItem.nodeLevel = mInnerFileInfo.nodeLevel;
		resourceItem.index = mVolume.index;
		resourceItem.setCache(result.getBytes());
		resourceItem.key = "key" + mVolume.volumeallindex;
		// Existence is checked with a 1-based chapter number: volume index 0 checks chapter 1.
		boolean isExiest = (KOCFileUtil.isSingleKocExist(ApplicationInfo.appContext, userName, res.name, resourceItem.index + 1));
		if (!isExiest) {
			ThridPartyStaticManger.firstItemSave(resourceItem, res.name, res.id);
		}
	}

	private void openPageInnerFile(TextDocument txtDoc, boolean next, ProgressDialog progressDlg) {
		// Progress is hidden before paging so the dialog never stays over the opened page.
		hideProgress(progressDlg);
		if (next)
			txtDoc.openNextInnerFile();
		else
			txtDoc.openPrevInnerFile();
	}

	/**
	 * Set by the chapter request when loading goes on outside this call, so the dialog stays open.
	 */
	private ProgressDialog proDlg = null;
	/**
	 * Set only through setLoginProDlg.
	 */
	private WaitDialog chapterProDlg = null;

	/**
	 * Requests one page of the chapter list. On success the volumes are cached in
	 * ThridPartyStaticManger and stored via StorageService. With isAddShelf the first chapter is
	 * also downloaded. onGetVol gets the volume set, or null on error or an unexpected reply.
	 */
	public void getHeReaderBookList(NBSBookInfo nbsBookInfo, String order, String currentPage, String pageSize, final boolean isFrist,
			final boolean isAddShelf, final NBSApiCallback onGetVol, IFeedbackUI uifeedback) {
		if (uifeedback != null) {
			// Stored on the singleton, so a later call replaces the UI that a pending callback
			// will hide.
			mfeedback = uifeedback;
			mfeedback.show();
		}

		RuqestUtlisHeReader.getHeReaderBookList(nbsBookInfo.heid, order, currentPage, pageSize, new IHttpCallback() {

			public void onError(Object reason) {
				if (onGetVol != null) {
					onGetVol.onFinished(null);
				}
				if (mfeedback != null) {
					mfeedback.hide();
					mfeedback = null;
				}
			}

			public void onFinished(Object result) {
				if (result instanceof BookList) {
					BookList bookList = (BookList) result;
					_chapternum = bookList.getTotalSize();

					NBSBookVolumeSet vols = getVols(bookList, nbsBookInfo.heid);
					ThridPartyBookVolumeSet heBook = new ThridPartyBookVolumeSet(vols, _chapternum);

					ThridPartyStaticManger.SetHeBookVolums(heBook);
					String columnLists = _gson.toJson(vols);
					// isFrist is passed on to storage together with the JSON list, the total and
					// the book id.
					StorageService.instance().InsertHeReaderColumBookList(nbsBookInfo.heid, columnLists, _chapternum, nbsBookInfo.id, isFrist);
					if (isAddShelf) {
						final String userName = ApplicationInfo.nbsApi.getUserName();

						// nbsBookInfo.id must be a decimal number, since Long.parseLong throws on
						// anything else.
						StorageService.instance().setBookMaxNum(userName, Long.parseLong(nbsBookInfo.id), _chapternum);
						// The first volume of the fetched page is downloaded with index 0 and no
						// callback.
						NBSBookVolume mVolume = vols.get(0);
						downHeReaderFirstBookPage(0, nbsBookInfo, mVolume, null);
					}
					if (onGetVol != null) {
						onGetVol.onFinished(heBook.getBookVolumList());
					}
				} else {
					if (isAddShelf) {
						// A failed add-to-shelf load resets the reader flag to 0.
						ThridPartyStaticManger.setReaderFlag(0);
					}
					if (onGetVol != null) {
						onGetVol.onFinished(null);
					}
				}
				// Hidden on every success or failure path, and cleared so a later call does not
				// hide it a second time.
				if (mfeedback != null) {
					mfeedback.hide();
					mfeedback = null;
				}

			}

		});

	}

	/**
	 * Fetches the chapter text for mVolume and caches it as the item that getReaderResItem builds
	 * from index and mVolume.
	 */
	public void downHeReaderFirstBookPage(final int index, final NBSBookInfo nbsBookInfo, final NBSBookVolume mVolume,
			final NBSApiCallback down) {
		getHeReaderBookContent(mVolume.bid, mVolume.id, ThridPartyStaticManger.getCMCode(), new IHttpCallback() {

			public void onError(Object reason) {
				if (down != null) {
					down.onFinished(null);
				}

			}

			// Only a HeBookContent result is handled as content. down receives the
			// content even when its text is null, and it receives null on error.
			public void onFinished(Object result) {

				if (result instanceof HeBookContent) {
					HeBookContent bContent = (HeBookContent) result;
					if (bContent.getContent() != null) {
						OnlineResourceItem item = getReaderResItem(index, mVolume);
						String content = ThridPartyHelper.RegexContent(bContent.getContent());
						byte[] one = content.getBytes();
						item.setCache(one);
						item.key = "key" + item.id;
						// Saved under the book's name and id from nbsBookInfo, not from an
						// OnlineResource.
						ThridPartyStaticManger.firstItemSave(item, nbsBookInfo.name, nbsBookInfo.id);
					}
					if (down != null) {
						down.onFinished(bContent);
					}
				} else if (down != null) {
					down.onFinished(null);
				}

			}
		});

	}

	/**
	 * Opens at once when every chapter is cached; otherwise it first fetches the first page of 40
	 * chapters in ascending order.
	 */
	public void clickShelftOpenReader(BookNetMark bookMark, NBSApiCallback shelftOpen) {
		boolean isTotalVolum = isIncludeVolum(bookMark.heid);

		if (isTotalVolum) {
			if (shelftOpen != null) {
				shelftOpen.onFinished(bookMark);
			}
		} else {
			getShelftBookList(bookMark, "asc", "1", "40", true, shelftOpen);
		}
	}

	/**
	 * Same storing as getHeReaderBookList, but keyed by the bookmark's heid and book_identity, and
	 * the result goes back in the bookmark.
	 */
	private void getShelftBookList(final BookNetMark bookMark, String order, String currentPage, String pageSize, final boolean isFrist,
			final INBSApiCallback onGetVol) {
		RuqestUtlisHeReader.getHeReaderBookList(bookMark.heid, order, currentPage, pageSize, new IHttpCallback() {

			public void onError(Object reason) {

			}

			public void onFinished(Object result) {
				if (result != null) {
					// Any non-null result is cast to BookList.
					BookList bookList = (BookList) result;
					_chapternum = bookList.getTotalSize();
					NBSBookVolumeSet vols = getVols(bookList, bookMark.heid);
					ThridPartyBookVolumeSet heBook = new ThridPartyBookVolumeSet();
					heBook.SetBookVolumLists(vols);
					heBook.setNum(_chapternum);
					ThridPartyStaticManger.SetHeBookVolums(heBook);
					String columnLists = _gson.toJson(vols);
					StorageService.instance().InsertHeReaderColumBookList(bookMark.heid, columnLists, _chapternum, bookMark.book_identity + "",
							isFrist);
					if (onGetVol != null) {
						// The bookmark carries the chapter total as text: a total of 120 gives
						// "120".
						bookMark.vct = _chapternum + "";
						onGetVol.onFinished(bookMark);
					}
				} else {
					if (onGetVol != null) {
						onGetVol.onFinished(null);
					}
				}

			}
		});

	}

	/**
	 * True only when the stored total equals the number of volumes held: a total of 120 with 40
	 * volumes gives false. As a side effect it sets _chapternum to the stored total.
	 */
	public boolean isIncludeVolum(final String bid) {
		ThridPartyBookVolumeSet heBook = ThridPartyStaticManger.getHeBookVolumLists(bid);
		if (heBook != null) {
			_chapternum = heBook.getNum();
			if (_chapternum == heBook.getBookVolumList().size()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps each list entry to a volume. Returns null when the chapter list is null and an empty
	 * set when it is empty.
	 */
	private NBSBookVolumeSet getVols(BookList bookList, String bid) {
		NBSBookVolumeSet vols = null;
		List<BookListItem> chapterList = bookList.getChapterList();
		if (chapterList == null)
			return null;

		vols = new NBSBookVolumeSet();
		for (int i = 0; i < chapterList.size(); i++) {
			NBSBookVolume volume = null;
			BookListItem bookItem = chapterList.get(i);
			volume = new NBSBookVolume();
			volume.name = bookItem.getChapterName();
			volume.bid = bid;
			volume.id = bookItem.getCid();
			// Index is the position within this page of the list, counted from 0.
			volume.index = i;
			// Fee type 0 maps to purchase type 1, and any other fee type maps to 2.
			volume.purchaseType = bookItem.getFeeType() == 0 ? 1 : 2;
			volume.iscp = 0;

			vols.add(volume);
		}

		return vols;
	}

	/**
	 * Null-safe, since callers pass dialogs that may be absent.
	 */
	private void hideProgress(ProgressDialog progressDlg) {
		if (progressDlg != null) {
			progressDlg.hide();
		}
	}

	/**
	 * Keeps waitDialog in chapterProDlg, replacing any earlier one.
	 */
	public void setLoginProDlg(WaitDialog waitDialog) {
		chapterProDlg = waitDialog;
	}

	private void hideWaitDlg(WaitDialog waitDialog) {
		if (waitDialog != null) {
			waitDialog.hide();
		}
	}

}
