/*
 * Shows a floating text toolbar for the selection in an EPUB document and carries out the chosen
 * action. initFloatingPanel fills the toolbar from resTitles and places it around the selection's
 * vertical span, padded by one font height; showFloatingPanel only moves and shows the existing
 * panel, padded by two heights. onClick reads the selected text, branches on the clicked view's
 * id, then clears the selection and hides the panel. The panel is found through the viewer's
 * active view's parent, and any failure there returns null, so the panel methods then do nothing.
 */
package com.torsaza.framework.os.android.model.tool;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.EpubDocument;
import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.main.AndroidKJFileViewFrame;
import com.torsaza.framework.os.android.ui.uicontrols.FloatingPanel;
import com.torsaza.framework.os.android.ui.uicontrols.FloatingTextToolbar;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.AndroidUtil;

import java.net.URLEncoder;

public class AndroidKJViewerEpubSelTool  implements FloatingTextToolbar.OnClickListener {
	/**
	 * Expected to be an EpubDocument: the panel methods and onClick cast it outside any try, so
	 * another document type throws ClassCastException.
	 */
	protected IDocument doc = null;	
	private Rect bounds = null;
	/**
	 * onClick compares the clicked view's id with these string resource ids, so each toolbar
	 * button must carry its title resource as its id.
	 */
	private int[] resTitles = {R.string.anno_menu_bmark,R.string.anno_menu_share,R.string.anno_menu_copy,R.string.anno_menu_baike};
	
	public AndroidKJViewerEpubSelTool(IDocument doc) {
		this.doc = doc;
	}
	
	public void initFloatingPanel() {
		FloatingPanel panel = getFloatingPanel();
		if( panel != null ) {
			EpubDocument epubDoc = (EpubDocument)doc;
			// Only the vertical extent is set, because only top and bottom are passed on to the
			// panel: a selection spanning y 200–260 with a 30-pixel font becomes 170–290.
			bounds = new Rect();
			bounds.top = epubDoc.getSelectStartY();
			bounds.bottom = epubDoc.getSelectEndY();			
			if( bounds != null ) {
				int h = doc.getViewer().setting.txtTheme.font.getHeight();
				bounds.top -= h;
				bounds.bottom += h;
				panel.setFloatingTextToolbar(bounds.top,2,resTitles,resTitles,this,null);
				panel.smartSetPos(bounds.top, bounds.bottom);
				panel.setVisibility(View.VISIBLE);
			}
		}
	}

	public void clearFloatingPanel() {
		FloatingPanel panel = getFloatingPanel();
		if( panel != null ) {
			panel.clearContentView();
			panel.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Does not rebuild the toolbar, so initFloatingPanel must already have filled it; with the
	 * same 200–260 selection and a 30-pixel font, the panel is placed at 140–320.
	 */
	void showFloatingPanel() {
		FloatingPanel panel = getFloatingPanel();
		if( panel != null ) {
			EpubDocument epubDoc = (EpubDocument)doc;
			bounds = new Rect();
			bounds.top = epubDoc.getSelectStartY();
			bounds.bottom = epubDoc.getSelectEndY();
			if( bounds != null ) {
				int h = doc.getViewer().setting.txtTheme.font.getHeight();
				bounds.top -= h*2;
				bounds.bottom += h*2;
				panel.smartSetPos(bounds.top, bounds.bottom);
				panel.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Acts only once init or show has set bounds; before that, the call does nothing.
	 */
	void hideFloatingPanel() {
		FloatingPanel panel = getFloatingPanel();
		if( panel != null && bounds != null ) {
			panel.setVisibility(View.INVISIBLE);
		}
	}

	private Activity getActivity() {
		Activity act = null;
		try {
			AndroidKJViewer v = (AndroidKJViewer)doc.getViewer();
			act = v.getActivity();
		}
		catch(Exception e) {
			act = null;
		}
		catch(Error e) {
			act = null;
		}
		return act;
	}

	private FloatingPanel getFloatingPanel() {
		FloatingPanel panel = null;
		try {
			AndroidKJViewer v = (AndroidKJViewer)doc.getViewer();
			// The active view's parent must be an AndroidKJFileViewFrame; if it is not, the failed
			// cast is caught and no panel is returned.
			AndroidKJFileViewFrame floatingView = (AndroidKJFileViewFrame)v.getActiveView().getParent();
			panel = floatingView.getFloatingPanel();
		}
		catch(Exception e) {
			panel = null;
		}
		catch(Error e) {
			panel = null;
		}
		return panel;
	}

	/**
	 * Any exception from an action is swallowed, and the selection is cleared and the panel hidden
	 * afterwards in every case.
	 */
	@Override
	public void onClick(final View v, final Object tag) {
		EpubDocument ebd = (EpubDocument) doc;
		try {				
			final String txt = ebd.getSelectText();
			int res = v.getId();
			if( res == R.string.anno_menu_share ) {
				AndroidUtil.copyToClipboard(v.getContext(), txt);
				AndroidUtil.shareText(v.getContext(), txt);
			}
			else if( res == R.string.anno_menu_copy ) {
				AndroidUtil.copyToClipboard(v.getContext(), txt);
			}
			else if( res == R.string.anno_menu_weibo ) {
			}
			else if( res == R.string.anno_menu_bmark) {
				// The document supplies the bookmark, which is stamped with the current time; it
				// is saved and confirmed to the user only when addBookmark accepts it.
				BookmarkWithContent bm = doc.getBookmark();
				bm.mTime = System.currentTimeMillis();
				if( doc.addBookmark(bm,false) ) {
					doc.saveBookmarks(false);
					ToastHelper.show(v.getContext(), R.string.tips_add_bookmark_succeed);
				}
			}
			else if( res == R.string.anno_menu_baike ) {
				// The selected text is URL-encoded into the query parameter of a web search opened
				// with an ACTION_VIEW intent.
				String surl = "http://wapbaike.baidu.com/search?st=1&bd_page_type=1&bk_fr=srch&word=" + URLEncoder.encode(txt);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(surl));
				v.getContext().startActivity(intent);
			}				
		}
		catch(Exception e) {
		}
		ebd.clearSelection();
		hideFloatingPanel();
	}
}
