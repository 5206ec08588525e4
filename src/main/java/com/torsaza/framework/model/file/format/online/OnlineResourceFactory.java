/*
 * Converts between server book info and OnlineResource in both directions, and builds file names
 * and cache paths from book names. The forward conversion copies book-level fields, sizes the item
 * list from the declared volume count, and places each volume's item at the slot given by the
 * volume's own index. The reverse conversion rebuilds a volume set from the filled slots only.
 */
package com.torsaza.framework.model.file.format.online;

import android.content.Context;

import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.StringUtil;

public class OnlineResourceFactory {
	
	/**
	 * Returns null for a null mark; otherwise converts through the book info the mark creates.
	 */
	public static OnlineResource getOnlineResource(BookNetMark bookNetMark) {
		if (bookNetMark == null)
			return null;
		NBSBookInfo bookInfo = bookNetMark.creatNBSBookInfo();	
		
		return getOnlineResource(bookInfo);
	}
	
	/**
	 * 这里的NBSBookInfo的成员可能不完整
	 * @param nbsBookInfo
	 * @return
	 */
	public static OnlineResource getOnlineResource(NBSBookInfo nbsBookInfo) {
		OnlineResource onlineResource = new OnlineResource();
		// bookProperty must be non-null; "t" and any unknown value map to text and "c" to comic,
		// so the magazine type is never chosen here.
		if(nbsBookInfo.bookProperty.equals("t")){
			onlineResource.type = OnlineResource.RESOUCE_TYPE_TEXT;
		}else if(nbsBookInfo.bookProperty.equals("c")){
			onlineResource.type = OnlineResource.RESOUCE_TYPE_COMIC;
		}else{
			onlineResource.type = OnlineResource.RESOUCE_TYPE_TEXT;
		}
		onlineResource.name = checkBookName(nbsBookInfo.name);
		onlineResource.id = nbsBookInfo.id;
		onlineResource.author = nbsBookInfo.author;
		onlineResource.supportEntireDownload = nbsBookInfo.supportEntireDownload;					
		onlineResource.wrvd = nbsBookInfo.wrvd;
		onlineResource.coverUrl = nbsBookInfo.coverUrl;
		onlineResource.UnitAmountType = nbsBookInfo.UnitAmountType;
		onlineResource.itemIsChanged = true;
		onlineResource.itemTimestamp = nbsBookInfo.itemTimestamp;
		
		onlineResource.woid = nbsBookInfo.woid;
		
		onlineResource.cprs = nbsBookInfo.cprs;
		onlineResource.heid = nbsBookInfo.heid;
		onlineResource.cheid = nbsBookInfo.cheid;
		onlineResource.cwoid = nbsBookInfo.cwoid;
		onlineResource.cwochid = nbsBookInfo.cwochid;
		int length = nbsBookInfo.vols.size();		
		// For cprs 3 only the first 15 volumes become items, e.g. 40 volumes give 15 items and the
		// remaining slots stay empty.
		if (nbsBookInfo.cprs==3 && nbsBookInfo.vols.size() > 15)  
			length = 15; //这里只显示15卷
		
		// Slots come from volumeCount, not from the list length, so a volume whose index is at or
		// past volumeCount, or whose id is empty, is dropped because setItem returns false.
		onlineResource.setItemCount(nbsBookInfo.volumeCount);
		for (int i = 0; i < length; i++) {
			NBSBookVolume volume = nbsBookInfo.vols.get(i);
			String id 				= volume.id;
			int index 				= volume.index;
			int purchaseTpye 		= volume.purchaseType;
			String title 			= volume.name;
			OnlineResourceItem item = new OnlineResourceItem(id, index,
					purchaseTpye, title);
			// 显示所有的卷,需要记录每一个对应卷的信息
			item.woid = nbsBookInfo.woid;			
			item.cprs = nbsBookInfo.cprs;
			item.heid = nbsBookInfo.heid;
			item.cheid = nbsBookInfo.cheid;
			item.cwoid = nbsBookInfo.cwoid;
			item.cwochid = nbsBookInfo.cwochid;
			
			if(!StringUtil.isEmpty(volume.extName))
				item.extName = volume.extName;
			
			onlineResource.setItem(index, item);
		}

		return onlineResource;
	}
	

	/**
	 * 将OnlineResource 转化为NBSBookInfo
	 * 
	 * @param onlineResource
	 * @return
	 */
	public static NBSBookInfo creatNBSBookInfo(
			OnlineResource onlineResource) {
		// Only the name, id, download support, wrvd, cover, unit type, timestamp and the filled
		// volumes are copied back; type, author and the woid, cprs, heid, cheid, cwoid and cwochid
		// fields are not.
		NBSBookInfo nbsBookInfo = new NBSBookInfo();
		nbsBookInfo.name = onlineResource.name;
		nbsBookInfo.id = onlineResource.id;
		nbsBookInfo.supportEntireDownload = onlineResource.supportEntireDownload;
		nbsBookInfo.wrvd = onlineResource.wrvd;
		nbsBookInfo.coverUrl = onlineResource.coverUrl;
		nbsBookInfo.UnitAmountType = onlineResource.UnitAmountType;
		nbsBookInfo.itemTimestamp = onlineResource.itemTimestamp;
		
		nbsBookInfo.vols = new NBSBookVolumeSet();
		int length = onlineResource.getItemCount();
		for (int i = 0; i < length; i++) {
			OnlineResourceItem item = onlineResource.getItem(i);
			// Empty slots are skipped, so the rebuilt volume list can be shorter than the item
			// count.
			if (item != null) {
				NBSBookVolume volume = new NBSBookVolume();
				volume.id = item.id;
				volume.index = item.index;
				volume.purchaseType = item.purchaseType;
				volume.name = item.title;
				if(!StringUtil.isEmpty(item.extName))
					volume.extName = item.extName;
				nbsBookInfo.vols.add(volume);
			}
		}
		return nbsBookInfo;
	}

	
	public static String checkBookName(String name) {
		// Each reserved file-name character is swapped for the full-width look-alike at the same
		// position, e.g. "a/b?" becomes "a／b？"; name must be non-null.
		char[] regEx = { '\\', '/', ':', '*', '?', '\"', '<', '>', '|' };
		char[] newchar = { '＼', '／', '：', '＊', '？', '〃', '〈', '〉', '｜' };
		for(int index = 0; index < regEx.length; index ++){
			if(isFindChar(regEx[index], name)){
				name = name.replace(regEx[index], newchar[index]);
			}
		}
		
		return name;
	}

	private static boolean isFindChar(char reg, String str) {
		if (str.indexOf("" + reg) > -1) {
			return true;
		} else {
			return false;
		}
	}
	
	public static String getKotPath(Context ctx, String userName, String bookName) {
		// Yields cacheDir/userName/bookName.kot; bookName is joined as given, so a slash in it
		// adds a directory level.
		String kotpath = StorageService.getOnlineCacheDir()  + "/" + userName + "/"+ bookName +".kot";
		return kotpath;
	}
	
}
