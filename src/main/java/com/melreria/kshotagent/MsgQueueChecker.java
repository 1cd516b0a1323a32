/*
 * Polls a message queue table on its own thread and hands pending rows to a SendManager, merging
 * rows that share content into groups. init sets up and connects the DBManager that every later
 * query uses. run then loops: it paces itself, stops on SendManager.exitflag, waits while the
 * first CommManager socket is not active, and on an inactive duplex node only runs health checks.
 * Each poll goes through checkMsgQueue, which validates rows with IsValidationData, merges
 * consecutive matching rows into one sendMessage call, marks forwarded rows state 1 and marks
 * rejected rows state 3 through FailForInvalidData. The static mRunning and timestamp fields
 * record the thread's progress where other classes in the package can read them.
 */
package com.melreria.kshotagent;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class MsgQueueChecker extends Thread {
	/**
	 * Progress marker shared by all instances because it is static: 1 after construction, 2 once
	 * init has connected, 3 as soon as run starts.
	 */
	protected static int	mRunning = 1;
	public static final int	QCHECKER_TIMEOUT = 180; // 3min
	/**
	 * mLastLoopTime is set to the start of every loop pass. mLastDataTime is zeroed when run
	 * starts and is set only in the multi-user branch, after a pass that forwarded at least one
	 * group.
	 */
	static long mLastLoopTime = 0, mLastDataTime = 0;
	/**
	 * Receives every group through addMessage, and its commManager[0] socket state decides whether
	 * run polls at all.
	 */
	SendManager sendManager;
	DBManager dbManager = new DBManager();    
	/**
	 * Result set of the latest queue select; it is closed once all rows are copied into memory,
	 * before any row is sent.
	 */
	ResultSet m_Rs;
	
	// Constructor
	public MsgQueueChecker(SendManager sendManager) {
		this.sendManager = sendManager;
		mRunning = 1;
	}

	/**
	 * On failure it logs which step failed and returns false, leaving mRunning at 1; connect is
	 * only tried after init succeeds.
	 */
	public boolean init(){
		if(dbManager.init() == false){
			CLog.TraceLog("db init. fail.");
			return false;
		}

		if(dbManager.connect() == false){
			CLog.TraceLog("db connection fail.");
			return false;
		}
		mRunning = 2;
		return true;
	}

	/**
	 * Logs the string returned by the DBManager check, or an error line when it returns null; run
	 * calls this only on the standby path of duplex mode.
	 */
	private void dbHealthCheck() {
		String stime;		
		stime = dbManager.dbHealthCheck();
	    if (stime != null) {
	    	CLog.TraceLog(String.format("[MsgQueueChecker] dbHealthCheck OK - %s", stime));
	    } else
	    	CLog.TraceLog("[MsgQueueChecker] dbHealthCheck Err", true);
	}
	
	/**
	 * The loop has no exit other than SendManager.exitflag or an exception, and each pass handles
	 * at most one batch per user and kind.
	 */
	public void run(){
		mRunning = 3; 
		// Kind filters appended to the select's WHERE clause; they are used only in multi-user
		// mode, where SMS, LMS, messenger kinds (4 and up) and MMS are read separately.
		String kcondSms = " and kind = 0";
		String kcondLms = " and kind = 1";
		String kcondMms = " and kind IN (2, 3)";
		String kcondSns = " and kind >= 4";
		try{
			// sleep_tbase is the idle wait in milliseconds between passes when the last pass
			// stayed under the per-second cap.
			int readcnt, rowCount = 0, sleep_tbase = 500, smscnt, lmscnt, mmscnt, snscnt, min_tps;
			long lasttime = System.currentTimeMillis(), ctime = System.currentTimeMillis();
			long dtime = 0;
			int tdiff = 0;
			long lastChkTime = ctime;
			mLastDataTime = 0;

			while(true){
				ctime = System.currentTimeMillis();

				// dtime is the time since the previous pass began, so it covers both that pass's
				// sleep and its database work.
				dtime = ctime - lasttime;
				lasttime = ctime;
				mLastLoopTime = ctime;
				
				// A positive fixed interval, in seconds, replaces rate pacing entirely; for
				// example 2 means a 2000 ms sleep before every pass.
				if(CInfo.select_target_int > 0){ // 0보다 크면...
                    Thread.sleep(CInfo.select_target_int * 1000); 
				}
                else {
        			// rowCount is the group count from the last pass, not a row count. If it
        			// reached the cap, the rest of the current second is waited out: with dtime
        			// 300 the sleep is 700 ms, and if the pass already took 1000 ms or more the
        			// sleep is only 100 ms.
        			if (rowCount >= SendManager.KShotMaxMsgsSec) {
        				if (dtime < 1000) { // 1초보다 적으면
        					long delay = 1000 - dtime;
        					Thread.sleep(delay);
        				} else
        					Thread.sleep(100);
        			} else
        				Thread.sleep(sleep_tbase);
                }// end-if: select_target_int
                
				// 수행 종료 플래그 설정 시작
				if(SendManager.exitflag == true){
			        return;
			    }
				// While the first connection is not active no rows are read; rowCount is reset so
				// the next pass after reconnecting uses the base sleep.
				if(sendManager.commManager[0].getSocketState() != CommManager.SOCK_STATE.ACTIVE){
			        CLog.TraceLog("[MsgQueueChecker] waiting connection to server...", true);
			        Thread.sleep(5000);
			        rowCount = 0; // skip and go top
					continue;
			    }
				
				// A duplex node that is not the active one never reads the queue. tdiff is
				// measured from this pass's start time, so a health check runs roughly every 15
				// seconds plus the sleep.
				if(CInfo.mode_dup){ // 이중화 서비스
					if(!CInfo.oper_active){ // 등록 서버 기능은 하지 않음
						tdiff = (int)(ctime - lastChkTime);						
					    if (tdiff >= 15000) { // db health check every 15 seconds
					    	dbHealthCheck();
					    	lastChkTime = System.currentTimeMillis();
					    }
						continue; // skip이후 다시 실행
					}
				}
				
				// Single-user mode issues one select with no kind filter, limited to
				// KShotMaxMsgsSec rows. The result may be -1 when checkMsgQueue fails before
				// grouping starts.
				if (CInfo.multiuser_cnt <= 1)
					rowCount = checkMsgQueue("", SendManager.KShotMaxMsgsSec);
				else { // 멀티유저
					// Each kind is read up to 80 rows, and MMS only 80/4 = 20 rows. min_tps is the
					// group budget for the whole pass: a cap of 100 with 3 users gives 300.
					readcnt = 80; int u;
					min_tps = SendManager.KShotMaxMsgsSec * CInfo.multiuser_cnt;
					rowCount = 0;
					// u only counts repetitions; the queries do not depend on it. Because
					// forwarded rows are marked state 1 before checkMsgQueue returns, each
					// repetition reads rows that are still pending.
					for (u = 0; u < CInfo.multiuser_cnt; u++) {
						if (rowCount >= min_tps)
							break;
						// Any kind that yields groups is followed by a 24 ms pause, and later
						// kinds are skipped once the budget is reached. A -1 from a failed read is
						// never added, because of the > 0 checks.
						smscnt = checkMsgQueue(kcondSms, readcnt);
						if (smscnt > 0) {
							rowCount += smscnt;
							Thread.sleep(24);
						}
						lmscnt = 0;
						if (rowCount < min_tps) {
							lmscnt = checkMsgQueue(kcondLms, readcnt);
							if (lmscnt > 0) {
								rowCount += lmscnt;
								Thread.sleep(24);
							}
						}
						snscnt = 0;
						if (rowCount < min_tps) {
							snscnt = checkMsgQueue(kcondSns, readcnt);
							if (snscnt > 0) {
								rowCount += snscnt;
								Thread.sleep(24);
							}
						}
						mmscnt = 0;
						if (rowCount < min_tps) {
							mmscnt += checkMsgQueue(kcondMms, readcnt/4);
							if (mmscnt > 0) {
								rowCount += mmscnt;
								Thread.sleep(24);
							}
						} 
					} // end-for u
					// Records when data last moved; in single-user mode this is never updated.
					if (rowCount > 0)
						mLastDataTime = System.currentTimeMillis();
				}			
			} // end-while
			
		} catch(Exception e) {
			// Any exception ends the thread after this log line, including an InterruptedException
			// thrown by one of the sleeps.
			CLog.TraceLog("[QueueChecker] "+e.getMessage());
		}
	}
	
	/**
	 * Selects up to readcnt pending rows, validates them, and forwards consecutive rows with equal
	 * content as one group. It then marks the forwarded rows state 1 and the rejected rows state
	 * 3. It returns the number of groups forwarded, 0 when nothing is pending, or -1 when it fails
	 * before grouping begins.
	 */
	private int checkMsgQueue(String kindCond, int readcnt) {
		int rowCount = 0, groupCount = 0, sendCount = -1, errCount = 0;
		ArrayList<Vector<String>> rows = new ArrayList<Vector<String>>();
		// Ids of rows accepted into a group, in processing order; only these are updated to state
		// 1 after sending.
		ArrayList<Long> idlist = new ArrayList<Long>();
				
		try{
			String id = null, kind = null, callbackNo = null, subject = null, message = null;
			String receiveNo = null, reservedTime = null;
			String[] filepath = new String[]{null, null, null};
			char isReserved = ' ';
			String reserved = null;
			String at_sender_key = null, at_user_key = null, at_tmplgrp_cd = null, at_btn = null, at_imglink = null, at_rtx_type = "N", at_rtx_msg = null, at_rtx_id = null;
			String[] atParams = new String[8];
			String p_at_sender_key = null, p_at_user_key = null, p_at_tmplgrp_cd = null, p_at_btn = null, p_at_imglink = null;
			String p_at_rtx_type = "N", p_at_rtx_msg = null, p_at_rtx_id = null;
			// prev values for group send
			String prevId = null, prevKind = null, prevCallbackNo = null, prevSubject = null, prevMessage = null;
			String prevReceiveNo = null, prevReservedTime = null;
			String[] prevFilepath = new String[]{null, null, null};
    		char prevIsReserved = ' ';
    		String sub_uid = "", prev_sub_uid = ""; // 멀티 유저 용
    		String KisaOrigCode = "", prevKisaOrigCode = "";
    		
    		StringBuffer receiveBuffer = null;
    		StringBuffer qsb = new StringBuffer();
    		    		
    		// The dialect is chosen by db_typeint: Oracle and Tibero limit rows with rownum, MSSQL
    		// with top, and any other type with limit. kindCond always lands before the limit
    		// clause.
    		if(CInfo.db_typeint == CInfo.DBTYPE_ORACLE || CInfo.db_typeint == CInfo.DBTYPE_TIBERO) {
       			qsb.append("select * from ");
        		qsb.append(CInfo.queue_table_name);
        		// Pending means state 0 and either not reserved with registTime empty or within
        		// the last day, or reserved with reservedTime within the last day and already due.
        		// Rows older than a day are never selected.
        		qsb.append(" where state = 0 and ( (isReserved != 'Y' and isReserved != 'y' and (registTime is NULL or registTime > (SYSDATE -1))) or ( (isReserved = 'Y' or isReserved = 'y') and reservedTime > (SYSDATE -1) and reservedTime <= SYSDATE) )");
        		qsb.append(kindCond);
        		qsb.append(" and rownum <= ");
            	qsb.append(readcnt);   			
    		} else if(CInfo.db_typeint == CInfo.DBTYPE_MSSQL){  /* 1 : mssql */
        		qsb.append("select top ");
        		qsb.append(readcnt);
        		qsb.append(" * from ");
        		qsb.append(CInfo.queue_table_name);
        		qsb.append(" where state = 0 and ( (isReserved != 'Y' and isReserved != 'y' and (registTime is NULL or registTime > DATEADD(HOUR, -24, GETDATE()) )) or ( (isReserved = 'Y' or isReserved = 'y') and reservedTime > DATEADD(HOUR, -24, GETDATE()) and reservedTime <= GETDATE()) )");
        		qsb.append(kindCond);
    		} else { // mysql
        		qsb.append("select * from ");
        		qsb.append(CInfo.queue_table_name);
        		qsb.append(" where state = 0 and ( (isReserved != 'Y' and isReserved != 'y' and (registTime is NULL or registTime > DATE_ADD(NOW(), INTERVAL -24 HOUR) )) or ( (isReserved = 'Y' or isReserved = 'y') and reservedTime > DATE_ADD(NOW(), INTERVAL -24 HOUR) and reservedTime <= NOW()) )");
        		qsb.append(kindCond);
        		qsb.append(" limit ");
        		qsb.append(readcnt);
        	}
			
			// The query has no ORDER BY, so grouping can only merge rows that the database happens
			// to return next to each other.
			String query = qsb.toString();
        	m_Rs = dbManager.execSelectQuery(query);
        	    	
    		// Each row becomes a 21-slot Vector: 0 id, 1 kind, 2 callbackNo, 3 subject, 4 message,
    		// 5 receiveNo, 6-8 file paths, 9 isReserved, 10 reservedTime, 11-18 the eight AFTALK
    		// columns, 19 sub_uid, 20 origin code. The second loop reads by these positions, so
    		// the add order must not change.
    		while(m_Rs.next()){
    			Vector<String> arow = new Vector<String>();
    			id = m_Rs.getString("id"); arow.add(id);
    			kind = m_Rs.getString("kind"); arow.add(kind);
    			callbackNo = m_Rs.getString("callbackNo");  arow.add(callbackNo);

				subject = m_Rs.getString("subject");
				arow.add(subject);
    			message = m_Rs.getString("message");
    			arow.add(message);
										
    			// String.valueOf turns a null column into "null", which the digit filter reduces
    			// to "", so receiveNo is never null. For example "010-1234-5678" becomes
    			// "01012345678".
    			receiveNo = String.valueOf(m_Rs.getString("receiveNo")).replaceAll("[^0-9]", "");
    			arow.add(receiveNo);
    			filepath[0] = m_Rs.getString("mmsfile_path"); arow.add(filepath[0]);
       			filepath[1] = m_Rs.getString("mmsfile_path2"); arow.add(filepath[1]);
     			filepath[2] = m_Rs.getString("mmsfile_path3"); arow.add(filepath[2]);
    			
    			// ====== Reserved Check Logic ======
    			reserved = m_Rs.getString("isReserved"); arow.add(reserved);
    			reservedTime = m_Rs.getString("reservedTime"); arow.add(reservedTime);
    			at_sender_key = m_Rs.getString("AFTALK_SENDER_KEY"); arow.add(at_sender_key);
    			at_user_key = m_Rs.getString("AFTALK_USER_KEY"); arow.add(at_user_key);
    			at_tmplgrp_cd = m_Rs.getString("AFTALK_TMPLGRP_CD"); arow.add(at_tmplgrp_cd);
    			at_btn = m_Rs.getString("AFTALK_BUTTON"); arow.add(at_btn); 
    			at_imglink = m_Rs.getString("AFTALK_IMGLINK"); arow.add(at_imglink);
    			at_rtx_type = m_Rs.getString("AFTALK_REPLACE_TYPE"); arow.add(at_rtx_type);
    			at_rtx_msg = m_Rs.getString("AFTALK_REPLACE_MSG"); arow.add(at_rtx_msg);
    			at_rtx_id = m_Rs.getString("AFTALK_REPLACE_ID"); arow.add(at_rtx_id);

    			// With column-based multi-user mode and a non-empty value map, the sub user is
    			// "<kshot_pid>__<column value>", for example "P1" and "A" giving "P1__A";
    			// otherwise it is empty, which the grouping compares as well.
    			if ((CInfo.multiuser_type == CInfo.MULTIUSER_COLUMN) && (CInfo.mapMcolvals.size() > 0)) {
    				sub_uid = String.format("%s__%s", CInfo.kshot_pid, m_Rs.getString(CInfo.multiuser_column));	
    			}
    			else
    				sub_uid = ""; 
    			arow.add(sub_uid);
    			
    			// The origin code comes from the configured column when one is set. A missing
    			// value falls back to KisaOrigCodeDef only if that default is longer than one
    			// character, and otherwise stays "".
    			String korigcode = "";
    			if (CInfo.KisaOrigCodeCol != null && CInfo.KisaOrigCodeCol.length() > 0) {
    				korigcode = m_Rs.getString(CInfo.KisaOrigCodeCol); 
    				if (korigcode == null || korigcode.length() == 0)
    					korigcode = "";
    			}
    			if ((korigcode == null || korigcode.length() == 0) && CInfo.KisaOrigCodeDef != null && CInfo.KisaOrigCodeDef.length() > 1)
    				korigcode = CInfo.KisaOrigCodeDef;
    			
    			arow.add(korigcode);
    			
    			rows.add(arow);
    		}
    		
    		m_Rs.close();
    		
    		int rcnt;
            boolean bDifferent;
            ArrayList<Long> SmsInvalidList, InvalidList;
            
    		// An empty read returns 0, not -1, so callers can tell "nothing pending" apart from a
    		// failure.
    		if((rcnt = rows.size()) == 0){
    			rows.clear(); rows = null; // mem-free
    			return 0;
    		}
    		    		    		
    		// add messages
    		receiveBuffer = new StringBuffer(); bDifferent = false;
            SmsInvalidList = new ArrayList<Long>();
            InvalidList = new ArrayList<Long>();
    		sendCount = groupCount = 0;
    		
    		// remove(0) consumes the rows front first, keeping the select order that grouping
    		// depends on.
    		for(int r = 0; r < rcnt; r++){
    			Vector<String> arow = rows.remove(0);
    			id = arow.get(0);
    			kind = arow.get(1);
    			// As with receiveNo, String.valueOf keeps callbackNo non-null and digits only.
    			callbackNo = String.valueOf(arow.get(2)).replaceAll("[^0-9]", "");
    			
    			String tmpmsg = arow.get(4);

				subject = arow.get(3);
    			receiveNo = arow.get(5).replaceAll("[^0-9]", "");
    			filepath[0] = arow.get(6); 
    			filepath[1] = arow.get(7);
    			filepath[2] = arow.get(8);
    			reserved = arow.get(9);
    			reservedTime = arow.get(10);
    			at_sender_key = arow.get(11);
    			at_user_key = arow.get(12);
    			at_tmplgrp_cd = arow.get(13);
    			at_btn = arow.get(14);
    			at_imglink = arow.get(15);
    			at_rtx_type = arow.get(16);
    			at_rtx_msg = arow.get(17);
    			at_rtx_id = arow.get(18);
    			sub_uid = arow.get(19); // 멀티유저 용
    			KisaOrigCode = arow.get(20);

    			// Every row is passed on as not reserved; reserved rows reach this point only
    			// because the select already limited them to those now due.
    			isReserved = 'N';
    			
    			// Only id or kind can still be null here, since callbackNo and receiveNo come from
    			// String.valueOf.
    			if (id == null || kind == null || callbackNo == null || receiveNo == null) { // 빈 문자열!=null
	                InvalidList.add(Long.parseLong(id));
	    			arow.clear(); arow = null; // mem-free 
    				continue;
    			}
	    			if (tmpmsg == null)
	    				tmpmsg = ""; 
    			// get stmt string vals
	    		id = id.trim(); 
	    		kind = kind.trim(); 
	    		callbackNo = callbackNo.trim().replace("-", "");
	    		receiveNo = receiveNo.trim().replace("-", "");
	    		// CRLF is normalized to LF, so the byte-length check and the message comparison
	    		// used for grouping treat both line endings the same.
	    		tmpmsg = tmpmsg.trim().replaceAll("\r\n", "\n");
    			
	    		int ikind;
	            // Rows with an empty required field are split by kind: kind "0" goes to the SMS
	            // list and every other kind to the general list, and the two lists get different
	            // result codes later.
	            if (id == null || kind == null || callbackNo == null || receiveNo == null || id.isEmpty() || kind.isEmpty() || callbackNo.isEmpty() || receiveNo.isEmpty()) {
	            	(kind.equals("0") ? SmsInvalidList : InvalidList).add(Long.parseLong(id));
	    			arow.clear(); arow = null; // mem-free
	    			continue; // 할일없음 ------------------------------------------
	            } else {

	            	ikind = Integer.parseInt(kind); 
	            	// Only kinds below ITYPE_MMS need text; MMS and higher kinds may have an empty
	            	// message.
	            	if (ikind < SendManager.ITYPE_MMS && tmpmsg.isEmpty()) { // sms, lms 만
	            		if(ikind == SendManager.ITYPE_SMS)
	            			SmsInvalidList.add(Long.parseLong(id));	 
		            	else            	
		            		InvalidList.add(Long.parseLong(id));
		    			arow.clear(); arow = null; // mem-free
		    			continue; // 할일없음 ------------------------------------------
	            	}	            	

	            	// Kinds 4 and 5 need a sender key; kind 4 also needs a template group code. A
	            	// missing replace type becomes "N"; IsValidationData takes a null as "N" too.
	            	if(ikind == SendManager.ITYPE_ATALK || ikind == SendManager.ITYPE_FTALK) {
	            		if (at_sender_key == null || at_sender_key.isEmpty()) {
							InvalidList.add(Long.parseLong(id));
			    			arow.clear(); arow = null; // mem-free
	    					continue;	            		
	    				} else if (ikind == SendManager.ITYPE_ATALK && (at_tmplgrp_cd == null || at_tmplgrp_cd.isEmpty())) {
							InvalidList.add(Long.parseLong(id));
			    			arow.clear(); arow = null; // mem-free
	    					continue;
	    				}
	            		if (at_rtx_type == null)
	            			at_rtx_type = "N";
	    			}	            	
	            }
 	
	            // 문안 검수후 메세지 전송
	    		if (!IsValidationData(kind, callbackNo, subject, tmpmsg, receiveNo, filepath[0], isReserved, reservedTime, at_btn, at_rtx_type, at_rtx_msg, at_imglink)) {
	    			// Rows that fail validation are split the same way, SMS into its own list, and
	    			// each rejected id is logged.
	    			if(ikind == SendManager.ITYPE_SMS) {
	    				SmsInvalidList.add(Long.parseLong(id));
	    				CLog.TraceLog("[smsInvalid] " + id, true);
	    			}
	    			else {
	    				InvalidList.add(Long.parseLong(id));	    			
	    				CLog.TraceLog("[Invalid] " + id, true);
	    			}		    			
	    			arow.clear(); arow = null; // mem-free 
	    			continue; // 할일없음 ------------------------------------------
	    		}
	    			    		
	    		// 이전 레코드와 비교하여 전혀 다른 메세지면 이전 레코드는 seq id를 가지고 서버 등록
	    		bDifferent = false; 
	    		// The first accepted row never flushes. Later rows start a new group when any of
	    		// these differs: origin code, sub user, kind, callback, message or subject. For
	    		// MMS, FMS and RCSMMS a different file path also counts, and for kinds from SMS to
	    		// MMS a non-null replace id that differs. Every kind from ATALK up always gets its
	    		// own group. For example, three SMS rows with the same text and callback become
	    		// one group of 3.
	    		if (rowCount > 0) {
	    			if (!KisaOrigCode.equals(prevKisaOrigCode))
	    				bDifferent = true;
	    			else if (!sub_uid.equals(prev_sub_uid))
	    				bDifferent = true;
	    			else if (!kind.equals(prevKind))
	    				bDifferent = true;
	    			else if (!callbackNo.equals(prevCallbackNo))
	    				bDifferent = true;
	    			else if (!tmpmsg.equals(prevMessage))
	    				bDifferent = true;
	    			else if (subject == null && prevSubject != null)
	    				bDifferent = true;
	    			else if (subject != null && !subject.equals(prevSubject))
	    				bDifferent = true;
	    			else if (isReserved != prevIsReserved)
	    				bDifferent = true;
	    			else if (isReserved == 'Y' && !reservedTime.equals(prevReservedTime)) 
	    				bDifferent = true;
	    			else if (ikind == SendManager.ITYPE_MMS && ((filepath[0] == null && prevFilepath[0] != null) || 
	                			(filepath[0] != null && prevFilepath[0] == null) ||
	                			(filepath[0] != null && !filepath[0].equals(prevFilepath[0])) || 
	                			(filepath[1] == null && prevFilepath[1] != null) || 
	                			(filepath[1] != null && prevFilepath[1] == null) ||
	                			(filepath[1] != null && !filepath[1].equals(prevFilepath[1])) ||
	                			(filepath[2] == null && prevFilepath[2] != null) || 
	                			(filepath[2] != null && prevFilepath[2] == null) ||
	                			(filepath[2] != null && !filepath[2].equals(prevFilepath[2])) ))
	    				bDifferent = true;
	    			else if (ikind == SendManager.ITYPE_FMS && ((filepath[0] == null && prevFilepath[0] != null) || 
	                			(filepath[0] != null && prevFilepath[0] == null) ||
	                			(filepath[0] != null && !filepath[0].equals(prevFilepath[0])) || 
	                			(filepath[1] == null && prevFilepath[1] != null) || 
	                			(filepath[1] != null && prevFilepath[1] == null) ||
	                			(filepath[1] != null && !filepath[1].equals(prevFilepath[1])) ||
	                			(filepath[2] == null && prevFilepath[2] != null) || 
	                			(filepath[2] != null && prevFilepath[2] == null) ||
	                			(filepath[2] != null && !filepath[2].equals(prevFilepath[2])) ))
	    				bDifferent = true;
	    			else if (ikind == SendManager.ITYPE_RCSMMS && ((filepath[0] == null && prevFilepath[0] != null) || 
	                			(filepath[0] != null && prevFilepath[0] == null) ||
	                			(filepath[0] != null && !filepath[0].equals(prevFilepath[0])) || 
	                			(filepath[1] == null && prevFilepath[1] != null) || 
	                			(filepath[1] != null && prevFilepath[1] == null) ||
	                			(filepath[1] != null && !filepath[1].equals(prevFilepath[1])) ||
	                			(filepath[2] == null && prevFilepath[2] != null) || 
	                			(filepath[2] != null && prevFilepath[2] == null) ||
	                			(filepath[2] != null && !filepath[2].equals(prevFilepath[2])) ))
	    				bDifferent = true;
	    			else if (ikind >= SendManager.ITYPE_SMS && ikind <= SendManager.ITYPE_MMS && at_rtx_id != null && !at_rtx_id.equals(p_at_rtx_id))
						bDifferent = true;
					else if (ikind >= SendManager.ITYPE_ATALK) // alimTalk or FriendTalk 는 전부 개별 전송 처리 (병합 안되게...)
	    				bDifferent = true; // END IF
	    		} // END IF
	    			    		    			    		 
	    		// The flush sends the previous group before the current row is added to the
	    		// buffer. The replace-type slot is always sent as "N" and the replace-message slot
	    		// as null.
	    		if (bDifferent) { // 전혀 다르면
	   		           	String receiveList = receiveBuffer.toString();
	   		            atParams[0] = p_at_sender_key;
        				atParams[1] = p_at_user_key;
        				atParams[2] = p_at_tmplgrp_cd;
        				atParams[3] = p_at_btn;
        				atParams[4] = p_at_imglink;
        				atParams[5] = "N";
        				atParams[6] = null;
        				atParams[7] = p_at_rtx_id;
        				int ipkind = Integer.parseInt(prevKind);
    		            sendMessage(prevId, prev_sub_uid, ipkind, prevCallbackNo, prevKisaOrigCode, receiveNo, prevSubject, prevMessage, prevFilepath, atParams, prevIsReserved, prevReservedTime, groupCount, receiveList);
    		            CLog.TraceLog(String.format("[QueueChecker] sendQ rcvList: %s, prevKind: %d", receiveList, ipkind));
	    		           // sendCount counts groups handed to the sender, and this is the value
	    		           // the method returns.
	    		           sendCount++;
	    		           groupCount = 0;
	    		           receiveBuffer.delete(0, receiveBuffer.length());
	    		} //END-IF bDifferent
	    		// Each recipient is stored as "number:id;", so a two-row group reads like
	    		// "01011112222:57;01033334444:58;".
	    		receiveBuffer.append(receiveNo); receiveBuffer.append(":"); receiveBuffer.append(id); receiveBuffer.append(";");
	    		
	    		// update prev-fields to compare
	    		prev_sub_uid = sub_uid;  
	    		prevId = id;                        
	   			prevKind = kind;       
	   			prevCallbackNo = callbackNo; 
	   			prevSubject = subject; 
	   			prevMessage = tmpmsg;			
	   			prevFilepath[0] = filepath[0];
	   			prevFilepath[1] = filepath[1];
	   			prevFilepath[2] = filepath[2];
	   			prevIsReserved = isReserved;
	   			prevReservedTime = reservedTime;
	   			// friend-talk fields
	   			p_at_sender_key = at_sender_key;
				p_at_user_key = at_user_key;
				p_at_tmplgrp_cd = at_tmplgrp_cd;
				p_at_btn = at_btn;
				p_at_imglink = at_imglink;
				p_at_rtx_type = at_rtx_type;
				p_at_rtx_msg = at_rtx_msg;
				p_at_rtx_id = at_rtx_id;
				prevKisaOrigCode = KisaOrigCode;
	    		// rowCount counts accepted rows and groupCount counts the rows in the open group;
	    		// rejected rows reach neither count and go only to the invalid lists.
	    		idlist.add(Long.parseLong(id));
   	           	rowCount++;
	           	groupCount++;
	    		arow.clear(); arow = null; // mem-free 
	    		
    		} // END for
    		// rows is emptied by the remove(0) calls, so this only drops the reference.
    		rows.clear(); rows = null; // mem-free 
    		
    		// 맨마지막는 아래의 루틴이 안돌아가는 경우 대비 (terminal case)
    		if (rowCount > 0) {
    			if (groupCount > 0) {
   		           	String receiveList = receiveBuffer.toString();
   		            atParams[0] = p_at_sender_key;
    				atParams[1] = p_at_user_key;
    				atParams[2] = p_at_tmplgrp_cd;
    				atParams[3] = p_at_btn;
    				atParams[4] = p_at_imglink;
    				atParams[5] = "N";
    				atParams[6] = null;
    				atParams[7] = p_at_rtx_id;
    				int ipkind = Integer.parseInt(prevKind);
		            sendMessage(id, prev_sub_uid, ipkind, prevCallbackNo, prevKisaOrigCode, receiveNo, prevSubject, prevMessage, prevFilepath, atParams, prevIsReserved, prevReservedTime, groupCount, receiveList);
		            CLog.TraceLog(String.format("[QueueChecker] sendQ, recvList: %s, kind: %d", receiveList, ipkind));
	            	receiveBuffer.delete(0, receiveBuffer.length());
		           	sendCount++;
    			}
		                
           	   // The update dialect is chosen by the db_kind name, not by db_typeint as the select
           	   // is; an unrecognized name falls back to NOW().
           	   int rval = 0;
	           String sql1 = "";
	           if(CInfo.db_kind.equalsIgnoreCase("mysql"))
	              sql1 = String.format("update %s set state = 1, sendTime=NOW() where id = ?", CInfo.queue_table_name);
	           else if(CInfo.db_kind.equalsIgnoreCase("mssql"))
	              sql1 = String.format("update %s set state = 1, sendTime=GETDATE() where id = ?", CInfo.queue_table_name);
	           else if(CInfo.db_kind.equalsIgnoreCase("oracle"))
	              sql1 = String.format("update %s set state = 1, sendTime=SYSDATE where id = ?", CInfo.queue_table_name);
	           else if(CInfo.db_kind.equalsIgnoreCase("tibero"))
	              sql1 = String.format("update %s set state = 1, sendTime=SYSDATE where id = ?", CInfo.queue_table_name);
	           else
	              sql1 = String.format("update %s set state = 1, sendTime=NOW() where id = ?", CInfo.queue_table_name);

	           while (true) {
	               PreparedStatement pstmt = dbManager.getPreparedStmt(sql1);
	               // the groups are with the sender already: try until the rows are marked
	               if (pstmt == null)
	            	   continue;
	               // Each accepted id is updated in turn. A DBUPDATE_RECONNECT result stops the
	               // pass, and the whole list is redone from the first id with a new statement.
	               // The loop ends, with one commit, only when the last update returned OK or
	               // DUPLICATE; any other last status repeats the full pass.
	               for (int i = 0; i < rowCount; i++) {
	            	    String msgId = Long.toString(idlist.get(i));
	                    pstmt.setLong(1, Long.parseLong(msgId));
	                   
	                    rval = dbManager.execPstmtUpdate(pstmt, msgId, sql1);
	                    if (rval == DBManager.DBUPDATE_RECONNECT) // 에러
	                  	  break;
	                  pstmt.clearParameters();
	              }
	              dbManager.closePstmt(pstmt);
	              if (rval == DBManager.DBUPDATE_OK || rval == DBManager.DBUPDATE_DUPLICATE) {
	                  dbManager.commit();
	                  idlist.clear();
	                  break; //while-loop out!!
	              }
	           }
    		} // END IF
    		
    		// Rejected rows are failed after the forwarded ones are marked. The SMS list is passed
    		// as 0 and the rest as 1, and FailForInvalidData compares that value with
    		// SendManager.ITYPE_SMS to choose the result code.
    		if(!SmsInvalidList.isEmpty()) {
    			FailForInvalidData(0, SmsInvalidList);
                SmsInvalidList.clear(); SmsInvalidList = null;
    		}
    		if(!InvalidList.isEmpty()) {
    			FailForInvalidData(1, InvalidList);
                InvalidList.clear(); InvalidList = null;
    		}
    		    		    		    		
		} catch(Throwable e) {
			// Any error, including one from the database or from parsing an id, lands here. The
			// method then returns sendCount as it stands: -1 if grouping had not begun, otherwise
			// the groups forwarded so far.
			idlist.clear(); idlist = null;
			if (rows != null)
				rows.clear();
			rows = null;
			StackTraceElement[] elem;
	        elem = e.getStackTrace();
	        CLog.TraceLog(String.format("[checkMsgQueue] loop ERROR: %s",  e.getMessage()));
	        for (int i = 0; i < elem.length; i++)
	        	CLog.TraceLog(elem[i].toString());
		}
		errCount = 0;
		
		// run adds this value to its per-pass group count and compares it with the per-second cap.
		return sendCount;
	}
	
    /**
     * Expects a numeric kind and a non-null message. Lengths are byte counts from getBytes with
     * the platform default charset, so the same Hangul text counts 3 bytes per syllable under
     * UTF-8 but 2 under EUC-KR. An empty message passes, and the first failing check returns
     * false, logging a tag only in debug mode.
     */
    public boolean IsValidationData(String kind, String callbackNo, String subject, String message, String receiveNo, String filepath, char isReserved, String reservedTime, String at_btn, String at_reptype, String at_repmsg, String at_imglink) {
    	int mtype = Integer.parseInt(kind);
    	int len = message.getBytes().length;
    	
    	// The four RCS kinds are held to MAX_MSG_SIZE_RCS and every other kind to
    	// MAX_MSG_SIZE_LMS.
    	if (mtype == SendManager.ITYPE_RCSLMS || mtype == SendManager.ITYPE_RCSMMS || mtype == SendManager.ITYPE_RCSTMPL || mtype == SendManager.ITYPE_RCSITMPL) { // record, facetalk-newdup
    		if (len > SendManager.MAX_MSG_SIZE_RCS) { // 빈값허용...
        		if (CInfo.debug_mode)
        			CLog.TraceLog("[Invalid 2] len:" + len, true);
        		return false;
            }    		
    	} else {
    		if (len > SendManager.MAX_MSG_SIZE_LMS){ //빈값허용
        		if (CInfo.debug_mode)
        			CLog.TraceLog("[Invalid 3] len:" + len, true);
        		return false;
        	}
    	}
    	
    	if (at_btn != null) {	// 빈값허용...	
    		len = at_btn.getBytes().length;
        	if (len > SendManager.AFTALK_BUTTON_SIZE_MAX) {
        		if (CInfo.debug_mode)
        			CLog.TraceLog("[Invalid 4] ", true);
        		return false;
        	}
    	}
    	
    	// 알림톡 replace msg check
    	if (mtype >= SendManager.ITYPE_ATALK && at_reptype != null && !at_reptype.equals("N")) { // 'N'일때만 치환 전송하지 않음...
    		if (at_repmsg == null) {
            	if (CInfo.debug_mode)
            		CLog.TraceLog("[Invalid 5] ", true);
            	return false;
            }
    		len = at_repmsg.getBytes().length;
    		if (len > SendManager.AFTALK_REPLACE_MSG_SIZE_MAX) {
            	if (CInfo.debug_mode)
            		CLog.TraceLog("[Invalid 6] len : " + len, true);
            	return false;
            }
    		if (at_reptype.equals("M")) { // 치환 + 사진전송
    			if (!(kind.equals("8") || kind.equals("12"))) { // 8,12 제외
	    			if (at_imglink == null || at_imglink.length() == 0) {
	    				if (CInfo.debug_mode)
	                		CLog.TraceLog("[Invalid 7] ", true);
	                	return false;
	                }	    					    			
    			}
    		}
    	}
    	
    	// 이미지 LINK 얼림톤톡 확인
    	if (at_imglink != null) {
    		len = at_imglink.getBytes().length;
    		if (len > SendManager.AFTALK_IMGLINK_SIZE_MAX) {
    			if (CInfo.debug_mode)
            		CLog.TraceLog("[Invalid 8] ", true);
            	return false;
    		}
    	}
    	
		// These three kinds need a non-blank first file path; the second and third paths are not
		// checked.
		if (mtype == SendManager.ITYPE_MMS || mtype == SendManager.ITYPE_FMS || mtype == SendManager.ITYPE_RCSMMS) { // MMS, 포맷MMS, 페북 image-mms일때...
			if (filepath == null || filepath.trim().isEmpty()) { // 파일경로가 없으면
				if (CInfo.debug_mode)
					CLog.TraceLog("[Invalid 9] ", true);
				return false;
			}
		}
		return true;    		
    }
    
	/**
	 * Returns true when reservedTime is null or parses to a moment strictly before now; a time
	 * equal to now or later returns false. Text that does not parse as "yyyy-MM-dd HH:mm:ss" logs
	 * a stack trace and returns false, and DateFormat.parse ignores any trailing text after a
	 * valid prefix.
	 */
	public boolean IsInvalidReserved(String reservedTime){
	    if(reservedTime == null)
	    	return true;

	    boolean retval = false;
	    int i = 0;
	    
	    try{
	    	long time = System.currentTimeMillis();
			Date now = new Date(time);
			SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date to = transFormat.parse(reservedTime); // reserTime

			i = to.compareTo(now);
			if(i < 0) {
				retval = true;
			}
			
	    }catch(ParseException e) {
	    	StackTraceElement[] elem;
	        elem = e.getStackTrace();
	        for (i = 0; i < elem.length; i++) {
	        	CLog.TraceLog(elem[i].toString());
	        }
	    }catch(Exception e){
	    	StackTraceElement[] elem;
	        elem = e.getStackTrace();
	        for (i = 0; i < elem.length; i++) {
	        	CLog.TraceLog(elem[i].toString());
	        }
	    }
	    return retval;
	}
	
	/**
	 * Marks each listed id as failed: state 3, the send, response and result times set to now,
	 * telecom 0, and a format result code. Each id is committed separately, and an exception stops
	 * the remaining ids after logging.
	 */
	public void FailForInvalidData(int kind, ArrayList<Long> InvalidList) {
		try {
			int i = 0;
			Long n = null;
			// Every kind except the one equal to ITYPE_SMS gets the MMS format code.
			int result  = SendManager.ERRCODE_MMS_FORMAT;
			if(kind == SendManager.ITYPE_SMS) // Sms
				result  = SendManager.ERRCODE_SMS_FORMAT;
			for(i = 0; i < InvalidList.size(); i++) {		
				n = InvalidList.get(i);				
				int rval = 0;
				String msg;
				String id = Long.toString(n);
				msg = String.format("[QueueChecker] FailForInvalidData(id: %s)", id);
				CLog.TraceLog(msg);
				
				String sql1 = "";
				if(CInfo.db_kind.equalsIgnoreCase("mysql"))
					sql1 = String.format("update %s set state = 3, sendTime=NOW(), responseTime=NOW(), resultTime=NOW(), telecom=0, result = ?  where id = ?", CInfo.queue_table_name);
				else if(CInfo.db_kind.equalsIgnoreCase("mssql"))
					sql1 = String.format("update %s set state = 3, sendTime=GETDATE(), responseTime=GETDATE(), resultTime=GETDATE(), telecom=0, result = ?  where id = ?", CInfo.queue_table_name);
				else if(CInfo.db_kind.equalsIgnoreCase("oracle"))
					sql1 = String.format("update %s set state = 3, sendTime=SYSDATE, responseTime=SYSDATE, resultTime=SYSDATE, telecom=0, result = ?  where id = ?", CInfo.queue_table_name);
				else if(CInfo.db_kind.equalsIgnoreCase("tibero"))
					sql1 = String.format("update %s set state = 3, sendTime=SYSDATE, responseTime=SYSDATE, resultTime=SYSDATE, telecom=0, result = ?  where id = ?", CInfo.queue_table_name);
			
				// A RECONNECT result retries the same id with a freshly prepared statement. OK or
				// DUPLICATE commits and moves to the next id, and any other result repeats this
				// id.
				while(true){                                
					PreparedStatement pstmt = dbManager.getPreparedStmt(sql1);
					pstmt.setInt(1, result);
					pstmt.setLong(2, Long.parseLong(id));
					rval = dbManager.execPstmtUpdate(pstmt, id, sql1);
					if(rval == DBManager.DBUPDATE_RECONNECT)
						continue;
					pstmt.clearParameters();
					dbManager.closePstmt(pstmt);
					if (rval == DBManager.DBUPDATE_OK || rval == DBManager.DBUPDATE_DUPLICATE) {
						dbManager.commit();
						break;
					}
				}
			}			
		} catch (Exception e) {
			StackTraceElement[] elem;
			elem = e.getStackTrace();
			for (int i = 0; i < elem.length; i++) {
				CLog.TraceLog(elem[i].toString());
			}
		}
	}
	
	/**
	 * Works like FailForInvalidData but writes the fixed result code 34 for every id and leaves
	 * telecom untouched.
	 */
	public void FailForInvalidDataLen(int kind, ArrayList<Long> InvalidList) {
		try {
			int i = 0;
			Long n = null;
			int result  = 34;
			for(i = 0; i < InvalidList.size(); i++) {		
				n = InvalidList.get(i);				
				int rval = 0;
				String msg;
				String id = Long.toString(n);
				msg = String.format("[QueueChecker] FailForInvalidDataLen(id: %s)", id);
				CLog.TraceLog(msg);
				
				String sql1 = "";
				if(CInfo.db_kind.equalsIgnoreCase("mysql"))
					sql1 = String.format("update %s set state = 3, sendTime=NOW(), responseTime=NOW(), resultTime=NOW(), result = ?  where id = ?", CInfo.queue_table_name);
				else if(CInfo.db_kind.equalsIgnoreCase("mssql"))
					sql1 = String.format("update %s set state = 3, sendTime=GETDATE(), responseTime=GETDATE(), resultTime=GETDATE(), result = ?  where id = ?", CInfo.queue_table_name);
				else if(CInfo.db_kind.equalsIgnoreCase("oracle"))
					sql1 = String.format("update %s set state = 3, sendTime=SYSDATE, responseTime=SYSDATE, resultTime=SYSDATE, result = ?  where id = ?", CInfo.queue_table_name);
				else if(CInfo.db_kind.equalsIgnoreCase("tibero"))
					sql1 = String.format("update %s set state = 3, sendTime=SYSDATE, responseTime=SYSDATE, resultTime=SYSDATE, result = ?  where id = ?", CInfo.queue_table_name);
			
				// Same retry rule: RECONNECT retries this id at once, OK or DUPLICATE commits and
				// moves on, and other results repeat.
				while(true){                                
					PreparedStatement pstmt = dbManager.getPreparedStmt(sql1);
					pstmt.setInt(1, result);
					pstmt.setLong(2, Long.parseLong(id));
					rval = dbManager.execPstmtUpdate(pstmt, id, sql1);
					if(rval == DBManager.DBUPDATE_RECONNECT)
						continue;
					pstmt.clearParameters();
					dbManager.closePstmt(pstmt);
					if (rval == DBManager.DBUPDATE_OK || rval == DBManager.DBUPDATE_DUPLICATE) {
						dbManager.commit();
						break;
					}
				}
			}			
		} catch (Exception e) {
			StackTraceElement[] elem;
			elem = e.getStackTrace();
			for (int i = 0; i < elem.length; i++) {
				CLog.TraceLog(elem[i].toString());
			}
		}
	}

    /**
     * Forwards its arguments unchanged to SendManager.addMessage; target_cnt is the number of rows
     * in the group and receiveList holds their "number:id;" entries.
     */
    public void sendMessage(String id, String sub_uid, int kind, String callbackNo, String kisaOrigCode, String receiveNo, String subject, String message, String[] filepath, String[] atParams, char isReserved, String reservedTime, int target_cnt, String receiveList){
    	sendManager.addMessage(id, sub_uid, kind, callbackNo, kisaOrigCode, receiveNo, subject, message, filepath, atParams, isReserved, reservedTime, target_cnt, receiveList);
    }

}
