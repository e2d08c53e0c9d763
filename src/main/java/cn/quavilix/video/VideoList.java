/*
 * Answers video listing requests with a JSON object whose mata array describes videos from the
 * external media store. The listtype parameter picks the mode: search matches display names, all
 * filters by recency or camera folders, and folder filters by bucket ids. Both of the latter page
 * through results 16 at a time via st, and they share queryVideos, which maps each cursor row to a
 * VideoInfo using the inherited formatDuration and the context set in init. Missing or rejected
 * input gets the empty noMata body.
 */
package cn.quavilix.video;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Log;

import cn.quavilix.video.model.VideoInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONValue;

public class VideoList extends BaseServlet {

    private static final long serialVersionUID = 1L;
    /**
     * Empty result body sent for a missing listtype, rejected value or unknown listtype.
     */
    private static String noMata = "{\"mata\":[]}";

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        doGet(req, resp);
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        resp.setCharacterEncoding("utf-8");
        resp.setContentType("application/json;charset=utf-8");
        resp.setStatus(HttpServletResponse.SC_OK);
        PrintWriter writer = resp.getWriter();
        Log.d("video", "-----VideoList-------");

        String location = req.getParameter("listtype");
        String value = req.getParameter("value");
        String rf = req.getParameter("rf");
        String st = req.getParameter("st");

        st = TextUtils.isEmpty(st) ? "0" : st;
        // A missing st counts as page 0, while a non-numeric st makes parseInt throw.
        int iSt = Integer.parseInt(st);
        // Offset and page size for SQLite LIMIT: st=2 gives "32,16", the 33rd to 48th rows.
        String limit = 16 * iSt + ",16";

