/*
 * Runs a background loop that wakes every 500 ms and, on an active agent, moves finished queue
 * rows (state 3 or above) into the result table. Every tenth tick it either runs active/standby
 * failover through the shared watchdog table or, outside duplicate mode, logs a DB health check
 * with memory and thread-liveness figures. Once per day, inside a configured hour window, rows in
 * state 1 or 2 older than the expiry hours are forced to state 3 so a later move pass carries them
 * off. init() must succeed before start(), since it parses the hour window and opens the
 * connection the loop uses. Queue writes run in prepared-statement batches of up to 300, restarted
 * from the batch start whenever DBManager reports a reconnect.
 */
package com.melreria.kshotagent;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ExpireThread extends Thread {
	SendManager sendManager;
	DBManager dbManager;
    boolean DoneExpireMsgAtStart = false;
    /**
     * Inclusive hour-of-day bounds, compared against Calendar.HOUR_OF_DAY (0–23) and set by
     * init(); for example, begin 2 and end 4 let the daily pass start on any tenth tick from 02:00
     * to 04:59.
     */
    public int expire_begin;
    public int expire_end;
	
	/**
	 * The thread owns its own DBManager; sendManager is used only to report duplicate-mode state
	 * through its first comm manager.
	 */
	public ExpireThread(SendManager sendManager) {
		dbManager = new DBManager();
		this.sendManager = sendManager;
	}
    /**
     * The window is parsed before any DB work, so a non-numeric setting throws
     * NumberFormatException out of init() instead of returning false; a failed driver setup or
     * connection returns false.
     */
    public boolean init() {
        expire_begin = Integer.parseInt(CInfo.expire_begin);
        expire_end = Integer.parseInt(CInfo.expire_end);
        if (!dbManager.init()) {
            CLog.TraceLog("db init failed.");
            return false;
        } 
        if (!dbManager.connect()) {
            CLog.TraceLog("db connection failed.");
            return false;
        }
        return true;
    }
    
    /**
     * Logs whatever the health query returns and treats a null result as an error; it changes no
     * state.
     */
    private void dbHealthCheck() {
        String stime;
        stime = dbManager.dbHealthCheck();
        if (stime != null) {
            CLog.TraceLog(String.format("[ExpireTh] dbHealthCheck OK - %s", stime));
        }
        else {
            CLog.TraceLog("[ExpireTh] dbHealthCheck Err", true);
        }
    }
    
    /**
     * Reads one watchdog row, for this agent when bfellow is false or for its fellow when true,
     * and returns its first five columns trimmed: agentid, mode_dup, mode_active, oper_active and
     * the seconds since opertime. If no row matches, all five entries stay null; any exception
     * returns null instead.
     */
    private String[] getDupAgentStatus(String agentid, boolean bfellow) {
        String[] amode = new String[5];
        try {
            int c;
            String sagentid = "";
            // the fellow agent id is this agent id with '_s' appended (active)
            // or with its last two characters removed (standby)

            sagentid = CInfo.kshot_uid[0];
            String psql = null;
            if (bfellow) {
                if (CInfo.mode_active) {
                    // For example, an active id 'AG1' gives the prefix 'AG1_s'.
                    sagentid = String.format("%s_s", CInfo.kshot_uid[0]);
                }
                else {
                    // For example, a standby id 'AG1_s' gives 'AG1'; an id shorter than two
                    // characters makes substring throw, and the method then returns null.
                    sagentid = CInfo.kshot_uid[0].substring(0, CInfo.kshot_uid[0].length()-2);
                }
                if (CInfo.db_typeint == CInfo.DBTYPE_ORACLE || CInfo.db_typeint == CInfo.DBTYPE_TIBERO) {
                    // The fellow query matches every id that starts with the prefix except this
                    // agent's own, which is bound as the parameter, and only the first row is
                    // read. Oracle/Tibero date subtraction yields days, so *86400 converts it to
                    // seconds, possibly fractional.
                    psql = String.format("select agentid, mode_dup, mode_active, oper_active, (SYSDATE - opertime)*86400 as lastoptime from %s where agentid like '%s%%' and agentid != ?", CInfo.watchdog_tbl_name, sagentid);
                }
                else if (CInfo.db_typeint == CInfo.DBTYPE_MSSQL) {
                    psql = String.format("select agentid, mode_dup, mode_active, oper_active, DATEDIFF(SECOND, opertime, GETDATE()) as lastoptime from %s where agentid like '%s%%' and agentid != ?", CInfo.watchdog_tbl_name, sagentid);
                }
                else {
                    psql = String.format("select agentid, mode_dup, mode_active, oper_active, TIMESTAMPDIFF(SECOND, opertime, NOW()) as lastoptime from %s where agentid like '%s%%' and agentid != ?", CInfo.watchdog_tbl_name, sagentid);
                }
            }
            else {
                if (CInfo.db_typeint == CInfo.DBTYPE_ORACLE || CInfo.db_typeint == CInfo.DBTYPE_TIBERO) {
                    psql = String.format("select agentid, mode_dup, mode_active, oper_active, (SYSDATE - opertime)*86400 as lastoptime from %s where agentid = ?", CInfo.watchdog_tbl_name);    
                }
                else  if (CInfo.db_typeint == CInfo.DBTYPE_MSSQL) {
                    psql = String.format("select agentid, mode_dup, mode_active, oper_active, DATEDIFF(SECOND, opertime, GETDATE()) as lastoptime from %s where agentid = ?", CInfo.watchdog_tbl_name);    
                }
                else {
                    psql = String.format("select agentid, mode_dup, mode_active, oper_active, TIMESTAMPDIFF(SECOND, opertime, NOW()) as lastoptime from %s where agentid = ?", CInfo.watchdog_tbl_name);    
                }
                
            }
            CLog.TraceLog(String.format("[getDupAgentStatus] query [%s]", psql));
            PreparedStatement pstmt = dbManager.getPreparedStmt(psql, DBManager.QUERY_TIMEOUT);
            
            // Both query forms bind this agent's id as their single parameter: as an equality for
            // self and as an exclusion for the fellow.
            pstmt.setString(1, CInfo.kshot_uid[0]);
            
            ResultSet rs = dbManager.execPstmtSelect(pstmt);
            
            if (rs.next()) {
                String cval = null;
                // Copies columns 1 to 5 in order and maps SQL NULL to an empty string, so a row
                // that exists never leaves null entries.
                for(c=0; c<amode.length; c++) {
                    cval = rs.getString(c+1);
                    if (cval == null) {
                        cval = "";
                    }
                    amode[c] = cval.trim();
                }
            }
            rs.close(); 
            pstmt.clearParameters();
            pstmt.close();
            
            return amode;           
        }
        catch (Exception e) {
            StackTraceElement[] elem = e.getStackTrace();
            
            for (int i = 0;i < elem.length;i++){
                CLog.TraceLog(elem[i].toString());                  
            }
            
            return null;
        }
    }
    
    /**
     * Stamps this agent's watchdog opertime with the database server's clock; the fellow reads it
     * back as lastoptime to decide whether this agent is still alive. The loop ends only when the
     * update returns OK or DUPLICATE, and any other result prepares and runs the update again.
     */
    private void updateDupOperTime() {
        try {
            if (!CInfo.mode_dup) {
        		return;
        	}
            String uquery = null;
            
            if (CInfo.db_typeint == CInfo.DBTYPE_ORACLE || CInfo.db_typeint == CInfo.DBTYPE_TIBERO) {
                uquery = String.format("update %s set opertime = SYSDATE where agentid = ?", CInfo.watchdog_tbl_name);
            }
            else {
                if (CInfo.db_typeint == CInfo.DBTYPE_MSSQL) {
                    uquery = String.format("update %s set opertime = GETDATE() where agentid = ?", CInfo.watchdog_tbl_name);
                }
                else {
                    uquery = String.format("update %s set opertime = NOW() where agentid = ?", CInfo.watchdog_tbl_name);
                }
            }
        	int rval = 0;
            
            do {
                PreparedStatement pstmt = dbManager.getPreparedStmt(uquery, DBManager.QUERY_TIMEOUT);
                String agentid = CInfo.kshot_uid[0];
                
                pstmt.setString(1, agentid);
                rval = dbManager.execPstmtUpdate(pstmt, agentid, uquery);
                // On reconnect the statement is neither cleared nor closed; a new one is prepared
                // on the fresh connection in the next pass.
                if (rval == DBManager.DBUPDATE_RECONNECT) {
	                continue;
	            }
	            else {
	            	pstmt.clearParameters();
	            	dbManager.closePstmt(pstmt);
	
	                if (rval == DBManager.DBUPDATE_OK || rval == DBManager.DBUPDATE_DUPLICATE) {
	                    dbManager.commit();
	                }
	            }
	        } while (!(rval == DBManager.DBUPDATE_OK || rval == DBManager.DBUPDATE_DUPLICATE));
        }
        catch (Exception e) {
            StackTraceElement[] elem = e.getStackTrace();
            
            for (int i = 0;i < elem.length;i++){
                CLog.TraceLog(elem[i].toString());                  
            }
        }
    }

    /**
     * Sets oper_active[i] on the row for agentid[i], so the arrays must be the same length;
     * doDuplicateMode passes this agent first and the fellow second. All rows are committed
     * together after the pass. A RECONNECT stops the pass and restarts it from row 0, so every row
     * is rewritten on the new connection. The loop ends only when the last executed update returns
     * OK or DUPLICATE. optimediff only appears in the log line.
     */
    private void updateDupOperActive(String[] agentid, String[] oper_active, int optimediff) {
        try {
        	if (!CInfo.mode_dup) {
        		return;
        	}
            
            int i;
            String uquery = null;

            // a prepared statement cannot take the table name as a parameter
            uquery = String.format("update %s set oper_active = ? where agentid = ?", CInfo.watchdog_tbl_name);
            int rval = 0;
            do {
                
                for (i=0; i<agentid.length; i++) {
                    PreparedStatement pstmt;
                    
                    pstmt = dbManager.getPreparedStmt(uquery);
                    
                    pstmt.setString(1, oper_active[i]);
                    pstmt.setString(2, agentid[i]);
                    rval = dbManager.execPstmtUpdate(pstmt, agentid[i], uquery);
                    if (rval == DBManager.DBUPDATE_RECONNECT) {
	                    break;
	                }
	                else {
	                    pstmt.clearParameters();
	                    dbManager.closePstmt(pstmt);
	                }
	
	            }
	            if (rval == DBManager.DBUPDATE_OK || rval == DBManager.DBUPDATE_DUPLICATE) {
	                dbManager.commit();
	            }
	        } while (!(rval == DBManager.DBUPDATE_OK || rval == DBManager.DBUPDATE_DUPLICATE));

            // Reading agentid[1] needs at least two entries; a shorter array throws here after the
            // commit and falls into the catch below.
            CLog.TraceLog(String.format("updateDupOperActive(): oper_active = '%s' - %s lastoptime %d sec. ago", oper_active[0], agentid[1], optimediff), true);
        }
        catch (Exception e) {
            StackTraceElement[] elem = e.getStackTrace();
            
            for (int i = 0;i < elem.length;i++){
                CLog.TraceLog(elem[i].toString());                  
            }
        }
    }
    
    /**
     * Uses the same per-row update, commit and reconnect loop as the three-argument form, without
     * the elapsed-time argument.
     */
    private void updateDupOperActive(String[] agentid, String[] oper_active) {
        try {
            if (!CInfo.mode_dup) {
        		return;
        	}
            
            int i;
            String uquery = null;

            // a prepared statement cannot take the table name as a parameter
            uquery = String.format("update %s set oper_active = ? where agentid = ?", CInfo.watchdog_tbl_name);
            int rval = 0;
            do {
                for (i=0; i<agentid.length; i++) {
                    PreparedStatement pstmt;
                    
                    pstmt = dbManager.getPreparedStmt(uquery);
                    
                    pstmt.setString(1, oper_active[i]);
                    pstmt.setString(2, agentid[i]);
                    rval = dbManager.execPstmtUpdate(pstmt, agentid[i], uquery);
                    if (rval == DBManager.DBUPDATE_RECONNECT) {
	                    break;
	                }
	                else {
	                    pstmt.clearParameters();
	                    dbManager.closePstmt(pstmt);
	                }
	
	            }
	            if (rval == DBManager.DBUPDATE_OK || rval == DBManager.DBUPDATE_DUPLICATE) {
	                dbManager.commit();
	            }
	        } while (!(rval == DBManager.DBUPDATE_OK || rval == DBManager.DBUPDATE_DUPLICATE));

            CLog.TraceLog(String.format("updateDupOperActive(): oper_active = %s lastoptime %d sec. ago", oper_active[0]), true);
        }
        catch (Exception e) {
            StackTraceElement[] elem = e.getStackTrace();
            
            for (int i = 0;i < elem.length;i++){
                CLog.TraceLog(elem[i].toString());                  
            }
        }
    }

    
    /**
     * Refreshes CInfo.oper_active from this agent's own watchdog row, where 'A' means active and
     * anything else standby. If the read fails and returns null, the flag keeps its old value and
     * is only logged.
     */
    private void readDupOperActive() 
    {
        try {
            String[] dupmode;
            boolean opactive;

        	if (!CInfo.mode_dup) {
        		return;
        	}

            opactive = CInfo.oper_active;   
            dupmode = getDupAgentStatus(CInfo.kshot_uid[0], false);
        	if (dupmode != null) {
        	    // An empty oper_active column means this agent has no watchdog entry yet, so one
        	    // is inserted and read back.
        	    if (dupmode[3] == null || dupmode[3].length() == 0) {
        	        dbManager.insertWatchdogEntry();
        	        dupmode = getDupAgentStatus(CInfo.kshot_uid[0], false);
        	    }
	            if ("A".equals(dupmode[3])) {
	                CInfo.oper_active = true;
	            }
	            else {
	                CInfo.oper_active = false;
	            }
	        }
	        if (CInfo.oper_active) {
	            CLog.TraceLog("this agent oper_active = A", true);
	        }
	        else {
	            CLog.TraceLog("this agent oper_active = S", true);
	        }    
            // opactive holds the value from before the read, so a report is sent on a change in
            // either direction and on no change at all is skipped.
            if (opactive != CInfo.oper_active) {
                sendManager.commManager[0].reportDmodeState(true, CInfo.mode_active, CInfo.oper_active);
            }
        }
        catch (Exception e) {
            StackTraceElement[] elem = e.getStackTrace();

            for (int i = 0;i < elem.length;i++){
                CLog.TraceLog(elem[i].toString());                  
            }
        }
    }

    /**
     * Runs one failover check: refresh this agent's flag, stamp its opertime and, if it is still
     * standby, look at how long ago the fellow stamped. Returns true only on a takeover, after
     * writing itself 'A' and the fellow 'S', waiting 10 s and setting the flag. Returns false when
     * duplicate mode is off, the agent is already active, the fellow stamped within
     * dup_switch_time seconds, or an exception occurs.
     */
    private boolean doDuplicateMode()
    {
        try {            
            double d_lastoptime;
            int lastoptime;
	        String[] fagt_status;
	        
        	if (!CInfo.mode_dup) {
        		return false;
        	}
            
	        readDupOperActive();

	        // update this agent's operation time
	        updateDupOperTime();
          
	        // An active agent only keeps its heartbeat fresh here; the takeover steps below are
	        // reached only by a standby agent.
	        if (CInfo.oper_active) {
	            return false;
	        }
	        // This is "Slave"
	        	
	        // check fellow agent status
	        fagt_status = getDupAgentStatus(CInfo.kshot_uid[0], true);
	        // lastoptime stays 0 when the fellow row is missing, its time is empty or the read
	        // failed, so a positive dup_switch_time blocks takeover in those cases. Fractions are
	        // truncated: 45.7 s becomes 45, which with dup_switch_time 30 leads to takeover, while
	        // 12 s returns false.
	        d_lastoptime = 0.0;
            lastoptime = 0;
            try {
                if(fagt_status[4]!=null) {
                    d_lastoptime = Double.parseDouble(fagt_status[4]);
                    lastoptime = (int) d_lastoptime;
                }
                else {
                    CLog.TraceLog("No Fellow agent exists");
                }
            }
            catch(Exception ie) {
                CLog.TraceLog("No Fellow agent exists.. error");
            }
	
	        if (CInfo.oper_active){
	            if(CInfo.oper_active && fagt_status[3] != null && fagt_status[3].equals("A")) {
	                // the fellow agent is active as well
	                CInfo.oper_active = false;
	            }
	            return false;
	        }
	        
            // This is "Passive"
	        if (lastoptime < CInfo.dup_switch_time) {
	            // the fellow agent updated its operation time recently
	            return false;
	        }
	        
	        // set this agent active and the fellow agent standby
	        String[] uagentid = {CInfo.kshot_uid[0], fagt_status[0]};
            // Both watchdog rows are updated and committed before the delay, so other agents see
            // this agent as 'A' before it starts queue work.
            String[] uoperactive = {"A", "S"};
            updateDupOperActive(uagentid, uoperactive, lastoptime);
            
            // delay before taking over as the active agent
            Thread.sleep(10000);
            
            // The flag is set only after the rows are written and the delay has passed; run() then
            // reports the new state.
            CInfo.oper_active = true;
            return true;
        }
        catch (Exception e) {
            StackTraceElement[] elem = e.getStackTrace();

            for (int i = 0;i < elem.length;i++){
                CLog.TraceLog(elem[i].toString());                  
            }
            return false;
        }
    }
    
	@Override
	public void run() {
		String query;
        // Latches the daily expiry pass. It is set when the pass runs inside the window and
        // cleared on the first tenth tick outside it; with a window of 2–4, the pass runs once
        // near 02:00 and is re-armed from 05:00 on.
        boolean DoneExpiredProcOnceOfDay = false;
        long tmem, fmem;
        int errCount = 0;
        // Starting lastChkTime at the current time puts the first health log about 15 s after
        // start.
        long ctime = System.currentTimeMillis();
        int tdiff = 0;
        long lastChkTime = ctime;
        long lastExpireTime = ctime - (1000 * 60 * 9);
        
        // An early read lets a standby agent skip queue work from the first tick, before
        // doDuplicateMode first runs on tick 10.
        if(CInfo.mode_dup) {
            readDupOperActive();
        }
        
        int checkCnt = 0;
		while (true) {
			try {
			    
				Thread.sleep(500);
				checkCnt++;
				
				if (SendManager.exitflag) {
					return;
				}
				
		        // The hour comes from the JVM's default time zone, so the expiry window follows
		        // local time.
		        GregorianCalendar gc = new GregorianCalendar();
		        int hour = gc.get(Calendar.HOUR_OF_DAY);
		        
		        if (checkCnt >= 10) {
		            checkCnt = 0;
		
		            if (CInfo.mode_dup) {
		                // This report fires only on a takeover; flag changes found in
		                // readDupOperActive are reported there.
		                if (doDuplicateMode()) {
		                    sendManager.commManager[0].reportDmodeState(true, CInfo.mode_active, CInfo.oper_active);
		                }
		                // A standby agent skips both the expiry pass and the move; checkCnt is
		                // already 0, so the next check comes 10 ticks later.
		                if (!CInfo.oper_active) {
		                    continue;
		                }
		            }
		            else {
		                ctime = System.currentTimeMillis();
		                tdiff = (int) (ctime - lastChkTime);
			            if (tdiff >= 15*1000) {
			                dbHealthCheck();
			                lastChkTime = System.currentTimeMillis();
                            
                            tmem = 0;
                            fmem = 0;
                            int qdiffL, qdiffD;
                            int sdiffL, sdiffT;
                            try {
                                Runtime rt = Runtime.getRuntime();
                                tmem = rt.totalMemory();
                                fmem = rt.freeMemory();
                            }
                            catch (Exception t) {
                                CLog.TraceLog(String.format("ExpireTh getRt Err: %s", t.getMessage()));
                            }
                            // Seconds since the queue checker and the send thread last looped,
                            // received data or transmitted; the division truncates, so 15 900 ms
                            // gives 15.
                            qdiffL  = (int)(ctime - MsgQueueChecker.mLastLoopTime)/1000;
                            qdiffD  = (int)(ctime - MsgQueueChecker.mLastDataTime)/1000;
                            sdiffL  = (int)(ctime - SendThread.mLastLoopTime)/1000;
                            sdiffT  = (int)(ctime - SendThread.mLastTxTime)/1000;
                            CLog.TraceLog(String.format("[ExpireTh] TMem %d FMem %d, QChecker.mRunning %d QLoopT %d QDataT %d, SLoopT %d STxT %d sec. ago",
                                    tmem, fmem, MsgQueueChecker.mRunning, qdiffL, qdiffD, sdiffL, sdiffT), true);

                            int minute = gc.get(Calendar.MINUTE);
			                // The 0 > minute test can never hold, so only ticks at 04:51–04:59 and
			                // outside hour 4 can log a stalled queue checker, one that has not
			                // looped for QCHECKER_TIMEOUT seconds and has mRunning 0.
			                if ((hour != 4 || 0 > minute || minute > 50) &&
			                        qdiffL >= MsgQueueChecker.QCHECKER_TIMEOUT &&
			                        MsgQueueChecker.mRunning == 0) {
				                CLog.TraceLog(String.format("[ExpireTh] recreate QueueCheckerTh: QLoopT %d >= %d",
				                        qdiffL, MsgQueueChecker.QCHECKER_TIMEOUT), true);
				            }
		                }
		            }

		            // Both bounds are inclusive; if expire_begin is greater than expire_end, no
		            // hour matches and the pass never runs.
		            if (hour >= expire_begin && hour <= expire_end) {
		                if (!DoneExpiredProcOnceOfDay) {
		                    DoneExpiredProcOnceOfDay = true;

		                    // Selects the ids of rows in state 1 or 2 whose sendTime is older than
		                    // expire_hours; for example, 72 at 03:00 picks rows sent before 03:00
		                    // three days earlier. On Oracle/Tibero, %d/24 is a fraction of a day.
		                    if (CInfo.db_kind.equalsIgnoreCase("mssql")) {
		                        query = String.format("select id from %s where (state=1 or state=2)  and sendTime < DATEADD(HOUR,-%d, GETDATE())", CInfo.queue_table_name, CInfo.expire_hours);
		                    }
		                    else if (CInfo.db_kind.equalsIgnoreCase("oracle")) {
		                        query = String.format("select id from %s where (state=1 or state=2)  and sendTime < SYSDATE-(%d/24)", CInfo.queue_table_name, CInfo.expire_hours);
		                    }
		                    else if (CInfo.db_kind.equalsIgnoreCase("tibero")) {
		                        query = String.format("select id from %s where (state=1 or state=2)  and sendTime < SYSDATE-(%d/24)", CInfo.queue_table_name, CInfo.expire_hours);
		                    }
		                    else {
		                        query = String.format("select id from %s where (state=1 or state=2)  and sendTime < DATE_ADD(now(),INTERVAL -%d HOUR)", CInfo.queue_table_name, CInfo.expire_hours);
		                    }
		            
		                    // expired message processing, OK-state(3)
	                        ResultSet rs = dbManager.execSelectQuery(query);
	                        // All ids are collected before any update, so the updates run through
	                        // a separate prepared statement.
	                        ArrayList<String> rows = new ArrayList<String>();
	                        while (rs.next()) {
	                            String id = rs.getString("id");
	                            rows.add(id);
	                        }
	                
	                        int rowCount = rows.size();
	                        int rval = 0;
	                        int cnt;
	                        if (rowCount > 0) {
	                            // Marks each row done, with result 999 when kind is 0 and 9999
	                            // otherwise; the per-tick move below then carries these rows to
	                            // the result table.
	                            query = String.format("update %s set state = 3, result = CASE WHEN kind = 0 THEN 999 ELSE 9999 END where id = ?", CInfo.queue_table_name);
	                            cnt = 0;
	                
	                            // update in batches of up to 300 rows
	                            while (true) {
	                                // from remembers the start of the batch so a reconnect can
	                                // rewind cnt. For example, 750 ids run as 0–299, 300–599 and
	                                // 600–749, each committed on its own, and a reconnect at id
	                                // 420 restarts the batch at 300.
	                                int from = cnt;
	                                PreparedStatement pstmt = dbManager.getPreparedStmt(query);
	                                for (int i = 0; i < 300; i++) {
	                                    if (cnt >= rowCount)
	                                        break;
	                                    String id = rows.get(cnt++);
	                                    pstmt.setLong(1, Long.parseLong(id));
	                                    rval = dbManager.execPstmtUpdate(pstmt, id, query);
	                                    if (rval == DBManager.DBUPDATE_RECONNECT) {
	                                        // the reconnect dropped the uncommitted batch: run it again
	                                        cnt = from;
	                                        break;
	                                    }
	                                    else {
	                                        pstmt.clearParameters();
	                                    }
	                                }
	    	                        dbManager.closePstmt(pstmt);
	                        
	                                // A commit happens only after a batch whose last update
	                                // returned OK or DUPLICATE, and the loop exits only after such
	                                // a commit once every id has been processed.
	                                if (rval == DBManager.DBUPDATE_OK || rval == DBManager.DBUPDATE_DUPLICATE) {
	                                    dbManager.commit();
	                                    if (cnt >= rowCount) {
	                                        String expiredMsg = String.format("Make fail for no-report (count:%d)", cnt);
	                                        CLog.TraceLog(expiredMsg);
	
	                                        rows.clear(); rows = null;
	                                        break;
	                                    }
	                                }
	                            }
	                        }
		                }
		            }
		            else {
		                if (DoneExpiredProcOnceOfDay) {
		                    DoneExpiredProcOnceOfDay = false;
		                }
		            }
			    }

                // Runs on every tick, not just every 10th. Every row with state 3 or higher is
                // moved, by the active agent only.
                if (CInfo.mode_dup && !CInfo.oper_active) {
                    continue;
                }
                // State 3 and above covers rows closed by the expiry pass and any other finished
                // rows; this select runs on every tick of an active agent.
                query = String.format("select id from %s where state >= 3 ", CInfo.queue_table_name);
                ResultSet rs = dbManager.execSelectQuery(query);
                ArrayList<String> rows = new ArrayList<String>();
                while (rs.next()) {
                    String id = rs.getString("id");
                    rows.add(id);
                }
                int rowCount = rows.size();
                if (rowCount > 0) {
                    String iquery = null, dquery = null;
                    if (CInfo.db_kind.equalsIgnoreCase("mssql")) {
                        String columns = CInfo.column_names;
                        // MSSQL lists CInfo.column_names on both sides of the copy. Other
                        // databases copy with select *, which matches by position, so the result
                        // table must have the queue's columns in the same order.
                        iquery = String.format("insert into %s (%s) (select %s from %s where id = ?)", CInfo.result_table_name, columns, columns, CInfo.queue_table_name);
                    }
                    else {
                        iquery = String.format("insert into %s select * from %s where id = ?", CInfo.result_table_name, CInfo.queue_table_name);
                    }
                    int rval = 0;
                    int cnt = 0;
                    // copy to the result table in batches, then delete from the queue
                    while (true) {
                        // Inserts use the same batch and rewind pattern as the expiry update. The
                        // delete pass starts only after every insert is committed, so no row
                        // leaves the queue before its copy is committed.
                        int from = cnt;
                        PreparedStatement pstmt = dbManager.getPreparedStmt(iquery);
                        for (int i = 0; i < 300; i++) {
                            if (cnt >= rowCount)
                                break;
                            String id = rows.get(cnt++);
                            pstmt.setLong(1, Long.parseLong(id));
                            rval = dbManager.execPstmtUpdate(pstmt, id, iquery);
                            if (rval == DBManager.DBUPDATE_RECONNECT) {
                                // the reconnect dropped the uncommitted batch: run it again
                                cnt = from;
                                break;
                            }
                            else {
                                pstmt.clearParameters();
                            }
                        }
                        dbManager.closePstmt(pstmt);
                        
                        if (rval == DBManager.DBUPDATE_OK || rval == DBManager.DBUPDATE_DUPLICATE) {
                            dbManager.commit();
                            if (cnt >= rowCount) {
                                // The delete pass walks the same id list from 0 with its own batch
                                // start, from1, for rewinding after a reconnect.
                                dquery = String.format("delete from %s where id = ?", CInfo.queue_table_name);
                                rval = 0;
                                cnt = 0;
                                while (true) {
                                    int from1 = cnt;
                                    PreparedStatement pstmt1 = dbManager.getPreparedStmt(dquery);
                                    int i;                 
	                                for (i=0; i<300; i++) {
                                        if(cnt >= rowCount) break;
                                        String id = rows.get(cnt++);
                                        pstmt1.setLong(1, Long.parseLong(id));
	                                    rval = dbManager.execPstmtUpdate(pstmt1, id, dquery);
	                                    if (rval == DBManager.DBUPDATE_RECONNECT) {
	                                        // the reconnect dropped the uncommitted batch: run it again
	                                        cnt = from1;
	                                        break;
	                                    }
	                                    else {
	                                        pstmt1.clearParameters();
	                                    }
	                                
	                                }
	    	    	                dbManager.closePstmt(pstmt1);
	                                
	                                if (rval == DBManager.DBUPDATE_OK || rval == DBManager.DBUPDATE_DUPLICATE) {
	                                    dbManager.commit();
	                                    // i is the number of deletes in the last batch, at most
	                                    // 300, not the running total held in cnt.
	                                    String movemsgs = String.format("ExpireTh: queue -> result move cnt %d", i);
	                                    CLog.TraceLog(movemsgs);
                                        if (cnt >= rowCount) {
                                            rows.clear(); rows = null;
	                                        break;
	                                    }
	                                }
	                                
	                            }
	                            // Leaves the insert loop once the delete pass has finished.
	                            break;
	                        }
	                    }
	                }
	            }
	            
	            // reset the error counter
		        errCount = 0;
			}
			catch (Throwable e) {
				// With msg_crypto '1', at most 10 stack traces are logged until a clean tick
				// resets errCount; otherwise every failure is logged.
				if (CInfo.msg_crypto.equals("1")) {
					if(errCount < 10) {
					    StackTraceElement[] elem = e.getStackTrace();
					    
					    for (int i = 0;i < elem.length;i++){
					        CLog.TraceLog(elem[i].toString());                  
					    }
					    
					    errCount++;
					}
				}
				else {
				    StackTraceElement[] elem = e.getStackTrace();
				    
				    for (int i = 0;i < elem.length;i++){
				        CLog.TraceLog(elem[i].toString());                  
				    }
				}
			}
		}
	}

}
