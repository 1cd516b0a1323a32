/*
 * Finds queue rows in state 1 or 2 whose sendTime falls within the last hour, posts their ids in
 * pages of up to 1000 to the msgCheck.jsp page on the configured server, and sets the rows whose
 * ids the server echoes back to state 0. The constructor loads configuration, and init() must then
 * initialise and connect the DBManager before reSend() runs. reSend() counts the rows, builds each
 * page's comma-joined id list, collects the server replies, applies every reply through
 * updateMsg(), and disconnects whether it succeeds or fails. The SQL dialect follows
 * CInfo.db_kind: mssql, oracle and tibero get their own syntax, and any other value gets
 * MySQL-style syntax.
 */
package com.melreria.kshotagent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.ResultSet;
import java.util.ArrayList;

public class ReSendMsg {
	DBManager dbManager;
	CInfo config = new CInfo();
	/**
	 * Configuration is loaded before the DBManager is built, and no connection is opened until
	 * init().
	 */
	public ReSendMsg() {
		config.init();
		dbManager = new DBManager();
	}
	
	/**
	 * Stops at the first failing step and returns false, so a true result means the connection
	 * reSend() needs is open.
	 */
	public boolean init(){
		if(!dbManager.init()){
			CLog.TraceLog("ReSendMsg : db init fail");
			return false;
		}
		if(!dbManager.connect()){
			CLog.TraceLog("ReSendMsg : db connect fail");
			return false;
		}
		
    	CLog.TraceLog("ReSendMsg init success.", true);
		return true;
	}
	
	public void reSend() {
		// Holds the id list of the most recently read page, and is passed to sendMsgIds only when
		// it is not null.
		String reSendId = "";
		int cnt=0, page=0, onePage = 1000;
		String query="";
		String result = "";
		CLog.TraceLog("reSendMsg start", true);
		try {
			
			//갯수 구하기
			if (CInfo.db_kind.equalsIgnoreCase("mssql")) {
				query = String.format(
					"select count(*) as cnt from %s where (state=1 or state=2) and sendTime > DATEADD(HOUR,-1, GETDATE())"
					, CInfo.queue_table_name
				);
			} else if(CInfo.db_kind.equalsIgnoreCase("oracle")){
				query = String.format(
					"select count(*) as cnt from %s where (state=1 or state=2) and sendTime > SYSDATE-(1/24)"
					, CInfo.queue_table_name
				);
			} else if(CInfo.db_kind.equalsIgnoreCase("tibero")){
				query = String.format(
					"select count(*) as cnt from %s where (state=1 or state=2) and sendTime > SYSDATE-(1/24)"
					, CInfo.queue_table_name
				);				
			} else {
				// Any db_kind other than mssql, oracle or tibero falls here and uses DATE_ADD, so
				// an unrecognised value is treated as MySQL-style.
				query = String.format(
					"select count(*) as cnt from %s where (state=1 or state=2) and sendTime > DATE_ADD(now(),INTERVAL -1 HOUR)"
					, CInfo.queue_table_name
				);
			}
			ResultSet rs = dbManager.execSelectQuery(query);
			if(rs.next()) {
				cnt = rs.getInt("cnt");
			}
			rs.close();
			
			if(cnt > 0){
				// Ceiling division: 1000 rows gives 999/1000+1 = 1 page, 1001 rows gives 2 pages,
				// and 2500 rows gives 3.
				page = (cnt-1)/onePage+1;
				// Every page is read before any row is set back to 0, which would shrink the
				// paged set and move the later offsets past unseen rows.
				ArrayList<String> results = new ArrayList<String>();
				for(int i=0;i<page;i++){
					// Row offset of this page; for example, i = 2 gives start 2000.
					int start = i*onePage;
					if (CInfo.db_kind.equalsIgnoreCase("mssql")) {
						query = String.format(
							"SELECT STUFF((SELECT ',' + id FROM %s where (state=1 or state=2) and sendTime > DATEADD(HOUR,-1, GETDATE()) OFFSET %d ROWS FETCH NEXT %d ROWS ONLY FOR XML PATH('')), 1, 1, '') AS ids"
							, CInfo.queue_table_name, start, onePage
						);
					} else if(CInfo.db_kind.equalsIgnoreCase("oracle")){
						query = String.format(
							"SELECT GROUP_CONCAT(id SEPARATOR ',') AS ids FROM (\n"
									+ "select id,ROWNUM from %s a where (state=1 or state=2) and sendTime > SYSDATE-(1/24) and ROWNUM <= %d\n"
									+ ") b WHERE ROWNUM >= %d"
									, CInfo.queue_table_name, (onePage+start), start
						);
					} else if(CInfo.db_kind.equalsIgnoreCase("tibero")){
						query = String.format(
							"SELECT GROUP_CONCAT(id SEPARATOR ',') AS ids FROM (\n"
									+ "select id,ROWNUM from %s a where (state=1 or state=2) and sendTime > SYSDATE-(1/24) and ROWNUM <= %d\n"
									+ ") b WHERE ROWNUM >= %d"
									, CInfo.queue_table_name, (onePage+start), start
						);						
					} else {
						// Limit and offset are applied in the inner select so that group_concat
						// joins only this page's ids.
						query = String.format(
							"select group_concat(id) ids from (select id from %s where state in (1,2) and sendTime > DATE_ADD(now(),INTERVAL -60 MINUTE) limit %d offset %d) a"
							, CInfo.queue_table_name, onePage, start
						);
					}
					CLog.TraceLog(query);
					rs = dbManager.execSelectQuery(query);
					if(rs.next()) {
						reSendId = rs.getString("ids");
					}
					rs.close();
					result = "";
					// An aggregate of no ids comes back as null, which skips the HTTP call and
					// leaves result empty.
					if(reSendId != null){
						result = sendMsgIds(reSendId);
					}
					if(!result.equals("") && result.length() > 0){
						results.add(result);
					}
				}
				// Each stored server reply is a comma-separated id list that updateMsg turns into
				// an IN clause.
				for (String r : results)
					updateMsg(r);
			}
			// The connection is released at the end of every run, and the catch below also
			// releases it.
			disConnect();
			
			CLog.TraceLog("reSendMsg end", true);	
		} catch (Exception e) {
			// Only the stack frames are logged, not the exception message.
			StackTraceElement[] elem = e.getStackTrace();
			for (int i = 0; i < elem.length; i++)
				CLog.TraceLog(elem[i].toString());
			disConnect();
		}
		return;
	}
	
