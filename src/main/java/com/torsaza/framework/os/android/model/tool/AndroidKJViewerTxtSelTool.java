/*
 * Handles text selection in a TextDocument: the user can drag either end of the selection by its
 * handle, and a floating toolbar acts on the selected text. onPointDown hit-tests the touch. A
 * touch outside the selection drops it and restores the default tool. A touch on a handle records
 * the offset between the finger and that corner of the selection. onPointMove and onPointUp
 * subtract that offset, snap the point to a word and move the matching end. onPointUp then
 * normalizes the range and shows the panel. onActive loads the handle drawable, whose size defines
 * the handle hit boxes, and builds the panel; onDeactive clears both.
 */
package com.torsaza.framework.os.android.model.tool;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.Annotation;
import com.torsaza.framework.model.viewer.Annotations;
import com.torsaza.framework.model.viewer.Point;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.TextLine;
import com.torsaza.framework.model.viewer.TextRange;
import com.torsaza.framework.model.viewer.tool.KJViewerTxtSelTool;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.main.AndroidKJFileViewFrame;
import com.torsaza.framework.os.android.ui.uicontrols.FloatingPanel;
import com.torsaza.framework.os.android.ui.uicontrols.FloatingTextToolbar;
import com.torsaza.framework.os.android.util.AndroidUtil;

import java.net.URLEncoder;

public class AndroidKJViewerTxtSelTool extends KJViewerTxtSelTool implements FloatingTextToolbar.OnClickListener {
	public static final String Name = "Text.SelTool";
	private static final int HIT_OUTSIDE = 0;
	/**
	 * onPointDown and changeSelection do nothing for HIT_INSIDE, so a tap inside the selection
	 * only shows the panel again on release.
	 */
	private static final int HIT_INSIDE = 0x1;
	private static final int HIT_BEGIN = 0x2;
	private static final int HIT_END = 0x3;
	
	/**
	 * Padded selection rectangle from the last panel placement; while null, hideFloatingPanel does
	 * nothing.
	 */
	private Rect bounds = null;
	/**
	 * The intrinsic width and height of this drawable size the handle hit boxes, and while it is
	 * null, hitTest reports every touch as outside.
	 */
	private BitmapDrawable indictor = null;
	/**
	 * Subtracted from each later touch point, so the dragged corner keeps its distance from the
	 * finger instead of jumping under it.
	 */
	private Point offset = new Point();
	private int hitArea = HIT_OUTSIDE;
	private Rect rc = new Rect();
	
	@Override
	public CharSequence getName() {
		return Name;
	}
	
	@Override
	public boolean onPointDown(int virtualKeys,int xPos,int yPos) {
		hideFloatingPanel();
		TextDocument txtDoc = (TextDocument)doc;
		// Cleared so that the following move and up events are processed; both return early while
		// it is set.
		isSelectedMode = false;
		hitArea = hitTest(xPos,yPos);
		switch( hitArea ) {
		case HIT_OUTSIDE:
			txtDoc.setDefaultTool();
			txtDoc.setSelection(null);
			txtDoc.getViewer().refresh(true,null);
			break;
		case HIT_BEGIN:
		case HIT_END:
			TextRange sel = txtDoc.getSelection();
			Rect r = txtDoc.getSelectionBound(sel);
			int halfSize = 1;
			if( hitArea == HIT_BEGIN ) {
				// With the begin corner at (100,200) and a touch at (110,180), the offset becomes
				// (9,-21); a later move to (150,180) resolves to (141,201).
				offset.x = xPos - r.left - halfSize;
				offset.y = yPos - r.top - halfSize;
			}
			else {
				offset.x = xPos - r.right + halfSize;
				offset.y = yPos - r.bottom + halfSize;			
			}
			break;
		}
		return true;
	}
	
