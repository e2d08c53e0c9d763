package org.mortbay.fileop;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Saves the files of a multipart upload on the phone while publishing the bytes written, so that
 * ProcessServlet can report progress and ask the upload to stop.
 */
public class PCFileToPhoneWithProgress {
	public static final int SUCCESS = 0;
	public static final int PARAMETER_ERROR = -1;

	/**
	 * Folder the last checked upload is saved to.
	 */
	public static String target_save_dir = null;

	/**
	 * Accepts a multipart request with taskid and a numeric filesize in its query string, and
	 * makes dir, creating it when missing, the folder to save to.
	 */
	public static int checkParameter(HttpServletRequest req, UploadParam uploadParam, String dir) {
		String taskid = req.getParameter("taskid");
		String fileSize = req.getParameter("filesize");
		if(!ServletFileUpload.isMultipartContent(req) || taskid == null || taskid.length() == 0
				|| fileSize == null || !fileSize.matches("\\d+")) {
			return PARAMETER_ERROR;
		}
		File saveDir = new File(dir);
		if(!saveDir.isDirectory() && !saveDir.mkdirs()) {
			return PARAMETER_ERROR;
		}
		uploadParam.taskid = taskid;
		uploadParam.fileSize = fileSize;
		target_save_dir = dir;
		return SUCCESS;
	}

	/**
	 * Writes each file part into target_save_dir under its own name. It returns the saved paths,
	 * or null when the upload failed or was stopped.
	 */
	public static List<String> upload(HttpServletRequest req, UploadParam uploadParam,
			ServletContext servletContext) {
		List<UploadParam> progress = new ArrayList<UploadParam>();
		progress.add(uploadParam);
		servletContext.setAttribute("sdcardCompletedSize_" + uploadParam.taskid, progress);
		String saveDir = target_save_dir;
		List<String> fileNames = new ArrayList<String>();
		try {
			FileItemIterator items = new ServletFileUpload().getItemIterator(req);
			while(items.hasNext()) {
				FileItemStream item = items.next();
				if(item.isFormField()) {
					continue;
				}
				File file = new File(saveDir, new File(item.getName()).getName());
				if(!save(item.openStream(), file, uploadParam, servletContext)) {
					return null;
				}
				fileNames.add(file.getAbsolutePath());
			}
		} catch(FileUploadException | IOException e) {
			Log.e("upload", "upload failed, e=" + e);
			uploadParam.sError = 1;
			return null;
		}
		return fileNames;
	}

	/**
	 * Copies one part to file. When "stop_<taskid>" is 1 it deletes the partial file, sets the flag
	 * to 2 and returns false.
	 */
	private static boolean save(InputStream in, File file, UploadParam uploadParam,
			ServletContext servletContext) throws IOException {
		String stopKey = "stop_" + uploadParam.taskid;
		byte[] buffer = new byte[8192];
		int size;
		try(InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			while((size = input.read(buffer)) != -1) {
				if(Integer.valueOf(1).equals(servletContext.getAttribute(stopKey))) {
					out.close();
					file.delete();
					servletContext.setAttribute(stopKey, 2);
					Log.d("upload", "upload stopped, task " + uploadParam.taskid);
					return false;
				}
				out.write(buffer, 0, size);
				uploadParam.sCompletedSize = uploadParam.sCompletedSize + size;
			}
		}
		return true;
	}
}
