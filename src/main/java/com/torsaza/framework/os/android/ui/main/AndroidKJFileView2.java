/*
 * Hosts a document viewer inside an Android View: it registers the text and picture renders,
 * paints through the attached viewer and forwards key, touch and visibility changes to it. The
 * viewer field is set by onActived(true), and drawing, input and title code read it with no null
 * check, so attachment must come before them. Page-turn effects run through aniRefresh: it
 * captures a source bitmap, applies the action, captures a destination bitmap and hands both to an
 * animator. While that animator is set, draw paints animation frames and onDraw paints nothing.
 */
package com.torsaza.framework.os.android.ui.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.pic.IKJPicFile;
import com.torsaza.framework.model.viewer.DocumentRenderFactory;
import com.torsaza.framework.model.viewer.IKJViewerEventListener;
import com.torsaza.framework.model.viewer.IKJViewerHost;
import com.torsaza.framework.model.viewer.IPicDocument;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.model.viewer.config.AnimationFX;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.AndroidKJViewerEventListener;
import com.torsaza.framework.os.android.model.AndroidPicDocumentRender;
import com.torsaza.framework.os.android.model.AndroidTextDocumentRender;
import com.torsaza.framework.os.android.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 
 * android文件窗口
 *
 */
public class AndroidKJFileView2 extends View implements IKJViewerHost
{
   /**
    * Same values as the platform's pointer-down and pointer-up actions; ACTION_MASK strips the
    * pointer index bits, so 0x105 (second pointer down) becomes 5.
    */
   private static final int ACTION_POINTER_DOWN = 0x05;
   private static final int ACTION_POINTER_UP = 0x06;
   private static final int ACTION_MASK = 0x000000ff;
   
   /**
    * Set and cleared by onActived; a null value here means no viewer is attached.
    */
   protected AndroidKJViewer viewer = null;
   protected AndroidBmpAnimator animator = null;
   protected IKJViewerEventListener viewerEventListener = null;
   /**
    * Reused on every onDraw and re-initialised with the current canvas rather than allocated per
    * frame.
    */
   protected AndroidDisplay disp = new AndroidDisplay();
   private Method getYMethod;
   private Method getXMethod;
   private Method getPointCountMethod;
   /**
    * Reused framework rectangle that carries the canvas clip bounds to the viewer on each draw.
    */
   private Rect dirtyArea = new Rect();
   
   /**
    * True only when the latest key press was MENU, so onKeyUp opens the menu only for a press that
    * also went down on this view.
    */
   private boolean keyMenuPressed = false;
   
   public AndroidKJFileView2(Context context,AttributeSet attrs)
   {
      super(context, attrs);
      initUI();
   }

   public AndroidKJFileView2(Context context)
   {
      super(context);
      initUI();
   }
   
   private final void initUI() {
      // Focus in touch mode is needed for the key handlers below to receive events.
      setFocusable(true);
      setFocusableInTouchMode(true);
      
      // 1: text documents, 3: picture documents
      DocumentRenderFactory.registerRender(1, new AndroidTextDocumentRender());
      DocumentRenderFactory.registerRender(3, new AndroidPicDocumentRender());
   }
   
   /**
    * Does nothing until a viewer has been attached by onActived.
    */
   public void resetKJViewerEnv() {
      if (viewer == null) {
         return;
      }
      viewer.changeViewBkg(this, false);
   }
   
   /**
    * While an animation runs, super.draw is skipped, so onDraw is not reached; the next draw after
    * the animator reports stop goes back to normal rendering.
    */
   public void draw(Canvas canvas) {
      if (animator == null) {
         super.draw(canvas);
      }
      else {
         viewer.bmpAnimatorDraw(this, canvas, animator);
         if (animator.isStop()) {
            animator = null;
         }        
      }
   }
   
   private Boolean isHardwareAccelerated=null;
   /**
    * Filled by getClipBounds on each draw to avoid allocating a rectangle per frame.
    */
   private android.graphics.Rect _dirtyRc = new android.graphics.Rect();
   
