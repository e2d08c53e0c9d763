/*
 * Reports or cancels an upload task named by the taskid parameter, keeping its state in
 * ServletContext attributes keyed by that id. A request with stop=true only records a cancel flag;
 * any other request reads that flag and the recorded progress and answers with one plain-text
 * number. Once a task is finished or reported stopped, its attributes are removed.
 */
package cn.quavilix.video;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.fileop.UploadParam;

public class ProcessServlet extends BaseServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Log.d("ProcessServlet", "----video-------ProcessServlet.START---------------");
		PrintWriter writer = resp.getWriter();
		resp.setStatus(HttpServletResponse.SC_OK);

		ServletContext context = getServletContext();
		String taskid = req.getParameter("taskid");
		Log.d("ProcessServlet", "task ID == " + taskid);
		// A missing or empty taskid gets -1 and touches no attributes.
		if(TextUtils.isEmpty(taskid)) {
			writer.print("-1");
		} else {
			/**
			 * 点击取消上传，中断客户端该Servlet
			 */
			String stopFlag = req.getParameter("stop");
			if(stopFlag != null && stopFlag.equals("true")) {
				// Stores 1 under stop_<taskid> and replies 1; this request only leaves the flag
				// under that key and stops nothing itself.
				context.setAttribute("stop_" + taskid, 1);
				Log.v("ProcessServlet", "Set Attribute stop_" + taskid + ":1");
				writer.print(1);
			} else {
				/**
				 * 查询上传任务的进度与其他状态信息
				 */
				Integer stop = (Integer)context.getAttribute("stop_" + taskid);
				// Only a stored value of 2 is answered with 1001 and clears the task; a stored 1
				// from a cancel request falls through to the progress branch.
				if(stop != null && stop.intValue() == 2) {
					writer.print(1001);
					clearTaskAttributes(context, taskid);
				} else {
					Long totalSize = new Long(0);
					Long sdcardCompletedSize = new Long(0);
					List<UploadParam> completedSizeList = (List<UploadParam>)context.getAttribute("sdcardCompletedSize_" + taskid);
					if(completedSizeList != null) {
						Log.d("ProcessServlet", "completedSizeList = " + completedSizeList.size());
						// Sizes are read only when the list holds exactly one entry; otherwise
						// both stay 0 and the reply is 0.
						if(completedSizeList.size() == 1) {
							UploadParam uploadParam = completedSizeList.get(0);
							sdcardCompletedSize = uploadParam.sCompletedSize;
							totalSize = Long.parseLong(uploadParam.fileSize);
							uploadParam.sError.intValue();
						}
					}
					// Truncated integer percentage: 512 of 2048 bytes gives 25, and a zero total
					// gives 0 instead of dividing by zero.
					int percent = (totalSize != 0) ? (int) ((100 * sdcardCompletedSize.longValue())/ totalSize.longValue()) : 0;

					writer.print(percent);
					Log.d("ProcessServlet", "JSON TO STRING = " + percent);
					// The poll that sees completed equal to total replies 100 and clears the task.
					if(totalSize != 0 && totalSize.longValue() == sdcardCompletedSize.longValue()) {
						clearTaskAttributes(context, taskid);
					}
				}
			}
		}
	}
   
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        doPost(req, resp);
    }
    
    /**
     * Removes the three per-task keys and also a key literally named task_id, with no suffix.
     */
    private static void clearTaskAttributes(ServletContext context, String task_id) {
    	context.removeAttribute("stop_" + task_id);
    	context.removeAttribute("totalSize_" + task_id);
    	context.removeAttribute("sdcardCompletedSize_" + task_id);
    	context.removeAttribute("task_id");
    }
}
