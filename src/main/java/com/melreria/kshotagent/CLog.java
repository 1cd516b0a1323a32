/*
 * Appends timestamped lines to a daily file log/log_yyyyMMdd.log under the working directory,
 * opening and closing the file on each call. Both methods are static and synchronized on the
 * class, so concurrent callers write whole lines one at a time. Console echo happens only when
 * CInfo.bWindows is set by CInfo.init.
 */
package com.melreria.kshotagent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CLog {
	/**
	 * Cleared after the first call creates the log directory, so later calls skip the exists
	 * check.
	 */
	public static boolean bCheck = true;
	public static String m_FileName="log";

	private static BufferedWriter objfile = null;

	public static synchronized void TraceLog(String log) {
		TraceLog(log, false);
	}

	public static synchronized void TraceLog(String log, boolean consolePrint) {
		String stPath = "";
		String stFileName = "";

		final String m_PathName="./"+File.separator+"log/"+File.separator;

		if(bCheck)
		{
			File desti = new File(m_PathName);
			if (!desti.exists()) desti.mkdirs();
			bCheck = false;
		}

		stPath = m_PathName;
		stFileName = m_FileName;

		SimpleDateFormat formatter1 = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat formatter2 = new SimpleDateFormat("HH:mm:ss");

		// The date picks the file name, so the first write after midnight starts a new file.
		String stDate = formatter1.format(new Date());
		String stTime = formatter2.format(new Date());

		StringBuffer bufLogPath = new StringBuffer();
		bufLogPath.append(stPath);
		bufLogPath.append(stFileName);
		bufLogPath.append("_");
		bufLogPath.append(stDate);
		bufLogPath.append(".log");

		StringBuffer bufLogMsg = new StringBuffer();
		bufLogMsg.append("[");
		bufLogMsg.append(stTime);
		bufLogMsg.append("] ");
		bufLogMsg.append(log);

		try	{
			// true opens the file in append mode, so earlier lines of the day are kept; the writer
			// is closed in finally after each line.
			objfile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(bufLogPath.toString(),true), "utf8"));

			String logmsg = bufLogMsg.toString();
			if ( logmsg != null ) {
				objfile.write( logmsg );
				objfile.write( "\r\n" );
			}
			if ( consolePrint && CInfo.bWindows )
				System.out.println(bufLogMsg.toString());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { objfile.close(); } catch (Exception e2) { }
		}
	}
}
