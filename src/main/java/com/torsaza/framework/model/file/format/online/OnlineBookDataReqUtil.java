/*
 * Fetches chapter (volume) lists and chapter content from the book service and copies volume data
 * into an OnlineResource's items. queryResourceItemVolueFromDB takes the 30-entry page that holds
 * an index from local storage when that page is complete, and otherwise requests it from the
 * server. queryThirdResourceItemVoluemFromDB does the same for two third-party readers, using a
 * cached list or a callback-driven request. Both end in saveVolumes or saveThirdVolumes, which
 * write into onlineRes by position. queryResourceItemContent separately downloads one chapter's
 * bytes in two request steps, each with retries.
 */
package com.torsaza.framework.model.file.format.online;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallbackProxy;
import com.torsaza.framework.os.android.net.nbs.NBSApiExecuter;
import com.torsaza.framework.os.android.net.util.OpenFailedReason;
import com.torsaza.framework.os.android.net.util.URLHelper;
import com.torsaza.framework.os.android.thirdpartyreader.util.ChareCenterHeReaderManger;
import com.torsaza.framework.os.android.thirdpartyreader.util.RuqestUtlisWoReader;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyStaticManger;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineBookDataReqUtil {

    /**
     * Entries per page for the service's own volume lists; the third-party size below is the
     * starting page size for third-party lists.
     */
    public static final int DEF_VOL_PAGE_SIZE = 30;
    public static final int THIRD_DEF_VOL_PAGE_SIZE = 200;
    /**
     * Attempts allowed for each of the two request steps in queryResourceItemContent.
     */
    private static final int MAX_RETRY_TIMES = 5;
    /**
     * One static flag shared by both third-party branches: it is set before a request and cleared
     * in that request's callback, so calls made while a request is pending send no new one.
     */
    private static boolean isInLoadingVolums=false;

    private static OnlineBookDataReqUtil INSTANCE = new OnlineBookDataReqUtil();

    public static OnlineBookDataReqUtil getInstance() {
        return INSTANCE;
    }

    private OnlineBookDataReqUtil() {
    }

    /**
     * Step one asks the "book" API for a download descriptor, trying up to 5 times and stopping at
     * the first OK result; step two fetches the URL taken from it, again up to 5 times. Returns
     * the bytes, or null. Only the last failed attempt of a step records openFailedReason, and bid
     * must then parse as a long.
     */
    public byte[] queryResourceItemContent(OnlineResourceItem item, String bid, boolean withoutCopyRight) {
        HashMap<String, String> connParms = new HashMap<String, String>();
        connParms.put("User-Agent", "com.torsaza.framework");
        connParms.put("Cache-Control", "max-age=60");
        if (AndroidHardware.networkIsWifi(ApplicationInfo.appContext)) {
            connParms.put("Connection", "Close");
        }

        HashMap<String, String> reqParms = new HashMap<String, String>();
        reqParms.put("vw", "nml");
        reqParms.put("vsn", ApplicationInfo.version);
        if (ApplicationInfo.nbsApi.getToken() != null) {
            reqParms.put("tk", ApplicationInfo.nbsApi.getToken());
        }
        if (withoutCopyRight) {
            reqParms.put("op", "downloadcprsVolume");
        } else {
            reqParms.put("op", "downloadcacheCdn");
        }
        reqParms.put("vid", item.id);
        reqParms.put("ak", "tkr_android");
        // The server's oid is one-based: item index 0 is sent as "1", which matches the oid - 1
        // applied when volume lists are parsed.
        reqParms.put("oid", Integer.toString(item.index + 1));
        reqParms.put("bid", bid);

        NBSApiExecuter exe = new NBSApiExecuter(ApplicationInfo.appContext, true);
        NBSApiExecuter.Result result = null;
        byte[] buffer = null;
        for (int j = 0; j < MAX_RETRY_TIMES; j++) {
            result = exe.executeSync("book", reqParms, connParms);
            if (result != null && result.isOK()) {
                break;
            } else if (j == MAX_RETRY_TIMES - 1 && result != null) {
                String msg = "";
                // Error code -106 selects the timeout message; any other code gets the general
                // network message.
                if (result.error.errCode == -106) {
                    msg = "请求超时，请重试";
                } else msg = "网络异常，请重试";

                ApplicationInfo.openFailedReason = new OpenFailedReason(Long.parseLong(bid), msg);
            }
        }
        if (result != null && result.isOK()) {
            // If no URL can be taken from the result, buffer stays null and this step records no
            // failure reason.
            String url = URLHelper.getBookDownloadCdnUrl(result);
            if (url != null) {
                for (int j = 0; j < MAX_RETRY_TIMES; j++) {
                    NBSApiExecuter.Result ret = exe.getSynResultNew(url, null, null);
                    if (ret.isOK()) {
                        buffer = (byte[]) ret.result;
                        break;
                    } else if (j == MAX_RETRY_TIMES - 1) {
                        String msg = "";
                        if (ret.error.errCode == -106) {
                            msg = "请求超时";
                        } else msg = "章节加载失败";

                        ApplicationInfo.openFailedReason = new OpenFailedReason(Long.parseLong(bid), msg);
                    }
                }
            }
        }

        return buffer;
    }

    /**
     * ReaderFlag 1 works with lists keyed by woid; any other value works with lists keyed by heid.
     * Volumes are written only when a usable list is found or a request's callback returns a
     * result.
     */
    public void queryThirdResourceItemVoluemFromDB(OnlineResource onlineRes, int index,int ReaderFlag) {
        int vct = 0;
        // This local page size hides the class constant and starts at 200; e.g. index 450 gives
        // pageIndex 3 and begin 400.
        int DEF_VOL_PAGE_SIZE=THIRD_DEF_VOL_PAGE_SIZE;
        boolean getVolumsFromLocal = false;
		
        int pageIndex = (index / DEF_VOL_PAGE_SIZE) + 1;
        int begin = (pageIndex - 1) * DEF_VOL_PAGE_SIZE;
        NBSBookVolumeSet volums =null;
        if (ReaderFlag ==  1) {
            ThridPartyBookVolumeSet WoBookVolumLists = ThridPartyStaticManger.GetWoBookVolums(onlineRes.woid);
            if (WoBookVolumLists == null) {
                // A list found in storage is only put into the shared cache here; volums stays
                // null, so this call still sends a request and later calls find the cached list.
                WoBookVolumLists = StorageService.instance().GetBooklistJson(onlineRes.woid);
                if (WoBookVolumLists != null)
                    ThridPartyStaticManger.SetWoBookVolums(WoBookVolumLists);
                else if(index>DEF_VOL_PAGE_SIZE){
                    pageIndex=1;
                    DEF_VOL_PAGE_SIZE=(index/THIRD_DEF_VOL_PAGE_SIZE+1)*THIRD_DEF_VOL_PAGE_SIZE;
                }
            } else {
                volums = WoBookVolumLists.getBookVolumList();
                vct=WoBookVolumLists.getNum();
                // The cached list counts as usable when it holds every volume (size equals the
                // total) or its last entry lies more than five past index. It returns early when
                // item index+5 is already filled.
                if (volums.size() == vct || (index+5<volums.get(volums.size() - 1).index)) {
                    getVolumsFromLocal = true;
                    if(onlineRes.getItem(index+5)!=null)
                        return;
                }
            }
            if (getVolumsFromLocal) {
                saveThirdVolumes(onlineRes, volums);
            } else {
                if (!isInLoadingVolums){
                    isInLoadingVolums=true;
                    // With no total known, the resource's current item count is passed on.
                    if (vct==0)vct=onlineRes.getItemCount();
                    NBSApiCallback nbsApiCallback = new NBSApiCallback() {
                        @Override
                        public void onFinished(Object result) {
                            super.onFinished(result);
                            isInLoadingVolums=false;
                            if (result != null) {
                                NBSBookVolumeSet volumes3 = (NBSBookVolumeSet) result;
                                saveThirdVolumes(onlineRes, volumes3);
                            }
                        }
                    };
                    RuqestUtlisWoReader.GetBookChapters(onlineRes.woid, onlineRes.cwochid, onlineRes.cwoid,
                            String.valueOf(pageIndex), DEF_VOL_PAGE_SIZE, onlineRes.id,nbsApiCallback, true,vct,begin,null);
                }
            }
        } else {
            ThridPartyBookVolumeSet heBookVolumLists = ThridPartyStaticManger.getHeBookVolumLists(onlineRes.heid);
            if (heBookVolumLists == null) {
                heBookVolumLists = StorageService.instance().GetBooklistJson(onlineRes.heid);
                if (heBookVolumLists != null)
                    ThridPartyStaticManger.SetHeBookVolums(heBookVolumLists);
                else if(index>DEF_VOL_PAGE_SIZE){
                    DEF_VOL_PAGE_SIZE=(index/THIRD_DEF_VOL_PAGE_SIZE+1)*THIRD_DEF_VOL_PAGE_SIZE;
                }
            } else {
                volums = heBookVolumLists.getBookVolumList();
                vct=heBookVolumLists.getNum();
            }
            // Same usability test as the woid branch, with the added need for both a cached list
            // and its volume set.
            if (heBookVolumLists!=null && volums!=null && (volums.size() == vct || (index+5<volums.get(volums.size() - 1).index)))
                getVolumsFromLocal = true;
            if(getVolumsFromLocal){
                if(onlineRes.getItem(index+5)!=null)
                    return;
                saveThirdVolumes(onlineRes, volums);
            }
            if(!getVolumsFromLocal && !isInLoadingVolums){
                isInLoadingVolums=true;
                if (vct==0)vct=onlineRes.getItemCount();
                NBSApiCallback nbsApiCallback = new NBSApiCallback() {
                    @Override
                    public void onFinished(Object result) {
                        super.onFinished(result);
                        isInLoadingVolums=false;
                        if (result != null) {
                            NBSBookVolumeSet volumes3 = (NBSBookVolumeSet) result;
                            saveThirdVolumes(onlineRes, volumes3);
                        }
                    }
                };
                NBSBookInfo nbsBookInfo = new NBSBookInfo();
                nbsBookInfo.id = onlineRes.id;
                nbsBookInfo.heid = onlineRes.heid;
                // This request ignores pageIndex and begin; it passes the order "asc", the string
                // "1" and the total vct.
                ChareCenterHeReaderManger.getInstance().getHeReaderBookList(nbsBookInfo, "asc","1",String.valueOf(vct),true,false,nbsApiCallback,null);
            }
        }
    }

    /**
     * Copies volumes into items 0..n-1 by list position, not by each volume's index, and reuses
     * item objects already present.
     */
    private void saveThirdVolumes(OnlineResource onlineRes,NBSBookVolumeSet vs){
        int volumesCount=vs.size();
        for(int i=0;i<volumesCount;i++){
            NBSBookVolume volum=vs.get(i);
            OnlineResourceItem cur=onlineRes.getItem(i);
            if(cur==null)cur = new OnlineResourceItem();
            cur.init(volum.id,volum.index,volum.purchaseType,volum.name);
            onlineRes.setItem(i,cur);
        }
    }

    public void queryResourceItemVolueFromDB(OnlineResource onlineRes, int index) {
        if (onlineRes == null) {
            return;
        }
        String userName = ApplicationInfo.nbsApi.getUserName();

        // E.g. index 65 gives pageIndex 3 and begin 60.
        int pageIndex = (index / DEF_VOL_PAGE_SIZE) + 1;
        int begin = (pageIndex - 1) * DEF_VOL_PAGE_SIZE;
        NBSBookVolumeSet volums = ApplicationInfo.loadVolums(onlineRes.id, userName, begin, DEF_VOL_PAGE_SIZE);
        // getBookVct returns -1 when the total is unknown, and the resource's item count is used
        // instead.
        int vct = ApplicationInfo.getBookVct(Long.parseLong(onlineRes.id));
        if(vct==-1)vct=onlineRes.getItemCount();
        int pageCount = vct / DEF_VOL_PAGE_SIZE + 1;
        int lastPageVct = vct % DEF_VOL_PAGE_SIZE;
        int querySize = volums.size();
        boolean getVolumsFromLocal = false;
        // The local page counts as complete when it holds all 30 entries, or when it is the last
        // page and holds the remainder; with vct 75, pageCount is 3 and lastPageVct is 15, so page
        // 3 with 15 local volumes is used.
        if (querySize == DEF_VOL_PAGE_SIZE || (pageIndex == pageCount && querySize == lastPageVct)) {
            getVolumsFromLocal = true;
        }
        if (!getVolumsFromLocal) {
            //get from internet
            queryResourceItemVolume(onlineRes, DEF_VOL_PAGE_SIZE, index);
        } else {
            saveVolumes(onlineRes, volums, begin);
        }
    }

    /**
     * Writes volumes to consecutive items starting at begin, in list order, reusing items already
     * there; volumes with iscp 1 get the key "key" followed by their id.
     */
    private void saveVolumes(OnlineResource onlineRes, NBSBookVolumeSet volums, int begin) {
        int volumesCount = volums.size();
        for (int i = 0; i < volumesCount; i++) {
            NBSBookVolume volum = volums.get(i);
            OnlineResourceItem cur = onlineRes.getItem(begin);
            if (cur == null) cur = new OnlineResourceItem();
            cur.init(volum.id, volum.index, volum.purchaseType, volum.name);
            if (volum.iscp == 1) {
                cur.setKey("key" + volum.id);
            }
            onlineRes.setItem(begin, cur);
            begin++;
        }
    }

    /**
     * The parameter hides the class constant. The callback parses a JSON array of volume objects,
     * saves them at begin = size*(pageIndex-1) and stores the page through insertBoughtChapters;
     * an empty array changes nothing.
     */
    private void queryResourceItemVolume(final OnlineResource onlineRes, final int DEF_VOL_PAGE_SIZE, int index) {
        if (onlineRes == null) {
            return;
        }
        int pageIndex = (index / DEF_VOL_PAGE_SIZE) + 1;

        HashMap<String, String> connParms = new HashMap<String, String>();
        connParms.put("User-Agent", "com.torsaza.framework");
        connParms.put("Cache-Control", "max-age=60");  //缓存在1分钟之内不用请求服务
        if (AndroidHardware.networkIsWifi(ApplicationInfo.appContext)) {
            connParms.put("Connection", "Close");
        }

        HashMap<String, String> reqParms = new HashMap<String, String>();
        reqParms.put("vw", "nml");
        reqParms.put("vsn", ApplicationInfo.version);
        if (ApplicationInfo.nbsApi.getToken() != null) {
            reqParms.put("tk", ApplicationInfo.nbsApi.getToken());
        }
        reqParms.put("op", "getbookvolumelist");
        reqParms.put("bid", onlineRes.id);
        reqParms.put("pi", Integer.toString(pageIndex));
        reqParms.put("ps", Integer.toString(DEF_VOL_PAGE_SIZE));
        reqParms.put("ak", "tkr_android");
        reqParms.put("iscp", "true");

        NBSApiCallbackProxy nbsApiCallback = new NBSApiCallbackProxy(null) {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray jsonArray = (JSONArray) result;
                    int arrayLength = jsonArray.length();
                    if (arrayLength > 0) {
                        NBSBookVolumeSet volums = new NBSBookVolumeSet();
                        for (int i = 0; i < arrayLength; i++) {
                            JSONObject r = jsonArray.getJSONObject(i);
                            // Empty objects are skipped. A missing "vn", "ext", "vid", "oid" or
                            // "isc" throws and drops the whole page.
                            if (r.length() > 0) {
                                NBSBookVolume volum = new NBSBookVolume();
                                volum.name = r.getString("vn");
                                volum.extName = r.getString("ext");
                                volum.word = getInteger(r, "ws", 0);
                                volum.size = getInteger(r, "bs", 0);
                                // A missing or empty "isc" defaults to 1 and so gives downloadType
                                // 1.
                                volum.downloadType = getInteger(r, "isc", 1) == 1 ? 1 : 0;
                                volum.id = r.getString("vid");
                                volum.index = r.getInt("oid") - 1;
                                // isc 0 becomes purchase type 1 and isc 1 becomes type 2, the two
                                // values writeItem accepts.
                                volum.purchaseType = r.getInt("isc") + 1;  //ISC 表示是否需要付费，取值为0,1
                                if (r.has("isuc"))
                                    volum.iscp = r.getInt("isuc");
                                volums.add(volum);
                            }
                        }
                        int begin = DEF_VOL_PAGE_SIZE * (pageIndex - 1);
                        saveVolumes(onlineRes, volums, begin);
                        String curUsrName = ApplicationInfo.nbsApi.getUserName();
                        StorageService.instance().insertBoughtChapters(onlineRes.id, curUsrName, volums, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(NBSError err) {
                super.onFailed(err);
                // A failed request shows the error message as a toast.
                if (err != null) ToastHelper.show(ApplicationInfo.appContext, err.errMsg);
            }
        };

        NBSApiExecuter exe = new NBSApiExecuter(ApplicationInfo.appContext, true);
        exe.executeSync("book", reqParms, connParms, nbsApiCallback);
    }

    /**
     * Reads the value as a string and returns defVal for a missing key (JSONException) or an empty
     * string. A non-numeric string throws NumberFormatException, which is not caught here, so the
     * catch in onFinished drops the page.
     */
    private int getInteger(JSONObject r, String bs, Integer defVal) {
        try {
            String ss = r.getString(bs);
            return (ss == null || ss.length() == 0) ? defVal : Integer.parseInt(ss);
        } catch (JSONException e) {
            return defVal;
        }
    }

}
