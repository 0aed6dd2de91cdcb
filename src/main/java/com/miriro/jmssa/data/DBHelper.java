/*
 * Keeps a local SQLite cache of a news app's menu, news lists, article details and pictures, plus
 * one saved login row per account kind and one settings row. Public getters read the cache first.
 * When it has nothing suitable, they fetch JSON over HTTP, insert it through the save methods,
 * then read the cache again, so callers always get rows in the shape the cache produces. Rows read
 * through the overridden addDataToList get decoded bitmaps attached, which are downloaded and
 * shrunk into files under the app data path on first use. Each method opens its own database
 * handle.
 */
package com.miriro.jmssa.data;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.miriro.jmssa.util.BaseDBHelper;
import com.miriro.jmssa.util.FileUtil;
import com.miriro.jmssa.util.HttpUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBHelper extends BaseDBHelper {

    String CREATE_MENU_TABLE = "create table MenuTable (OrderId integer primary key,id integer,Name text)";

    /**
     * NewsTable has no key; list reads select by TypeId, order by the CreateTm text, and page from
     * an anchor NewsId.
     */
    String CREATE_NEWS_TABLE = "create table NewsTable (NewsId integer,CreateTm text,ItemId integer,TypeId integer,PicUrl text,Title text)";

    String CREATE_DETAIL_NEWS_HEAD_TABLE = "create table DetailNewsHeadTable (NewsId integer primary key,CreateTm text,Title text)";

    /**
     * The column named rowid takes that name over SQLite's built-in row id, so ordering by rowid
     * sorts by each block's stored position within its article's Info array.
     */
    String CREATE_DETAIL_NEWS_BODY_TABLE = "create table DetailNewsBodyTable (NewsId integer,rowid integer,Type text,Value text)";

    /**
     * The password columns are declared text, but the save methods store byte arrays in them;
     * SQLite keeps those values as blobs and the getters read them back as Blob.
     */
    String CREATE_PEOPLE_LOGIN_TABLE = "create table PeopleLoginTable (peopleId text,peoplePwd text,peopleSixNum text,peopleSavePwd text)";

    String CREATE_COMPANY_LOGIN_TABLE = "create table CompanyLoginTable (companyId text,companyPwd text,companyRegistNum text,companySavePwd text)";

    String CREATE_SETUP_TABLE = "create table SetupTable (autoLogin text)";

    String DROP_MENU_TABLE = "drop table if exists MenuTable";

    String DROP_NEWS_TABLE = "drop table if exists NewsTable";

    String DROP_DETAIL_NEWS_HEAD_TABLE = "drop table if exists DetailNewsHeadTable";

    String DROP_DETAIL_NEWS_BODY_TABLE = "drop table if exists DetailNewsBodyTable";

    String DROP_PEOPLE_LOGIN_TABLE = "drop table if exists PeopleLoginTable";

    String DROP_COMPANY_LOGIN_TABLE = "drop table if exists CompanyLoginTable";

    String DROP_SETUP_TABLE = "drop table if exists SetupTable";

    /**
     * The Application object, cast from the activity's application; it supplies the directories
     * where pictures are cached.
     */
    AppData appData = null;

    /**
     * Opens jmssa.db at schema version 4; raising this number makes the next open run onUpgrade,
     * which wipes every table.
     */
    public DBHelper(Activity activity) {
        super(activity, "jmssa.db", null, 4);
        appData = (AppData) activity.getApplication();
    }

    /*
     * 第一次创建数据库
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(CREATE_MENU_TABLE);
        db.execSQL(CREATE_NEWS_TABLE);
        db.execSQL(CREATE_DETAIL_NEWS_HEAD_TABLE);
        db.execSQL(CREATE_DETAIL_NEWS_BODY_TABLE);
        db.execSQL(CREATE_PEOPLE_LOGIN_TABLE);
        db.execSQL(CREATE_COMPANY_LOGIN_TABLE);
        db.execSQL(CREATE_SETUP_TABLE);

        // Each seed inserts the single row that the save methods later overwrite with a where-less
        // update and the getters read as element 0, so these must run whenever the tables are
        // created.
        initPeopleLoginInfo(db);
        initCompanyLoginInfo(db);
        initSettingInfo(db);
    }

    /*
     * 更新数据库
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards everything, including saved logins and settings, and onCreate
        // rebuilds the schema with fresh default rows, so no old data survives a version change.
        db.execSQL(DROP_MENU_TABLE);
        db.execSQL(DROP_NEWS_TABLE);
        db.execSQL(DROP_DETAIL_NEWS_HEAD_TABLE);
        db.execSQL(DROP_DETAIL_NEWS_BODY_TABLE);
        db.execSQL(DROP_PEOPLE_LOGIN_TABLE);
        db.execSQL(DROP_COMPANY_LOGIN_TABLE);
        db.execSQL(DROP_SETUP_TABLE);

        onCreate(db);
    }

    void initPeopleLoginInfo(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("peopleId", "");
        cv.put("peoplePwd", "");
        cv.put("peopleSixNum", "");
        // Booleans are stored as the strings "true" or "false", and readers get those strings
        // back, not Boolean objects.
        cv.put("peopleSavePwd", String.valueOf(false));
        db.insert("PeopleLoginTable", null, cv);
    }

    void initCompanyLoginInfo(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("companyId", "");
        cv.put("companyPwd", "");
        cv.put("companyRegistNum", "");
        cv.put("companySavePwd", String.valueOf(false));
        db.insert("CompanyLoginTable", null, cv);
    }

    void initSettingInfo(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("autoLogin", String.valueOf(true));
        db.insert("SetupTable", null, cv);
    }

    /**
     * Stores the server's menu items in received order. OrderId is the array index, and because it
     * is the primary key, an insert at an already used position is rejected (insert returns -1
     * without throwing).
     */
    void saveMenuMap(JSONArray jsonArray) {

        if (jsonArray == null) {
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();
        // A malformed element is logged and skipped while later items keep their own indexes, so
        // OrderId can have gaps.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject obj = jsonArray.getJSONObject(i);
                ContentValues cv = new ContentValues();
                cv.put("id", obj.getInt("id"));
                cv.put("Name", obj.getString("Name"));
                cv.put("OrderId", i);

                db.insert("MenuTable", null, cv);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        db.close();
    }

    /**
     * Every entry is stored under the caller's typeId rather than any type in the JSON, so one
     * request's rows all share the category that asked for them.
     */
    void saveNewsMap(JSONArray jsonArray, int typeId) {
        if (jsonArray == null) {
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject obj = jsonArray.getJSONObject(i);
                ContentValues cv = new ContentValues();
                cv.put("TypeId", typeId);
                cv.put("ItemId", obj.getInt("ItemId"));
                cv.put("NewsId", obj.getInt("NewsId"));
                cv.put("Title", obj.getString("Title"));
                cv.put("CreateTm", obj.getString("CreateTm"));
                String picUrl = obj.getString("PicUrl");
                if (picUrl == null) {
                    cv.put("PicUrl", "");
                } else {
                    cv.put("PicUrl", picUrl);
                }
                db.insert("NewsTable", null, cv);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        db.close();
    }

    /**
     * Only the first array element is used. Its NewsId, Title and CreateTm become the head row,
     * and each entry of its Info array becomes a body row numbered by position; for example, the
     * third block gets rowid 2.
     */
    void saveDetailNewsMap(JSONArray jsonArray) {
        if (jsonArray == null) {
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            JSONObject obj = jsonArray.getJSONObject(0);

            ContentValues cv = new ContentValues();
            int newsId = obj.getInt("NewsId");
            cv.put("NewsId", newsId);
            cv.put("Title", obj.getString("Title"));
            cv.put("CreateTm", obj.getString("CreateTm"));
            // The head row is written before Info is parsed, so if Info is absent the head stays
            // without body rows and getDetailNews will not fetch that article again.
            db.insert("DetailNewsHeadTable", null, cv);

            JSONArray arr = obj.getJSONArray("Info");
            for (int i = 0; i < arr.length(); i++) {
                try {
                    JSONObject jo = arr.getJSONObject(i);
                    ContentValues cvBody = new ContentValues();
                    cvBody.put("NewsId", newsId);
                    cvBody.put("Type", jo.getString("Type"));
                    cvBody.put("Value", jo.getString("Value"));
                    cvBody.put("rowid", i);

                    db.insert("DetailNewsBodyTable", null, cvBody);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Overwrites the one seeded row; the update has no where clause, so it touches every row. The
     * password is turned into bytes with the default charset, and each byte is XORed with the key
     * byte at the same position modulo the key length. Applying the same XOR again restores the
     * bytes, which is what getPeopleLoginInfo does. A null password throws here.
     */
    public void savePeopleLoginInfo(String peopleId, String peoplePwd, String peopleSixNum, boolean peopleSavePwd) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("peopleId", peopleId);

        byte[] pwd = peoplePwd.getBytes();
        // The key bytes are the Base64 text of a fixed string. Base64.DEFAULT also appends a line
        // break that becomes part of the key, so reader and writer must build the key identically.
        byte[] tmp = Base64.encode("miriro".getBytes(), Base64.DEFAULT);
        for (int i = 0; i < pwd.length; i++) {
            pwd[i] ^= tmp[i % tmp.length];
        }
        cv.put("peoplePwd", pwd);
        cv.put("peopleSixNum", peopleSixNum);
        cv.put("peopleSavePwd", String.valueOf(peopleSavePwd));

        db.update("PeopleLoginTable", cv, null, null);
        db.close();
    }

    /**
     * Applies the same scheme as savePeopleLoginInfo to the company row and columns.
     */
    public void saveCompanyLoginInfo(String companyId, String companyPwd, String companyRegistNum,
            boolean companySavePwd) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("companyId", companyId);

        byte[] pwd = companyPwd.getBytes();
        byte[] tmp = Base64.encode("miriro".getBytes(), Base64.DEFAULT);
        for (int i = 0; i < pwd.length; i++) {
            pwd[i] ^= tmp[i % tmp.length];
        }
        cv.put("companyPwd", pwd);
        cv.put("companyRegistNum", companyRegistNum);
        cv.put("companySavePwd", String.valueOf(companySavePwd));

        db.update("CompanyLoginTable", cv, null, null);
        db.close();
    }

    /**
     * Reads the single people row, takes peoplePwd as a blob and reverses the XOR to return the
     * plain string. Other columns come back as strings, including peopleSavePwd as "true" or
     * "false". Element 0 is taken unconditionally, so the seeded row must exist.
     */
    public Map<String, Object> getPeopleLoginInfo() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor crs = db.query("PeopleLoginTable", null, null, null, null, null, null);
        List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();
        addDataToList(listItem, crs, new String[] { "peoplePwd" }, new DataType[] { DataType.Blob },
                DataType.String);
        crs.close();
        db.close();

        // With a key k bytes long, password byte i pairs with key byte i % k; if k were 9, the
        // tenth byte would reuse key byte 0.
        byte[] pwd = (byte[]) listItem.get(0).get("peoplePwd");
        byte[] tmp = Base64.encode("miriro".getBytes(), Base64.DEFAULT);
        for (int i = 0; i < pwd.length; i++) {
            pwd[i] ^= tmp[i % tmp.length];
        }
        listItem.get(0).put("peoplePwd", new String(pwd));

        return listItem.get(0);
    }

    /**
     * Mirrors getPeopleLoginInfo for the company row, decoding companyPwd the same way.
     */
    public Map<String, Object> getCompanyLoginInfo() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor crs = db.query("CompanyLoginTable", null, null, null, null, null, null);
        List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();
        addDataToList(listItem, crs, new String[] { "companyPwd" }, new DataType[] { DataType.Blob },
                DataType.String);
        crs.close();
        db.close();

        byte[] pwd = (byte[]) listItem.get(0).get("companyPwd");
        byte[] tmp = Base64.encode("miriro".getBytes(), Base64.DEFAULT);
        for (int i = 0; i < pwd.length; i++) {
            pwd[i] ^= tmp[i % tmp.length];
        }
        listItem.get(0).put("companyPwd", new String(pwd));

        return listItem.get(0);
    }

    /**
     * params must hold a Boolean under "autoLogin", and a missing key fails on unboxing. The value
     * is written as "true" or "false" into the single settings row.
     */
    public void saveSettingInfo(Map<String, Object> params) {
        boolean autoLogin = (Boolean) params.get("autoLogin");
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("autoLogin", String.valueOf(autoLogin));

        db.update("SetupTable", cv, null, null);
        db.close();
    }

    /**
     * Returns the only settings row with autoLogin as a string, so callers compare it against
     * "true" rather than casting it to Boolean.
     */
    public Map<String, Object> getSettingInfo() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor crs = db.query("SetupTable", null, null, null, null, null, null);
        List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();
        addDataToList(listItem, crs, null, null, DataType.String);
        crs.close();

        return listItem.get(0);
    }

    /**
     * The menu is fetched from the network only while MenuTable is empty; once cached, it is
     * served from the database until the tables are wiped. If the fetch fails, saveMenuMap ignores
     * the null and an empty list comes back.
     */
    public List<Map<String, Object>> getMenuList() {
        List<Map<String, Object>> result = getMenuFromDB();
        if (result.size() > 0) {
            return result;
        } else {
            JSONArray jsonArray = getMenuFromInternet();
            saveMenuMap(jsonArray);

            return getMenuFromDB();
        }

    }

    /**
     * Pages through one category 20 rows at a time. With refresh, the page starts at the newest
     * cached rows; otherwise it holds rows older than newsId. The server is asked for mode 2 when
     * refreshing a non-empty cache and mode 1 otherwise, anchored at a cached NewsId, and the page
     * is then read again from the database.
     */
    public List<Map<String, Object>> getNewsList(int typeId, int newsId, boolean refresh) {
        boolean loadMore = true;

        int startNewsId = newsId;
        if (refresh) {
            startNewsId = -1;
        }

        List<Map<String, Object>> result = getNewsListFromDB(typeId, startNewsId);

        // Refreshing over a non-empty cache never returns early; it always asks the server,
        // anchored at the top cached row.
        if (refresh && result.size() > 0) {
            loadMore = false;
        }

        // a full page is already cached
        if (loadMore && result.size() == 20) {
            return result;
        }

        // Refresh with cached rows whose first NewsId is 120 requests mode 2 at 120. Loading after
        // 300 with 7 cached older rows ending at 250 requests mode 1 at 250. With nothing cached,
        // the anchor stays newsId, or -1 on refresh, which drops the newsid parameter.
        if (result.size() > 0) {
            startNewsId = loadMore ? (Integer) result.get(result.size() - 1).get("NewsId") : (Integer) result.get(0).get(
                    "NewsId");
        }

        saveNewsMap(getNewsListFromInternet(typeId, startNewsId, loadMore), typeId);

        // Reads again with the caller's original anchor, not startNewsId, so the page covers
        // cached and newly saved rows from the same starting point.
        result = getNewsListFromDB(typeId, refresh ? -1 : newsId);
        return result;
    }

    /**
     * The result is the head row followed by the body rows in order; the network is used only when
     * neither exists for newsId.
     */
    public List<Map<String, Object>> getDetailNews(int newsId) {

        List<Map<String, Object>> result = getDetailNewsFromDB(newsId);

        if (result.size() == 0) {
            saveDetailNewsMap(getDetailNewsFromInternet(newsId));
            result = getDetailNewsFromDB(newsId);
        }

        return result;
    }

    List<Map<String, Object>> getMenuFromDB() {
        List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor crs = db.query("MenuTable", null, null, null, null, null, "OrderId asc");

        addDataToList(listItem, crs, new String[] { "id", "OrderId" }, new DataType[] { DataType.Int, DataType.Int },
                DataType.String);

        crs.close();

        db.close();
        return listItem;
    }

    /**
     * A newsId of -1 selects the newest 20 rows of the type. Any other value selects up to 20 rows
     * of that type whose CreateTm is not later than the anchor's, excluding the anchor itself, so
     * rows sharing its timestamp are included. If the anchor is not cached, the subquery yields
     * NULL, the comparison is never true and the page is empty.
     */
    List<Map<String, Object>> getNewsListFromDB(int typeId, int newsId) {
        List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor crs;
        if (newsId == -1) {
            String[] whereParams = { typeId + "" };
            crs = db.query("NewsTable", null, "TypeId=?", whereParams, null, null, "CreateTm desc", 20
                    + "");
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM NewsTable ");
            // datetime() makes the comparison by time value, while ORDER BY sorts the raw CreateTm
            // text.
            sb.append("WHERE datetime(CreateTm) <= (SELECT min(datetime(CreateTm)) FROM NewsTable WHERE NewsId = ? AND TypeId = ?) ");
            sb.append("AND NewsId != ? AND TypeId = ? ");
            sb.append("ORDER BY CreateTm DESC ");
            sb.append("LIMIT " + 20);
            String[] params = { newsId + "", typeId + "", newsId + "", typeId + "" };
            crs = db.rawQuery(sb.toString(), params);
        }

        addDataToList(listItem, crs, new String[] { "ItemId", "NewsId" },
                new DataType[] { DataType.Int, DataType.Int },
                DataType.String);

        crs.close();

        db.close();
        return listItem;
    }

    /**
     * The head map is added first and the body maps follow in rowid order, so when anything was
     * found, element 0 is the header.
     */
    List<Map<String, Object>> getDetailNewsFromDB(int newsId) {
        List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor crs = db.query("DetailNewsHeadTable", null, "NewsId=?", new String[] { newsId + "" }, null, null, null);
        addDataToList(listItem, crs, new String[] { "NewsId" }, new DataType[] { DataType.Int }, DataType.String);
        crs.close();

        crs = db.query("DetailNewsBodyTable", null, "NewsId=?", new String[] { newsId + "" }, null, null,
                "rowid asc");
        addDataToList(listItem, crs, new String[] { "NewsId", "rowid" }, new DataType[] { DataType.Int, DataType.Int },
                DataType.String);
        crs.close();

        db.close();
        return listItem;
    }

    /**
     * Expects a JSON object with an integer result, a msg and a data array. A result of 0 returns
     * data; any other result, a network error or unparsable JSON yields null, which the save
     * methods treat as nothing to store.
     */
    JSONArray getMenuFromInternet() {
        JSONArray jsonArray = null;
        byte[] bt = null;

        try {
            String httpUrl = "http://news-data.example" + "/DataService/News.aspx?Type=getItemList";
            bt = HttpUtil.getData(new URL(httpUrl));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bt == null) {
            return null;
        }

        String jsonStr = new String(bt);
        JSONObject object;
        try {
            object = new JSONObject(jsonStr);
            int result = object.getInt("result");
            String msg = (String) object.get("msg");
            if (result == 0) {
                jsonArray = object.getJSONArray("data");
            } else {
                System.err.println(msg);
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonArray;
    }

    JSONArray getNewsListFromInternet(int typeId, int newsId, boolean loadMore) {

        JSONArray jsonArray = null;
        byte[] bt = null;

        try {
            // The mode is 1 when loadMore is true and 2 otherwise, and PageSize matches the 20-row
            // page used by the database reads.
            String newsIdParam = newsId == -1 ? "" : "&newsid=" + newsId;
            String httpUrl = "http://news-data.example" + "/DataService/NewsList.aspx?ItemId=" + typeId + newsIdParam +
                    "&mode=" + (loadMore ? "1" : "2") + "&PageSize=" + 20;

            bt = HttpUtil.getData(new URL(httpUrl));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bt == null) {
            return null;
        }

        String jsonStr = new String(bt);
        JSONObject object;
        try {
            object = new JSONObject(jsonStr);
            int result = object.getInt("result");
            String msg = (String) object.get("msg");
            if (result == 0) {
                jsonArray = object.getJSONArray("data");
            } else {
                System.err.println(msg);
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonArray;
    }

    JSONArray getDetailNewsFromInternet(int newsId) {

        String httpUrl = "http://news-data.example/DataService/News.aspx?Type=getNewsInfo&NewsId=" + newsId;
        JSONArray jsonArray = null;
        byte[] bt = null;

        try {

            bt = HttpUtil.getData(new URL(httpUrl));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bt == null) {
            return null;
        }

        String jsonStr = new String(bt);
        JSONObject object;
        try {
            object = new JSONObject(jsonStr);
            int result = object.getInt("result");
            String msg = (String) object.get("msg");
            if (result == 0) {
                jsonArray = object.getJSONArray("data");
            } else {
                System.err.println(msg);
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonArray;
    }

    /**
     * After the base class fills maps from the cursor, every map in the list is checked, including
     * maps added by earlier calls. News rows, recognised by a PicUrl key, get an icon, and detail
     * body rows whose Type is "image" get a full picture taken from Value.
     */
    @Override
    public void addDataToList(List<Map<String, Object>> listItem, Cursor source, String[] intFields,
            DataType[] otherFields, DataType otherType) {
        super.addDataToList(listItem, source, intFields, otherFields, otherType);
        for (int i = 0; i < listItem.size(); i++) {
            Map<String, Object> map = listItem.get(i);
            if (map.containsKey("PicUrl")) {
                addUrlAndPicture(map, (String) map.get("PicUrl"), true);
            } else if (map.containsKey("Type") && ((String) map.get("Type")).equals("image")) {
                addUrlAndPicture(map, (String) map.get("Value"), false);
            }
        }

    }

    /**
     * Returns without change for a null or blank URL, leaving the map without a picture key.
     * Otherwise the bitmap goes under "icon" or "bmp", and PicUrl is replaced with the absolute
     * URL used.
     */
    void addUrlAndPicture(Map<String, Object> map, String picUrl, boolean isIcon) {

        if (picUrl == null || picUrl.trim().equals("")) {
            return;
        }

        try {
            // A URL containing neither scheme anywhere, compared in lower case, is treated as a
            // path on the news server and prefixed with its base address.
            if (picUrl.toLowerCase().indexOf("http://") < 0 && picUrl.toLowerCase().indexOf("https://") < 0) {
                picUrl = "http://news-data.example" + "/" + picUrl;
            }

            InputStream iStream = null;
            String picName = null;
            String picField = null;
            String dirName = null;
            // Icons are cached per news item, for example file "42" in icon2. Body images are
            // cached per block, so NewsId 42 with rowid 3 gives "42_3" in image2, and the two
            // kinds never collide.
            if (isIcon) {
                picName = ((Integer) map.get("NewsId")) + "";
                picField = "icon";
                dirName = "icon2";
            } else {
                picName = ((Integer) map.get("NewsId")) + "_" + map.get("rowid");
                picField = "bmp";
                dirName = "image2";

            }

            iStream = FileUtil.getInputStream(appData.getDataPath(dirName) + File.separator + picName);

            Bitmap bmp = null;
            // not cached locally: download, shrink and cache it
            if (iStream == null) {
                // The download is written to the cache file first; after shrinking, the same file
                // is overwritten with the smaller JPEG, so later reads load the reduced picture.
                iStream = HttpUtil.writeDataToFile(new URL(picUrl), appData.getDataPath(dirName), picName);
                if (iStream != null) {
                    try {
                        bmp = comp(BitmapFactory.decodeStream(iStream));

                        FileOutputStream fos = new FileOutputStream(appData.getDataPath(dirName) + File.separator
                                + picName);
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Taken when the file was already cached or when shrinking failed, in which case the
            // stream is decoded as it is.
            if (bmp == null && iStream != null) {
                bmp = BitmapFactory.decodeStream(iStream);
            }
            if (iStream != null) {
                iStream.close();
            }

            map.put(picField, bmp);
            map.put("PicUrl", picUrl);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Shrinks a bitmap in steps. It JPEG-encodes at full quality, re-encoding at 50 when that
     * exceeds 1024 KB, then reads only the encoded bounds. It then decodes again with an integer
     * sample size and passes the result to compressImage.
     */
    private Bitmap comp(Bitmap image) {
        int width = 0;
        int height = 0;
        int baseNum = 320;
        int baseH = 150;
        float rate = 1;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        if (baos.toByteArray().length / 1024 > 1024) {
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        BitmapFactory.Options newOpts = new BitmapFactory.Options();

        newOpts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
        newOpts.inJustDecodeBounds = false;
        width = newOpts.outWidth;
        height = newOpts.outHeight;

        // Landscape images scale against 320 pixels of width and portrait ones against 150 of
        // height, while square images keep rate 1. For example, 1280x720 gives 4.0 and sample size
        // 4, and 600x900 gives 6.0. A 500x400 image gives 1.5, truncated to 1, so it is not
        // reduced.
        if (width > height && width > baseNum) {
            rate = newOpts.outWidth / ((float) baseNum);
        } else if (width < height && height > baseH) {
            rate = newOpts.outHeight / ((float) baseH);
        }
        if (rate <= 0) {
            rate = 1;
        }
        newOpts.inSampleSize = (int) rate;
        isBm = new ByteArrayInputStream(baos.toByteArray());
        bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);

        return compressImage(bitmap);
    }

    /**
     * Re-encodes until length/1024 is 50 or less or quality drops below 0. The first pass repeats
     * quality 100, then 50, then 0, so at most three passes follow the initial encode. The
     * returned bitmap is decoded from the last bytes produced, even if they still exceed the
     * limit.
     */
    private Bitmap compressImage(Bitmap image) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int options = 100;
        while (baos.toByteArray().length / 1024 > 50 && options >= 0) {
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 50;
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
        return bitmap;
    }

}
