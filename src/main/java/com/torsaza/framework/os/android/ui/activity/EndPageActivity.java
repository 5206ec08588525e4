/*
 * Shows a book's end page: it reads the book id, name and cover URL from the launching intent,
 * shows the locally stored volume mark, and asks the book service for details that fill in the
 * chapter counts and, on the first load, up to three recommended books. The details result is kept
 * in books and read later by the download button, which builds a search URL and hands a new
 * NBSBookInfo to SearchWapActivity. The recommendation list mLikeList is read by onClick, which
 * opens a recommended book's detail page by its position. The refresh button asks for details
 * again with isFlag cleared, so the callback shows a toast instead of loading recommendations
 * again.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.LikeModel;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.ActivityStack;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;
import com.torsaza.framework.os.android.util.xUtilsImageLoader;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EndPageActivity extends BaseActivity implements View.OnClickListener {

    private ImageView img_book1;
    private ImageView img_book2;
    private ImageView img_book3;
    private TextView tv_title; //标题
    private TextView tv_book_name; //名字
    private TextView tv_book_num;
    private ImageView img_book_title; //封面
    private TextView tv_book_content; // 书籍详情
    private TextView tv_book_down; //下载
    private TextView tv_book_refresh; //刷新
    /**
     * Both values come from intent extras via +"", so a missing extra becomes the string "null";
     * id_2 is later parsed with Long.parseLong, which then throws.
     */
    String id_2,name;
    private TextView tv_bookname1,tv_bookname2,tv_bookname3,tv_title_like;
    private LinearLayout ll_like;
    xUtilsImageLoader imageLoader;
    /**
     * Null until the details callback succeeds; the download button prefers its volumeCount over
     * the stored mark's vct.
     */
    NBSBookInfo books;
    /**
     * Stored mark loaded once in onCreate and not reloaded on refresh; its vn fills tv_book_num
     * and its downCount feeds the local chapter count in the details text.
     */
    BookNetMark temp = null;
    /**
     * True for the first details load; refresh sets it false for good, so every later details
     * result shows the refreshed toast instead of loading recommendations.
     */
    boolean isFlag=true;
    /**
     * Replaced as a whole by GetlikeData only after a full parse; onClick indexes it 0, 1 or 2
     * according to which cover was tapped.
     */
    private List<LikeModel> mLikeList = new ArrayList<>();

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.end_page_layout);
        Intent intent = this.getIntent();
 if (null != intent)
 {
     if(null != intent.getExtras())
     {
 // Everything below runs only when the intent carries extras; otherwise the views are never bound
 // and the activity is not pushed onto ActivityStack.
 id_2 = intent.getExtras().get("id")+"";
 String coverUrl = intent.getExtras().get("coverUrl")+"";
 name = intent.getExtras().get("name")+"";
 String filepath = intent.getExtras().get("filepath")+"";
 String title = intent.getExtras().get("title")+"";
 String index = intent.getExtras().get("index")+"";
 imageLoader = new xUtilsImageLoader(EndPageActivity.this);

 System.out.println(id_2);
 // initView must run before the setText calls below, because it binds the view fields they use.
 initView();
 KJFileUrl url =    KJFileUrl.parse(filepath);
 String bookName = FileInfo.getFileName(url.filePath);
 if (!StringUtil.isEmpty(bookName)) {
     // The name is cut at the first dot only when the dot is not the first character, then capped
     // at 10 characters, e.g. "abcdefghijkl.txt" gives "abcdefghijkl" and then "abcdefghij".
     int pos = bookName.indexOf(".");
     if (0 < pos)
         bookName = bookName.substring(0, pos);
     if (10 < bookName.length()) {
         bookName = bookName.substring(0, 10);
     }
 }
 tv_book_name.setText(name);
 tv_title.setText(name);
  String userId = ApplicationInfo.nbsApi.getUserName();
 //根据bookid 获取 本地 下载章节
 temp = StorageService.instance().getBookNetMark(userId,Long.parseLong(id_2));
 // With no stored mark for this user and book, tv_book_num keeps its layout text.
 if(temp != null){
	   tv_book_num.setText(temp.vn);
 }
 // The cover URL goes through encodeUrlChina so that a non-ASCII file name in its last path
 // segment is URL-encoded before loading.
 imageLoader.display(img_book_title, encodeUrlChina(coverUrl));
 // The details request is asynchronous, so books stays null until its callback runs.
 GetBookDetails();
 ActivityStack.getInstance().pushActivity(this);
     }
 }
    }

    private void initView() {
        tv_book_name = (TextView) findViewById(R.id.tv_book_name);
        tv_book_num =(TextView) findViewById(R.id.tv_book_num);
        img_book_title = (ImageView) findViewById(R.id.img_book_title);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_book_content = (TextView) findViewById(R.id.tv_book_content);
        tv_book_down = (TextView) findViewById(R.id.tv_book_down);
        tv_book_refresh = (TextView) findViewById(R.id.tv_book_refresh);
        img_book1 = (ImageView) findViewById(R.id.img_book1);
        tv_bookname1 = (TextView) findViewById(R.id.tv_bookname1);
        img_book2 = (ImageView) findViewById(R.id.img_book2);
        tv_bookname2 = (TextView) findViewById(R.id.tv_bookname2);
        img_book3 = (ImageView) findViewById(R.id.img_book3);
        tv_bookname3 = (TextView) findViewById(R.id.tv_bookname3);
        tv_title_like =  (TextView) findViewById(R.id.tv_title_like);
        ll_like = (LinearLayout) findViewById(R.id.ll_like);
        // Whether the volume count comes from the details request or from the stored mark depends
        // on whether that request has finished. With no details and no stored mark, the tap does nothing.
        tv_book_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Without a network connection the user is only prompted, and no search is
                // started.
                if (!AndroidHardware.networkIsAvailable(EndPageActivity.this)) {
                    ApplicationInfo.youNeedToOpenNet(EndPageActivity.this);
                } else {
                    String userId = ApplicationInfo.nbsApi.getUserName();
                    BookNetMark b = StorageService.instance().getBookNetMark(userId, Long.parseLong(id_2));
                    if (b == null && EndPageActivity.this.books == null) {
                        return;
                    }
                    Intent intent = new Intent(EndPageActivity.this, SearchWapActivity.class);
                    // Name and id are appended without encoding, e.g. name "abc" and id "12" give
                    // a query of "?word=abc&bid=12".
                    String mSelectUrl = "http://m.baidu.com/s?word=" + name;
                    mSelectUrl += "&bid=" + id_2;
                    intent.putExtra("IP_WAP_URL", mSelectUrl);
                    // This local object shadows the field; it is handed over through the static
                    // setter before startActivity so SearchWapActivity can read it when it starts.
                    NBSBookInfo books = new NBSBookInfo();
                    books.id = id_2;
                    books.name = name;
                    // When books is null, the check above guarantees b is not null, so the count
                    // comes from the stored mark's vct parsed as an int.
                    books.volumeCount = EndPageActivity.this.books != null ? EndPageActivity.this.books.volumeCount : Integer.parseInt(b.vct);
                    books.name = name;
                    SearchWapActivity.setBookInfo(books);
                    EndPageActivity.this.startActivity(intent);
                }
            }
        });
        tv_book_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                isFlag=false;
                GetBookDetails();
            }
        });
        img_book1.setOnClickListener(this);
        img_book2.setOnClickListener(this);
        img_book3.setOnClickListener(this);
    }

   //获取书籍详情
    public void GetBookDetails() {
        if (!AndroidHardware.networkIsAvailable(EndPageActivity.this)) {
            ApplicationInfo.youNeedToOpenNet(EndPageActivity.this);
            return;
        } else {
            // The wait dialog is passed to getBookDetails together with the callback.
            WaitDialog waitDialog = new WaitDialog(this, true);
            ApplicationInfo.nbsApi.getBookDetails(this, id_2, new NBSApiCallback() {
                @SuppressLint("NewApi")
                @Override
                public void onFinished(Object result) {
                    super.onFinished(result);
                    try {
                        // A result that is not an NBSBookInfo throws ClassCastException here, and
                        // the catch below skips all UI updates.
                        books = (NBSBookInfo) result;
                                // Any exception in this block, such as a null bton, is swallowed,
                                // so the remaining UI updates are skipped without notice.
                                tv_book_content.setText("最大章节" + books.volumeCount + "  本地已有" + (temp != null ? temp.downCount : 0) + "章");
                                System.out.println(books);
                             // 如果like不为空 去查询like
                                if(isFlag){
                                // A non-empty bton string is passed on as the query for
                                // recommendations; an empty one hides the recommendation title and
                                // row.
                                if (!books.bton.isEmpty()) {
                                tv_title_like.setText("猜你喜欢");
                                GetlikeData(books.bton);
                                }else{
                                    tv_title_like.setVisibility(View.GONE);
                                    ll_like.setVisibility(View.GONE);
                                }
                            }else{
                                ToastHelper.show(EndPageActivity.this, "总章节数已刷新");
                            }
                    } catch (Exception ex) {
                    }
                }
            }, waitDialog);
        }
    }

    private  void  GetlikeData(String like) {
        // Recommendations are only requested when the shared nbsApi instance is present.
        if (!ValueUtil.isEmpty(ApplicationInfo.nbsApi)) {
            ApplicationInfo.nbsApi.GetLike(EndPageActivity.this, new NBSApiCallback() {
                @Override
                public void onFinished(Object result) {
                        List<LikeModel> dt = new ArrayList<LikeModel>();
                        try {
                            if (result != null) {
                                // The result must be a JSONArray; an element with a JSON error is
                                // skipped, but a non-numeric bid throws NumberFormatException,
                                // which escapes to the outer catch and drops the whole list.
                                JSONArray jsons = (JSONArray) (result);
                                // 循环数据
                                System.out.println(result);
                                for (int i = 0; i < jsons.length(); i++) {
                                    try {
                                        LikeModel likemodel = new LikeModel();
                                        JSONObject json = (JSONObject) jsons.get(i);
                                        likemodel.setBn(json.get("bn") + "");
                                        likemodel.setFm(json.get("fm") + "");
                                        likemodel.setBid(Integer.parseInt(json.get("bid")+""));
                                        dt.add(likemodel);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // mLikeList and the cover views are updated only after every
                                // element has been processed.
                                mLikeList = dt;
                                setView(dt);
                            }
                        } catch (Exception ex) {
                        }
                    }
            }, null, like);
        }
    }

    private void setView(List<LikeModel> dt) {
        try{
            // Only sizes 1 to 3 fill slots; an empty list or one with more than three items leaves
            // all three slots as laid out.
            int size = dt.size();
            if (size == 1) {
                imageLoader.display(img_book1, dt.get(0).getFm());
                tv_bookname1.setText(dt.get(0).getBn());
            } else if (size == 2) {
                imageLoader.display(img_book1, dt.get(0).getFm());
                tv_bookname1.setText(dt.get(0).getBn());
                img_book2 = (ImageView) findViewById(R.id.img_book2);
                imageLoader.display(img_book2, dt.get(1).getFm());
                tv_bookname2.setText(dt.get(1).getBn());

            } else if (size == 3) {
                // Only this three-item branch passes cover URLs through encodeUrlChina.
                imageLoader.display(img_book1, encodeUrlChina(dt.get(0).getFm()));
                tv_bookname1.setText(dt.get(0).getBn());
                img_book2 = (ImageView) findViewById(R.id.img_book2);
                imageLoader.display(img_book2, encodeUrlChina(dt.get(1).getFm()));
                tv_bookname2.setText(dt.get(1).getBn());
                imageLoader.display(img_book3,encodeUrlChina(dt.get(2).getFm()));
                tv_bookname3.setText(dt.get(2).getBn());
            }
        } catch (Exception e) {
        }
    }

    public void tip(View v) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch-down that reaches the activity's own onTouchEvent finishes it; the event is
        // still passed to super.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            finish();
        return super.onTouchEvent(event);
    }

    // 对中文进行编码
    private String encodeUrlChina(String url){
        StringBuffer sb = null;
        try {
            String[] urls = url.split("/");
           String m = urls[urls.length-1];
           String  data =  m.substring(0,m.length() - 4);
            data = URLEncoder.encode(data);
            sb = new StringBuffer();
            for (int i = 0; i < urls.length; i++) {
                if( urls.length-1 != i){
                sb.append(urls[i]+"/");
                }
            }
            sb.append(data+".jpg");
        } catch (Exception e) {
        }
        // If url is null or its final segment is shorter than 4 characters, an exception leaves sb
        // null and the method returns the string "null".
        return sb+"";
    }

    @Override
    public void onClick(View view) {

       // Taps are ignored until a recommendation list has been loaded.
       if(mLikeList.size() == 0){
           return;
       }
        // Without a network connection the user is prompted, but the method does not return and
        // still tries to open the page.
        if(!AndroidHardware.networkIsAvailable(this)) {
            ApplicationInfo.youNeedToOpenNet(this);
        }
        try {
            // 区分图书馆
            ApplicationInfo.EndPageFlag=true;
            int id = view.getId();
            // A tap on a cover beyond the list size throws IndexOutOfBoundsException, which the
            // catch below swallows.
            if (id == R.id.img_book1) {
                OnlineBookStoreActivity.open(EndPageActivity.this, ApplicationInfo.nbsApi.getBookDetailUrl(this, "" + mLikeList.get(0).getBid(), "cb_detail"), null, null, R.string.recent_page_book_store);
            } else if (id == R.id.img_book2) {
                OnlineBookStoreActivity.open(EndPageActivity.this, ApplicationInfo.nbsApi.getBookDetailUrl(this, "" + mLikeList.get(1).getBid(), "cb_detail"), null, null, R.string.recent_page_book_store);
            } else if (id == R.id.img_book3) {
                OnlineBookStoreActivity.open(EndPageActivity.this, ApplicationInfo.nbsApi.getBookDetailUrl(this, "" + mLikeList.get(2).getBid(), "cb_detail"), null, null, R.string.recent_page_book_store);
            }

        }catch(Exception ex){
        }

    }
}
