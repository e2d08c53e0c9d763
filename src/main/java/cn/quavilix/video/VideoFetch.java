/*
 * Serves a small JPEG thumbnail for the MediaStore video whose id comes in the id parameter. The
 * thumbnail is fetched as MICRO_KIND, compressed at quality 50 into memory and copied to the
 * response stream. When no bitmap is returned, or anything throws, the body is the text -1
 * instead.
 */
package cn.quavilix.video;

import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VideoFetch extends BaseServlet {
	private static final long serialVersionUID = 1L;

	@Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        doGet(req, resp);
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String id = req.getParameter("id");
        Log.d("VideoFetch", "-----id = " + id);
        writeThumbnail(resp, id);
    }

    private static void writeThumbnail(HttpServletResponse resp, String id) throws IOException {
    	try {
    		// Long.parseLong throws on a missing or non-numeric id, and the catch below turns that
    		// into the -1 reply.
    		Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(contentResolver,
    				Long.parseLong(id), MediaStore.Video.Thumbnails.MICRO_KIND, null);
    		if (bitmap != null) {
                resp.setStatus(HttpServletResponse.SC_OK);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Log.d("VideoFetch", "exporting thumb as JPEG as workaround");
                resp.setContentType("image/jpeg");
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                InputStream is = new ByteArrayInputStream(baos.toByteArray());
                
                // The compressed bytes are copied in 1024-byte chunks with a flush after each; no
                // content length is set.
                int size = 0;
                OutputStream stream = resp.getOutputStream();
                byte[] buffer = new byte[1024];
                while ((size = is.read(buffer)) != -1) { 
                    stream.write(buffer, 0, size);
                    stream.flush();
                }
                is.close();
                stream.close();
                System.gc();	
                
                
    		} else {
    			Log.e("VideoFetch", "bitmap_orig = null");
    			// In this branch the output stream has not been taken, so the writer can carry the
    			// -1 reply.
    			PrintWriter writer = resp.getWriter();
				writer.print("-1");
				writer.close();
			}
		} catch (Exception ex) {
			Log.e("ex", "Failed to fetch media", ex);
			// The output stream may already have been obtained above, so the reply goes through it.
			OutputStream stream = resp.getOutputStream();
			stream.write("-1".getBytes());
			stream.close();
		}
    }
}
