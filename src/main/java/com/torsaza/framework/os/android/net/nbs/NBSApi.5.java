package com.torsaza.framework.os.android.net.nbs;

import android.content.Context;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.os.android.model.data.FeedbackBean;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.charge.ChargeRemember;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

final public class NBSApi
{
    //查询交易结果
    public boolean checkTradeStatus(Context ctx, String orderTid, INBSApiCallback callback, IFeedbackUI freedbackUI)
    {
        // 网络连接参数
        HashMap<String, String> connParams = createConnParams(ctx);

        // 提供API查询格式化参数
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "checktradestatus");//操作类型
        queryParams.put("tid", orderTid);//交易订单号
        queryParams.put("ak", "tkr_android");

        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback)
        {
            @Override
            public void onFinished(Object result)
            {
                try
                {
                    // The result is expected to be a JSON array whose first element holds the
                    // status. A different type throws a ClassCastException, which is caught below
                    // and reported as null.
                    JSONArray ary = (JSONArray) result;
                    if(ary.length() > 0)
                    {
                        JSONObject r = ary.getJSONObject(0);
                        if(r.has("st"))
                        {
                            String suc = r.getString("st");
                            // Only the st string is passed on. A response without st is reported
                            // as null.
                            super.onFinished(suc);
                        }
                        else
                        {
                            super.onFinished(null);
                        }
                    }
                }
                catch (Exception e)
                {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError err)
            {
                // On failure the error code is handed to loginAgainByCode. A null or empty error
                // is ignored.
                if(!ValueUtil.isEmpty(err))
                {
                    loginAgainByCode(ctx, err.errCode);
                }
            }
        };
        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        // The first argument to execute selects the module: "trade" here, and "user" or "book" in
        // the other methods.
        return exe.execute("trade", queryParams, connParams, proxy, freedbackUI);
    }

    // 提交用户签到
    public boolean submitUserSign(Context ctx, INBSApiCallback callback, IFeedbackUI freedbackUI)
    {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "submitusersign");//操作类型
        queryParams.put("ak", "tkr_android");

        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback)
        {
            @Override
            public void onFinished(Object result)
            {
                try
                {
                    JSONArray ary = (JSONArray) result;
                    if(ary.length() > 0)
                    {
                        JSONObject r = ary.getJSONObject(0);
                        if(r.has("ms"))
                        {
                            // Only the ms string of the first element is forwarded.
                            String ms = r.getString("ms");
                            super.onFinished(ms);
                        }
                        else
                        {
                            super.onFinished(null);
                        }
                    }
                }
                catch (Exception e)
                {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError err)
            {
                if(!ValueUtil.isEmpty(err))
                {
                    loginAgainByCode(ctx, err.errCode);
                }
            }
        };
        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        return exe.execute("user", queryParams, connParams, proxy, freedbackUI);
    }

    //根据tk值获取相应的反馈意见
    public boolean getUserFeedbackDetails(Context ctx, String token, INBSApiCallback callback, IFeedbackUI freedbackUI)
    {
        // 网络连接参数
        HashMap<String, String> connParams = createConnParams(ctx);

        // 提供API查询格式化参数
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "getusersuggest");//操作类型
        queryParams.put("tk", token);
        queryParams.put("ak", "tkr_android");

        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback)
        {
            @Override
            public void onFinished(Object result)
            {
                try
                {
                    JSONArray ary = (JSONArray) result;
                    if(ary.length() > 0)
                    {
                        // The whole array is converted into feedback entries by
                        // FeedbackBean.fromJson.
                        List<FeedbackBean> list = FeedbackBean.fromJson(ary);
                        super.onFinished(list);
                    }
                }
                catch (Exception e)
                {
                    super.onFinished(null);
                }

            }

            @Override
            public void onFailed(NBSError err)
            {
                if(!ValueUtil.isEmpty(err))
                {
                    loginAgainByCode(ctx, err.errCode);
                }
            }
        };
        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        return exe.execute("user", queryParams, connParams, proxy, freedbackUI);
    }

    // 提交意见反馈
    public boolean submitUserFeedback(Context ctx, String content, String qq, String mobile, String token, INBSApiCallback callback, IFeedbackUI freedbackUI)
    {
        // 网络连接参数
        HashMap<String, String> connParams = createConnParams(ctx);
        // 提供API查询格式化参数
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "summitusersuggest");//操作类型
        queryParams.put("usgt", content); // 意见内容
        queryParams.put("mob", mobile);
        queryParams.put("qq", qq);
        queryParams.put("tk", token);
        queryParams.put("ak", "tkr_android");

        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback)
        {
            @Override
            public void onFinished(Object result)
            {
                try
                {
                    // The raw server result is passed through unchanged.
                    super.onFinished(result);
                }
                catch (Exception e)
                {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError err)
            {
                if(!ValueUtil.isEmpty(err))
                {
                    loginAgainByCode(ctx, err.errCode);
                }
            }
        };
        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        return exe.execute("user", queryParams, connParams, proxy, freedbackUI);
    }

    /**
     * 云书架 获取在线书架内所有书籍信息
     * pi与ps都大于0时才作为分页参数提交
     *
     * @param pi:页码
     * @param ps:每页数量
     */
    public boolean SyscCloudBookShelf(Context ctx, INBSApiCallback callback, IFeedbackUI freedbackUI, int pi, int ps)
    {
        // 网络连接参数
        HashMap<String, String> connParams = createConnParams(ctx);

        // 提供API查询格式化参数
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "getuseronlinebookshelfs");//操作类型
        queryParams.put("ak", "tkr_android");
        // A fresh random number is added to every request, so two calls with the same paging never
        // produce the same query string.
        Random r = new Random();
        String rs = Integer.toString(r.nextInt());
        queryParams.put("random", rs);
        // Paging is sent only when both values are positive. If either is zero or negative, both
        // are left out and the request carries no paging at all.
        if(pi > 0 && ps > 0)
        {
            queryParams.put("pi", Integer.toString(pi));//页码
            queryParams.put("ps", Integer.toString(ps));//每页数量
        }
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback)
        {

            @Override
            public void onFinished(Object result)
            {
                List<BookNetMark> list = new ArrayList<BookNetMark>();
                try
                {
                    JSONArray ary = (JSONArray) result;
                    int length = ary.length();
                    for(int i = 0; i < length; i++)
                    {
                        // A failure at any entry ends the whole loop. Marks added before that
                        // entry stay in the list.
                        JSONObject r = ary.getJSONObject(i);

                        BookNetMark mark = new BookNetMark();

                        if(r.has("bsid"))
                        {
                            mark.recodId = r.getLong("bsid");// 服务器ID
                        }
                        if(r.has("bkid"))
                        {
                            mark.book_identity = r.getLong("bkid");// 书籍在书城中的唯一标识
                        }
                        if(r.has("obt"))
                        {
                            mark.online_book_type = r.getString("obt");// 在线书籍类型
                        }
                        if(r.has("fm"))
                        {
                            mark.front_image_url = r.getString("fm");// 书籍封面url
                        }
                        if(r.has("lrbk"))
                        {
                            int oid = r.getInt("lrbk");//书签位置
                            // The server's lrbk is one higher than the local bookmark index, so it
                            // is stored minus one: lrbk 5 becomes "4". addCloudBookShelf and
                            // updateCloudBookShelf add the one back, so both directions must
                            // change together.
                            mark.last_read_bookmark = Integer.toString(oid - 1);
                        }
                        if(r.has("bn"))
                        {
                            mark.book_name = r.getString("bn");//书名
                        }
                        if(r.has("lrt"))
                        {
                            mark.last_read_time = r.getString("lrt");// 最后阅读时间
                        }
                        if(r.has("lrpt"))
                        {
                            String lrpt = r.getString("lrpt");// 最后阅读百分比
                            // lrpt arrives as a string and is parsed into a float. A non-numeric
                            // value throws and ends the loop through the catch below.
                            mark.last_read_percent = Float.parseFloat(lrpt);
                        }
                        if(r.has("lrp"))
                        {
                            mark.last_read_position = r.getLong("lrp");//最后阅读位置
                        }
                        if(r.has("lrc"))
                        {
                            mark.last_read_content = r.getString("lrc");//最后阅读内容
                        }
                        if(r.has("gpn"))
                        {
                            mark.group_name = r.getString("gpn");//分组名称
                        }
                        if(r.has("islk"))
                        {
                            mark.is_lock = r.getInt("islk");//书籍是否锁定 (是:1否:0)
                        }
                        if(r.has("vlut"))
                        {
                            mark.volume_update_time = r.getString("vlut");//	书籍中卷信息最近更新的时间
                        }
                        if(r.has("islb"))
                        {
                            // Any non-zero islb counts as updated. Only 0 means not updated.
                            mark.Url.isUpdated = (r.getInt("islb") != 0);// 1.已增量更新
                        }
                        if(r.has("now"))
                        {
                            mark.timeStamp = r.getString("now");//服务器当前时间
                        }
                        if(r.has("cprs"))
                        {
                            // cprs and moid are read through getInteger with 0 as the default,
                            // while most other fields use the strict JSON getters.
                            mark.cprs = getInteger(r, "cprs", 0);
                        }
                        if(r.has("moid"))
                        {
                            mark.moid = getInteger(r, "moid", 0);
                        }
                        if(r.has("woid"))
                        {
                            mark.woid = r.getString("woid");
                        }
                        if(r.has("heid"))
                        {
                            mark.heid = r.getString("heid");
                        }
                        if(r.has("cheid"))
                        {
                            mark.cheid = r.getString("cheid");
                        }
                        if(r.has("cwoid"))
                        {
                            mark.cwoid = r.getString("cwoid");
                        }
                        if(r.has("cwochid"))
                        {
                            mark.cwochid = r.getString("cwochid");
                        }
                        if(r.has("iswr"))
                        {
                            // iswr is read as an int and stored as its decimal string. The
                            // other-user shelf reads the same key with getString instead.
                            mark.iswr = "" + r.getInt("iswr");
                        }
                        if(r.has("wrvd"))
                        {
                            mark.wrvd = r.getString("wrvd");
                        }
                        if(r.has("vct"))
                        {
                            mark.vct = r.getString("vct");
                        }
                        if(r.has("uat"))
                        {
                            mark.uat = r.getString("uat");
                        }
                        if(r.has("vn"))
                        {
                            mark.vn = r.getString("vn");
                        }
                        if(r.has("vid"))
                        {
                            mark.vid = r.getString("vid");
                        }
                        if(r.has("es"))
                        {
                            mark.es = r.getString("es");
                        }
                        if(r.has("lvn"))
                        {
                            mark.lvn = r.getString("lvn");
                        }
                        if(r.has("oid"))
                        {

                            // oid is also stored one lower than the server value: 3 becomes "2".
                            int oid = r.getInt("oid");
                            mark.oid = Integer.toString(oid - 1);
                        }
                        if(r.has("isc"))
                        {
                            int oid = r.getInt("isc");
                            // isc goes the other way and is stored one higher than the server
                            // value: 0 becomes "1".
                            mark.isc = Integer.toString(oid + 1);
                        }
                        if(r.has("es"))
                        {
                            mark.es = r.getString("es");
                        }
                        if(r.has("lvn"))
                        {
                            mark.lvn = r.getString("lvn");
                        }
                        if(r.has("dput"))
                        {
                            String dupt = r.getString("dput");
                            // dput is converted by StringUtil.calculateTime before it is stored,
                            // not kept as the raw server string.
                            mark.dput = StringUtil.calculateTime(dupt);
                        }
                        // The book URL is built only after every field has been copied, because it
                        // is derived from the mark's fields.
                        mark.creatBookUrl();
                        list.add(mark);
                    }
                }
                catch (Exception e)
                {
                    super.onFailed(null);
                }
                super.onFinished(list);
            }

            @Override
            public void onFailed(NBSError err)
            {
                // Failure is reported to the wrapped callback with a null error before the error
                // code is checked for a re-login.
                super.onFailed(null);
                if(!ValueUtil.isEmpty(err))
                {
                    loginAgainByCode(ctx, err.errCode);
                }
            }
        };
        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        return exe.execute("user", queryParams, connParams, proxy, freedbackUI);
    }

    /**
     * This method has no body and is not called anywhere in this class.
     */
    private <T> void setValue(T dst, T val)
    {
    }

    /**
     * 查询其他用户在线书架内所有书籍信息
     * 提供mod=user、op=loaduseronlinebookshelf、用户名[un]; 用户名为空时不查询
     */
    public boolean SyscOtherUserCloudBookShelf(Context ctx, INBSApiCallback callback, IFeedbackUI freedbackUI, String otherUserName)
    {
        // An empty or null user name returns false before any request is built, so the callback is
        // never invoked.
        if(StringUtil.isEmpty(otherUserName)) return false;
        // 网络连接参数
        HashMap<String, String> connParams = createConnParams(ctx);

        // 提供API查询格式化参数
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "loaduseronlinebookshelf");//操作类型
        queryParams.put("ak", "tkr_android");
        // A random number is added to every request, so repeated loads of the same user's shelf
        // never produce the same query string.
        Random r = new Random();
        String rs = Integer.toString(r.nextInt());
        queryParams.put("random", rs);
        queryParams.put("un", otherUserName);

        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback)
        {

            @Override
            public void onFinished(Object result)
            {
                List<BookNetMark> list = new ArrayList<BookNetMark>();
                try
                {
                    JSONArray ary = (JSONArray) result;
                    int length = ary.length();
                    for(int i = 0; i < length; i++)
                    {
                        JSONObject r = ary.getJSONObject(i);

                        BookNetMark mark = new BookNetMark();

                        if(r.has("bsid"))
                        {
                            mark.recodId = r.getLong("bsid");// 服务器ID
                        }
                        if(r.has("bkid"))
                        {
                            mark.book_identity = r.getLong("bkid");// 书籍在书城中的唯一标识
                        }
                        if(r.has("obt"))
                        {
                            mark.online_book_type = r.getString("obt");// 在线书籍类型
                        }
                        if(r.has("fm"))
                        {
                            mark.front_image_url = r.getString("fm");// 书籍封面url
                        }
                        if(r.has("lrbk"))
                        {
                            int oid = r.getInt("lrbk");//书签位置
                            // Same minus-one bookmark conversion as the own-shelf sync: lrbk 5
                            // becomes "4".
                            mark.last_read_bookmark = Integer.toString(oid - 1);
                        }
                        if(r.has("bn"))
                        {
                            mark.book_name = r.getString("bn");//书名
                        }
                        if(r.has("lrt"))
                        {
                            mark.last_read_time = r.getString("lrt");// 最后阅读时间
                        }
                        if(r.has("lrpt"))
                        {
                            String lrpt = r.getString("lrpt");// 最后阅读百分比
                            // A non-numeric lrpt throws here. The empty catch below then stops the
                            // loop, and only the marks built so far are delivered.
                            mark.last_read_percent = Float.parseFloat(lrpt);
                        }
                        if(r.has("lrp"))
                        {
                            mark.last_read_position = r.getLong("lrp");//最后阅读位置
                        }
                        if(r.has("lrc"))
                        {
                            mark.last_read_content = r.getString("lrc");//最后阅读内容
                        }
                        if(r.has("gpn"))
                        {
                            mark.group_name = r.getString("gpn");//分组名称
                        }
                        if(r.has("islk"))
                        {
                            mark.is_lock = r.getInt("islk");//书籍是否锁定 (是:1否:0)
                        }
                        if(r.has("vlut"))
                        {
                            mark.volume_update_time = r.getString("vlut");//	书籍中卷信息最近更新的时间
                        }
                        if(r.has("islb"))
                        {
                            mark.Url.isUpdated = (r.getInt("islb") != 0);// 1.已增量更新
                        }
                        if(r.has("now"))
                            mark.timeStamp = r.getString("now");//服务器当前时间
                        if(r.has("iswr"))
                        {
                            mark.iswr = r.getString("iswr");
                        }
                        if(r.has("wrvd"))
                        {
                            mark.wrvd = r.getString("wrvd");
                        }
                        if(r.has("vct"))
                        {
                            mark.vct = r.getString("vct");
                        }
                        if(r.has("uat"))
                        {
                            mark.uat = r.getString("uat");
                        }
                        if(r.has("vn"))
                        {
                            mark.vn = r.getString("vn");
                        }
                        if(r.has("vid"))
                        {
                            mark.vid = r.getString("vid");
                        }
                        if(r.has("oid"))
                        {

                            int oid = r.getInt("oid");
                            // Same minus-one conversion for oid as the own-shelf sync.
                            mark.oid = Integer.toString(oid - 1);
                        }
                        if(r.has("isc"))
                        {
                            int oid = r.getInt("isc");
                            // Same plus-one conversion for isc as the own-shelf sync.
                            mark.isc = Integer.toString(oid + 1);
                        }

                        mark.creatBookUrl();
                        list.add(mark);
                    }
                }
                catch (Exception e)
                {
                }
                super.onFinished(list);
            }

            @Override
            public void onFailed(NBSError err)
            {
                if(!ValueUtil.isEmpty(err))
                {
                    loginAgainByCode(ctx, err.errCode);
                }
            }
        };
        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        return exe.execute("user", queryParams, connParams, proxy, freedbackUI);
    }

    //获得推荐的图书
    public boolean recommendBook(Context ctx, int pi, INBSApiCallback callback, IFeedbackUI freedbackUI)
    {
        HashMap<String, String> connParams = this.createConnParams(ctx);
        HashMap<String, String> queryParams = this.createQueryParams(true);
        queryParams.put("op", "getbooklist");
        queryParams.put("ak", "tkr_android");
        queryParams.put("pi", Integer.toString(pi));
        queryParams.put("ps", "6");
        queryParams.put("cv", "xrtjj");
        NBSApiExecuter exe = new NBSApiExecuter(ctx);

        // The caller's callback is used directly, so it receives the unparsed server result. Six
        // books per page are always requested.
        return exe.execute("book", queryParams, connParams, callback, freedbackUI);
    }

    //获取图书信息批量下载剩余次数.
    public boolean obtainBookBatchDownloadNum(Context ctx, String bookid, INBSApiCallback callback, IFeedbackUI freedbackUI)
    {
        // 网络连接参数
        HashMap<String, String> connParams = createConnParams(ctx);

        // 提供API查询格式化参数
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "getbookrembatchdowncount");//操作类型
        queryParams.put("ak", "tkr_android");
        queryParams.put("bid", bookid);
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback)
        {
            @Override
            public void onFinished(Object result)
            {
                ChargeRemember remember = new ChargeRemember();
                try
                {
                    JSONArray ary = (JSONArray) result;
                    if(ary.length() > 0)
                    {
                        JSONObject r = ary.getJSONObject(0);
                        // The count and the flag are copied only when both keys are present.
                        // Otherwise the caller receives a ChargeRemember with its default values.
                        if(r.has("rgc") && r.has("isrm"))
                        {
                            remember.num = r.getInt("rgc");
                            remember.remember = r.getInt("isrm");
                            super.onFinished(remember);
                        }
                        else
                        {
                            super.onFinished(remember);
                        }
                    }
                }
                catch (Exception e)
                {
                    // A parse error still reports a ChargeRemember object, never null.
                    super.onFinished(remember);
                }
            }

            @Override
            public void onFailed(NBSError err)
            {

                if(!ValueUtil.isEmpty(err))
                {
                    loginAgainByCode(ctx, err.errCode);
                }
            }
        };
        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        return exe.execute("book", queryParams, connParams, proxy, freedbackUI);
    }

    /**
     * op=adduseronlinebookshelf mod=user 添加在线书籍信息
     */
    public boolean addCloudBookShelf(Context ctx, INBSApiCallback callback, IFeedbackUI freedbackUI, BookNetMark mark, String collection, String cv, String coid, String rwy)
    {
        // 网络连接参数
        HashMap<String, String> connParams = createConnParams(ctx);

        // 提供API查询格式化参数
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "adduseronlinebookshelf");//操作类型
        queryParams.put("ak", "tkr_android");
        // Each optional source field is added only when it is non-empty, so empty values are never
        // sent as empty parameters.
        if(!StringUtil.isEmpty(collection))
        {
            // 来源
            queryParams.put("cp", collection);
        }
        if(!StringUtil.isEmpty(cv))
        {
            // 书籍容器标识
            queryParams.put("cv", cv);
        }
        if(!StringUtil.isEmpty(coid))
        {
            // 目录ID
            queryParams.put("coid", coid);
        }
        if(!StringUtil.isEmpty(rwy))
        {
            // 路由来源
            queryParams.put("rwy", rwy);
        }
        // 书籍唯一标识
        queryParams.put("bkid", "" + mark.book_identity);
        // The book name is always sent, even when it is null.
        queryParams.put("bn", mark.book_name);
        // 书籍类型
        queryParams.put("obt", "line");
        queryParams.put("lrt", mark.Url.lastReadDate);

        // Bookmark indexes are sent one higher than the local value: a local last_read_bookmark of
        // "4" is sent as lrbk=5. If the value is null or not a number, parsing throws and lrbk
        // falls back to 1, the same as local "0".
        int oid = 1;
        try {
            oid = Integer.parseInt(mark.last_read_bookmark) + 1;
        } catch (Exception ignored) {}
        queryParams.put("lrbk", Integer.toString(oid));//书签位置
        queryParams.put("lrpt", "" + mark.Url.lastReadBmc.percent);// 最后阅读百分比
        queryParams.put("lrp", mark.Url.lastReadBmc.txtPos + "");// 最后阅读位置信息
        queryParams.put("lvut", mark.volume_update_time);// 云书架中书籍中卷信息最近更新的时间
        // content is converted with toString, so lastReadBmc and its content must not be null
        // here, or this throws before the request is sent.
        queryParams.put("lrc", mark.Url.lastReadBmc.content.toString());// 最后阅读内容
        if(!StringUtil.isEmpty(mark.front_image_url))
            queryParams.put("fm", mark.front_image_url);// 书籍封面url
        if(!StringUtil.isEmpty(mark.group_name))
            queryParams.put("gpn", mark.group_name);// 分组名称
        // islk is sent only when it is positive. An unlocked book (0) leaves the parameter out.
        if(mark.is_lock > 0)
            queryParams.put("islk", mark.is_lock + "");// 书籍是否锁定 (是:1否:0)
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback)
        {
            @Override
            public void onFinished(Object result)
            {
                try
                {
                    JSONArray ary = (JSONArray) result;
                    if(ary.length() > 0)
                    {
                        JSONObject r = ary.getJSONObject(0);
                        if(r.has("bsid"))
                        {
                            // The server record id is returned as a string. The caller can keep it
                            // as the bsid for later updates.
                            String recordId = r.getString("bsid");// 服务器记录ID
                            super.onFinished(recordId);
                        }
                        else
                        {
                            super.onFinished(null);
                        }
                    }
                }
                catch (Exception e)
                {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError err)
            {
                if(!ValueUtil.isEmpty(err))
                {
                    loginAgainByCode(ctx, err.errCode);
                }
            }
        };
        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        return exe.execute("user", queryParams, connParams, proxy, freedbackUI);
    }

    /**
     * op=updateuseronlinebookshelf mod=user 更新在线书籍信息
     */
    public boolean updateCloudBookShelf(Context ctx, INBSApiCallback callback, IFeedbackUI freedbackUI, BookNetMark mark)
    {
        // 网络连接参数
        HashMap<String, String> connParams = createConnParams(ctx);

        // 提供API查询格式化参数
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "updateuseronlinebookshelf");
        queryParams.put("ak", "tkr_android");

        // bsid is sent only when it is positive. A mark without a server record carries no record
        // id.
        if(mark.recodId > 0)
            queryParams.put("bsid", "" + mark.recodId);// 记录ID
        queryParams.put("lrt", mark.Url.lastReadDate);// 云书架中书籍本地更新的时间
        // Same plus-one conversion as in addCloudBookShelf: "4" is sent as 5, and a missing or
        // non-numeric bookmark is sent as 1.
        int oid = 1;
        try {
            oid = Integer.parseInt(mark.last_read_bookmark) + 1;
        } catch (Exception ignored) {}
        queryParams.put("lrbk", Integer.toString(oid));//书签位置
        queryParams.put("lrpt", "" + mark.Url.lastReadBmc.percent);// 最后阅读百分比
        queryParams.put("lrp", mark.Url.lastReadBmc.txtPos + "");// 最后阅读位置信息
        queryParams.put("lvut", mark.volume_update_time);// 云书架中书籍中卷信息最近更新的时间
        // As in addCloudBookShelf, lastReadBmc.content must not be null here.
        queryParams.put("lrc", mark.Url.lastReadBmc.content.toString());// 最后阅读内容
        if(!StringUtil.isEmpty(mark.group_name))
            queryParams.put("gpn", mark.group_name);// 分组名称
        if(mark.is_lock > 0)
            queryParams.put("islk", mark.is_lock + "");// 书籍是否锁定 (是:1否:0)
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback)
        {
            @Override
            public void onFinished(Object result)
            {
                // Any server result is ignored, and the caller only ever receives null on success.
                super.onFinished(null);
            }

            @Override
            public void onFailed(NBSError err)
            {
                if(!ValueUtil.isEmpty(err))
                {
                    loginAgainByCode(ctx, err.errCode);
                }
            }
        };
        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        return exe.execute("user", queryParams, connParams, proxy, freedbackUI);
    }

}
