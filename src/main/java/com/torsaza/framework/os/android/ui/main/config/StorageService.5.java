package com.torsaza.framework.os.android.ui.main.config;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfoSet;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.util.Base64;
import com.torsaza.framework.os.android.util.StringUtil;

import org.json.JSONObject;

/**
 * Data access for the viewer's SQLite tables. Each table's column names are kept in a *_FLDS
 * array, and code reads and writes them by array index, so the order of each array must match the
 * order of the CREATE statements.
 */
public final class StorageService implements IViewerSettingDao {

    private static final String[] TABLE_WN_FLDS = new String[]{
            "VERCODE",
            "VERACT",
            "NOUSE1",
            "NOUSE2",
            "NOUSE3",
    };

    private static final String[] TABLE_CM_FLDS = new String[]{
            "ID",
            "DATA",
            "READED",
            "LASTTIME",
            "NOUSE1",
            "NOUSE2",
            "NOUSE3",
            "NOUSE4",
    };
    /**
     * The positions here are also the cursor column indexes used in loadNBSLoginInfo, for example
     * 6 for NOUSE1 and 7 for NOUSE2. Reordering this array changes what that method reads.
     */
    private static final String[] TABLE_NBS_FLDS = new String[]{
            "DID",
            "UNAME",
            "UPWD",
            "UIC",
            "UTK",
            "LMODE",
            "NOUSE1",
            "NOUSE2",
            "NOUSE3",
    };
    /**
     * ULVR and ULVE sit at the end because they are added with ALTER TABLE rather than in the
     * CREATE statement.
     */
    private static final String[] TABLE_USER_PROFILE_FLDS = new String[]{
            "USER_NAME",
            "AVATAR",
            "JSON_DATA",
            "NOUSE1",
            "NOUSE2",
            "NOUSE3",
            "NOUSE4",
            "NOUSE5",
            "ULVR",
            "ULVE",
    };

    private SQLiteDatabase db;

