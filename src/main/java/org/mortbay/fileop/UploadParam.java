package org.mortbay.fileop;

/**
 * State of one upload task. ProcessServlet reads it from the servlet context to report progress.
 */
public class UploadParam {
	public String taskid = null;
	/**
	 * Total bytes announced by the client, as given in the filesize parameter.
	 */
	public String fileSize = "0";
	/**
	 * Bytes written to the phone so far.
	 */
	public volatile Long sCompletedSize = Long.valueOf(0);
	public Integer sError = Integer.valueOf(0);
}