	@Override
	public boolean onPointMove(final int virtualKeys,final int xPos,final int yPos) {
		// A drag that started inside or outside the selection leaves hitArea unchanged, so
		// changeSelection does nothing for it.
		if( isSelectedMode ) return true;
		changeSelection(xPos,yPos);
		return true;
	}

	@Override
	public boolean onPointUp(final int virtualKeys,final int xPos,final int yPos) {
		if( isSelectedMode ) {
			isSelectedMode = false;
			return true;
		}
		if( hitArea == HIT_OUTSIDE ) {
			TextDocument txtDoc = (TextDocument)doc;
			txtDoc.setDefaultTool();
			txtDoc.setSelection(null);
		}
		else {
			if( changeSelection(xPos,yPos) ) {
				TextDocument txtDoc = (TextDocument)doc;
				TextRange sel = txtDoc.getSelection();
				// A drag can leave the range invalid, so it is normalized and repainted before the
				// panel is placed at the new bounds.
				if( sel != null && !sel.isValid() ) {
					sel.normalize();
					doc.getViewer().refresh(true,null);
				}
			}
			showFloatingPanel();
		}
		isSelectedMode = false;
		return true;
	}
	
	boolean changeSelection(final int xPos,final int yPos) {
		boolean bRet = false;
		switch( hitArea ) {
		case HIT_BEGIN:
		case HIT_END:
				int realX = xPos - offset.x;
				int realY = yPos - offset.y;
				TextDocument iface = (TextDocument)doc;
				// hitWord2 writes the character index within the line into loc[0], which selects
				// the text position from line.textPos.
				TextLine line = iface.hitWord2(realX,realY,loc);
				if( line != null ) {
					TextRange sel = iface.getSelection();
					if( sel != null ) {
						bRet = true;
						if( hitArea == HIT_BEGIN ) {
							sel.begin = line.textPos[loc[0]];
						}
						else {
							// end is exclusive: a hit character at text position 57 sets end to
							// 58, so that character stays selected.
							sel.end = line.textPos[loc[0]] + 1;
						}
						iface.getViewer().refresh(true,null);
					}
				}				
			break;
		}
		return bRet;
	}
	
	/**
	 * Tests in order: inside the selection, then the begin box above the top-left corner, then the
	 * end box below the bottom-right corner. With a 20x30 handle and bounds left 100, top 200,
	 * right 300, bottom 260, the begin box spans x 80–120 and y 140–200, and the end box spans x
	 * 280–320 and y 260–320.
	 */
	int hitTest(final int x,final int y) {
		int inside = HIT_OUTSIDE;
		TextDocument iface = (TextDocument)doc;
		TextRange sel = iface.getSelection();
		TextLine line = iface.hitWord(x,y,loc);
		if( sel == null || indictor == null )
			return inside;
		if( line != null && sel.in(line.textPos[loc[0]]) ) {
			inside = HIT_INSIDE;
			return inside;
		}
		
		Rect bounds = iface.getSelectionBound(sel);
		if( bounds == null ) return inside;
		rc.init(bounds.left-indictor.getIntrinsicWidth(),bounds.top - indictor.getIntrinsicHeight() * 2,
				bounds.left+indictor.getIntrinsicWidth(),bounds.top);
		if( rc.ptInRect(x, y) ) {
			inside = HIT_BEGIN;
			return inside;
		}

		rc.init(bounds.right-indictor.getIntrinsicWidth(),bounds.bottom,
				bounds.right+indictor.getIntrinsicWidth(),bounds.bottom + indictor.getIntrinsicHeight() * 2);
		if( rc.ptInRect(x, y) ) {
			inside = HIT_END;
		}
		return inside;
	}
		
