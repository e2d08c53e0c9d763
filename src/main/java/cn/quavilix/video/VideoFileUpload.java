/*
 * Accepts a file upload into the app's video folder and makes the saved files known to the media
 * store. Request parameters are checked first; only when they pass is the upload run, and every
 * returned file path is handed to the media scanner with the Android context from init. The reply
 * is plain text: 1 on success, -1 for bad parameters or a failed upload.
 */
package cn.quavilix.video;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.fileop.MediaFileScanner;
import org.mortbay.fileop.PCFileToPhoneWithProgress;
import org.mortbay.fileop.UploadParam;

public class VideoFileUpload extends BaseServlet {
	private static final long serialVersionUID = 1L;
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		req.setCharacterEncoding("utf-8");
		resp.setContentType("text/html;charset=utf-8");
		PrintWriter writer = resp.getWriter();
		Log.d("video", "-----VideoFileUpload-------");
		UploadParam uploadParam = new UploadParam();
		// A result other than SUCCESS ends the request with -1 before anything is written to
		// storage.
		int checkResult = PCFileToPhoneWithProgress.checkParameter(req, uploadParam, BaseServlet.appVideoPath);
		if(checkResult != PCFileToPhoneWithProgress.SUCCESS) {
			writer.print(-1);
			writer.close();
		} else {
			List<String> fileNames = PCFileToPhoneWithProgress.upload(req,
						uploadParam,getServletContext());
			if(fileNames != null) {
				Log.d("video", "file save ok");
				Log.d("video", "filePathDir="+PCFileToPhoneWithProgress.target_save_dir);
				Log.d("video", "fileNames="+fileNames);
				for(String fileName : fileNames) {
					File file = new File(fileName);
					// A result of 1 is only logged; any result leaves the reply at 1.
					int result =  MediaFileScanner.scanning(file,context);
					if(result == 1) {
						Log.d("video", "Re-run-media-scanner, File is ["+file.getName()+"]");
					}
				}
				writer.print("1");
				writer.flush();
				writer.close();
			} else {
				writer.print("-1");
				writer.flush();
				writer.close();
			}
		}
	}
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		doPost(req, resp);
	}
}
