/*
 * Builds the video catalogue as a JSON object whose cata array holds, in fixed order, a header
 * row, one camera folder entry, a second header row and four count entries. The camera entry
 * starts with defaults and is filled from the first media store bucket when that bucket's name
 * matches a known camera folder. The count entries call the inherited countVideosWithinDays and
 * countVideos, and each url carries the listtype and value parameters that VideoList reads.
 */
package cn.quavilix.video;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import cn.quavilix.video.model.Episode;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONValue;

public class VideoDirList extends BaseServlet {

	private static final long serialVersionUID = 1L;

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setCharacterEncoding("utf-8");
		resp.setContentType("application/json;charset=utf-8");
		resp.setStatus(HttpServletResponse.SC_OK);
		PrintWriter writer = resp.getWriter();
		req.getParameter("rf");
		Log.d("video", "-----VideoDirList-------");


		int index = 0;
		boolean firstBucketChecked = false;

		List<Episode> episodes = new ArrayList<Episode> ();
		// Header rows are marked by url "-#-#-" and sdPt "#" and carry no count.
		Episode empty0 = new Episode();
		empty0.id = ""+(index++);
		empty0.title = "录像";
		empty0.episodeNumber = "";
		empty0.url = "-#-#-";
		empty0.sdPt = "#";
		episodes.add(empty0);
		Episode directory = new Episode();
		directory.id = ""+(index++);
		directory.title = "摄像机";
		directory.episodeNumber = "0";
		directory.sdPt = externalStoragePath+"/video";
		// Defaults kept when no bucket matches: id "1", count "0" and the app's external video
		// folder.
		directory.url = "listtype=folder&value=0";

		// 按相册分组查询,只检查第一个相册是否为摄像机目录
		Cursor mediaCursor = contentResolver.query(videoContentUris[0], 
				new String[]{"bucket_id","bucket_display_name","count(_id) as num ","_data"}, 
				" 1=1 ) group by (bucket_display_name ", 
				null, "bucket_display_name asc");

		// Rows are sorted by bucket_display_name, and the selection closes and reopens a
		// parenthesis so that, inside the WHERE clause's parentheses, it adds a GROUP BY; column 2
		// is then the per-bucket video count.
		if(mediaCursor!=null) {
			while(mediaCursor.moveToNext()) {
				String bucket = mediaCursor.getString(1);
				if(!firstBucketChecked){
					int unmatchedPaths = 0;
					for(String videoFolderPath : videoFolderPaths) {
						// A bucket matches when its name occurs inside one of the folder paths,
						// e.g. bucket "Camera" is found in "/DCIM/Camera/".
						if(!videoFolderPath.contains(bucket)) {
							unmatchedPaths++;
							continue;
						}
						// The bucket id replaces the sequential id, so the url value selects that
						// bucket in VideoList's folder listing.
						directory.id = mediaCursor.getString(0);
						directory.episodeNumber = mediaCursor.getString(2);
						directory.url = "listtype=folder&value="+directory.id;
						// Takes the folder of the bucket's first _data path by cutting at the last
						// slash, falling back to the external video folder when that leaves
						// nothing.
						String fileDir = getParentDir(mediaCursor.getString(3));
						if(TextUtils.isEmpty(fileDir)) {
							fileDir = externalStoragePath+"/video";
						}
						directory.sdPt = fileDir;
						firstBucketChecked = true;
						break;
					}
					// firstBucketChecked becomes true after the first row whether or not it matched, so
					// later rows are skipped.
					if(unmatchedPaths == videoFolderPaths.length) {
						firstBucketChecked = true;
					}
				}
			}
			mediaCursor.close();
		}
		episodes.add(directory);

		Episode empty1 = new Episode();
		empty1.id = ""+(index++);
		empty1.title = "视频库";
		empty1.episodeNumber = "";
		empty1.url = "-#-#-";
		empty1.sdPt = "#";
		episodes.add(empty1);

		Episode default1 = new Episode();
		default1.id = ""+(index++);
		default1.title = "最近三天";
		// The range uses a strict less-than on whole-day differences, so "4" covers today plus the
		// three days before it.
		default1.episodeNumber = ""+countVideosWithinDays("4");
		// VideoList strips "video" from 4video to get the day count 4.
		default1.url = "listtype=all&value=4video";
		default1.sdPt = externalStoragePath+"/video";
		episodes.add(default1);

		Episode default2 = new Episode();
		default2.id = ""+(index++);
		default2.title = "最近一周";
		default2.episodeNumber = ""+countVideosWithinDays("8");
		default2.url = "listtype=all&value=8video";
		default2.sdPt = externalStoragePath+"/video";
		episodes.add(default2);

		Episode default3 = new Episode();
		default3.id = ""+(index++);
		default3.title = "最近一月";
		default3.episodeNumber = ""+countVideosWithinDays("31");
		default3.url = "listtype=all&value=31video";
		default3.sdPt = externalStoragePath+"/video";
		episodes.add(default3);

		Episode default4 = new Episode();
		default4.id = ""+(index++);
		default4.title = "全部视频";
		default4.episodeNumber = ""+countVideos();
		default4.url = "listtype=all&value=all";
		default4.sdPt = externalStoragePath+"/video";
		episodes.add(default4);
		
		

		// The array is wrapped by hand in an object with the single key cata.
		writer.print("{\"cata\":"+ JSONValue.toJSONString(episodes)+"}");
		writer.flush();
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		doGet(req, resp);
	}

}
