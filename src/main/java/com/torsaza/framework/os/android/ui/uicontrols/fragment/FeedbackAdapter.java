/*
 * Binds feedback entries to rows that show the user's message and the reply, each with its time,
 * and hides either half when its text is empty. The constructor resolves the avatar once from the
 * current user profile into a source URL and a local save path. Each bound row then asks
 * setUserAvaterImage for it: until a GetAvaterAsyntask has decoded a bitmap, every bind starts a
 * task that fills the local file from a content URI or by download. A decoded bitmap is kept in
 * mBitmap and used for later rows.
 */
package com.torsaza.framework.os.android.ui.uicontrols.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.os.android.model.UserProfileManageService;
import com.torsaza.framework.os.android.model.data.FeedbackBean;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 意见反馈适配器
 */
public class FeedbackAdapter extends BaseAdapter {
    /**
     * May be null; getCount then reports no rows, so getView is never asked for one.
     */
    private List<FeedbackBean> mFeedbackList;
    private Context mContext;

    private String mAvaterUrl;
    private String mSavePath;
    /**
     * Shared avatar, written only in onPostExecute; while it is null every bind starts a new load.
     */
    private Bitmap mBitmap;

    public FeedbackAdapter(Context context, List<FeedbackBean> list) {
        mFeedbackList = list;
        mContext = context;
        initAvater();
    }

    private void initAvater() {
        // When checkStatus reports true, the profile is refreshed before the avatar is read.
        if (UserProfileManageService.currentUserProfile().checkStatus(mContext)) {
            UserProfileManageService.updateProfile(mContext, false);
        }
        NBSUserInfo profile = UserProfileManageService
                .currentUserProfile().getCurrentProfile();

        mAvaterUrl = profile.avatar;
        if (!StringUtil.isEmpty(mAvaterUrl)) {
            // A value with no content, http or https scheme is taken as a path on the store
            // server; e.g. '/a.jpg' becomes URL_BOOK_STORE followed by '/a.jpg'.
            if (!mAvaterUrl.startsWith("content://")
                    && !mAvaterUrl.startsWith("http://") && !mAvaterUrl.startsWith("https://")) {
                mAvaterUrl = NBSConstant.URL_BOOK_STORE + mAvaterUrl;
            }
            mSavePath = StorageService.getCoverfDir() + "/" + Uri.encode(mAvaterUrl);
        } else {
            mAvaterUrl = "content://com.torsaza.framework/Images/UserAvator/1.jpg";
        }

    }

    @Override
    public int getCount() {
        return (mFeedbackList == null ? new ArrayList<FeedbackBean>().size() : mFeedbackList.size());
    }

    @Override
    public Object getItem(int i) {
        return (mFeedbackList == null ? null : mFeedbackList.get(i));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder = null;
        FeedbackBean feedback = mFeedbackList.get(position);
        // A new row inflates the layout once and keeps its children in a ViewHolder stored as the
        // tag; a recycled row takes them back from the tag.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.listitem_feedback_torsaza, parent, false);
            viewHolder.avater = (ImageView) view.findViewById(R.id.iv_ming_avater);
            viewHolder.request = (TextView) view.findViewById(R.id.tv_mine_feedback);
            viewHolder.response = (TextView) view.findViewById(R.id.tv_torsaza_reply);
            viewHolder.requestTime = (TextView) view.findViewById(R.id.tv_mine_feedback_time);
            viewHolder.responseTime = (TextView) view.findViewById(R.id.tv_torsaza_reply_time);
            viewHolder.mineLayout = (LinearLayout) view.findViewById(R.id.llyt_mine_layout);
            viewHolder.torsazaLayout = (LinearLayout) view.findViewById(R.id.llyt_torsaza_layout);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        if (feedback != null) {
            setUserAvaterImage(viewHolder.avater);
            // Texts and visibilities are set on every bind, empty ones included, because a
            // recycled row still shows the previous entry.
            viewHolder.request.setText((StringUtil.isEmpty(feedback.getNvContent()) ? "" : feedback.getNvContent()));
            viewHolder.response.setText((StringUtil.isEmpty(feedback.getNvReply()) ? "" : feedback.getNvReply()));
            viewHolder.requestTime.setText((StringUtil.isEmpty(feedback.getdCreateDate()) ? "" : feedback.getdCreateDate()));
            viewHolder.responseTime.setText((StringUtil.isEmpty(feedback.getdRepDate()) ? "" : feedback.getdRepDate()));

            //有无客服回复，判断是否显示回复时间、头像
            viewHolder.torsazaLayout.setVisibility((StringUtil.isEmpty(feedback.getNvReply()) ? View.GONE : View.VISIBLE));
            viewHolder.mineLayout.setVisibility((StringUtil.isEmpty(feedback.getNvContent()))
                    ? View.GONE : View.VISIBLE);
        }
        return view;
    }

    private void setUserAvaterImage(ImageView imageView) {
        // Until a bitmap exists, each call starts its own task for this row's ImageView, so
        // several loads may run at once.
        if (mBitmap == null) {
            GetAvaterAsyntask task = new GetAvaterAsyntask(imageView);
            task.execute(mAvaterUrl, mSavePath);
        } else {
            imageView.setImageBitmap(mBitmap);
        }
    }


    static class ViewHolder {
        ImageView avater;
        TextView request;
        TextView response;
        TextView requestTime;
        TextView responseTime;
        LinearLayout mineLayout, torsazaLayout;
    }

    /**
     * 异步加载用户头像
     */
    private class GetAvaterAsyntask extends AsyncTask<String, Void, Bitmap> {

        public ImageView mImageView;

        public GetAvaterAsyntask(ImageView imageView) {
            mImageView = imageView;
        }

        /**
         * Params are {source URL, save path}; if either is empty, null is returned. An existing
         * save file is decoded directly; otherwise a content URI is copied through the
         * ContentResolver, or a remote URL is downloaded when external storage exists.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            if (ValueUtil.isEmpty(params)) return bitmap;

            String fileUrl = params[0];
            String fileSavePath = params[1];
            boolean fileExist = false;
            if (!StringUtil.isEmpty(fileUrl) && !StringUtil.isEmpty(fileSavePath)) {
                // URLs that begin with the http form of the authority named here are switched to
                // the content scheme and read through the ContentResolver.
                fileUrl = fileUrl.replaceAll("http://com.torsaza.framework",
                        "content://com.torsaza.framework");
                fileExist = FileSystem.fileIsExist(fileSavePath);
                if (!fileExist && fileUrl.startsWith("content://")) {
                    InputStream in = null;
                    try {
                        in = mContext.getContentResolver().openInputStream(Uri.parse(fileUrl));
                        // A missing content entry throws FileNotFoundException, which leaves
                        // fileExist false.
                        fileExist = FileSystem.copyFile(in, fileSavePath, true);
                    } catch (FileNotFoundException e) {
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                } else if (!fileExist && StorageService.isSdCardExist()) {
                    fileExist = AndroidUtil.downloadFile(fileUrl, fileSavePath, null);
                }
            }
            if (fileExist) {
                // Decoding always reads the saved file, so later binds find it on disk and skip
                // the copy.
                bitmap = BitmapFactory.decodeFile(fileSavePath);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the UI thread; a null result leaves mBitmap unset so the next bind retries,
            // while a bitmap becomes the shared avatar for later rows.
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                mBitmap = bitmap;
                if (mImageView != null && mBitmap != null) {
                    mImageView.setImageBitmap(mBitmap);
                }
            }
        }
    }


}
