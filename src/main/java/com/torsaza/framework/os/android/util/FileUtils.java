/*
 * Reads and writes small UTF-8 text files in the directories that StorageService gives: a single
 * cache file for bookshelf recommendations, timestamped text dumps in the app root, and a delete
 * helper. Every exception during reading or writing is swallowed, so a failed write leaves no sign
 * and a failed read returns what was read so far.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;

import com.torsaza.framework.os.android.ui.main.config.StorageService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * 读写文件
 */
public class FileUtils {
    /**
     * 缓存书架推荐图书
     * @param ctx
     * @param data
     */
    public static void cachData(Context ctx,String data) {
        // readCachData builds the same path, so a change to the name must be made in both.
        String path = StorageService.getCacheDir() + "/" + "recommand_bookshelf_book" + ".ms";
        File file = new File(path);
        try {
            if(!file.exists()){
                file.createNewFile();
            }
            // false truncates the file, so each call replaces the cached content rather than
            // adding to it.
            OutputStream out = new FileOutputStream(file,false);
            byte[] ary = data.getBytes("UTF-8");
            out.write(ary);
            out.flush();
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * 读取书架推荐图书
     * @param ctx
     * @return 缓存内容，文件不存在时为null
     */
    public static String readCachData(Context ctx) {
        String path = StorageService.getCacheDir() + "/" + "recommand_bookshelf_book" + ".ms";
        File file = new File(path);
        // Returns null only when the file is missing; a read error gives back the text read before
        // it, which may be empty.
        StringBuffer buf = new StringBuffer();
        try {
            if(!file.exists()){
                return null;
            }
            InputStream in = new FileInputStream(file);
            InputStreamReader reader = new InputStreamReader(in,"UTF-8");
            char[] data = new char[1024];
            int r = -1;
            while((r = reader.read(data))>-1){
                buf.append(data,0,r);
            }
            reader.close();
            in.close();
        } catch (Exception e) {
        }
        return buf.toString();
    }

    /**
     * 将信息写入到应用根目录下的文件中
     * @param fileName
     * @param msg
     */
    public static void writeData(String fileName,String msg) {
        // The millisecond timestamp makes a new file on each call, e.g. fileName "net" gives "net"
        // + millis + ".txt".
        String path = StorageService.getAppRootDir() + "/" + fileName + System.currentTimeMillis()+".txt";
        File file = new File(path);
        try {
            if(!file.exists()){
                file.createNewFile();
            }
            OutputStream out = new FileOutputStream(file,false);
            byte[] ary = msg.getBytes("UTF-8");
            out.write(ary);
            out.flush();
            out.close();
        } catch (Exception e) {

        }
    }

    /**
     * 删除文件
     * @param path
     * @return true删除成功或文件不存在，false删除失败
     */
    public static boolean deleteFile(String path){
        if(StringUtil.isEmpty(path))return false;
        File file = new File(path);
        // A missing file counts as success; a failed delete, such as a non-empty directory,
        // returns false.
        if(!file.exists())return true;
        return file.delete();
    }
}
