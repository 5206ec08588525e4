/*
 * Describes one volume or chapter of an online book: its id, position, pricing, cached content and
 * purchase key, plus download bookkeeping. Constructors route through init, which passes the title
 * and a data string to the inherited initialiser. Completeness depends on pricing: a free item
 * needs only cached content, while a paid one also needs a key.
 */
package com.torsaza.framework.model.file.format.online;

import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 *
 * 书中的卷或者章
 */
public class OnlineResourceItem extends InnerFileInfo {
	
	// 下载
	public static final int DOWN_NOT_START = 0; // 未下载
	public static final int DOWN_START = 1;// 正在下载
	public static final int DOWN_FINISHED = 2;// 下载完毕
	public static final int DOWN_FAILED_ERROR = 4;// 下载失败
	public static final int DOWN_FAILED_NET_EXCEPTION = 3;// 网络异常导致的下载失败
	public static final int DOWN_FAILED_SAVING_DATA = 5;// 下载的数据，存不下
	public static final int DOWN_GIVE_UP = 6;// 认为不能下载的,或最终失败状态
	
	
	// 免费和付费
	public static final int PURCHASE_TYPE_FREE = 1; // 非收费
	public static final int PURCHASE_TYPE_CASH = 2; // 收费

	// 缓存标志
	public static final int CACHE_FLAG_ONE = 1; // 章节列表
	public static final int CACHE_FLAG_TWO = 2; // 章节数据
	public static final int CACHE_FLAG_THREE = 3; // 章节列表 + 章节数据

	private static final long serialVersionUID = 1L;

	public int flag ;// 标志位, 缓存专用
	public String id; // 唯一标识
	public Object content; // 内容
	public int index; // 索引值,从0开始
	public int purchaseType; // PURCHASE_TYPE_FREE PURCHASE_TYPE_CASH
	public String key; // 购买密钥
	public String dateTime; // 发布时间
	public String extName; // 卷扩展名
	public int retryTimes;                 //本卷的下载重试次数
	public int downloadStatus;     //本卷下载的当前状态(status)
	public String errorMsg ;         //下载错误的原因
	
	// 扩展多一些卷元素
	public String woid;                
	public int cprs;                   
	public String heid;                
	public String cheid;
	public String cwoid;             
	public String cwochid;
	
	private int downloadState ;

	public OnlineResourceItem() {
		// The no-argument form has a null id and index -1, so isInvalid is true until init is
		// called with a real id.
		init(null, -1, PURCHASE_TYPE_FREE, null, null);
	}

	public OnlineResourceItem(String id, int index, int purchaseType,
			String title) {
		// The data string defaults to the decimal index, e.g. index 7 gives "7".
		init(id, index, purchaseType, title, String.format("%d", index));
	}

	public OnlineResourceItem(String id, int index, int purchaseType,
			String title, String data) {
		init(id, index, purchaseType, title, data);
	}

	public void init(String id, int index, int purchaseType, String title) {
		init(id, index, purchaseType, title, String.format("%d", index));
	}

	public void init(String id, int index, int purchaseType, String title,
			String data) {
		super.init(title, data, (short) 1, true);
		this.id = id;
		this.index = index;
		this.purchaseType = purchaseType;
	}

	/**
	 * An empty id marks the item as unusable; OnlineResource.setItem refuses such items.
	 */
	public final boolean isInvalid() {
		return StringUtil.isEmpty(id);
	}

	/* 是否免费 */
	public final boolean isFree() {
		return purchaseType == PURCHASE_TYPE_FREE;
	}

	/* 是否被缓存 */
	public final boolean isCached() {
		return content != null;
	}

	/* 设置缓存 */
	public final void setCache(Object buf) {
		content = buf;
	}

	/* 设置密钥 */
	public final void setKey(String k) {
		key = k;
	}

	/* 获取密钥 */
	public final String getKey() {
		return key;
	}

	/* 是否已经有密钥 */
	public final boolean hasKey() {
		return !StringUtil.isEmpty(key);
	}

	/* 是否完整 - 已经下载到了本地 或者 已经买过了并缓存了*/
	public final boolean hasFull() {
		if (isFree()) {
			return isCached();
		}
		// A paid item with cached content but no key still counts as incomplete.
		return hasKey() && isCached();
	}

	@Override
	public String toString() {
		return "OnlineResourceItem [id=" + id + ", index=" + index
				+ ", purchaseType=" + purchaseType + ", content=" + content
				+ ", key=" + key + ", extName=" + extName + "]";
	}
	
	/**
	 * Reads and writes are synchronized so that a download thread's updates are seen by readers
	 * such as OnlineResource.hasItemInDownloading; this state is kept apart from the public
	 * downloadStatus field.
	 */
	public synchronized int getDownLoadState() {
		return this.downloadState ;
	}
	
	public synchronized void setDownLoadState(int state) {
		this.downloadState = state ;
	}
}