    /**
     * Stores a version code and action pair once. If the pair already exists, the method returns
     * true without writing anything. An empty value leaves its column unset, which stores NULL.
     */
    public boolean saveWhatNew(String verCode, String verAct) {
        boolean result = true;
        try {
            if (existWhatNew(verCode, verAct)) {
                return true;
            }
            ContentValues val = new ContentValues();
            if (!StringUtil.isEmpty(verCode)) {
                val.put(TABLE_WN_FLDS[0], verCode);
            }
            if (!StringUtil.isEmpty(verAct)) {
                val.put(TABLE_WN_FLDS[1], verAct);
            }
            // The insert result is not checked, so a failed insert still returns true.
            db.insert("WHATNEW", null, val);

        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Returns true only when a row matches both values exactly. If the database is closed or the
     * query fails, it returns false.
     */
    public boolean existWhatNew(String verCode, String act) {
        boolean result = false;
        try {
            if (db != null && db.isOpen()) {
                String where = "VERCODE=? and VERACT=?";
                Cursor cursor = db.query("WHATNEW", TABLE_WN_FLDS, where, new String[]{verCode, act}, null, null, null);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    result = true;
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return result;
    }

    public boolean deleteWhatNew(String verCode, String act) {
        try {
            if (db != null && db.isOpen()) {
                String where = "VERCODE=? and VERACT=?";
                int deleteCount = db.delete("WHATNEW", where, new String[]{verCode, act});
                return deleteCount > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the CLOUNDMSG table. NOUSE1 (index 4) holds the user name that every cloud-message
     * query filters on.
     */
    private boolean createCloundMsgTable() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("CLOUNDMSG(");
        sb.append(TABLE_CM_FLDS[0]);
        sb.append(" TEXT, ");
        sb.append(TABLE_CM_FLDS[1]);
        sb.append(" TEXT, ");
        sb.append(TABLE_CM_FLDS[2]);
        sb.append(" INTEGER, ");
        sb.append(TABLE_CM_FLDS[3]);
        sb.append(" TEXT, ");
        sb.append(TABLE_CM_FLDS[4]);//username
        sb.append(" TEXT, ");
        sb.append(TABLE_CM_FLDS[5]);
        sb.append(" TEXT, ");
        sb.append(TABLE_CM_FLDS[6]);
        sb.append(" TEXT, ");
        sb.append(TABLE_CM_FLDS[7]);
        sb.append(" TEXT);");

        String sql = sb.toString();

        boolean result = true;
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * A null user name returns false before any query is made.
     */
    public boolean existCloudMsg(String msgId, String lastUserName) {
        boolean result = false;
        if (lastUserName == null) {
            return false;
        }
        try {
            if (db != null && db.isOpen()) {
                String where = String.format("ID=? and %s=?", TABLE_CM_FLDS[4], lastUserName);
                Cursor cursor = db.query("CLOUNDMSG", TABLE_CM_FLDS, where, new String[]{msgId, lastUserName}, null, null, null);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    result = true;
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return result;
    }

    /**
     * Appends a new row and never updates an existing one. LASTTIME is the current epoch
     * milliseconds, stored as text.
     */
    public boolean saveCloudMsg(String msgId, String msgData, int readStata, String lastUserName) {
        boolean result = false;
        if (lastUserName == null) {
            return false;
        }
        try {
            ContentValues val = new ContentValues();
            if (!StringUtil.isEmpty(msgId)) {
                val.put(TABLE_CM_FLDS[0], msgId);
            }
            if (!StringUtil.isEmpty(msgData)) {
                val.put(TABLE_CM_FLDS[1], msgData);
            }
            // The user name column is filled only when msgData is non-empty, so a row saved
            // without data cannot be found by the per-user queries.
            if (!StringUtil.isEmpty(msgData)) {
                val.put(TABLE_CM_FLDS[4], lastUserName);
            }
            val.put(TABLE_CM_FLDS[2], readStata);
            val.put(TABLE_CM_FLDS[3], String.valueOf(System.currentTimeMillis()));
            db.insert("CLOUNDMSG", null, val);
            result = true;

        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Returns the ID of the first row for the user. The query has no ORDER BY, so "first" is
     * whatever order SQLite returns.
     */
    public String getFirstCloudId(String userName) {

        if (userName == null) {
            return null;
        }

        String ID = null;
        try {
            if (db != null && db.isOpen()) {
                Cursor cursor = db.query("CLOUNDMSG", TABLE_CM_FLDS, TABLE_CM_FLDS[4] + "=?", new String[]{userName}, null, null, null);
                if (cursor.moveToFirst()) {
                    ID = cursor.getString(cursor.getColumnIndex(TABLE_CM_FLDS[0]));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return ID;
    }

    /**
     * Parses the DATA column as JSON. A missing key or a non-numeric "id" throws inside the try,
     * and the method then returns null.
     */
    public NBSAdInfo getFirstCloudMsg(String userName) {
        NBSAdInfo msgData = null;
        if (userName == null) {
            return null;
        }
        try {
            if (db != null && db.isOpen()) {
                Cursor cursor = db.query("CLOUNDMSG", TABLE_CM_FLDS, TABLE_CM_FLDS[4] + "=?", new String[]{userName}, null, null, null);
                if (cursor.moveToFirst()) {
                    String msgStr = cursor.getString(cursor.getColumnIndex(TABLE_CM_FLDS[1]));
                    JSONObject jsonObj = new JSONObject(msgStr);
                    msgData = new NBSAdInfo(jsonObj.getString("ctx"),
                            jsonObj.getString("pt"),
                            jsonObj.getString("ccu"),
                            jsonObj.getString("ce"),
                            jsonObj.getString("cn"),
                            Long.parseLong(jsonObj.getString("id")),
                            jsonObj.getString("sdtm"),
                            jsonObj.getString("edtm"),
                            jsonObj.getString("uptm")
                    );
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return msgData;
    }

    /**
     * Deletes every message stored for this user name and returns how many rows were removed. It
     * returns 0 when the database is closed or the delete fails.
     */
    public int deleteAllCloudMsg(String userName) {

        int deleteCount = 0;
        try {
            if (db != null && db.isOpen()) {
                deleteCount = db.delete("CLOUNDMSG", TABLE_CM_FLDS[4] + "=?", new String[]{userName});
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return deleteCount;
    }

    /**
     * Returns an empty set, not null, when the database is closed or the user has no rows. A row
     * whose JSON fails to parse stops the loop and leaves the rows already added in the set.
     */
    public NBSAdInfoSet getAllCloudMsg(String userName) {

        if (userName == null) {
            return null;
        }

        NBSAdInfoSet dataSet = new NBSAdInfoSet();
        try {
            if (db != null && db.isOpen()) {
                Cursor cursor = db.query("CLOUNDMSG", TABLE_CM_FLDS, TABLE_CM_FLDS[4] + "=?", new String[]{userName}, null, null, null);
                cursor.moveToFirst();
                int i = 0;
                while (!cursor.isAfterLast()) {

                    String msgStr = cursor.getString(cursor.getColumnIndex(TABLE_CM_FLDS[1]));
                    JSONObject jsonObj = new JSONObject(msgStr);
                    NBSAdInfo msgData = new NBSAdInfo(jsonObj.getString("ctx"),
                            jsonObj.getString("pt"),
                            jsonObj.getString("ccu"),
                            jsonObj.getString("ce"),
                            jsonObj.getString("cn"),
                            Long.parseLong(jsonObj.getString("id")),
                            jsonObj.getString("sdtm"),
                            jsonObj.getString("edtm"),
                            jsonObj.getString("uptm")
                    );

                    dataSet.add(msgData);
                    i++;
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return dataSet;
    }

    /**
     * Updates the row in place only when msgId equals the ID of the user's first row. Otherwise it
     * inserts a new row through saveCloudMsg.
     */
    public boolean insertCloudMsg(String msgId, String msgData, int readStata, String lastUserName) {

        boolean result = false;
        if (lastUserName == null) {
            return false;
        }

        String cloudID = getFirstCloudId(lastUserName);
        if (cloudID == null || !cloudID.equals(msgId)) {
            result = saveCloudMsg(msgId, msgData, readStata, lastUserName);
        } else {
            try {
                ContentValues val = new ContentValues();
                if (!StringUtil.isEmpty(msgId)) {
                    val.put(TABLE_CM_FLDS[0], msgId);
                }
                if (!StringUtil.isEmpty(msgData)) {
                    val.put(TABLE_CM_FLDS[1], msgData);
                }
                if (!StringUtil.isEmpty(lastUserName)) {
                    val.put(TABLE_CM_FLDS[4], lastUserName);
                }
                val.put(TABLE_CM_FLDS[2], readStata);
                val.put(TABLE_CM_FLDS[3], String.valueOf(System.currentTimeMillis()));
                String where = String.format("%s=?", TABLE_CM_FLDS[0]);
                // The WHERE clause filters on ID alone, so rows belonging to other users that
                // share this ID are rewritten as well.
                db.update("CLOUNDMSG", val, where, new String[]{String.valueOf(cloudID)});
                result = true;

            } catch (Exception e) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Sets the read flag and timestamp of the row matching both the ID and the user name. It
     * returns true even when no row matched.
     */
    public boolean updateCloudMsg(String msgId, int readStata, String lastUserName) {
        boolean result = false;
        if (lastUserName == null) {
            return false;
        }
        try {
            ContentValues val = new ContentValues();
            if (!StringUtil.isEmpty(msgId)) {
                val.put(TABLE_CM_FLDS[0], msgId);
            }
            if (!StringUtil.isEmpty(lastUserName)) {
                val.put(TABLE_CM_FLDS[4], lastUserName);
            }
            val.put(TABLE_CM_FLDS[2], readStata);
            val.put(TABLE_CM_FLDS[3], String.valueOf(System.currentTimeMillis()));
            String where = String.format("%s=? and %s=?", TABLE_CM_FLDS[0], TABLE_CM_FLDS[4]);
            db.update("CLOUNDMSG", val, where, new String[]{String.valueOf(msgId), lastUserName});
            result = true;

        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    // 获取阅读状态，默认已读
    public boolean isCloudMsgReaded(String lastUserName) {

        // The default is true. If there is no row, the database is closed, or the query fails, the
        // message counts as read.
        boolean result = true;
        if (lastUserName == null) {
            return true;
        }
        try {
            if (db != null && db.isOpen()) {
                // There is no selection, so the flag comes from the first row of the whole table,
                // whoever it belongs to. Only the value 1 counts as read.
                Cursor cursor = db.query("CLOUNDMSG", TABLE_CM_FLDS, null, null, null, null, null);
                if (cursor.moveToFirst()) {
                    int readFlg = cursor.getInt(cursor.getColumnIndex(TABLE_CM_FLDS[2]));
                    if (readFlg == 1) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return result;
    }

    private boolean createNBSTable() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("NBS4(");
        sb.append(TABLE_NBS_FLDS[0]);//DID TEXT,
        sb.append(" TEXT, ");
        sb.append(TABLE_NBS_FLDS[1]);//UNAME TEXT,
        sb.append(" TEXT, ");
        sb.append(TABLE_NBS_FLDS[2]);//UPWD TEXT,
        sb.append(" TEXT, ");
        sb.append(TABLE_NBS_FLDS[3]);//UIC BLOB,
        sb.append(" BLOB, ");
        sb.append(TABLE_NBS_FLDS[4]);//UTK TEXT,
        sb.append(" TEXT, ");
        sb.append(TABLE_NBS_FLDS[5]);//LMODE INTEGER,
        sb.append(" INTEGER, ");
        sb.append(TABLE_NBS_FLDS[6]);//NOUSE1 TEXT,
        sb.append(" TEXT, ");
        sb.append(TABLE_NBS_FLDS[7]);//NOUSE2 TEXT,
        sb.append(" TEXT, ");
        sb.append(TABLE_NBS_FLDS[8]);//NOUSE3 TEXT);
        sb.append(" TEXT);");
        String sql = sb.toString();

        boolean result = true;
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Replaces the single stored login. Saving the name to USERS happens first and independently
     * of whether this save succeeds.
     */
    public boolean saveNBSLoginInfo(NBSLoginInfo nbsInfo, String id) {
        boolean result = true;

        // 保存历史登录用户
        saveUserName(nbsInfo);

        try {
            ContentValues val = new ContentValues();
            if (nbsInfo.token != null) {
                // The token, name, password and user ID are stored Base64-encoded from the
                // platform-default charset bytes. loadNBSLoginInfo decodes them back.
                val.put(TABLE_NBS_FLDS[4], new String(Base64.encode(nbsInfo.token.getBytes())));
            }
            val.put(TABLE_NBS_FLDS[5], nbsInfo.isDeviceLoginMode ? 1 : 0);
            if (nbsInfo.userName != null) {
                val.put(TABLE_NBS_FLDS[1], new String(Base64.encode(nbsInfo.userName.getBytes())));
            }
            if (nbsInfo.password != null) {
                val.put(TABLE_NBS_FLDS[2], new String(Base64.encode(nbsInfo.password.getBytes())));
            }
            if (nbsInfo.userID != null) {
                val.put(TABLE_NBS_FLDS[6], new String(Base64.encode(nbsInfo.userID.getBytes())));
                // NOUSE2 is stored as plain text, for example userID "42" and id "abc" give
                // "42_abc". It is read back into sdkUserId without decoding.
                val.put(TABLE_NBS_FLDS[7], new String(nbsInfo.userID + "_" + id));
            }
            // Deleting every row before inserting keeps NBS4 at no more than one row.
            db.delete("NBS4", null, null);
            db.insert("NBS4", TABLE_NBS_FLDS[0], val);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public boolean deleteNBSLoginInfo() {
        boolean result = false;

        try {
            db.delete("NBS4", null, null);
            result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Returns null when no login is stored or the read fails. Column positions follow
     * TABLE_NBS_FLDS.
     */
    public NBSLoginInfo loadNBSLoginInfo() {
        NBSLoginInfo nbsInfo = null;
        try {
            if (db != null && db.isOpen()) {
                Cursor cur = db.query("NBS4", TABLE_NBS_FLDS, null, null, null, null, null);
                cur.moveToFirst();
                if (!cur.isAfterLast()) {
                    nbsInfo = new NBSLoginInfo();
                    nbsInfo.userName = cur.getString(1);
                    nbsInfo.password = cur.getString(2);
                    nbsInfo.token = cur.getString(4);
                    nbsInfo.isDeviceLoginMode = (cur.getInt(5) == 1);

                    nbsInfo.userID = cur.getString(6);
                    nbsInfo.sdkUserId = cur.getString(7);

                    if (nbsInfo.token != null) {
                        nbsInfo.token = new String(Base64.decode(nbsInfo.token));
                    }
                    if (nbsInfo.userName != null) {
                        nbsInfo.userName = new String(Base64.decode(nbsInfo.userName));
                    }
                    if (nbsInfo.password != null) {
                        nbsInfo.password = new String(Base64.decode(nbsInfo.password));
                    }
                    if (nbsInfo.userID != null) {
                        nbsInfo.userID = new String(Base64.decode(nbsInfo.userID));
                    }
                }
                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return nbsInfo;
    }

    /**
     * USERS keeps login history. PASWD is never written here, and REM_PASWD holds the user-info
     * modified time.
     */
    private boolean createNAMESTable() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("USERS(");
        sb.append("_ID INTEGER PRIMARY KEY autoincrement, ");
        sb.append("NAME TEXT, ");
        sb.append("PASWD TEXT, ");
        sb.append("REM_PASWD TEXT);");
        String sql = sb.toString();

        boolean result = true;
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Inserts or updates a row keyed by name. If the existence check fails, count stays 0 and a
     * duplicate row may be inserted.
     */
    public void saveUserName(NBSLoginInfo nbsInfo) {
        if (nbsInfo == null || StringUtil.isEmpty(nbsInfo.userName)) {
            return;
        }

        String userName = nbsInfo.userName;
        int count = 0;
        if (db == null || db.isOpen() == false) {
            return;
        }

        String table = "USERS";
        String whereClause = "NAME=?";

        String[] columns = new String[]{"PASWD", "REM_PASWD"};

        Cursor cursor = null;
        try {
            cursor = db.query(table, columns, whereClause, new String[]{userName}, null, null, null);
            count = cursor.getCount();
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ContentValues val = new ContentValues();
            val.put("NAME", userName);
            if (!StringUtil.isEmpty(nbsInfo.getUserInfoMotdifiedTime())) {
                // The value is only overwritten when the new time is non-empty, so an empty time
                // keeps the old one.
                val.put("REM_PASWD", nbsInfo.getUserInfoMotdifiedTime());
            }
            if (count > 0) {
                db.update(table, val, "NAME=?", new String[]{userName});
            } else {
                db.insert(table, "_ID", val);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies the stored modified time (column 1, REM_PASWD) into nbsInfo. It returns false when
     * there is no row for the name.
     */
    public boolean loadUserInfo(NBSLoginInfo nbsInfo) {
        boolean result = false;
        if (nbsInfo == null || StringUtil.isEmpty(nbsInfo.userName)) {
            return result;
        }

        String userName = nbsInfo.userName;

        if (db == null || db.isOpen() == false) {
            return false;
        }

        String table = "USERS";
        String whereClause = "NAME=?";

        String[] columns = new String[]{"PASWD", "REM_PASWD"};

        Cursor cursor = null;
        try {
            cursor = db.query(table, columns, whereClause, new String[]{userName}, null, null, null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                nbsInfo.setUserInfoMotdifiedTime(cursor.getString(1));
                result = true;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns names newest first (highest _ID first). It returns null, never an empty array, when
     * there are no rows or an error occurs.
     */
    public String[] loadUserNames() {
        int count = 0;
        String[] userList = null;
        try {
            if (db == null || db.isOpen() == false) {
                return null;
            }

            String table = "USERS";
            String[] cols = new String[]{"_ID", "NAME", "PASWD"};
            String order = "_ID desc";
            Cursor cursor = db.query(table, cols, null, null, null, null, order);
            count = cursor.getCount();
            if (count <= 0) {
                return null;
            }
            userList = new String[count];

            cursor.moveToFirst();
            int i = 0;
            while (!cursor.isAfterLast()) {
                userList[i] = cursor.getString(1);
                i++;
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            userList = null;
        }

        return userList;
    }

    private boolean createUserProfileTable() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("USER_PROFILE(");
        sb.append(TABLE_USER_PROFILE_FLDS[0]); // "USER_NAME"
        sb.append(" TEXT, ");
        sb.append(TABLE_USER_PROFILE_FLDS[1]); // "AVATAR"
        sb.append(" TEXT, ");
        sb.append(TABLE_USER_PROFILE_FLDS[2]); // "JSON_DATA"
        sb.append(" TEXT, ");
        sb.append(TABLE_USER_PROFILE_FLDS[3]); // "NOUSE1"
        sb.append(" TEXT, ");
        sb.append(TABLE_USER_PROFILE_FLDS[4]); // "NOUSE2"
        sb.append(" TEXT, ");
        sb.append(TABLE_USER_PROFILE_FLDS[5]); // "NOUSE3"
        sb.append(" TEXT, ");
        sb.append(TABLE_USER_PROFILE_FLDS[6]); // "NOUSE4"
        sb.append(" TEXT, ");
        sb.append(TABLE_USER_PROFILE_FLDS[7]); // "NOUSE5"
        sb.append(" TEXT);");

        String sql = sb.toString();

        // These ALTERs run before the CREATE. They throw when the table does not exist yet or the
        // column is already there, and that exception is ignored.
        try {
            db.execSQL("ALTER TABLE USER_PROFILE ADD COLUMN ULVR LONG");
            db.execSQL("ALTER TABLE USER_PROFILE ADD COLUMN ULVE TEXT");
        } catch (Exception e) {
        }

        boolean result = true;
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Upserts the profile keyed by user name. Fields that are null keep their stored value on
     * update, but ULVR is always written.
     */
    public void saveUserProfile(NBSUserInfo userInfo) {
        if (userInfo == null || StringUtil.isEmpty(userInfo.name)) {
            return;
        }

        String userName = userInfo.name;
        int count = 0;
        if (db == null || db.isOpen() == false) {
            return;
        }

        String table = "USER_PROFILE";
        String whereClause = "USER_NAME=?";

        String[] columns = TABLE_USER_PROFILE_FLDS;

        Cursor cursor = null;
        try {
            cursor = db.query(table, columns, whereClause, new String[]{userName}, null, null, null);
            count = cursor.getCount();
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ContentValues values = new ContentValues();
            values.put("USER_NAME", userName);
            if (userInfo.avatar != null) {
                values.put("AVATAR", userInfo.avatar);
            }
            if (userInfo.jsonData != null) {
                values.put("JSON_DATA", userInfo.jsonData);
            }
            if (userInfo.userInfoModifiedTime != null) {
                // NOUSE1 holds the user-info modified time.
                values.put("NOUSE1", userInfo.userInfoModifiedTime);
            }
            if (userInfo.memberUnuselessTime != null) {
                values.put("ULVE", userInfo.memberUnuselessTime);
            }
            values.put("ULVR", userInfo.vipday);
            if (count > 0) {
                db.update(table, values, "USER_NAME=?", new String[]{userName});
            } else {
                db.insert(table, null, values);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fills userInfo from the stored row. It returns false when there is no row, the database is
     * closed, or the query fails.
     */
    public boolean loadUserProfile(NBSUserInfo userInfo) {
        boolean result = false;
        if (userInfo == null || StringUtil.isEmpty(userInfo.name)) {
            return result;
        }

        String userName = userInfo.name;

        if (db == null || db.isOpen() == false) {
            return false;
        }

        String table = "USER_PROFILE";
        String whereClause = "USER_NAME=?";

        String[] columns = TABLE_USER_PROFILE_FLDS;

        Cursor cursor = null;
        try {
            cursor = db.query(table, columns, whereClause, new String[]{userName}, null, null, null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                userInfo.name = cursor.getString(cursor.getColumnIndex("USER_NAME"));
                userInfo.avatar = cursor.getString(cursor.getColumnIndex("AVATAR"));
                userInfo.jsonData = cursor.getString(cursor.getColumnIndex("JSON_DATA"));
                userInfo.userInfoModifiedTime = cursor.getString(cursor.getColumnIndex("NOUSE1"));
                userInfo.memberUnuselessTime = cursor.getString(cursor.getColumnIndex("ULVE"));
                userInfo.vipday = cursor.getInt(cursor.getColumnIndex("ULVR"));
                result = true;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * URLID is indexed because annotations are deleted by URL in clearAnnotationByUrl.
     */
    private boolean createAnnotationTable() {

        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("ANNOTATION(");
        sb.append("_ID INTEGER PRIMARY KEY autoincrement, ");
        sb.append("BOOKID LONG, ");
        sb.append("URLID LONG, ");
        sb.append("BEGINPOS LONG, ");
        sb.append("ENDPOS LONG, ");
        sb.append("BKC INTEGER, ");
        sb.append("TC INTEGER, ");
        sb.append("CONTENT TEXT, ");
        sb.append("CREATEDATE TEXT);");

        String sql = sb.toString();
        boolean result = true;
        try {
            db.execSQL(sql);

            // 创建地址索引
            db.execSQL("CREATE INDEX IF NOT EXISTS IX_ANNO_URLID ON ANNOTATION(URLID);");
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Ids of zero or below are ignored. The delete matches the _ID column against the given value.
     */
    public boolean clearAnnotationByBook(long bookLocalID) {
        boolean result = false;

        if (bookLocalID <= 0) {
            return result;
        }

        // db is not null-checked here, unlike the other methods.
        if (db.isOpen() == true) {
            db.delete("ANNOTATION", "_ID=" + bookLocalID, null);
            result = true;
        }
        return result;
    }

    public boolean clearAnnotationByUrl(long urlid) {
        boolean result = false;

        if (urlid <= 0) {
            return result;
        }

        if (db.isOpen() == true) {
            db.delete("ANNOTATION", "URLID=" + urlid, null);
            result = true;
        }
        return result;
    }
}