	/**
	 * Posts the ids as the form fields uid and sendNo, and returns the trimmed reply with its
	 * lines joined. An empty reply, the reply "N" or any exception gives "".
	 */
	public String sendMsgIds(String ids){
		String result = "";
		URL url;
		try {
			// URL 설정하고 접속하기 
			url = new URL(String.format("http://%s:%s/kshotweb/msgCheck.jsp", CInfo.mms_server, CInfo.mms_server_port));
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();

			// 전송 모드 설정 - 기본값이 GET이지만 편의상 POST로 지정
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);

			// 전송할 데이터
			OutputStream outputStream = connection.getOutputStream();
			// For example, ids "a1,b2" gives the body uid=<org_id>&sendNo=a1,b2.
			String postData = String.format("uid=%s&sendNo=%s", CInfo.org_id, ids);
	    	BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(outputStream) );
	    	writer.write(postData);
	    	writer.flush();

	    	// 닫기
	    	writer.close();
	    	outputStream.close();
	    	// The body stream is closed before the status is read; for an error status,
	    	// getInputStream throws and the catch returns "".
	    	int responseCode = connection.getResponseCode();
	    	CLog.TraceLog("reSendMsg responseCode : "+responseCode);
	    	BufferedReader reader = new BufferedReader( new InputStreamReader(connection.getInputStream()) );
	    	StringBuilder response = new StringBuilder();
	    	
	    	// 데이터 읽기
	    	String line;
	    	// readLine strips line breaks, so a reply spread over several lines is joined with no
	    	// separator.
	    	while ( (line = reader.readLine()) != null) {
	    	    response.append(line);
	    	}
	    	reader.close();

	    	// 응답 데이터 확인
	    	if(response != null && response.length() > 0) {
	    		result = response.toString().trim();
	    		if (result.equals("N")) {
	    			result = "";
	    		}
	    		CLog.TraceLog(String.format("Resend response msgid : %s", result));
	    	}
	    	connection.disconnect();
		} catch (Exception e) {
			StackTraceElement[] elem = e.getStackTrace();
			for (int i = 0; i < elem.length; i++)
				CLog.TraceLog(elem[i].toString());
		}
		return result;
	}
	
	/**
	 * Converts a server reply into a quoted IN list. The state in (1,2) condition leaves alone any
	 * row whose state changed in the meantime. Returns false for an empty list or any exception.
	 */
	public boolean updateMsg(String ids){
		try {
			String inList = toInList(ids);
			if (inList.length() == 0) {
				return false;
			}
			String sql = String.format("update %s set state = 0 where id in (%s) and state in (1,2) ", CInfo.queue_table_name, inList);
			dbManager.execQuery(sql);
			return true;
		} catch (Exception e) {
			StackTraceElement[] elem = e.getStackTrace();
			for (int i = 0; i < elem.length; i++)
				CLog.TraceLog(elem[i].toString());
			return false;
		}
	}
	
	/**
	 * Splits on commas, trims each token, removes one pair of surrounding single quotes, skips
	 * empty tokens and doubles inner quotes. For example, " 'a1', b'2 ,," becomes 'a1','b''2'.
	 */
	private static String toInList(String ids) {
		// Backslashes are doubled only for the MySQL-style branch, that is, any db_kind other than
		// the three named ones.
		boolean escapeBackslash = !(CInfo.db_kind.equalsIgnoreCase("mssql")
				|| CInfo.db_kind.equalsIgnoreCase("oracle")
				|| CInfo.db_kind.equalsIgnoreCase("tibero"));
		StringBuilder sb = new StringBuilder();
		for (String token : ids.split(",")) {
			String v = token.trim();
			// The length check keeps a lone "'" (which both starts and ends with a quote) away
			// from substring(1, 0), which would throw.
			if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
				v = v.substring(1, v.length() - 1);
			}
			if (v.length() == 0) {
				continue;
			}
			if (escapeBackslash) {
				v = v.replace("\\", "\\\\");
			}
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append("'").append(v.replace("'", "''")).append("'");
		}
		return sb.toString();
	}
	
	/**
	 * Passes on the result of DBManager.disConnect().
	 */
	public boolean disConnect(){
		if(dbManager.disConnect()){
			return true;
		}else{
			return false;
		}
		
	}
}
