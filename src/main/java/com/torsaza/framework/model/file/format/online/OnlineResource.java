/*
 * Holds one online book's metadata and its list of volume or chapter items, indexed by position.
 * The item list is null until setItemCount sizes it. Slots start empty and are filled one by one
 * through setItem, and getItem returns null for any slot that is unfilled or out of range.
 */
package com.torsaza.framework.model.file.format.online;

import java.util.List;
import java.util.Vector;

/**
 *
 * 代表一本书
 */
public final class OnlineResource {
	public static final int RESOUCE_TYPE_TEXT = 1;       // 文本
	public static final int RESOUCE_TYPE_COMIC = 2;       // 有图类
	public static final int RESOUCE_TYPE_MAGAZINE = 4; // 期刊画报类
	public int type;                              // 类别
	public String wrvd;
	public String woid;                        //所属组织标识
	public String cheid;
	public String heid;
	public String cwoid;
	public String cwochid;
	public int cprs;	
	public String UnitAmountType ;         //单位
	
	public String itemTimestamp;            //书结构时间戳

	public String id;                           // 唯一标识
	public String name;                      // 名字
	public String commentUrl;             //评论页面地址
	public String author;                      // 作者
	public String coverUrl;                    // 封面的url
	public String detailUrl;
	public String source;               // 来源
	public boolean isEnd;

	public boolean itemIsChanged;

	public boolean supportEntireDownload;      //支持整本下载

	private List<OnlineResourceItem> items;

	/* 获取成员 */
	public OnlineResourceItem getItem(int index) {
		if (items == null || index < 0 || index >= getItemCount()) {
			return null;
		}
		return items.get(index);
	}

	/* 设置成员 */
	public synchronized boolean setItem(int index, OnlineResourceItem item) {
		// Rejects a null item, one with an empty id, or an index at or past the current size;
		// setItem never grows the list, so setItemCount must be called first.
		if (item == null || item.isInvalid() || index >= getItemCount()) {
			return false;
		}
		items.set(index, item);
		return true;
	}

	/* 总数 */
	public int getItemCount() {
		return (items == null) ? 0 : items.size();
	}

	/* 清空item */
	public void clearItem() {
		if (items != null) {
			items.clear();
		}
		// Dropping the list makes getItemCount 0 until setItemCount is called again.
		items = null;
	}

	/* 重新设置item大小 */
	public synchronized void setItemCount(int count) {
		// Vector.setSize pads with null or truncates, e.g. count 3 on an empty list gives three
		// null slots; a negative count is ignored.
		if (count >= 0) {
			if (items == null) {
				items = new Vector<OnlineResourceItem>();
			}
			((Vector<OnlineResourceItem>) items).setSize(count);
		}
	}

	/**
	 * 是否有item正在下载中
	 */
	public boolean hasItemInDownloading () {
		boolean hasDownload = false ;
		int m = getItemCount();
		for (int i = 0 ; i < m ; i++) {
			OnlineResourceItem item = items.get(i) ;
			if (item != null &&
					item.getDownLoadState () ==
							OnlineResourceItem.DOWN_START) {
				hasDownload = true ;
				break ;
			}
		}
		return hasDownload ;
	}

}