        // The LIMIT rides inside the sort-order string, newest _id first, because the query call
        // has no separate limit argument.
        String orderby = "_id desc limit "+limit;
        Log.d("video", "listType(location)" + location + " ,value = " + value
                + ",rf=" + rf + ",ORDER_BY=" + orderby);
        if (TextUtils.isEmpty(location)) {
            writer.print(noMata);
            return;
        } else {
            if ("search".equalsIgnoreCase(location)) {
                List<VideoInfo> videoList = new ArrayList<VideoInfo>();
                String[] cols = {
                		MediaStore.Video.VideoColumns._ID,
        				MediaStore.Video.VideoColumns.DATA,
        				MediaStore.Video.VideoColumns.DISPLAY_NAME,
        				MediaStore.Video.VideoColumns.TITLE,
        				MediaStore.Video.VideoColumns.MIME_TYPE,
        				MediaStore.Video.VideoColumns.SIZE,
        				MediaStore.Video.VideoColumns.DATE_TAKEN,
        				MediaStore.Video.VideoColumns.DATE_MODIFIED,
        				MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
        				MediaStore.Video.VideoColumns.BUCKET_ID,
        				MediaStore.Video.VideoColumns.DURATION,
        				MediaStore.Video.VideoColumns.ARTIST};
                // The search term goes in as a bound argument wrapped in % wildcards, so "cat"
                // matches any display name containing it; search uses neither the sort order nor
                // paging.
                Cursor cur = contentResolver.query(videoContentUris[0], cols,
                        MediaStore.Video.VideoColumns.DISPLAY_NAME + " like ?",
                        new String[] {"%" + value + "%"}, null);
                if (cur != null) {
                    while (cur.moveToNext()) {
                        VideoInfo videoInfo = new VideoInfo();
                        videoInfo.id = String.valueOf(cur.getLong(0));
                        videoInfo.url = cur.getString(1);
                        videoInfo.name = cur.getString(2);
                        videoInfo.title = cur.getString(3);
                        videoInfo.mimeType = cur.getString(4);
                        videoInfo.size = Formatter.formatFileSize(context,
                                cur.getLong(5));
                        // Date comes from DATE_TAKEN in milliseconds; hh is the 12-hour clock,
                        // with no AM/PM marker.
                        videoInfo.date = DateFormat.format(
                                "yyyy-MM-dd hh:mm:ss", cur.getLong(6))
                                .toString();
                        videoInfo.icon = videoInfo.id;
                        // Duration is passed with the size so that a missing duration is estimated
                        // from it.
                        videoInfo.duration = formatDuration(cur.getLong(10),
                                cur.getLong(5));
                        videoList.add(videoInfo);
                    }
                    cur.close();
                }
                writer.print("{\"mata\":" + JSONValue.toJSONString(videoList)
                        + "}");
                writer.flush();
            } else {
                String where = null;
                Uri videoContentUri = null;
                List<VideoInfo> videoList = new ArrayList<VideoInfo>();
                if ("all".equalsIgnoreCase(location)) {
                    // value "all" or no value means no filter.
                    if (value != null && !"all".equalsIgnoreCase(value)) {
                        if ("DCIM_Camera".equalsIgnoreCase(value)) {
                            where = "bucket_display_name in ('Camera','100MEDIA','100MSDCF','Videocamera','Videos')";
                        } else if (value.indexOf("video") != -1) {
                            // "8video" gives "8", the form the catalogue's range entries send.
                            String days = value.replace("video", "");
                            // 天数只允许数字,防止SQL注入
                            if (!days.matches("\\d+")) {
                                writer.print(noMata);
                                return;
                            }
                            where = "(julianday(date('now','localtime'))-julianday(date(date_added,'unixepoch','localtime')))<" + days;
                        }
                    }
                    videoContentUri = videoContentUris[0];
                } else if ("folder".equalsIgnoreCase(location)) {
                    // 相册ID列表只允许数字和逗号,防止SQL注入
                    if (value != null && !value.matches("[-0-9, ]+")) {
                        writer.print(noMata);
                        return;
                    }
                    where = "bucket_id in (" + value + ")";
                    videoContentUri = videoContentUris[0];
                }
                // Reached only when listtype is none of search, all or folder.
                if (videoContentUri == null) {
                    Log.e("video", "Using contenturi: " + videoContentUri);
                    writer.print(noMata);
                    return;
                }
                videoList = queryVideos(videoContentUri, where, videoList, orderby);
                Log.d("video", "videoList size = " + videoList.size());
                
                writer.print("{\"mata\":" + JSONValue.toJSONString(videoList) + "}");
                writer.flush();
            }
        }
    }

    /**
     * Appends to the given list and returns that same list; a null cursor leaves it unchanged. The
     * column order here fixes the cursor indexes read below, with 5 size, 6 date taken and 10
     * duration.
     */
    private List<VideoInfo> queryVideos(Uri contenturi, String where,
            List<VideoInfo> videoList, String ORDER_BY) {
        Log.d("video", "getVideoList:contenturi=" + contenturi + ",selection="
                + where + ",videoList" + videoList);
        
        String[]cols = {
			MediaStore.Video.VideoColumns._ID,
			MediaStore.Video.VideoColumns.DATA,
			MediaStore.Video.VideoColumns.DISPLAY_NAME,
			MediaStore.Video.VideoColumns.TITLE,
			MediaStore.Video.VideoColumns.MIME_TYPE,
			MediaStore.Video.VideoColumns.SIZE,
			MediaStore.Video.VideoColumns.DATE_TAKEN,
			MediaStore.Video.VideoColumns.DATE_MODIFIED,
			MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
			MediaStore.Video.VideoColumns.BUCKET_ID,
			MediaStore.Video.VideoColumns.DURATION,
			MediaStore.Video.VideoColumns.ARTIST};
		Cursor cur= contentResolver.query(contenturi, 
				cols,
				where, 
				null,
				ORDER_BY);
		if (cur != null) {
		    Log.d("video", "cur.count: " + cur.getCount());
            while (cur.moveToNext()) {
        		VideoInfo videoInfo = new VideoInfo();
        		videoInfo.id = String.valueOf(cur.getLong(0));
        		videoInfo.url = cur.getString(1);
        		videoInfo.name = cur.getString(2);
        		videoInfo.title = cur.getString(3);
        		videoInfo.mimeType = cur.getString(4);
        		// Formats bytes as a readable size using the context set in init.
        		videoInfo.size = Formatter.formatFileSize(context,cur.getLong(5));
        		// A new formatter is made per row; hh gives the 12-hour clock.
        		videoInfo.date = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
        		.format(cur.getLong(6));
        		videoInfo.icon = videoInfo.id;
        		// For example, 3725000 ms gives 01:02:05, and a 10 MB file with no duration is
        		// estimated at 81920 ms, shown as 00:01:21.
        		videoInfo.duration = formatDuration(cur.getLong(10),cur.getLong(5));
        		videoList.add(videoInfo);
            }
            cur.close();
        }
		return videoList;
    }

	
}
