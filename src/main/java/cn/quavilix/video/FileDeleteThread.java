/*
 * Deletes each path in a comma-separated list on its own thread with forceDelete, logging each
 * success or failure and going on with the rest; the VideoRemove argument is not kept.
 */
package cn.quavilix.video;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

final class FileDeleteThread extends Thread {
	private String paths = "";

	public FileDeleteThread(VideoRemove _this,String filepathnames) {
		paths = filepathnames;
	}

	@Override
	public final void run() {
		for(String videoPath : paths.split(",")) {
			File file = new File(videoPath);
			try {
				FileUtils.forceDelete(file);
				Log.d("video","-------------forceDeleteOneFile video= "+videoPath);
			}catch(IOException e) {
				Log.e("video","EX-------------forceDeleteOneFile video= "+videoPath+",e="+e);
			}
		}
	}
}