	/**
	 * Offers an add-annotation item in place of the bookmark item; with no selection or no panel,
	 * nothing is shown.
	 */
	void initFloatingPanel() {
		FloatingPanel panel = getFloatingPanel();
		TextRange sel = getSelection();
		if( panel != null && sel != null ) {
			TextDocument iface = (TextDocument)doc;
			bounds = iface.getSelectionBound(sel);
			if( bounds != null ) {
				int h = doc.getViewer().setting.txtTheme.font.getHeight();
				bounds.top -= h * 2;
				bounds.bottom += h * 2;
				int[] resTitles = {R.string.anno_menu_add,R.string.anno_menu_share,R.string.anno_menu_copy,R.string.anno_menu_baike};
				panel.setFloatingTextToolbar(bounds.top,2,resTitles,resTitles,this,null);
				panel.smartSetPos(bounds.top, bounds.bottom);
				panel.setVisibility(View.VISIBLE);
			}
		}
	}

	void clearFloatingPanel() {
		FloatingPanel panel = getFloatingPanel();
		if( panel != null ) {
			panel.clearContentView();
			panel.setVisibility(View.INVISIBLE);
		}
	}
	
	void showFloatingPanel() {
		FloatingPanel panel = getFloatingPanel();
		if( panel != null ) {
			TextDocument iface = (TextDocument)doc;
			// The bounds are recomputed from the current selection, so after a drag the panel
			// follows the moved handles.
			bounds = iface.getSelectionBound(iface.getSelection());
			if( bounds != null ) {
				int h = doc.getViewer().setting.txtTheme.font.getHeight();
				bounds.top -= h*2;
				bounds.bottom += h*2;
				panel.smartSetPos(bounds.top, bounds.bottom);
				panel.setVisibility(View.VISIBLE);
			}
		}
	}

	void hideFloatingPanel() {
		FloatingPanel panel = getFloatingPanel();
		if( panel != null && bounds != null ) {
			panel.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Any failure, including a document that is not a TextDocument, yields null instead of
	 * propagating.
	 */
	TextRange getSelection() {
		TextRange r = null;
		try {
			r = ((TextDocument)doc).getSelection();
		}
		catch(Exception e) {
			r = null;
		}
		catch(Error e) {
			r = null;
		}
		return r;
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
	 * The add item stores a new annotation over the selected range, with the selected text as its
	 * description, and saves it. Whatever the branch or failure, the default tool is then restored
	 * and the selection cleared.
	 */
	@Override
	public void onClick(final View v,final Object tag) {
		TextDocument txtDoc = (TextDocument)doc;
		try {				
			final String txt = txtDoc.getSelectText();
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
			else if( res == R.string.anno_menu_add ) {
				Annotations annos = txtDoc.getAnnotations();
				TextRange r = txtDoc.getSelection();
				if( r != null && annos != null ) {
					// annos and r are checked first, so an absent selection or annotation list
					// adds nothing.
					Annotation anno = new Annotation(r);
					anno.desc = txt;
					annos.add(anno);
					txtDoc.saveAnnotations();
				}
			}
			else if( res == R.string.anno_menu_baike ) {
				String surl = "http://wapbaike.baidu.com/search?st=1&bd_page_type=1&bk_fr=srch&word=" + URLEncoder.encode(txt);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(surl));
				v.getContext().startActivity(intent);
			}				
		}
		catch(Error e) {
		}
		catch(Exception e) {
		}
		txtDoc.setDefaultTool();
		txtDoc.setSelection(null);
	}
	
	@Override
	public void onDeactive() {
		super.onDeactive();
		clearFloatingPanel();
		// Nulling bounds makes later hide calls do nothing, and nulling the drawable makes hitTest
		// report every touch as outside.
		this.bounds = null;
		indictor = null;
	}

	@Override
	public void onActive() {
		super.onActive();
		bounds = null;
		// Loaded before initFloatingPanel so that touches after activation can hit-test the
		// handles; the cast needs the resource to decode to a BitmapDrawable.
		indictor = (BitmapDrawable)((AndroidKJViewer)doc.getViewer()).getActivity().getResources().getDrawable(R.drawable.select_handle_left);
		initFloatingPanel();
	}
}
