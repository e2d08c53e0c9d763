/*
 * Removes the videos named by a comma-separated id list in value, deleting their MediaStore rows
 * and then their files. Files come from filepathnames, but a path is kept only when it equals the
 * stored path of one of the given ids. The reply is 1 when at least one row was deleted and -1
 * otherwise. File deletion then runs on a FileDeleteThread after the reply is written.
 */
package cn.quavilix.video;

import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VideoRemove extends BaseServlet {

	private static final long serialVersionUID = 1L;

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {

		resp.setCharacterEncoding("utf-8");
		resp.setContentType("application/json;charset=utf-8");
		resp.setStatus(HttpServletResponse.SC_OK);
		PrintWriter writer = resp.getWriter();
		Log.d("video","-----VideoRemove-------");
		String deleteType = req.getParameter("deletetype");
		String value = req.getParameter("value");
		String filePathNames = req.getParameter("filepathnames");

		Log.d("video","-------------deleteType ="+deleteType+",value = "+value+",filepathnames="+filePathNames);
		if(!TextUtils.isEmpty(value) && !TextUtils.isEmpty(filePathNames)) {
			// At most one leading and one trailing comma are removed, e.g. ",12,15," becomes
			// 12,15.
			if(value.startsWith(",")) {
				value = value.substring(1);
			}
			if(value.endsWith(",")) {
				value= value.substring(0, value.length()-1);
			}
			// ID列表只允许数字和逗号,防止SQL注入
			if(!value.matches("[0-9, ]+")) {
				writer.print("-1");
				writer.flush();
				return;
			}
			// Paths are read before the rows are deleted, because afterwards the same query would
			// no longer find them.
			Set<String> mediaPaths = new HashSet<String>();
			Cursor cur = contentResolver.query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					new String[] {MediaStore.Video.Media.DATA},
					MediaStore.Video.Media._ID + " in (" + value + ")",
					null, null);
			if(cur != null) {
				while(cur.moveToNext()) {
					String data = cur.getString(0);
					if(data != null) {
						mediaPaths.add(data);
					}
				}
				cur.close();
			}
			StringBuilder mediaFilePathNames = new StringBuilder();
			// Only requested paths that exactly equal a stored path are kept, joined again with
			// commas.
			for(String path : filePathNames.split(",")) {
				if(mediaPaths.contains(path)) {
					if(mediaFilePathNames.length() > 0) {
						mediaFilePathNames.append(',');
					}
					mediaFilePathNames.append(path);
				}
			}
			int countDeleted = contentResolver.delete(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Video.Media._ID + " in (" + value + ")",
					null);
			// When no row was deleted, no file is removed, even if some paths matched.
			if(countDeleted == 0) {
				writer.print("-1");
				writer.flush();
				return;
			}else {
				writer.print("1");
				writer.flush();
				if(mediaFilePathNames.length() > 0) {
					FileDeleteThread fileDeleteThread = new FileDeleteThread(this,mediaFilePathNames.toString());
					fileDeleteThread.start();
				}
				return;
			}
		} else {
			Log.d("video", "deleteid is null"+value+"----filepathnames="+filePathNames);
			writer.print("-1");
		}
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		doGet(req, resp);
	}

}