   protected void onDraw(Canvas canvas) {
      if (animator != null) {
         return;
      }

      // getClipBounds returns false for an empty clip; the viewer then gets a null dirty rect
      // instead of an area.
      if (!canvas.getClipBounds(_dirtyRc)) {
         viewer.setDirtyRect(null);
      }
      else {
         dirtyArea.init(_dirtyRc.left,_dirtyRc.top,_dirtyRc.right,_dirtyRc.bottom);
         viewer.setDirtyRect(dirtyArea);
      }
      disp.init(this, canvas);
      viewer.draw(disp);
   }
   
   /**
    * Invalidates only when called on the main thread; calls from other threads do nothing. A null
    * area invalidates the whole view.
    */
   public void refresh(boolean refreshNow,Rect dirtyArea) {
      if (Looper.getMainLooper().equals(Looper.myLooper())) {
         if(null == dirtyArea){
            this.invalidate();
         }else{
            this.invalidate(dirtyArea.left,dirtyArea.top,dirtyArea.right,dirtyArea.bottom);
         }
      }
   }
   
   /**
    * Activation attaches a new event listener and makes this view the owner; deactivation stops
    * any animation, detaches that listener and clears the owner on the viewer passed in.
    */
   public void onActived(KJViewer viewer, boolean actived) {
      if (actived) {
         this.viewer = (AndroidKJViewer)viewer;
         viewerEventListener = new AndroidKJViewerEventListener(this.viewer);
         viewer.addListener(viewerEventListener);
         viewer.setOwner(this);
         resetKJViewerEnv();
      }
      else {
         if (animator != null) {
            animator.stop();
            animator = null;
         }
         if (viewerEventListener != null) {
            viewer.removeListener(viewerEventListener);
            viewerEventListener = null;
         }
         viewer.setOwner(null);
      }
   }
   
   /**
    * Applies the state change behind an animated action: 116 and 117 turn to the next or previous
    * page, and 109, 123 and 124 redraw the background.
    */
   private final void onAction(int act) {
      switch(act) {
      case 116:
      case 117:
         // Leaves the non-normal mode first for text documents in drag-page mode, so the page turn
         // runs in normal mode.
         if(!viewer.isNormalMode() && viewer.getDocType() == 1 
               && viewer.setting.txtSetting.isDragPageMode()) {
            viewer.setNormalMode();
         }
         if(act == 116) viewer.doc.nextPage();
         else viewer.doc.prevPage();
         break;
      
      case 109:
      case 123:
      case 124:
         viewer.changeViewBkg(this, false);
         break;
      }
   } // end of onAction method
   
   /**
    * Returns true when an animation was started, or when one is already running (the break keeps
    * ret true); false tells the caller to refresh normally.
    */
   public boolean aniRefresh(int act, Object msgParam) {
      boolean ret = true;
      switch(act) {
      case 105:
      case 106:
      case 109:
      case 116:
      case 117:
      case 120:
      case 123:
      case 124:
         if(act == 116 || act == 117) {
            viewer.turnPageSoundPlay();
         }
         // Animates only an open document shown in this view.
         if(viewer.isOpen() && viewer.getActiveView() == this) {
            if(animator != null) break;
            AnimationFX animFX = viewer.getAnimationFX(act);
            if(animFX != null && animFX.isEnableFX()) {
               Bitmap bmpSrc = viewer.lastScreen;
               switch(act) {
               case 105:
               case 106:
               case 109:
               case 123:
               case 124:
                  // For these actions the last rendered screen is the source image, and the field
                  // is cleared so the animator owns that bitmap.
                  viewer.lastScreen = null; // 当前渲染图像不需要，让动画类来回收
                  break;
               default:
                  // For page turns and 120 the source is a fresh screenshot taken before the page
                  // changes.
                  bmpSrc = viewer.createScreenShots(this);
                  break;
               }
               if(bmpSrc == null) {
                  ret = false;
                  break;
               }
               // The action must run after the source capture and before the destination capture,
               // or both bitmaps would show the same state.
               onAction(act); // 根据必须的先后顺序
               Bitmap bmpDst = viewer.createScreenShots(this);
               animator = viewer.createBmpAnimator(bmpSrc, bmpDst, animFX);
               if(animator != null) {
                  animator.start(this);
               }
               else {
                  // No animator could be built, so the changed state is simply repainted.
                  invalidate();
               }
               return ret;
            }
            else { // 当前没有翻页效果, 进行正常刷新
               ret = false;
            }
         } // end if
         else {
            ret = false;
         }
         break;
      default:
         ret = false;
         break;
      } // end switch            
      return ret;
   } // end of aniRefresh method
   
   /**
    * Compresses the bitmap as JPEG at quality 30 into memory, then writes the bytes to path.
    * Returns path on success and null for a null bitmap or a failed write.
    */
   private String storeImageToFile(String path, Bitmap bm) {
      if (bm == null) {
         return null;
      }
      File file = new File(path);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      
      try {
        // Out-of-memory and other errors during compression are swallowed, leaving whatever bytes
        // were produced so far.
        bm.compress(Bitmap.CompressFormat.JPEG, 30, baos);
     } catch (OutOfMemoryError oe) {
     } catch (Error e) {
     }
     byte[] byteArray = baos.toByteArray();
     RandomAccessFile raf = null;
     try {
        raf = new RandomAccessFile(file, "rw"); //$NON-NLS-1$
        raf.write(byteArray);
     }
     catch (Exception e) {
        return null;
     }
     try {
        baos.close();
        raf.close();
     } catch (IOException e) {
     }
     return path;
     
  }
   
   /**
    * Has an effect only while an animation runs; after stopping it, the whole view is repainted.
    */
   public void stopFlipAnimation() {
      if (animator != null) {
         animator.stop();
         animator = null;
         refresh(true, null);
      }
   }
   
   public boolean onViewerCmd(int cmd) {
      return false;
   }
   
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      keyMenuPressed = keyCode == KeyEvent.KEYCODE_MENU;
      boolean ret = true;
      // Back in auto-scroll mode only leaves auto-scroll and is consumed; other keys go to the
      // viewer first, then to the default handler.
      if (keyCode == KeyEvent.KEYCODE_BACK && viewer.isAutoScrollMode()) {
         viewer.setNormalMode();
      }
      else if (!viewer.onKeyDown(keyCode)) {
         ret = super.onKeyDown(keyCode, event);
      }
      return ret;
   }
   
   public boolean onKeyUp(int keyCode, KeyEvent event) {
      boolean ret = true;
      if (!viewer.onKeyUp(keyCode)) {
         if (keyCode == KeyEvent.KEYCODE_MENU && keyMenuPressed) {
            if (viewer.isOpen()) {
               // The context info is cleared before showing the menu, and the menu id 13 is passed
               // to the viewer.
               viewer.doc.setContextInfo(null);
            }
            viewer.showOptionsMenu(13);
            keyMenuPressed = false;
         }
         else {
            ret = super.onKeyUp(keyCode, event);
         }
      }
      return ret;
   }
   
   public boolean onTouchEvent(MotionEvent event) {
      if (viewer.isOpen()) {
         // Down and up are compared against the unmasked action because their pointer index bits
         // are always zero.
         int actionCode = event.getAction();
         switch(actionCode)
         {
            case MotionEvent.ACTION_DOWN:
               viewer.onPointDown(0, (int)event.getX(), (int)event.getY());
               return true;
               
            case MotionEvent.ACTION_UP:
               viewer.onPointUp(0, (int)event.getX(), (int)event.getY());
               return true;
         }
         
         int oldX1 = -1, oldY1 = -1, oldX2 = -1, oldY2 = -1;
         Integer pointCount = Integer.valueOf(1);
         // multi-touch accessors are looked up by reflection
         try {
            // The multi-touch accessors are resolved once and cached in fields; if lookup or
            // invocation fails, the event is handled as single-touch.
            if(getXMethod == null)  getXMethod = MotionEvent.class.getMethod("getX", new Class[] {int.class});
            if(getYMethod == null)  getYMethod = MotionEvent.class.getMethod("getY", new Class[] {int.class});
            if(getPointCountMethod == null)  getPointCountMethod = MotionEvent.class.getMethod("getPointerCount", new Class[] {});
            pointCount = (Integer)(getPointCountMethod.invoke(event));
            // With two or more pointers, only the first two pointers' coordinates are used; the
            // rest are ignored.
            if(pointCount>1) {
               oldX1 = (int)((Float)(getXMethod.invoke(event,Integer.valueOf(0)))).floatValue();
               oldY1 = (int)((Float)(getYMethod.invoke(event,Integer.valueOf(0)))).floatValue();
               oldX2 = (int)((Float)(getXMethod.invoke(event,Integer.valueOf(1)))).floatValue();
               oldY2 = (int)((Float)(getYMethod.invoke(event,Integer.valueOf(1)))).floatValue();
            }
         }
         catch (Exception ex) {
            pointCount = 1;
         }
         
         // Actions not matched here, including any when the document is open, fall through to the
         // default handler.
         switch(actionCode & ACTION_MASK)
         {
            case MotionEvent.ACTION_MOVE:
                if (pointCount<2)
                 {
                  viewer.onPointMove(0, (int)event.getX(), (int)event.getY());
                 }
                 else
                 {
                    viewer.onPoint2Move(0, oldX1, oldY1, oldX2, oldY2);
                 }
               return true;
               
            case ACTION_POINTER_DOWN:
                if (pointCount>1) {
                   viewer.onPoint2Down(0, oldX1, oldY1, oldX2, oldY2);
                }
               return true;
               
            case ACTION_POINTER_UP:
                if (pointCount>1) {
                   viewer.onPoint2Up(0, oldX1, oldY1, oldX2, oldY2);
                }
                return true;
         }
      }
      else {
         if (event.getAction() == MotionEvent.ACTION_UP) {
            // With no open document, each finger lift toggles full-screen mode.
            viewer.setFullScreen( !viewer.setting.isFullScreenMode());
         }
      }
      return super.onTouchEvent(event);     
   } // end of onTouchEvent method
   
   public boolean onTrackballEvent(MotionEvent event) {
      return super.onTrackballEvent(event);
   }   
   
   protected void onWindowVisibilityChanged(int visibility) {
      super.onWindowVisibilityChanged(visibility);
      // Only in auto-scroll mode: the viewer is blocked while the window is hidden and is
      // unblocked and redrawn once it is visible again.
      if (viewer.setting.txtSetting.isAutoScrollMode()) {
         if (visibility == View.VISIBLE) {
            viewer.setBlockMode(false);
            viewer.refresh(false,null);
         }
         else {
            viewer.setBlockMode(true);
         }
      }
   }
   
   public final Activity getActivity() {
      return (Activity)(this.getContext());
   }

   /**
    * The title is the file name by default. Composite pictures add a 1-based position, e.g. curPos
    * 0 of 12 pictures gives "name (1/12)". Composite EPUB2 or KOT text uses the chapter title
    * whose inner path matches the current one, ignoring case. Other non-CHM composite text uses
    * the inner file name.
    */
   public String getTitle() {
      String title = null;
      if (viewer.isOpen()) {
         KJFileUrl fileUrl = KJFileUrl.parse((String)viewer.doc.getFullPath());
         title = FileInfo.getFileName(fileUrl.filePath);
         try {
            switch(viewer.getDocType())
            {               
            case 3:
               if (fileUrl.isCompositeFile()) {
                  IPicDocument doc = (IPicDocument)viewer.doc;
                  IKJPicFile pf = (IKJPicFile)doc.getIKJPicFile();
                  title = FileInfo.getFileName(fileUrl.filePath) + " (" + (doc.getCurPos()+1L) + "/" + pf.getPicCount() + ")";
               }
               break;
            case 1:
               if(fileUrl.isCompositeFile()) {
                  if (viewer.isFormat("EPUB2") || viewer.isFormat("KOT")) {
                     InnerFileInfo curInnerFile = viewer.doc.getCurOpenInnerFile();
                     List<InnerFileInfo> chapterList = viewer.doc.getCompositeFileChapters();
                     // An empty chapter list falls back to the inner file list for the title
                     // search.
                     if (chapterList==null || chapterList.isEmpty()) {
                        chapterList=viewer.doc.getInnerFiles();
                     }         
                     if(null != chapterList) {
                        for(InnerFileInfo chapter : chapterList) {
                           if (chapter!=null && !StringUtil.isEmpty(chapter.innerFilePath) && chapter.innerFilePath.equalsIgnoreCase(curInnerFile.innerFilePath)) {
                              title = chapter.title;
                              break;
                           }
                        }
                     }
                  }
                  else if(!viewer.isChmFormat()) {
                     title = FileInfo.getFileName(fileUrl.innerFilePath);
                  }
               }
            }
         }
         catch (Exception t) {
         }
         catch (Error e) {
         }
      }
      else title = getActivity().getString(R.string.app_name);
      return title;
   }
   
}
