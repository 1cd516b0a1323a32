/*
 * Manages one JDBC connection to a MySQL, SQL Server, Oracle or Tibero database chosen by static
 * settings in CInfo, and keeps the queue, result, log, backup and watchdog tables named in CInfo
 * in the V2 column layout. init loads the driver class, then connect opens m_con and the shared
 * statement m_st and runs the dialect's setup routines. Each setup routine asks checkV2Table or
 * checkWatchdogTable first, then either creates the table or adds missing columns through
 * addV2Columns. The exec, commit and prepared-statement helpers all run SQL on that shared
 * connection and statement; on failure most of them call disConnect then connect and either retry
 * or report a status code. Outcomes also flow through the static dbresult and bWatchdogCreated,
 * which every instance shares.
 */
package com.melreria.kshotagent;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Vector;

/**
 * No method is synchronized and all of them share m_con and m_st, so concurrent calls on one
 * instance would interleave statements on a single connection.
 */
public class DBManager {

	/**
	 * Status codes. execPstmtUpdate2() stores them in dbresult, and execPstmtUpdate() returns the
	 * first three.
	 */
	public final static int DBUPDATE_OK = 0;
	/**
	 * Returned by execPstmtUpdate when the update failed for a reason other than a key clash and
	 * the reconnect then succeeded; the caller's PreparedStatement belongs to the closed
	 * connection at that point.
	 */
	public final static int DBUPDATE_RECONNECT = 1;
	/**
	 * Chosen when the lowercased error message contains one of the key-clash substrings tested in
	 * execPstmtUpdate and execPstmtUpdate2.
	 */
	public final static int DBUPDATE_DUPLICATE = 2;
	/**
	 * Only execPstmtUpdate2 sets this, for any error that is not a key clash; execPstmtUpdate
	 * keeps retrying instead of reporting it.
	 */
	public final static int DBUPDATE_ERR = -1;
	
	/**
	 * Outcome of the latest execPstmtUpdate2 call. Being static, it is shared by every DBManager
	 * and holds whichever call ran last.
	 */
	public static int dbresult = 0;
	
	/**
	 * Seconds passed to setQueryTimeout on m_st in connect and on statements made by the
	 * one-argument getPreparedStmt.
	 */
	public static final int QUERY_TIMEOUT = 60;
	
	// watchdog table is created?
	static boolean bWatchdogCreated = false;
	
	// db_typeint: 2, 4 = Oracle/Tibero (SYSDATE), 1 = MSSQL (GETDATE), otherwise MySQL (NOW)
	public static String getDatetimeFunc() {
		String dtimestr;
		// The returned text is spliced into SQL as an expression, so the time comes from the
		// database clock, not the JVM clock; an unknown type code falls through to NOW().
		if (CInfo.db_typeint == CInfo.DBTYPE_ORACLE || 
				CInfo.db_typeint == CInfo.DBTYPE_TIBERO)
			dtimestr = "SYSDATE";
		else if (CInfo.db_typeint == CInfo.DBTYPE_MSSQL)
			dtimestr = "GETDATE()";
		else
			dtimestr = "NOW()";

		return dtimestr;
	}
	
	/**
	 * Builds a SQL expression giving the current database time as 14 digits, year down to second.
	 * On SQL Server, CONVERT style 120 yields a 19-character 'yyyy-mm-dd hh:mi:ss' string, and the
	 * three REPLACE calls strip two dashes, one space and two colons, leaving 14.
	 */
	public static String getDtimeStr() {
		String dtimestr;
		if (CInfo.db_typeint == CInfo.DBTYPE_ORACLE || 
				CInfo.db_typeint == CInfo.DBTYPE_TIBERO)
			dtimestr = "TO_CHAR(SYSDATE, 'YYYYMMDDHH24MISS')";
		else if (CInfo.db_typeint == CInfo.DBTYPE_MSSQL)
			dtimestr = "REPLACE(REPLACE(REPLACE(CONVERT(varchar(19), GETDATE(), 120), '-', ''), ' ', ''), ':', '')";
		else
			dtimestr = "DATE_FORMAT(NOW(), '%Y%m%d%H%i%S')";

		return dtimestr;
	}
	
	/**
	 * Turns a JVM start time in milliseconds into a SQL expression for that moment, by subtracting
	 * the elapsed time from the database's current time, so the result is relative to the database
	 * clock.
	 */
	public static String getDtimeStarted(long starttime) {
		long ctime = System.currentTimeMillis();
		// Integer division drops the sub-second part: 5,400,999 ms elapsed gives psec 5400.
		int psec = (int)((ctime - starttime) / 1000);
		// Oracle and Tibero date arithmetic counts in days, so seconds become a day fraction: 5400
		// / 86400 = 0.0625, emitted as (SYSDATE - 0.062500). SQL Server gets DATEADD(SECOND,
		// -5400, GETDATE()) and MySQL gets DATE_SUB(NOW(), INTERVAL 5400 SECOND).
		float passdayt = (float)psec / (24*3600);
		String dtimestr;
		if (CInfo.db_typeint == CInfo.DBTYPE_ORACLE || 
				CInfo.db_typeint == CInfo.DBTYPE_TIBERO)
			dtimestr = String.format("(SYSDATE - %.6f)", passdayt);
		else if (CInfo.db_typeint == CInfo.DBTYPE_MSSQL)
			dtimestr = String.format("DATEADD(SECOND, -%d, GETDATE())", psec);
		else
			dtimestr = String.format("DATE_SUB(NOW(), INTERVAL %d SECOND)", psec);

		return dtimestr;
	}
	
	/**
	 * The one connection, opened by connect and replaced on every reconnect. Auto-commit is off
	 * once connect finishes for all four kinds, so writes persist only through commit() or the
	 * exec methods that commit.
	 */
	Connection m_con = null;
	/**
	 * Shared Statement used by most methods here. Under JDBC, running another statement on it
	 * closes its current ResultSet, so a ResultSet obtained from it must be read before the next
	 * query on m_st.
	 */
	Statement m_st = null;
	
	/**
	 * Loads the JDBC driver class that matches CInfo.db_kind, compared case-insensitively. It logs
	 * and returns false when that class is not on the classpath.
	 */
	public boolean init() {		
		try {

			if(CInfo.db_kind.equalsIgnoreCase("mysql")) {
				try 
				{
				    Class.forName("com.mysql.jdbc.Driver");
				}
			    catch(ClassNotFoundException e)
			    {
			    	CLog.TraceLog("[DBManager]db driver load fail, errorMessage:"+e.getMessage());
			    	return false;
			    }
			} else if(CInfo.db_kind.equalsIgnoreCase("mssql")) {
				try {
					Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
				}
				catch(ClassNotFoundException e)
				{
					CLog.TraceLog("[DBManager]db driver load fail, errorMessage:"+e.getMessage());
			    	return false;
				}
			} else if(CInfo.db_kind.equalsIgnoreCase("oracle")) {
				try {
					Class.forName("oracle.jdbc.driver.OracleDriver");
				}
				catch(ClassNotFoundException e)
				{
					CLog.TraceLog("[DBManager]db driver load fail, errorMessage:"+e.getMessage());
			    	return false;
				}
			} else if(CInfo.db_kind.equalsIgnoreCase("tibero")) {
				try {
					Class.forName("com.tmax.tibero.jdbc.TbDriver");
				}
				catch(ClassNotFoundException e)
				{
					CLog.TraceLog(String.format("[DBManager]db driver load fail, errorMessage: %s", e.getMessage()), true);
			    	return false;
				}
			}
			// A db_kind other than the four known names loads no driver and still reports success.
			return true;
		}
		catch (Throwable te) {
			// Reached for errors outside the per-driver catches, for example a null db_kind, which
			// makes equalsIgnoreCase throw.
			CLog.TraceLog(String.format("[DBManager] DB init error: %s", te.getMessage()), true);
			StackTraceElement[] elem = te.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString(), true);
		}
		return false;
	}
	
	
	/**
	 * Opens m_con and m_st for CInfo.db_kind, then brings the queue and result tables, and the
	 * watchdog table when CInfo.mode_dup is set, up to the V2 layout before returning true. Any
	 * Throwable, including a NumberFormatException raised by the table builders, is logged and
	 * gives false. The failure log masks the password inside the URL:
	 * 'user=a;password=secret;socketTimeout=30' is logged as
	 * 'user=a;password=****;socketTimeout=30'.
	 */
	public boolean connect() {
		String URL = "";
		
	    try {
	    	if(CInfo.db_kind.equalsIgnoreCase("mysql")) {
	    		if (CInfo.db_ip.startsWith("jdbc:"))
	    			URL=CInfo.db_ip.trim();
	    		else
	    			URL=String.format("jdbc:mysql://%s:%s/%s?connectTimeout=%s&"+
	            "socketTimeout=%s&zeroDateTimeBehavior=convertToNull&useUnicode=true&"+
					"characterEncoding=utf8",
					CInfo.db_ip, CInfo.db_port, CInfo.db_name, CInfo.JdbcTimeout, CInfo.JdbcTimeout);
	    		// MySQL receives the credentials as separate arguments, whereas the SQL Server URL
	    		// below carries them inside the URL string.
	    		m_con = DriverManager.getConnection(URL,CInfo.db_id, CInfo.db_pw);
	    		m_st = m_con.createStatement();
	    		// Makes db_name the current database, so the unqualified table names in later
	    		// statements resolve there.
	    		String usedb = String.format("use %s", CInfo.db_name);
	    		m_st.execute(usedb);
	    		// Table setup runs before setAutoCommit(false), so on MySQL these statements
	    		// execute under the connection's default auto-commit mode.
	    		createMysqlTableV2();
	    		// The watchdog table is considered only when mode_dup is set, and only until some
	    		// instance has created it, because bWatchdogCreated is static.
	    		if (CInfo.mode_dup) {
	    			if (!bWatchdogCreated)
	    				createMysqlWatchdogTable();
	    		}
	    		m_con.setAutoCommit(false);
			} else if(CInfo.db_kind.equalsIgnoreCase("mssql")) {
				if (CInfo.db_ip.startsWith("jdbc:"))
					URL=CInfo.db_ip.trim();
				else
					URL=String.format("jdbc:sqlserver://%s:%s;databaseName=%s;user=%s;password=%s;socketTimeout=%s", CInfo.db_ip, CInfo.db_port,
						CInfo.db_name,CInfo.db_id,CInfo.db_pw, CInfo.JdbcTimeout);
				
				// Single-argument getConnection: the user, password and socketTimeout all come
				// from the URL.
				m_con = DriverManager.getConnection(URL);
				m_st = m_con.createStatement();
				String usedb = String.format("use %s", CInfo.db_name);
				m_st.execute(usedb);
				createMssqlTableV2();
				if (CInfo.mode_dup) {
	    			if (!bWatchdogCreated)
	    				createMssqlWatchdogTable();
	    		}
				// As on MySQL, the setup statements above ran in auto-commit mode; manual commits
				// apply from here on.
				m_con.setAutoCommit(false);
				m_con.commit();
			} else if(CInfo.db_kind.equalsIgnoreCase("oracle")) {
				if (CInfo.db_ip.startsWith("jdbc:"))
					URL=CInfo.db_ip.trim();
				else
					URL=String.format("jdbc:oracle:thin:@%s:%s:%s", CInfo.db_ip, CInfo.db_port, CInfo.db_name);
				// Oracle receives the credentials and both timeouts as connection properties, and
				// the same JdbcTimeout value is used for connect and read.
				Properties props = new Properties();
				props.put("user", CInfo.db_id);
				props.put("password", CInfo.db_pw);
				props.put("oracle.net.CONNECT_TIMEOUT", CInfo.JdbcTimeout);
				props.put("oracle.jdbc.ReadTimeout", CInfo.JdbcTimeout);
				m_con = DriverManager.getConnection(URL, props);
				// Unlike MySQL and SQL Server, auto-commit goes off before table setup here. That
				// is why commit() follows the table step and the watchdog step.
				m_con.setAutoCommit(false);
				m_st = m_con.createStatement();
				// Set right after m_st is created, so the setup queries below already run under
				// the timeout.
				m_st.setQueryTimeout(QUERY_TIMEOUT);
				// log the connection properties without the password
				Properties logProps = (Properties) props.clone();
				logProps.remove("password");
				CLog.TraceLog(String.format("[DBManager] DB connect OK for %s props[%s]", URL, logProps.toString()));
				createOracleTableV2();
				m_con.commit();
				if (CInfo.mode_dup) {
	    			if (!bWatchdogCreated)
	    				createOracleWatchdogTable();
	    		}
				// Commits the watchdog row that createOracleWatchdogTable inserts; with
				// auto-commit off, that row would otherwise stay in an open transaction.
				m_con.commit();
			} else if(CInfo.db_kind.equalsIgnoreCase("tibero")) {
				// Same shape as the Oracle branch, but with the Tibero thin URL and Tibero's own
				// timeout property names.
				if (CInfo.db_ip.startsWith("jdbc:"))
					URL=CInfo.db_ip.trim();
				else
					URL=String.format("jdbc:tibero:thin:@%s:%s:%s", CInfo.db_ip, CInfo.db_port, CInfo.db_name);
				Properties props = new Properties();
				props.put("user", CInfo.db_id);
				props.put("password", CInfo.db_pw);
				props.put("login_timeout", CInfo.JdbcTimeout);
				props.put("read_timeout", CInfo.JdbcTimeout);
				m_con = DriverManager.getConnection(URL, props);
				m_con.setAutoCommit(false);
				m_st = m_con.createStatement();
				m_st.setQueryTimeout(QUERY_TIMEOUT);
				// log the connection properties without the password
				Properties logProps = (Properties) props.clone();
				logProps.remove("password");
				CLog.TraceLog(String.format("[DBManager] DB connect OK for %s props[%s]", URL, logProps.toString()));
				createTiberoTableV2();
				m_con.commit();
				if (CInfo.mode_dup) {
	    			if (!bWatchdogCreated)
	    				createTiberoWatchdogTable();
	    		}
				// Commits the watchdog insert, as in the Oracle branch.
				m_con.commit();
			}
			// Applied for every kind, including MySQL and SQL Server, which did not set it
			// earlier. When db_kind matches no branch on a first call, m_st is still null, so this
			// throws and connect returns false.
			m_st.setQueryTimeout(QUERY_TIMEOUT);
	    	return true;

		}
		catch(Throwable e)
		{
			// mask the password that may be part of the URL
			CLog.TraceLog("[DBManager]DB connect Function failed for "+URL.replaceAll("(?i)password=[^;&]*", "password=****"));
			StackTraceElement[] elem = e.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString());
		}
		return false;
	}
	
	/**
	 * Creates the watchdog table on Tibero when checkWatchdogTable finds no trace of it, then
	 * inserts the row for the first agent id in kshot_uid. Nothing is committed here; connect
	 * commits afterwards.
	 */
	public void createTiberoWatchdogTable() {
		try {
			
			// A failed lookup also yields 0, so the CREATE is attempted. If the table does exist,
			// that CREATE fails into the catch below and bWatchdogCreated stays false.
			int tsch = checkWatchdogTable(CInfo.watchdog_tbl_name);
			if (tsch==1)
				return;
			
			StringBuilder builder = new StringBuilder();
			// agentid is the primary key, so each agent id can have one row only; a second insert
			// of the same id fails.
			builder.append("CREATE TABLE "+CInfo.watchdog_tbl_name+ " ( ");
			builder.append("  agentid varchar(15) NOT NULL ,");
			builder.append("  mode_dup char(1) DEFAULT 'N',");
			builder.append("  mode_active char(1) NOT NULL ,");
			builder.append("  oper_active char(1) DEFAULT NULL ,");
			builder.append("  opertime date DEFAULT NULL ,");
			builder.append("  registtime date DEFAULT SYSDATE,");
			builder.append("  note  varchar(100) NULL,");
			builder.append("PRIMARY KEY (agentid))");
			
			String query = builder.toString();
			m_st.execute(query);
			
			// mode_dup is stored as '1' or '0'. Both mode_active and oper_active start as 'A' when
			// CInfo.mode_active is true, and as 'S' otherwise.
			String tmode_dup = CInfo.mode_dup ? "1":"0";
			String tmode_active = CInfo.mode_active ? "A":"S";
			String toper_active = CInfo.mode_active ? "A":"S";
			// Only kshot_uid[0] is registered here; insertWatchdogEntry is the method that writes
			// a row for each entry of kshot_uid.
			String dupsql = String.format("insert into %s (agentid,mode_dup,mode_active,"+
			"oper_active,opertime,note) values ('%s','%s','%s','%s',SYSDATE,'generated by this agent')",
					CInfo.watchdog_tbl_name, CInfo.kshot_uid[0], tmode_dup, tmode_active, toper_active);
			m_st.execute(dupsql);
			
			// Set only after both the CREATE and the insert succeed, so a failure in either step
			// lets a later connect try again.
			bWatchdogCreated = true;
			
		} catch (SQLException e) {
			CLog.TraceLog("[DBManager] createTiberoWatchdogTable failed" + e.getMessage());
			StackTraceElement[] elem = e.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString());
		}
	}
	
	/**
	 * Returns 1 when the table's dictionary lookup yields any text and 0 otherwise; it tests only
	 * whether the table exists, not which columns it has. Errors are logged and also give 0, so a
	 * caller cannot tell a missing table from a failed lookup.
	 */
	public int checkWatchdogTable(String tbl) {
			
		StringBuilder sb = new StringBuilder();
		try {
			StringBuffer qsb = new StringBuffer();
			if(CInfo.db_kind.equalsIgnoreCase("oracle")) {
				qsb.append("SELECT * FROM COLS WHERE TABLE_NAME='");
				// The name is uppercased because Oracle records unquoted identifiers in uppercase
				// in its dictionary views.
				qsb.append(tbl.toUpperCase());
				qsb.append("'");
				String query = qsb.toString();
				ResultSet rs = m_st.executeQuery(query);
				ResultSetMetaData rsmd = rs.getMetaData();
				int colCount = rsmd.getColumnCount();
				int i = 1;
				// Each row returned is one column of the table, so any row at all makes the result
				// non-empty.
				while( rs.next() ){
					sb.append(rs.getString(2));
					sb.append(' ');
					i++;
				}
			} else if(CInfo.db_kind.equalsIgnoreCase("tibero")) {
				qsb.append("SELECT * FROM ALL_COL_COMMENTS WHERE TABLE_NAME='");
				qsb.append(tbl.toUpperCase());
				qsb.append("'");
				String query = qsb.toString();
				ResultSet rs = m_st.executeQuery(query);
				ResultSetMetaData rsmd = rs.getMetaData();
				int colCount = rsmd.getColumnCount();
				int i = 1;
				while( rs.next() ){
					sb.append(rs.getString(3));
					sb.append(' ');
					i++;
				}
			} else if(CInfo.db_kind.equalsIgnoreCase("mssql")) {
				qsb.append("SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='");
				qsb.append(tbl.toUpperCase());
				qsb.append("'");
				String query = qsb.toString();
				ResultSet rs = m_st.executeQuery(query);
				ResultSetMetaData rsmd = rs.getMetaData();
				int colCount = rsmd.getColumnCount();
				while( rs.next() ){
					sb.append(rs.getString(4));
					sb.append(' ');
				}
			} else {
				// On MySQL, SHOW CREATE TABLE throws when the table is missing, and the catch
				// turns that into 0. When the table exists, column 2 holds the text of its CREATE
				// statement.
				qsb.append("show create table ");
				qsb.append(tbl);
				String query = qsb.toString();
				ResultSet rs = m_st.executeQuery(query);
				if (rs.next()) {
					sb.append(rs.getString(2));
				}
			}
			
			String rstr = sb.toString();
			if (rstr.length()<=0)
				return 0;
			return 1;
			
		} catch (Exception e) {
			CLog.TraceLog(String.format("[DBManager]checkWatchdogTable(%s) failed : %s", tbl, e.getMessage()));
			StackTraceElement[] elem = e.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString());
			return 0;
		}
	}
	
	/*
	 * 수행 결과, 0: 기본 테이블(또는 없음), 1: V2 컬럼 일부 없음, 2: V2 테이블
	 */
	public int checkV2Table(String tbl) {
			
		// tbl_col_cnt and sb collect the column names, or on MySQL the whole CREATE TABLE text.
		// The marker columns are then found with plain substring searches.
		int tbl_col_cnt = 0;
		StringBuilder sb = new StringBuilder();
		try {
			StringBuffer qsb = new StringBuffer();
			// The Oracle lookup compares tbl exactly as passed, while the Tibero branch below
			// uppercases it first.
			if(CInfo.db_kind.equalsIgnoreCase("oracle")) {			
				qsb.append("SELECT * FROM COLS WHERE TABLE_NAME='");
				qsb.append(tbl);
				qsb.append("'");
				String query = qsb.toString();
				ResultSet rs = m_st.executeQuery(query);
				ResultSetMetaData rsmd = rs.getMetaData();
				int colCount = rsmd.getColumnCount();
				int i = 1;
				while( rs.next() ){
					tbl_col_cnt++;
					sb.append(rs.getString(2));
					sb.append(' ');
					i++;
				}
			} else if(CInfo.db_kind.equalsIgnoreCase("tibero")) {			
				tbl=tbl.toUpperCase();
				qsb.append("SELECT * FROM ALL_TAB_COLUMNS WHERE TABLE_NAME='");
				qsb.append(tbl);
				qsb.append("'");
				String query = qsb.toString();
				ResultSet rs = m_st.executeQuery(query);
				int i = 1;
				while( rs.next() ){
					tbl_col_cnt++;
					sb.append(rs.getString(3));
					sb.append(' ');
					i++;
				}
				
				// When the dictionary view lists no columns, a count(*) on the table itself
				// decides. If it runs, the table is taken as V2 and left untouched; if the table
				// is missing, the query throws and the catch returns 0.
				if (tbl_col_cnt==0) {
					// no columns listed; check whether the table itself can be queried
					qsb.setLength(0);
					qsb.append("SELECT count(*) CNT FROM ");
					qsb.append(tbl);
					query = qsb.toString();
					rs = m_st.executeQuery(query);
					if (rs.next()) {
						// table exists
						return 2;
					}
				}
				
			} else if(CInfo.db_kind.equalsIgnoreCase("mssql")) {
				qsb.append("SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='");
				qsb.append(tbl);
				qsb.append("'");
				String query = qsb.toString();
				ResultSet rs = m_st.executeQuery(query);
				while( rs.next() ){
					tbl_col_cnt++;
					sb.append(rs.getString(4));
					sb.append(' ');
				}
			} else {
				qsb.append("show create table ");
				qsb.append(tbl);
				String query = qsb.toString();
				ResultSet rs = m_st.executeQuery(query);
				if (rs.next()) {
					tbl_col_cnt++;
					sb.append(rs.getString(2));
				}
			}
			
			// An empty string means no table was found; that maps to 0 and sends the caller down
			// the CREATE path.
			String rstr = sb.toString();
			if (rstr.length()<=0)
				return 0;
			String urstr = rstr.toUpperCase();
			// Status 2 needs all four markers. Otherwise any text containing MMSFILE_PATH gives 1,
			// and MMSFILE_PATH2 or MMSFILE_PATH3 also contain that substring. Example: a table
			// with mmsfile_path and mmsfile_path2 but no AFTALK_ columns returns 1, while a table
			// with no mmsfile_path column at all returns 0.
			if (!urstr.contains("MMSFILE_PATH3") ||
					!urstr.contains("AFTALK_SENDER_KEY") ||
					!urstr.contains("AFTALK_REPLACE_ID") ||
					!urstr.contains("AFTALK_REPLACE_TYPE")) {
				// mmsfile_path3 추가 안되어 있음, 또는
				// AFTALK_REPLACE_TYPE 없으면...V1
				if (urstr.contains("MMSFILE_PATH")) {
					return 1;
				}
				return 0;
			}
			
			return 2;
			
		} catch (Exception e) {
			CLog.TraceLog(String.format("[DBManager]checkV2Table(%s) failed : %s", tbl, e.getMessage()));
			StackTraceElement[] elem = e.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString());
			return 0;
		}
	}
	
	/**
	 * Adds the V2 columns and the idx_rtxtype index to an existing table, one statement at a time,
	 * in the dialect of CInfo.db_kind. Each statement runs in its own try, so a column that
	 * already exists fails only its own statement. The success count is logged; for example 'total
	 * 13 success 2' means only two were missing. Returns true once the loop has run.
	 */
	public boolean addV2Columns (String tbl) {
		
		boolean rst = false;
		
		try {
			
			// Each dialect branch queues exactly 13 statements: 12 column additions and one index.
			Vector<String> altqs = new Vector<String>();
			
			if(CInfo.db_kind.equalsIgnoreCase("oracle")) {
				altqs.add(String.format("ALTER TABLE %s ADD mmsfile_path2 varchar(300) DEFAULT NULL", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD mmsfile_path3 varchar(300) DEFAULT NULL", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_SENDER_KEY\tvarchar(40)", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_USER_KEY\tvarchar(40)", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_TMPLGRP_CD\tvarchar(40)", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_BUTTON\tvarchar(4000)", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_IMGLINK\tvarchar(1000)", tbl));	
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_REPLACE_TYPE\tchar(1) DEFAULT 'N'", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_REPLACE_MSG\tvarchar(3000)", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_REPLACE_ID number(10,0) DEFAULT 0", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_AD_FLAG\tvarchar(2)", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_GRPSEQ\tnumber(10,0)", tbl));
				altqs.add(String.format("CREATE INDEX idx_rtxtype ON %s (AFTALK_REPLACE_TYPE)", tbl));
			} else if(CInfo.db_kind.equalsIgnoreCase("tibero")) {
				altqs.add(String.format("ALTER TABLE %s ADD mmsfile_path2 varchar(300) DEFAULT NULL", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD mmsfile_path3 varchar(300) DEFAULT NULL", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_SENDER_KEY\tvarchar(40)", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_USER_KEY\tvarchar(40)", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_TMPLGRP_CD\tvarchar(40)", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_BUTTON\tvarchar(4000)", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_IMGLINK\tvarchar(1000)", tbl));	
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_REPLACE_TYPE\tchar(1) DEFAULT 'N' COMMENT 'replaceTx N:no, S:SMS, L:LMS, M:MMS'", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_REPLACE_MSG\tvarchar(3000)", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_REPLACE_ID number(10,0) DEFAULT 0 COMMENT 'replaced AFTalk msg id(agent_msgqueue.id)'", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_AD_FLAG\tvarchar(2)", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_GRPSEQ\tnumber(10,0)", tbl));
				altqs.add(String.format("CREATE INDEX idx_rtxtype ON %s (AFTALK_REPLACE_TYPE)", tbl));
			} else if(CInfo.db_kind.equalsIgnoreCase("mssql")) {
				altqs.add(String.format("ALTER TABLE %s ADD mmsfile_path2 varchar(300) DEFAULT NULL", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD mmsfile_path3 varchar(300) DEFAULT NULL", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_SENDER_KEY\tvarchar(40)", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_USER_KEY\tvarchar(40)", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_TMPLGRP_CD\tvarchar(40)", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_BUTTON\tvarchar(4000)", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_IMGLINK\tvarchar(1000)", tbl));	
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_REPLACE_TYPE\tchar(1) DEFAULT 'N'", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_REPLACE_MSG\tvarchar(3000)", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_REPLACE_ID int DEFAULT 0", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_AD_FLAG\tvarchar(2)", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_GRPSEQ\tint", tbl));
				altqs.add(String.format("CREATE INDEX idx_rtxtype ON %s (AFTALK_REPLACE_TYPE)", tbl));
			} else { // MySQL...
				altqs.add(String.format("ALTER TABLE %s ADD mmsfile_path2 varchar(300) DEFAULT NULL", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD mmsfile_path3 varchar(300) DEFAULT NULL", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_SENDER_KEY\tvarchar(40)", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_USER_KEY\tvarchar(40)", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_TMPLGRP_CD\tvarchar(40)", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_BUTTON\tvarchar(4000)", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_IMGLINK\tvarchar(1000)", tbl));	
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_REPLACE_TYPE\tchar(1) DEFAULT 'N' COMMENT 'replaceTx N:no, S:SMS, L:LMS, M:MMS'", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_REPLACE_MSG\tvarchar(3000)", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_REPLACE_ID integer DEFAULT 0 COMMENT 'replaced AFTalk msg id(agent_msgqueue.id)'", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_AD_FLAG\tvarchar(2)", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD AFTALK_GRPSEQ\tinteger", tbl));
				altqs.add(String.format("ALTER TABLE %s ADD INDEX idx_rtxtype (AFTALK_REPLACE_TYPE)", tbl));
			}
			
			int acnt = 0;
			int ctotal = altqs.size();
			for (int i=0;i<ctotal;i++) {
				// remove(0) drains the vector in insertion order, so the columns are added in the
				// order listed.
				String query = altqs.remove(0);			
				try {
					rst = m_st.execute(query);
					acnt++;
				} catch (Exception e) {
					// 이미 추가되어 있을 수 있음..
					e.printStackTrace();
				}
			}
			
			CLog.TraceLog(String.format("[DBManager]addV2Columns to %s : total %d success %d", tbl, ctotal, acnt));
			
			return true;
			
		} catch (Exception ex) {
			CLog.TraceLog(String.format("[DBManager]addV2Columns to %s : %s", tbl, ex.getMessage()));
			StackTraceElement[] elem = ex.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString());
			// Reached only if building the list itself throws, since statement errors are caught
			// inside the loop.
			return false;
		}
	}
	
	/**
	 * Sets up the MySQL queue and result tables. Status 2 from checkV2Table on the queue table
	 * leaves both alone. Status 1 upgrades both with addV2Columns, so the result table is judged
	 * by the queue table's state. Status 0 issues CREATE TABLE IF NOT EXISTS for both, which
	 * leaves an existing table without V2 markers unchanged.
	 */
	public void createMysqlTableV2() {
		String query = "";
		try
		{
			
			int tsch = checkV2Table(CInfo.queue_table_name);
			if (tsch==2)
				return;
			else if (tsch==1) {
				addV2Columns(CInfo.queue_table_name);
				addV2Columns(CInfo.result_table_name);
				return;
			}
			
			String len = CInfo.etc_column_size;
			// Integer.parseInt throws NumberFormatException for a non-numeric etc_columns. The
			// catch below takes only SQLException, so the exception reaches connect's Throwable
			// handler and connect returns false.
			int etc_columns = Integer.parseInt(CInfo.etc_columns);
			StringBuilder builder = new StringBuilder();
			builder.append("CREATE TABLE if not exists "+CInfo.queue_table_name+ " ( "); 
			
			// The queue id is AUTO_INCREMENT; InitMsgQueueId later moves its counter past ids
			// already present in the result and log tables.
			builder.append("id int(11) NOT NULL AUTO_INCREMENT,");
			builder.append("kind smallint(6) NOT NULL,");
			builder.append("callbackNo varchar(20) NOT NULL,");
			builder.append("receiveNo varchar(20) NOT NULL,");
			builder.append("subject varchar(100) DEFAULT NULL,");
			builder.append("message varchar(3000) NOT NULL,");
			builder.append("mmsfile_path varchar(300) DEFAULT NULL,");
			builder.append("isReserved char(1) DEFAULT 'N',");
			builder.append("reservedTime datetime DEFAULT NULL,");
			builder.append("registTime datetime DEFAULT NULL,");
			builder.append("sendTime datetime DEFAULT NULL,");
			builder.append("responseTime datetime DEFAULT NULL,");
			builder.append("resultTime datetime DEFAULT NULL,");
			builder.append("state smallint(6) DEFAULT '0',");
			builder.append("result int DEFAULT '-1',");
			builder.append("telecom tinyint(4) DEFAULT NULL,");
	
			// Adds etc_columns numbered free-text columns of width etc_column_size. For example,
			// etc_columns 3 and size 100 give etc1, etc2 and etc3, each varchar(100) DEFAULT NULL;
			// 0 adds none.
			for(int i = 0; i < etc_columns; i++) {
				builder.append(" etc"+String.valueOf(i+1)+" varchar("+len+") DEFAULT NULL,");
			}
			//v2 추가필드
			builder.append("mmsfile_path2 varchar(300) DEFAULT NULL,");
			builder.append("mmsfile_path3 varchar(300) DEFAULT NULL,");
			builder.append("AFTALK_SENDER_KEY\tvarchar(40),");
			builder.append("AFTALK_USER_KEY\tvarchar(40),");
			builder.append("AFTALK_TMPLGRP_CD\tvarchar(40),");
			builder.append("AFTALK_BUTTON\tvarchar(4000),");
			builder.append("AFTALK_IMGLINK\tvarchar(1000),");
			builder.append("AFTALK_REPLACE_TYPE\tchar,");
			builder.append("AFTALK_REPLACE_MSG\tvarchar(3000),");
			builder.append("AFTALK_REPLACE_ID int DEFAULT 0,");
			builder.append("AFTALK_AD_FLAG\tvarchar(2),");
			builder.append("AFTALK_GRPSEQ\tint,");
			
			// Indexes on kind, state, result and AFTALK_REPLACE_TYPE. idx_rtxtype is the same
			// index name that addV2Columns uses when it upgrades a table.
			builder.append("KEY idx_kind (kind),");
			builder.append("KEY idx_state (state),");			
			builder.append("KEY idx_result (result),");
			builder.append("KEY idx_rtxtype (AFTALK_REPLACE_TYPE),");
			
			builder.append(" PRIMARY KEY (id)");
			// The storage engine comes from CInfo.db_engine, whereas createMysqlBakTableV2 fixes
			// InnoDB.
			builder.append(") ENGINE=");
			builder.append(CInfo.db_engine);
			builder.append(" DEFAULT CHARSET=utf8;");

			query = builder.toString();
			m_st.execute(query);

			builder.setLength(0);
			// The result table repeats the queue layout, also with an AUTO_INCREMENT id, but is
			// indexed only on state and result.
			builder.append("CREATE TABLE if not exists "+CInfo.result_table_name+ " ( ");
			
			builder.append("id int(11) NOT NULL AUTO_INCREMENT,");
			builder.append("kind smallint(6) NOT NULL,");
			builder.append("callbackNo varchar(20) NOT NULL,");
			builder.append("receiveNo varchar(20) NOT NULL,");
			builder.append("subject varchar(100) DEFAULT NULL,");
			builder.append("message varchar(3000) NOT NULL,");
			builder.append("mmsfile_path varchar(300) DEFAULT NULL,");
			builder.append("isReserved char(1) DEFAULT 'N',");
			builder.append("reservedTime datetime DEFAULT NULL,");
			builder.append("registTime datetime DEFAULT NULL,");
			builder.append("sendTime datetime DEFAULT NULL,");
			builder.append("responseTime datetime DEFAULT NULL,");
			builder.append("resultTime datetime DEFAULT NULL,");
			builder.append("state smallint(6) DEFAULT '0',");
			builder.append("result int DEFAULT '-1',");
			builder.append("telecom tinyint(4) DEFAULT NULL,");
	
			for(int i = 0; i < etc_columns; i++) {
				builder.append(" etc"+String.valueOf(i+1)+" varchar("+len+") DEFAULT NULL,");
			}
			//v2 추가필드
			builder.append("mmsfile_path2 varchar(300) DEFAULT NULL,");
			builder.append("mmsfile_path3 varchar(300) DEFAULT NULL,");
			builder.append("AFTALK_SENDER_KEY\tvarchar(40),");
			builder.append("AFTALK_USER_KEY\tvarchar(40),");
			builder.append("AFTALK_TMPLGRP_CD\tvarchar(40),");
			builder.append("AFTALK_BUTTON\tvarchar(4000),");
			builder.append("AFTALK_IMGLINK\tvarchar(1000),");
			builder.append("AFTALK_REPLACE_TYPE\tchar,");
			builder.append("AFTALK_REPLACE_MSG\tvarchar(3000),");
			builder.append("AFTALK_REPLACE_ID integer DEFAULT 0,");
			builder.append("AFTALK_AD_FLAG\tvarchar(2),");
			builder.append("AFTALK_GRPSEQ\tinteger,");
			
			builder.append("KEY state (state),");			
			builder.append("KEY result (result),");
			
			builder.append(" PRIMARY KEY (id)");
			builder.append(") ENGINE=");
			builder.append(CInfo.db_engine);
			builder.append(" DEFAULT CHARSET=utf8;");

			query = builder.toString();
			m_st.execute(query);
		} 
		catch (SQLException e) {
			CLog.TraceLog("[DBManager] createMysqlTableV2 failed" + e.getMessage());
			StackTraceElement[] elem = e.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString());
		}
	}
	
	/**
	 * Creates or upgrades one MySQL log table. A null logTableName falls back to GetLogTableName,
	 * so with a daily or monthly log_table_type the table for the current date is used. The
	 * checkV2Table statuses are handled as for the queue table, but only this one table is
	 * touched.
	 */
	public void createMysqlLogTableV2(String logTableName) {
		try {
			
			String fullLogTblName = GetLogTableName();
			if (logTableName==null)
				logTableName = fullLogTblName;
			int tsch = checkV2Table(logTableName);
			if (tsch==2)					
				return;
			else if (tsch==1) {
				addV2Columns(logTableName);
				return;
			}
			
			String len = CInfo.etc_column_size;
			int etc_columns = Integer.parseInt(CInfo.etc_columns);
	
			StringBuilder builder = new StringBuilder();
			builder.append("CREATE TABLE if not exists "+logTableName+ " ( ");
			
			builder.append("id int(11) NOT NULL AUTO_INCREMENT,");
			builder.append("kind smallint(6) NOT NULL,");
			builder.append("callbackNo varchar(20) NOT NULL,");
			builder.append("receiveNo varchar(20) NOT NULL,");
			builder.append("subject varchar(100) DEFAULT NULL,");
			builder.append("message varchar(3000) NOT NULL,");
			builder.append("mmsfile_path varchar(300) DEFAULT NULL,");
			builder.append("isReserved char(1) DEFAULT 'N',");
			builder.append("reservedTime datetime DEFAULT NULL,");
			builder.append("registTime datetime DEFAULT NULL,");
			builder.append("sendTime datetime DEFAULT NULL,");
			builder.append("responseTime datetime DEFAULT NULL,");
			builder.append("resultTime datetime DEFAULT NULL,");
			builder.append("state smallint(6) DEFAULT '0',");
			builder.append("result int DEFAULT '-1',");
			builder.append("telecom tinyint(4) DEFAULT NULL,");
	
			for(int i = 0; i < etc_columns; i++) {
				builder.append(" etc"+String.valueOf(i+1)+" varchar("+len+") DEFAULT NULL,");
			}
			//v2 추가필드
			builder.append("mmsfile_path2 varchar(300) DEFAULT NULL,");
			builder.append("mmsfile_path3 varchar(300) DEFAULT NULL,");
			builder.append("AFTALK_SENDER_KEY\tvarchar(40),");
			builder.append("AFTALK_USER_KEY\tvarchar(40),");
			builder.append("AFTALK_TMPLGRP_CD\tvarchar(40),");
			builder.append("AFTALK_BUTTON\tvarchar(4000),");
			builder.append("AFTALK_IMGLINK\tvarchar(1000),");
			builder.append("AFTALK_REPLACE_TYPE\tchar,");
			builder.append("AFTALK_REPLACE_MSG\tvarchar(3000),");
			builder.append("AFTALK_REPLACE_ID int DEFAULT 0,");
			builder.append("AFTALK_AD_FLAG\tvarchar(2),");
			builder.append("AFTALK_GRPSEQ\tint,");
	
			builder.append("KEY state (state),");
			builder.append("KEY reservedtime (isReserved, reservedTime),");

			String indexStr = "";
			for (int i=0;i<CInfo.log_table_index.size();i++) {
				// Adds one index per entry of CInfo.log_table_index, named after the table and a
				// two-digit position, with each entry inserted verbatim as the column list. For
				// example, table msg_log with entries receiveNo and sendTime gives 'INDEX
				// IX_msg_log_00 (receiveNo),' and 'INDEX IX_msg_log_01 (sendTime),'.
				indexStr = String.format("INDEX IX_%s_%02d (%s),", logTableName, i, CInfo.log_table_index.get(i));
				builder.append(indexStr);
			}
					
			builder.append(" PRIMARY KEY (id) ");
			builder.append(") ENGINE=");
			builder.append(CInfo.db_engine);
			builder.append(" DEFAULT CHARSET=utf8;");

			String query = builder.toString();

			m_st.execute(query);
			CLog.TraceLog("[DBManager] createMysqlLogTableV2 created: %s" + fullLogTblName);
		}
		catch (SQLException e) {
			CLog.TraceLog("[DBManager] createMysqlLogTableV2 failed" + e.getMessage());
			StackTraceElement[] elem = e.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString());
		}
	}
	
	/**
	 * SQL Server counterpart of createMysqlTableV2, with the same three-way handling of the
	 * checkV2Table status. Each CREATE shares its batch with an existence check on sysobjects, so
	 * a table that already exists is skipped.
	 */
	public void createMssqlTableV2() {
		
		try
		{
			
			int tsch = checkV2Table(CInfo.queue_table_name);
			if (tsch==2)
				return;
			else if (tsch==1) {
				addV2Columns(CInfo.queue_table_name);
				addV2Columns(CInfo.result_table_name);
				return;
			}
			
			String len = CInfo.etc_column_size;			
			int etc_columns = Integer.parseInt(CInfo.etc_columns);
			StringBuilder builder = new StringBuilder();
			builder.append("if not exists(select * from sysobjects where name = '"+CInfo.queue_table_name+"') ");
			
			builder.append("CREATE TABLE "+CInfo.queue_table_name+ " ( ");
			
			// identity(1,1) makes the database number queue rows from 1 upward. The result table
			// below declares id as a plain int, so its rows keep whatever id the inserting
			// statement supplies.
			builder.append("id int identity(1,1) NOT NULL,");
			builder.append("kind smallint NOT NULL,");
			builder.append("callbackNo varchar(20) NOT NULL,");
			builder.append("receiveNo varchar(20) NOT NULL,");
			builder.append("subject varchar(100) DEFAULT NULL,");
			builder.append("message varchar(3000) NOT NULL,");
			builder.append("mmsfile_path varchar(300) DEFAULT NULL,");
			builder.append("isReserved char(1) DEFAULT 'N',");
			builder.append("reservedTime datetime DEFAULT NULL,");
			builder.append("registTime datetime DEFAULT NULL,");
			builder.append("sendTime datetime DEFAULT NULL,");
			builder.append("responseTime datetime DEFAULT NULL,");
			builder.append("resultTime datetime DEFAULT NULL,");
			builder.append("state smallint DEFAULT '0',");
			builder.append("result int DEFAULT '-1',");
			builder.append("telecom tinyint DEFAULT NULL,");
			for(int i = 0; i < etc_columns; i++) {
				builder.append("etc"+String.valueOf(i+1)+" varchar("+len+") DEFAULT NULL,");
			}
			//v2 추가필드
			builder.append("mmsfile_path2 varchar(300) DEFAULT NULL,");
			builder.append("mmsfile_path3 varchar(300) DEFAULT NULL,");
			builder.append("AFTALK_SENDER_KEY\tvarchar(40),");
			builder.append("AFTALK_USER_KEY\tvarchar(40),");
			builder.append("AFTALK_TMPLGRP_CD\tvarchar(40),");
			builder.append("AFTALK_BUTTON\tvarchar(4000),");
			builder.append("AFTALK_IMGLINK\tvarchar(1000),");
			builder.append("AFTALK_REPLACE_TYPE\tchar,");
			builder.append("AFTALK_REPLACE_MSG\tvarchar(3000),");
			builder.append("AFTALK_REPLACE_ID integer DEFAULT 0,");
			builder.append("AFTALK_AD_FLAG\tvarchar(2),");
			builder.append("AFTALK_GRPSEQ\tinteger,");
			builder.append(" PRIMARY KEY (id));");
			
			String query = builder.toString();
			
			m_st.execute(query);

			builder.setLength(0);
			builder.append("if not exists(select * from sysobjects where name = '"+CInfo.result_table_name+"') ");
			builder.append("CREATE TABLE "+CInfo.result_table_name+ " ( ");
			
			builder.append("id int NOT NULL,");
			builder.append("kind smallint NOT NULL,");
			builder.append("callbackNo varchar(20) NOT NULL,");
			builder.append("receiveNo varchar(20) NOT NULL,");
			builder.append("subject varchar(100) DEFAULT NULL,");
			builder.append("message varchar(3000) NOT NULL,");
			builder.append("mmsfile_path varchar(300) DEFAULT NULL,");
			builder.append("isReserved char(1) DEFAULT 'N',");
			builder.append("reservedTime datetime DEFAULT NULL,");
			builder.append("registTime datetime DEFAULT NULL,");
			builder.append("sendTime datetime DEFAULT NULL,");
			builder.append("responseTime datetime DEFAULT NULL,");
			builder.append("resultTime datetime DEFAULT NULL,");
			builder.append("state smallint DEFAULT '0',");
			builder.append("result int DEFAULT '-1',");
			builder.append("telecom tinyint DEFAULT NULL,");
			for(int i = 0; i < etc_columns; i++) {
				builder.append("etc"+String.valueOf(i+1)+" varchar("+len+") DEFAULT NULL,");
			}
			//v2 추가필드
			builder.append("mmsfile_path2 varchar(300) DEFAULT NULL,");
			builder.append("mmsfile_path3 varchar(300) DEFAULT NULL,");
			builder.append("AFTALK_SENDER_KEY\tvarchar(40),");
			builder.append("AFTALK_USER_KEY\tvarchar(40),");
			builder.append("AFTALK_TMPLGRP_CD\tvarchar(40),");
			builder.append("AFTALK_BUTTON\tvarchar(4000),");
			builder.append("AFTALK_IMGLINK\tvarchar(1000),");
			builder.append("AFTALK_REPLACE_TYPE\tchar,");
			builder.append("AFTALK_REPLACE_MSG\tvarchar(3000),");
			builder.append("AFTALK_REPLACE_ID integer DEFAULT 0,");
			builder.append("AFTALK_AD_FLAG\tvarchar(2),");
			builder.append("AFTALK_GRPSEQ\tinteger,");
			builder.append(" PRIMARY KEY (id));");
			query = builder.toString();			
			m_st.execute(query);
		} 
		catch (SQLException e) {
			CLog.TraceLog("[DBManager] createMssqlTable failed" + e.getMessage());
			StackTraceElement[] elem = e.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString());
		}
	}	
	
	/**
	 * Creates a SQL Server log table with the result-table columns, plus one index per
	 * CInfo.log_table_index entry named IX_<table>_NN, as in the MySQL version.
	 */
	public void createMssqlLogTableV2(String logTableName) {
		
		try
		{
			
			// The V2 check, the upgrade and the CREATE below all use logTableName.
			int tsch = checkV2Table(logTableName);
			if (tsch==2)
				return;
			else if (tsch==1) {
				addV2Columns(logTableName);
				return;
			}
			
			String len = CInfo.etc_column_size;
			int etc_columns = Integer.parseInt(CInfo.etc_columns);	
	
			StringBuilder builder = new StringBuilder();
			builder.append("if not exists(select * from sysobjects where name = '"+logTableName+"') ");
			builder.append("CREATE TABLE "+logTableName+ " ( ");
			
			builder.append("id int NOT NULL,");
			builder.append("kind smallint NOT NULL,");
			builder.append("callbackNo varchar(20) NOT NULL,");
			builder.append("receiveNo varchar(20) NOT NULL,");
			builder.append("subject varchar(100) DEFAULT NULL,");
			builder.append("message varchar(3000) NOT NULL,");
			builder.append("mmsfile_path varchar(300) DEFAULT NULL,");
			builder.append("isReserved char(1) DEFAULT 'N',");
			builder.append("reservedTime datetime DEFAULT NULL,");
			builder.append("registTime datetime DEFAULT NULL,");
			builder.append("sendTime datetime DEFAULT NULL,");
			builder.append("responseTime datetime DEFAULT NULL,");
			builder.append("resultTime datetime DEFAULT NULL,");
			builder.append("state smallint DEFAULT '0',");
			builder.append("result int DEFAULT '-1',");
			builder.append("telecom tinyint DEFAULT NULL,");
			for(int i = 0; i < etc_columns; i++) {
				builder.append("etc"+String.valueOf(i+1)+" varchar("+len+") DEFAULT NULL,");
			}
			//v2 추가필드
			builder.append("mmsfile_path2 varchar(300) DEFAULT NULL,");
			builder.append("mmsfile_path3 varchar(300) DEFAULT NULL,");
			builder.append("AFTALK_SENDER_KEY\tvarchar(40),");
			builder.append("AFTALK_USER_KEY\tvarchar(40),");
			builder.append("AFTALK_TMPLGRP_CD\tvarchar(40),");
			builder.append("AFTALK_BUTTON\tvarchar(4000),");
			builder.append("AFTALK_IMGLINK\tvarchar(1000),");
			builder.append("AFTALK_REPLACE_TYPE\tchar,");
			builder.append("AFTALK_REPLACE_MSG\tvarchar(3000),");
			builder.append("AFTALK_REPLACE_ID integer DEFAULT 0,");
			builder.append("AFTALK_AD_FLAG\tvarchar(2),");
			builder.append("AFTALK_GRPSEQ\tinteger,");
	
			String indexStr = "";
			for (int i=0;i<CInfo.log_table_index.size();i++) {
				indexStr = String.format("INDEX IX_%s_%02d (%s),", logTableName, i, CInfo.log_table_index.get(i));
				builder.append(indexStr);
			}		
			
			builder.append(" PRIMARY KEY (id) );");
			
			String query = builder.toString();
			
			m_st.execute(query);
		} 
		catch (SQLException e) {
			CLog.TraceLog("[DBManager] createMssqlLogTable failed" + e.getMessage());
			StackTraceElement[] elem = e.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString());
		}
	}
	
	/**
	 * Oracle watchdog setup, following the same steps as createTiberoWatchdogTable with date
	 * columns and SYSDATE. connect commits the inserted row.
	 */
	public void createOracleWatchdogTable() {
		try {
			
			int tsch = checkWatchdogTable(CInfo.watchdog_tbl_name);
			if (tsch==1)
				return;
			
			StringBuilder builder = new StringBuilder();
			builder.append("CREATE TABLE "+CInfo.watchdog_tbl_name+ " ( ");
			builder.append("  agentid varchar(15) NOT NULL ,");
			builder.append("  mode_dup char(1) DEFAULT 'N',");
			builder.append("  mode_active char(1) NOT NULL ,");
			builder.append("  oper_active char(1) DEFAULT NULL ,");
			builder.append("  opertime date DEFAULT NULL ,");
			builder.append("  registtime date DEFAULT SYSDATE,");
			builder.append("  note  varchar(100) NULL,");
			builder.append("PRIMARY KEY (agentid))");
			
			String query = builder.toString();
			m_st.execute(query);
			
			String tmode_dup = CInfo.mode_dup ? "1":"0";
			String tmode_active = CInfo.mode_active ? "A":"S";
			String toper_active = CInfo.mode_active ? "A":"S";
			String dupsql = String.format("insert into %s (agentid,mode_dup,mode_active,"+
			"oper_active,opertime,note) values ('%s','%s','%s','%s',SYSDATE,'generated by this agent')",
					CInfo.watchdog_tbl_name, CInfo.kshot_uid[0], tmode_dup, tmode_active, toper_active);
			m_st.execute(dupsql);
			
			bWatchdogCreated = true;
			
		} catch (SQLException e) {
			CLog.TraceLog("[DBManager] createOracleWatchdogTable failed" + e.getMessage());
			StackTraceElement[] elem = e.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString());
		}
	}
	
	/**
	 * Inserts a watchdog row for each entry of CInfo.kshot_uid, using the current-time function of
	 * the database type, and commits after each row. The catch wraps the whole loop, so the first
	 * failure ends it. With three ids and a clash on the second, the first row stays committed and
	 * the third is never tried.
	 */
	public void insertWatchdogEntry() {
		try {
			
			String tmode_dup = CInfo.mode_dup ? "1":"0";
			String tmode_active = CInfo.mode_active ? "A":"S";
			String toper_active = CInfo.mode_active ? "A":"S";
			String dupsql = null;
			
			for (int i=0;i<CInfo.kshot_uid.length;i++) {
				if (CInfo.db_typeint == CInfo.DBTYPE_ORACLE || 
						CInfo.db_typeint == CInfo.DBTYPE_TIBERO)
					dupsql = String.format("insert into %s (agentid,mode_dup,mode_active,"+
							"oper_active,opertime,note) values ('%s','%s','%s','%s',SYSDATE,'generated by this agent')",
							CInfo.watchdog_tbl_name, CInfo.kshot_uid[i], tmode_dup, tmode_active, toper_active);			
				else if (CInfo.db_typeint == CInfo.DBTYPE_MSSQL)
					dupsql = String.format("insert into %s (agentid,mode_dup,mode_active,"+
							"oper_active,opertime,note) values ('%s','%s','%s','%s',GETDATE(),'generated by this agent')",
							CInfo.watchdog_tbl_name, CInfo.kshot_uid[i], tmode_dup, tmode_active, toper_active);			
				else // MySQL
					dupsql = String.format("insert into %s (agentid,mode_dup,mode_active,"+
							"oper_active,opertime,note) values ('%s','%s','%s','%s',NOW(),'generated by this agent')",
							CInfo.watchdog_tbl_name, CInfo.kshot_uid[i], tmode_dup, tmode_active, toper_active);			
				
				// The statement text is chosen per row inside the loop, but only the agent id
				// differs between iterations.
				m_st.execute(dupsql);
				m_con.commit();
				CLog.TraceLog(String.format("[DBManager] insertWatchdogEntry: agentid %s tmode_active %s",
						CInfo.kshot_uid[i], tmode_active));
			}
			
		} catch (SQLException e) {
			CLog.TraceLog("[DBManager] insertWatchdogEntry failed" + e.getMessage());
			StackTraceElement[] elem = e.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString());
		}
	}

	/**
	 * SQL Server watchdog setup, following the Oracle steps but with datetime columns and
	 * GETDATE(). connect calls it before turning auto-commit off, so the insert is committed as it
	 * executes.
	 */
	public void createMssqlWatchdogTable() {
		try {
			
			int tsch = checkWatchdogTable(CInfo.watchdog_tbl_name);
			if (tsch==1)
				return;
			
			StringBuilder builder = new StringBuilder();
			builder.append("CREATE TABLE "+CInfo.watchdog_tbl_name+ " ( ");
			builder.append("  agentid varchar(15) NOT NULL ,");
			builder.append("  mode_dup char(1) DEFAULT 'N',");
			builder.append("  mode_active char(1) NOT NULL ,");
			builder.append("  oper_active char(1) DEFAULT NULL ,");
			builder.append("  opertime datetime DEFAULT NULL ,");
			builder.append("  registtime datetime DEFAULT GETDATE(),");
			builder.append("  note  varchar(100) NULL,");
			builder.append("PRIMARY KEY (agentid))");
			
			String query = builder.toString();
			m_st.execute(query);
			
			String tmode_dup = CInfo.mode_dup ? "1":"0";
			String tmode_active = CInfo.mode_active ? "A":"S";
			String toper_active = CInfo.mode_active ? "A":"S";
			String dupsql = String.format("insert into %s (agentid,mode_dup,mode_active,"+
			"oper_active,opertime,note) values ('%s','%s','%s','%s',GETDATE(),'generated by this agent')",
					CInfo.watchdog_tbl_name, CInfo.kshot_uid[0], tmode_dup, tmode_active, toper_active);
			m_st.execute(dupsql);
			
			bWatchdogCreated = true;
			
		} catch (SQLException e) {
			CLog.TraceLog("[DBManager] createMssqlWatchdogTable failed" + e.getMessage());
			StackTraceElement[] elem = e.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString());
		}
	}
	
	/**
	 * MySQL watchdog setup; as on SQL Server, it runs while auto-commit is still on. opertime also
	 * defaults to NOW() here, although the insert sets it explicitly.
	 */
	public void createMysqlWatchdogTable() {
		try {
			
			int tsch = checkWatchdogTable(CInfo.watchdog_tbl_name);
			if (tsch==1)
				return;
			
			StringBuilder builder = new StringBuilder();
			builder.append("CREATE TABLE "+CInfo.watchdog_tbl_name+ " ( ");
			builder.append("  agentid varchar(15) NOT NULL ,");
			builder.append("  mode_dup char(1) DEFAULT 'N',");
			builder.append("  mode_active char(1) NOT NULL ,");
			builder.append("  oper_active char(1) DEFAULT NULL ,");
			builder.append("  opertime datetime DEFAULT NOW() ,");
			builder.append("  registtime datetime DEFAULT NOW(),");
			builder.append("  note  varchar(100) NULL,");
			builder.append("PRIMARY KEY (agentid))");
			
			String query = builder.toString();
			m_st.execute(query);
			
			String tmode_dup = CInfo.mode_dup ? "1":"0";
			String tmode_active = CInfo.mode_active ? "A":"S";
			String toper_active = CInfo.mode_active ? "A":"S";
			String dupsql = String.format("insert into %s (agentid,mode_dup,mode_active,"+
			"oper_active,opertime,note) values ('%s','%s','%s','%s',NOW(),'generated by this agent')",
					CInfo.watchdog_tbl_name, CInfo.kshot_uid[0], tmode_dup, tmode_active, toper_active);
			m_st.execute(dupsql);
			
			bWatchdogCreated = true;
			
		} catch (SQLException e) {
			CLog.TraceLog("[DBManager] createMysqlWatchdogTable failed" + e.getMessage());
			StackTraceElement[] elem = e.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString());
		}
	}
	
	/**
	 * Oracle queue and result setup. Status 2 from checkV2Table returns at once, and status 1
	 * upgrades both tables. Status 0 covers both a missing table and an old table without
	 * MMSFILE_PATH, so the tab lookups decide. Each table is created only when tab has no entry
	 * for it, the queue together with its sequence and the result table together with its indexes.
	 */
	public void createOracleTableV2() {
		
		try
		{
			
			int tsch = checkV2Table(CInfo.queue_table_name);
			if (tsch==2)
				return;
			else if (tsch==1) {
				addV2Columns(CInfo.queue_table_name);
				addV2Columns(CInfo.result_table_name);
				return;
			}
			
			String len = CInfo.etc_column_size;
			
			String existTable = "select tname from tab where tname='"+CInfo.queue_table_name+"'";
			ResultSet rs = m_st.executeQuery(existTable);
			int etc_columns = Integer.parseInt(CInfo.etc_columns);
			// One builder serves both CREATE statements. It is cleared after the queue table and
			// is still empty when the queue table already existed.
			StringBuilder builder = new StringBuilder();
			//create new table
			if(!rs.next()) {
				
				builder.append("CREATE TABLE "+CInfo.queue_table_name+ " ( ");
				
				builder.append("id number(10,0) NOT NULL,");
				builder.append("kind number(2,0) NOT NULL ,");
				builder.append("callbackNo varchar(20) NOT NULL ,");
				builder.append("receiveNo varchar(20) NOT NULL ,");
				builder.append("subject varchar(100) DEFAULT NULL ,");
				builder.append("message varchar(3000) NOT NULL,");
				builder.append("mmsfile_path varchar(300) DEFAULT NULL,");
				builder.append("isReserved char(1) DEFAULT 'N' ,");
				builder.append("reservedTime date DEFAULT NULL ,");
				builder.append("registTime date DEFAULT NULL ,");
				builder.append("sendTime date DEFAULT NULL ,");
				builder.append("responseTime date DEFAULT NULL ,");
				builder.append("resultTime date DEFAULT NULL ,");
				builder.append("state number(2,0) DEFAULT '0' ,");
				builder.append("result number(5,0) DEFAULT '-1' ,");
				builder.append("telecom number(2,0) DEFAULT NULL,");
				for(int i = 0; i < etc_columns; i++) {
					builder.append("etc"+String.valueOf(i+1)+" varchar("+len+") DEFAULT NULL,");
				}
				//v2 추가필드
				builder.append("mmsfile_path2 varchar(300) DEFAULT NULL,");
				builder.append("mmsfile_path3 varchar(300) DEFAULT NULL,");
				builder.append("AFTALK_SENDER_KEY\tvarchar(40),");
				builder.append("AFTALK_USER_KEY\tvarchar(40),");
				builder.append("AFTALK_TMPLGRP_CD\tvarchar(40),");
				builder.append("AFTALK_BUTTON\tvarchar(4000),");
				builder.append("AFTALK_IMGLINK\tvarchar(1000),");
				builder.append("AFTALK_REPLACE_TYPE\tchar,");
				builder.append("AFTALK_REPLACE_MSG\tvarchar(3000),");
				builder.append("AFTALK_REPLACE_ID number(10,0) DEFAULT '0',");
				builder.append("AFTALK_AD_FLAG\tvarchar(2),");
				builder.append("AFTALK_GRPSEQ\tnumber(10,0),");
				builder.append("PRIMARY KEY (id))");
				
				String query = builder.toString();
				
				m_st.execute(query);			
		
				builder.setLength(0);
				
				//sequence 생성	
				String ssql = String.format("CREATE SEQUENCE %s START WITH 1 INCREMENT BY 1 MAXVALUE 1000000000 CYCLE CACHE 20 NOORDER",
							CInfo.oracle_sequence);
				// The sequence named by CInfo.oracle_sequence counts 1, 2, 3 up to 1,000,000,000
				// and then wraps back to 1 because of CYCLE. CACHE 20 preallocates 20 values at a
				// time, so values held in memory at shutdown leave gaps.
				m_st.execute(ssql);
			}
			
			existTable = "select tname from tab where tname='"+CInfo.result_table_name+"'";
			rs = m_st.executeQuery(existTable);
			if(!rs.next()) {
	
				builder.append("CREATE TABLE "+CInfo.result_table_name+ " ( ");
				
				builder.append("id number(10,0) NOT NULL,");
				builder.append("kind number(2,0) NOT NULL ,");
				builder.append("callbackNo varchar(20) NOT NULL ,");
				builder.append("receiveNo varchar(20) NOT NULL ,");
				builder.append("subject varchar(100) DEFAULT NULL ,");
				builder.append("message varchar(3000) NOT NULL,");
				builder.append("mmsfile_path varchar(300) DEFAULT NULL,");
				builder.append("isReserved char(1) DEFAULT 'N' ,");
				builder.append("reservedTime date DEFAULT NULL ,");
				builder.append("registTime date DEFAULT NULL ,");
				builder.append("sendTime date DEFAULT NULL ,");
				builder.append("responseTime date DEFAULT NULL ,");
				builder.append("resultTime date DEFAULT NULL ,");
				builder.append("state number(2,0) DEFAULT '0' ,");
				builder.append("result number(5,0) DEFAULT '-1' ,");
				builder.append("telecom number(2,0) DEFAULT NULL,");
				for(int i = 0; i < etc_columns; i++) {
					builder.append("etc"+String.valueOf(i+1)+" varchar("+len+") DEFAULT NULL,");
				}
				//v2 추가필드
				builder.append("mmsfile_path2 varchar(300) DEFAULT NULL,");
				builder.append("mmsfile_path3 varchar(300) DEFAULT NULL,");
				builder.append("AFTALK_SENDER_KEY\tvarchar(40),");
				builder.append("AFTALK_USER_KEY\tvarchar(40),");
				builder.append("AFTALK_TMPLGRP_CD\tvarchar(40),");
				builder.append("AFTALK_BUTTON\tvarchar(4000),");
				builder.append("AFTALK_IMGLINK\tvarchar(1000),");
				builder.append("AFTALK_REPLACE_TYPE\tchar,");
				builder.append("AFTALK_REPLACE_MSG\tvarchar(3000),");
				builder.append("AFTALK_REPLACE_ID number(10,0) DEFAULT '0',");
				builder.append("AFTALK_AD_FLAG\tvarchar(2),");
				builder.append("AFTALK_GRPSEQ\tnumber(10,0),");
				builder.append("PRIMARY KEY (id))");
				
				String query = builder.toString();
				
				m_st.execute(query);
				//index 생성
				String crindex = String.format("CREATE INDEX IDX_%s_KIND ON %s (kind)", CInfo.result_table_name,
						CInfo.result_table_name);
						// The result table gets four single-column indexes, on kind, receiveNo,
						// callbackNo and result, each named IDX_<table>_<suffix>.
						m_st.execute(crindex);
						
				String crindex2 = String.format("CREATE INDEX IDX_%s_RCVNUM ON %s (receiveNo)", CInfo.result_table_name,
						CInfo.result_table_name);
						m_st.execute(crindex2);
				
				String crindex3 = String.format("CREATE INDEX IDX_%s_CALLBACK ON %s (callbackNo)", CInfo.result_table_name,
						CInfo.result_table_name);
						m_st.execute(crindex3);
				
				String crindex4 = String.format("CREATE INDEX IDX_%s_RESULT ON %s (result)", CInfo.result_table_name,
						CInfo.result_table_name);
						m_st.execute(crindex4);
			}
		} 
		catch (SQLException e) {
			CLog.TraceLog("[DBManager] createOracleTableV2 failed" + e.getMessage());
			StackTraceElement[] elem = e.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString());
		}
	}
	
	/**
	 * The V2 check and upgrade, the lookup and the CREATE below all use logTableName.
	 */
	public void createOracleLogTableV2(String logTableName) {
		// Oracle log table: when the status is 0 and tab has no entry for it, creates the table
		// with the result-table layout and the same four indexes.
		try {
			int tsch = checkV2Table(logTableName);
			if (tsch==2)
				return;
			else if (tsch==1) {
				addV2Columns(logTableName);
				return;
			}
			
			String len = CInfo.etc_column_size;
			String existTable = "select tname from tab where tname='"+logTableName+"'";
			ResultSet rs = m_st.executeQuery(existTable);
			int etc_columns = Integer.parseInt(CInfo.etc_columns);
			StringBuilder builder = new StringBuilder();
			if(!rs.next()) {
				String indexStr = "";
				for (int i=0;i<CInfo.log_table_index.size();i++)
					indexStr = indexStr + "INDEX IX_"+ logTableName + "_" + String.format("%02d", i) 
							+" ("+ CInfo.log_table_index.get(i) +"),";

				builder.append("CREATE TABLE "+logTableName+ " ( ");
				
				builder.append("id number(10,0) NOT NULL,");
				builder.append("kind number(2,0) NOT NULL ,");
				builder.append("callbackNo varchar(20) NOT NULL ,");
				builder.append("receiveNo varchar(20) NOT NULL ,");
				builder.append("subject varchar(100) DEFAULT NULL ,");
				builder.append("message varchar(3000) NOT NULL,");
				builder.append("mmsfile_path varchar(300) DEFAULT NULL,");
				builder.append("isReserved char(1) DEFAULT 'N' ,");
				builder.append("reservedTime date DEFAULT NULL ,");
				builder.append("registTime date DEFAULT NULL ,");
				builder.append("sendTime date DEFAULT NULL ,");
				builder.append("responseTime date DEFAULT NULL ,");
				builder.append("resultTime date DEFAULT NULL ,");
				builder.append("state number(2,0) DEFAULT '0' ,");
				builder.append("result number(5,0) DEFAULT '-1' ,");
				builder.append("telecom number(2,0) DEFAULT NULL,");
				for(int i = 0; i < etc_columns; i++) {
					builder.append("etc"+String.valueOf(i+1)+" varchar("+len+") DEFAULT NULL,");
				}
				//v2 추가필드
				builder.append("mmsfile_path2 varchar(300) DEFAULT NULL,");
				builder.append("mmsfile_path3 varchar(300) DEFAULT NULL,");
				builder.append("AFTALK_SENDER_KEY\tvarchar(40),");
				builder.append("AFTALK_USER_KEY\tvarchar(40),");
				builder.append("AFTALK_TMPLGRP_CD\tvarchar(40),");
				builder.append("AFTALK_BUTTON\tvarchar(4000),");
				builder.append("AFTALK_IMGLINK\tvarchar(1000),");
				builder.append("AFTALK_REPLACE_TYPE\tchar,");
				builder.append("AFTALK_REPLACE_MSG\tvarchar(3000),");
				builder.append("AFTALK_REPLACE_ID number(10,0) DEFAULT '0',");
				builder.append("AFTALK_AD_FLAG\tvarchar(2),");
				builder.append("AFTALK_GRPSEQ\tnumber(10,0),");
				builder.append("PRIMARY KEY (id))");
				
				String query = builder.toString();
				
				m_st.execute(query);
				//index 생성
				String crindex = String.format("CREATE INDEX IDX_%s_KIND ON %s (kind)", logTableName,
							logTableName);
					m_st.execute(crindex); 
						
				String crindex2 = String.format("CREATE INDEX IDX_%s_RCVNUM ON %s (receiveNo)", logTableName,
						logTableName);
					m_st.execute(crindex2);
					
				String crindex3 = String.format("CREATE INDEX IDX_%s_CALLBACK ON %s (callbackNo)", logTableName,
						logTableName);
					m_st.execute(crindex3);
					
				String crindex4 = String.format("CREATE INDEX IDX_%s_RESULT ON %s (result)", logTableName,
						logTableName);
					m_st.execute(crindex4);		
			}
		}
		catch (SQLException e) {
			CLog.TraceLog("[DBManager] createOracleLogTableV2 failed" + e.getMessage());
			StackTraceElement[] elem = e.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString());
		}
	}
	
	/**
	 * Tibero version of createOracleTableV2. It differs in the existence lookup, which queries
	 * ALL_TAB_COMMENTS, and in creating the indexes with INITRANS 5.
	 */
	public void createTiberoTableV2() {
		
		try
		{
			
			int tsch = checkV2Table(CInfo.queue_table_name);
			if (tsch==2)
				return;
			else if (tsch==1) {
				addV2Columns(CInfo.queue_table_name);
				addV2Columns(CInfo.result_table_name);
				return;
			}
			
			String len = CInfo.etc_column_size;
			
			String existTable = String.format("select TABLE_NAME from ALL_TAB_COMMENTS "+
					" where TABLE_NAME='%s'",CInfo.queue_table_name);
			ResultSet rs = m_st.executeQuery(existTable);
			int etc_columns = Integer.parseInt(CInfo.etc_columns);
			StringBuilder builder = new StringBuilder();
			//create new table
			if(!rs.next()) {
				
				builder.append("CREATE TABLE "+CInfo.queue_table_name+ " ( ");
				
				builder.append("id number(10,0) NOT NULL,");
				builder.append("kind number(2,0) NOT NULL ,");
				builder.append("callbackNo varchar(20) NOT NULL ,");
				builder.append("receiveNo varchar(20) NOT NULL ,");
				builder.append("subject varchar(100) DEFAULT NULL ,");
				builder.append("message varchar(3000) NOT NULL,");
				builder.append("mmsfile_path varchar(300) DEFAULT NULL,");
				builder.append("isReserved char(1) DEFAULT 'N' ,");
				builder.append("reservedTime date DEFAULT NULL ,");
				builder.append("registTime date DEFAULT NULL ,");
				builder.append("sendTime date DEFAULT NULL ,");
				builder.append("responseTime date DEFAULT NULL ,");
				builder.append("resultTime date DEFAULT NULL ,");
				builder.append("state number(2,0) DEFAULT '0' ,");
				builder.append("result number(5,0) DEFAULT '-1' ,");
				builder.append("telecom number(2,0) DEFAULT NULL,");
				for(int i = 0; i < etc_columns; i++) {
					builder.append("etc"+String.valueOf(i+1)+" varchar("+len+") DEFAULT NULL,");
				}
				//v2 추가필드
				builder.append("mmsfile_path2 varchar(300) DEFAULT NULL,");
				builder.append("mmsfile_path3 varchar(300) DEFAULT NULL,");
				builder.append("AFTALK_SENDER_KEY\tvarchar(40),");
				builder.append("AFTALK_USER_KEY\tvarchar(40),");
				builder.append("AFTALK_TMPLGRP_CD\tvarchar(40),");
				builder.append("AFTALK_BUTTON\tvarchar(4000),");
				builder.append("AFTALK_IMGLINK\tvarchar(1000),");
				builder.append("AFTALK_REPLACE_TYPE\tchar,");
				builder.append("AFTALK_REPLACE_MSG\tvarchar(3000),");
				builder.append("AFTALK_REPLACE_ID number(10,0) DEFAULT '0',");
				builder.append("AFTALK_AD_FLAG\tvarchar(2),");
				builder.append("AFTALK_GRPSEQ\tnumber(10,0),");
				builder.append("PRIMARY KEY (id))");
				
				String query = builder.toString();
				
				m_st.execute(query);			
		
				builder.setLength(0);
				
				//sequence 생성	
				String ssql = String.format("CREATE SEQUENCE %s START WITH 1 INCREMENT BY 1 MAXVALUE 1000000000 CYCLE CACHE 20 NOORDER",
							CInfo.oracle_sequence);
				// Same CYCLE sequence as on Oracle, also named by CInfo.oracle_sequence.
				m_st.execute(ssql);
			}
			
			existTable = String.format("select TABLE_NAME from ALL_TAB_COMMENTS  where TABLE_NAME='%s'",CInfo.result_table_name);
			rs = m_st.executeQuery(existTable);
			if(!rs.next()) {
					
				builder.append("CREATE TABLE "+CInfo.result_table_name+ " ( ");
				
				builder.append("id number(10,0) NOT NULL,");
				builder.append("kind number(2,0) NOT NULL ,");
				builder.append("callbackNo varchar(20) NOT NULL ,");
				builder.append("receiveNo varchar(20) NOT NULL ,");
				builder.append("subject varchar(100) DEFAULT NULL ,");
				builder.append("message varchar(3000) NOT NULL,");
				builder.append("mmsfile_path varchar(300) DEFAULT NULL,");
				builder.append("isReserved char(1) DEFAULT 'N' ,");
				builder.append("reservedTime date DEFAULT NULL ,");
				builder.append("registTime date DEFAULT NULL ,");
				builder.append("sendTime date DEFAULT NULL ,");
				builder.append("responseTime date DEFAULT NULL ,");
				builder.append("resultTime date DEFAULT NULL ,");
				builder.append("state number(2,0) DEFAULT '0' ,");
				builder.append("result number(5,0) DEFAULT '-1' ,");
				builder.append("telecom number(2,0) DEFAULT NULL,");
				for(int i = 0; i < etc_columns; i++) {
					builder.append("etc"+String.valueOf(i+1)+" varchar("+len+") DEFAULT NULL,");
				}
				//v2 추가필드
				builder.append("mmsfile_path2 varchar(300) DEFAULT NULL,");
				builder.append("mmsfile_path3 varchar(300) DEFAULT NULL,");
				builder.append("AFTALK_SENDER_KEY\tvarchar(40),");
				builder.append("AFTALK_USER_KEY\tvarchar(40),");
				builder.append("AFTALK_TMPLGRP_CD\tvarchar(40),");
				builder.append("AFTALK_BUTTON\tvarchar(4000),");
				builder.append("AFTALK_IMGLINK\tvarchar(1000),");
				builder.append("AFTALK_REPLACE_TYPE\tchar,");
				builder.append("AFTALK_REPLACE_MSG\tvarchar(3000),");
				builder.append("AFTALK_REPLACE_ID number(10,0) DEFAULT '0',");
				builder.append("AFTALK_AD_FLAG\tvarchar(2),");
				builder.append("AFTALK_GRPSEQ\tnumber(10,0),");
				builder.append("PRIMARY KEY (id) )");

				String query = builder.toString();
				
				m_st.execute(query);
				//index 생성
				String crindex = String.format("CREATE INDEX IDX_%s_KIND ON %s (kind) INITRANS 5;", CInfo.result_table_name,
							CInfo.result_table_name);
				// INITRANS 5 reserves five transaction slots in each index block, which lets more
				// concurrent transactions change a block without waiting for slot space.
				m_st.execute(crindex); 
						
				String crindex2 = String.format("CREATE INDEX IDX_%s_RCVNUM ON %s (receiveNo) INITRANS 5;", CInfo.result_table_name,
						CInfo.result_table_name);
					m_st.execute(crindex2);
					
				String crindex3 = String.format("CREATE INDEX IDX_%s_CALLBACK ON %s (callbackNo) INITRANS 5;", CInfo.result_table_name,
						CInfo.result_table_name);
					m_st.execute(crindex3);
					
				String crindex4 = String.format("CREATE INDEX IDX_%s_RESULT ON %s (result) INITRANS 5;", CInfo.result_table_name,
						CInfo.result_table_name);
					m_st.execute(crindex4);
			}
		} 
		catch (SQLException e) {
			CLog.TraceLog("[DBManager] createTiberoTableV2 failed" + e.getMessage());
			StackTraceElement[] elem = e.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString());
		}
	}
	
	/**
	 * Tibero log table. When neither checkV2Table nor ALL_TAB_COMMENTS finds it, the table is
	 * created with the result-table layout and four INITRANS 5 indexes; log_table_index is not
	 * consulted.
	 */
	public void createTiberoLogTableV2(String logTableName) {
		try {
			int tsch = checkV2Table(logTableName);
			if (tsch==2)
				return;
			else if (tsch==1) {
				addV2Columns(logTableName);
				return;
			}
			
			String len = CInfo.etc_column_size;
			String existTable = String.format("select TABLE_NAME from ALL_TAB_COMMENTS  where TABLE_NAME='%s'",logTableName);
			ResultSet rs = m_st.executeQuery(existTable);
			int etc_columns = Integer.parseInt(CInfo.etc_columns);
			StringBuilder builder = new StringBuilder();
			if(!rs.next()) {
				builder.append("CREATE TABLE "+logTableName+ " ( ");

				builder.append("id number(10,0) NOT NULL,");
				builder.append("kind number(2,0) NOT NULL ,");
				builder.append("callbackNo varchar(20) NOT NULL ,");
				builder.append("receiveNo varchar(20) NOT NULL ,");
				builder.append("subject varchar(100) DEFAULT NULL ,");
				builder.append("message varchar(3000) NOT NULL,");
				builder.append("mmsfile_path varchar(300) DEFAULT NULL,");
				builder.append("isReserved char(1) DEFAULT 'N' ,");
				builder.append("reservedTime date DEFAULT NULL ,");
				builder.append("registTime date DEFAULT NULL ,");
				builder.append("sendTime date DEFAULT NULL ,");
				builder.append("responseTime date DEFAULT NULL ,");
				builder.append("resultTime date DEFAULT NULL ,");
				builder.append("state number(2,0) DEFAULT '0' ,");
				builder.append("result number(5,0) DEFAULT '-1' ,");
				builder.append("telecom number(2,0) DEFAULT NULL,");
				for(int i = 0; i < etc_columns; i++) {
					builder.append("etc"+String.valueOf(i+1)+" varchar("+len+") DEFAULT NULL,");
				}
				//v2 추가필드
				builder.append("mmsfile_path2 varchar(300) DEFAULT NULL,");
				builder.append("mmsfile_path3 varchar(300) DEFAULT NULL,");
				builder.append("AFTALK_SENDER_KEY\tvarchar(40),");
				builder.append("AFTALK_USER_KEY\tvarchar(40),");
				builder.append("AFTALK_TMPLGRP_CD\tvarchar(40),");
				builder.append("AFTALK_BUTTON\tvarchar(4000),");
				builder.append("AFTALK_IMGLINK\tvarchar(1000),");
				builder.append("AFTALK_REPLACE_TYPE\tchar,");
				builder.append("AFTALK_REPLACE_MSG\tvarchar(3000),");
				builder.append("AFTALK_REPLACE_ID number(10,0) DEFAULT '0',");
				builder.append("AFTALK_AD_FLAG\tvarchar(2),");
				builder.append("AFTALK_GRPSEQ\tnumber(10,0),");
				builder.append("PRIMARY KEY (id))");
				
				String query = builder.toString();				
				m_st.execute(query);
				//index 생성
				String crindex = String.format("CREATE INDEX IDX_%s_KIND ON %s (kind) INITRANS 5;", logTableName,
							logTableName);
					m_st.execute(crindex); 
						
				String crindex2 = String.format("CREATE INDEX IDX_%s_RCVNUM ON %s (receiveNo) INITRANS 5;", logTableName,
						logTableName);
					m_st.execute(crindex2);
					
				String crindex3 = String.format("CREATE INDEX IDX_%s_CALLBACK ON %s (callbackNo) INITRANS 5;", logTableName,
						logTableName);
					m_st.execute(crindex3);
					
				String crindex4 = String.format("CREATE INDEX IDX_%s_RESULT ON %s (result) INITRANS 5;", logTableName,
						logTableName);
					m_st.execute(crindex4);
			}
		}
		catch (SQLException e) {
			CLog.TraceLog("[DBManager] createTiberoLogTableV2 failed" + e.getMessage());
			StackTraceElement[] elem = e.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString());
		}
	}
	
	/**
	 * Creates the MySQL backup table that execQuery copies clashing rows into. It has no primary
	 * key or index, so the same id can be stored more than once, and its engine is InnoDB rather
	 * than CInfo.db_engine.
	 */
	public void createMysqlBakTableV2() {
		try
		{
			int tsch = checkV2Table(CInfo.bak_table_name);
			if (tsch==2)
				return;
			else if (tsch==1) {
				addV2Columns(CInfo.bak_table_name);
				return;
			}
			
			String len = CInfo.etc_column_size;
			int etc_columns = Integer.parseInt(CInfo.etc_columns);			
			StringBuilder builder = new StringBuilder();
			builder.append("CREATE TABLE if not exists "+CInfo.bak_table_name+ " ( "); 
			
			builder.append("id int(11) NOT NULL,");
			builder.append("kind smallint(6) NOT NULL,");
			builder.append("callbackNo varchar(20) NOT NULL,");
			builder.append("receiveNo varchar(20) NOT NULL,");
			builder.append("subject varchar(100) DEFAULT NULL,");
			builder.append("message varchar(3000) NOT NULL,");
			builder.append("mmsfile_path varchar(300) DEFAULT NULL,");
			builder.append("isReserved char(1) DEFAULT 'N',");
			builder.append("reservedTime datetime DEFAULT NULL,");
			builder.append("registTime datetime DEFAULT NULL,");
			builder.append("sendTime datetime DEFAULT NULL,");
			builder.append("responseTime datetime DEFAULT NULL,");
			builder.append("resultTime datetime DEFAULT NULL,");
			builder.append("state smallint(6) DEFAULT '0',");
			builder.append("result int DEFAULT '-1',");
			builder.append("telecom tinyint(4) DEFAULT NULL,");
	
			for(int i = 0; i < etc_columns; i++) {
				builder.append(" etc"+String.valueOf(i+1)+" varchar("+len+") DEFAULT NULL,");
			}
			//v2 추가필드
			builder.append("mmsfile_path2 varchar(300) DEFAULT NULL,");
			builder.append("mmsfile_path3 varchar(300) DEFAULT NULL,");
			builder.append("AFTALK_SENDER_KEY\tvarchar(40),");
			builder.append("AFTALK_USER_KEY\tvarchar(40),");
			builder.append("AFTALK_TMPLGRP_CD\tvarchar(40),");
			builder.append("AFTALK_BUTTON\tvarchar(4000),");
			builder.append("AFTALK_IMGLINK\tvarchar(1000),");
			builder.append("AFTALK_REPLACE_TYPE\tchar,");
			builder.append("AFTALK_REPLACE_MSG\tvarchar(3000),");
			builder.append("AFTALK_REPLACE_ID integer DEFAULT 0,");
			builder.append("AFTALK_AD_FLAG\tvarchar(2),");
			builder.append("AFTALK_GRPSEQ\tinteger");
			
			builder.append(" ) ENGINE=InnoDB DEFAULT CHARSET=utf8;");
			
			String iquery = builder.toString();
			m_st.execute(iquery);
			
		} catch (SQLException e) {
			CLog.TraceLog("[DBManager] createMysqlBakTableV2 failed" + e.getMessage());
			StackTraceElement[] elem = e.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString());
		}
	}
	
	/**
	 * SQL Server backup table: the same layout without a primary key, guarded by the sysobjects
	 * check.
	 */
	public void createMssqlBakTableV2() {
		try
		{
			int tsch = checkV2Table(CInfo.bak_table_name);
			if (tsch==2)
				return;
			else if (tsch==1) {
				addV2Columns(CInfo.bak_table_name);
				return;
			}
			
			String len = CInfo.etc_column_size;			
			int etc_columns = Integer.parseInt(CInfo.etc_columns);
			StringBuilder builder = new StringBuilder();
			builder.append("if not exists(select * from sysobjects where name = '"+CInfo.bak_table_name+"') ");
			builder.append("CREATE TABLE "+CInfo.bak_table_name+ " ( ");
			
			builder.append("id int NOT NULL,");
			builder.append("kind smallint NOT NULL,");
			builder.append("callbackNo varchar(20) NOT NULL,");
			builder.append("receiveNo varchar(20) NOT NULL,");
			builder.append("subject varchar(100) DEFAULT NULL,");
			builder.append("message varchar(3000) NOT NULL,");
			builder.append("mmsfile_path varchar(300) DEFAULT NULL,");
			builder.append("isReserved char(1) DEFAULT 'N',");
			builder.append("reservedTime datetime DEFAULT NULL,");
			builder.append("registTime datetime DEFAULT NULL,");
			builder.append("sendTime datetime DEFAULT NULL,");
			builder.append("responseTime datetime DEFAULT NULL,");
			builder.append("resultTime datetime DEFAULT NULL,");
			builder.append("state smallint DEFAULT '0',");
			builder.append("result int DEFAULT '-1',");
			builder.append("telecom tinyint DEFAULT NULL,");
			for(int i = 0; i < etc_columns; i++) {
				builder.append("etc"+String.valueOf(i+1)+" varchar("+len+") DEFAULT NULL,");
			}
			//v2 추가필드
			builder.append("mmsfile_path2 varchar(300) DEFAULT NULL,");
			builder.append("mmsfile_path3 varchar(300) DEFAULT NULL,");
			builder.append("AFTALK_SENDER_KEY\tvarchar(40),");
			builder.append("AFTALK_USER_KEY\tvarchar(40),");
			builder.append("AFTALK_TMPLGRP_CD\tvarchar(40),");
			builder.append("AFTALK_BUTTON\tvarchar(4000),");
			builder.append("AFTALK_IMGLINK\tvarchar(1000),");
			builder.append("AFTALK_REPLACE_TYPE\tchar,");
			builder.append("AFTALK_REPLACE_MSG\tvarchar(3000),");
			builder.append("AFTALK_REPLACE_ID integer DEFAULT 0,");
			builder.append("AFTALK_AD_FLAG\tvarchar(2),");
			builder.append("AFTALK_GRPSEQ\tinteger");
		
			builder.append(" );");
			String iquery = builder.toString();			
			m_st.execute(iquery);
		} 
		catch (SQLException e) {
			CLog.TraceLog("[DBManager] createMssqlBakTableV2 failed" + e.getMessage());
			StackTraceElement[] elem = e.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString());
		}
	}
	
	/**
	 * Oracle backup table: checked through checkV2Table and then through tab, and created without
	 * a key or indexes.
	 */
	public void createOracleBakTableV2() {		
		try
		{
			int tsch = checkV2Table(CInfo.bak_table_name);
			if (tsch==2)
				return;
			else if (tsch==1) {
				addV2Columns(CInfo.bak_table_name);
				return;
			}
			
			String len = CInfo.etc_column_size;
			
			String existTable = "select tname from tab where tname='"+CInfo.bak_table_name+"'";
			ResultSet rs = m_st.executeQuery(existTable);
			int etc_columns = Integer.parseInt(CInfo.etc_columns);
			StringBuilder builder = new StringBuilder();
			//create new table
			if(!rs.next()) {
				
				builder.append("CREATE TABLE "+CInfo.bak_table_name+ " ( ");
				
				builder.append("id number(10,0) NOT NULL,");
				builder.append("kind number(2,0) NOT NULL ,");
				builder.append("callbackNo varchar(20) NOT NULL ,");
				builder.append("receiveNo varchar(20) NOT NULL ,");
				builder.append("subject varchar(100) DEFAULT NULL ,");
				builder.append("message varchar(3000) NOT NULL,");
				builder.append("mmsfile_path varchar(300) DEFAULT NULL,");
				builder.append("isReserved char(1) DEFAULT 'N' ,");
				builder.append("reservedTime date DEFAULT NULL ,");
				builder.append("registTime date DEFAULT NULL ,");
				builder.append("sendTime date DEFAULT NULL ,");
				builder.append("responseTime date DEFAULT NULL ,");
				builder.append("resultTime date DEFAULT NULL ,");
				builder.append("state number(2,0) DEFAULT '0' ,");
				builder.append("result number(5,0) DEFAULT '-1' ,");
				builder.append("telecom number(2,0) DEFAULT NULL,");
				for(int i = 0; i < etc_columns; i++) {
					builder.append("etc"+String.valueOf(i+1)+" varchar("+len+") DEFAULT NULL,");
				}
				//v2 추가필드
				builder.append("mmsfile_path2 varchar(300) DEFAULT NULL,");
				builder.append("mmsfile_path3 varchar(300) DEFAULT NULL,");
				builder.append("AFTALK_SENDER_KEY\tvarchar(40),");
				builder.append("AFTALK_USER_KEY\tvarchar(40),");
				builder.append("AFTALK_TMPLGRP_CD\tvarchar(40),");
				builder.append("AFTALK_BUTTON\tvarchar(4000),");
				builder.append("AFTALK_IMGLINK\tvarchar(1000),");
				builder.append("AFTALK_REPLACE_TYPE\tchar,");
				builder.append("AFTALK_REPLACE_MSG\tvarchar(3000),");
				builder.append("AFTALK_REPLACE_ID number(10,0) DEFAULT '0',");
				builder.append("AFTALK_AD_FLAG\tvarchar(2),");
				builder.append("AFTALK_GRPSEQ\tnumber(10,0)");
				
				builder.append(" )");
				
				String query = builder.toString();
				
				m_st.execute(query);
			}			
		} 
		catch (SQLException e) {
			CLog.TraceLog("[DBManager] createOracleBakTableV2 failed" + e.getMessage());
			StackTraceElement[] elem = e.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString());
		}
	}
	
	/**
	 * Tibero backup table, found through ALL_TAB_COMMENTS and otherwise set up as on Oracle.
	 */
	public void createTiberoBakTableV2() {		
		try
		{
			int tsch = checkV2Table(CInfo.bak_table_name);
			if (tsch==2)
				return;
			else if (tsch==1) {
				addV2Columns(CInfo.bak_table_name);
				return;
			}
			
			String len = CInfo.etc_column_size;
			String existTable = String.format("select TABLE_NAME from ALL_TAB_COMMENTS  where TABLE_NAME='%s'",CInfo.bak_table_name);
			ResultSet rs = m_st.executeQuery(existTable);
			int etc_columns = Integer.parseInt(CInfo.etc_columns);
			StringBuilder builder = new StringBuilder();
			//create new table
			if(!rs.next()) {
				
				builder.append("CREATE TABLE "+CInfo.bak_table_name+ " ( ");
				
				builder.append("id number(10,0) NOT NULL,");
				builder.append("kind number(2,0) NOT NULL ,");
				builder.append("callbackNo varchar(20) NOT NULL ,");
				builder.append("receiveNo varchar(20) NOT NULL ,");
				builder.append("subject varchar(100) DEFAULT NULL ,");
				builder.append("message varchar(3000) NOT NULL,");
				builder.append("mmsfile_path varchar(300) DEFAULT NULL,");
				builder.append("isReserved char(1) DEFAULT 'N' ,");
				builder.append("reservedTime date DEFAULT NULL ,");
				builder.append("registTime date DEFAULT NULL ,");
				builder.append("sendTime date DEFAULT NULL ,");
				builder.append("responseTime date DEFAULT NULL ,");
				builder.append("resultTime date DEFAULT NULL ,");
				builder.append("state number(2,0) DEFAULT '0' ,");
				builder.append("result number(5,0) DEFAULT '-1' ,");
				builder.append("telecom number(2,0) DEFAULT NULL,");
				for(int i = 0; i < etc_columns; i++) {
					builder.append("etc"+String.valueOf(i+1)+" varchar("+len+") DEFAULT NULL,");
				}
				//v2 추가필드
				builder.append("mmsfile_path2 varchar(300) DEFAULT NULL,");
				builder.append("mmsfile_path3 varchar(300) DEFAULT NULL,");
				builder.append("AFTALK_SENDER_KEY\tvarchar(40),");
				builder.append("AFTALK_USER_KEY\tvarchar(40),");
				builder.append("AFTALK_TMPLGRP_CD\tvarchar(40),");
				builder.append("AFTALK_BUTTON\tvarchar(4000),");
				builder.append("AFTALK_IMGLINK\tvarchar(1000),");
				builder.append("AFTALK_REPLACE_TYPE\tchar,");
				builder.append("AFTALK_REPLACE_MSG\tvarchar(3000),");
				builder.append("AFTALK_REPLACE_ID number(10,0) DEFAULT '0',");
				builder.append("AFTALK_AD_FLAG\tvarchar(2),");
				builder.append("AFTALK_GRPSEQ\tnumber(10,0)");
				
				builder.append(" )");				
				String query = builder.toString();
				
				m_st.execute(query);
			}			
		} 
		catch (SQLException e) {
			CLog.TraceLog("[DBManager] createTiberoBakTableV2 failed" + e.getMessage());
			StackTraceElement[] elem = e.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString());
		}
	}
	
	/**
	 * Picks the log table name from CInfo.log_table_type, using the JVM's current local date.
	 * Calendar months run from 0 to 11, hence the + 1.
	 */
	public String GetLogTableName() {
		GregorianCalendar gc = new GregorianCalendar();
		int year = gc.get(GregorianCalendar.YEAR);
		int month = gc.get(GregorianCalendar.MONTH) + 1;
		int day = gc.get(GregorianCalendar.DATE);		
		String logTable = null;
		
		// Type 1 uses log_table_name unchanged, type 2 appends _YYYYMMDD and type 3 appends
		// _YYYYMM, zero-padded so that month 7 becomes 07. Any other value falls back to the
		// result table.
		if ( CInfo.log_table_type.equalsIgnoreCase("1") ) {
			logTable = CInfo.log_table_name;
		} else if ( CInfo.log_table_type.equalsIgnoreCase("2") ) {
			logTable = String.format("%s_%04d%02d%02d",
					CInfo.log_table_name, year, month, day);
		} else if ( CInfo.log_table_type.equalsIgnoreCase("3") ) {
			logTable = String.format("%s_%04d%02d",
					CInfo.log_table_name, year, month);
		} else {
			logTable = CInfo.result_table_name;
		}
		
		return logTable;
	}
	
	/**
	 * Moves the MySQL queue table's AUTO_INCREMENT counter above the highest id found in the queue
	 * table, the result table and the newest non-empty dated log table, so newly generated queue
	 * ids start above all of them. Other database types return true at once. Returns false only
	 * when the queue or result lookup or the ALTER fails; log-table errors are logged and ignored.
	 */
	public boolean InitMsgQueueId() {
		try {
			
			// ms-sql은 초기화할 필요없음
			if (CInfo.db_typeint != CInfo.DBTYPE_MYSQL)
				return true;	 
				 
			long queue_max_id = -1;
			long result_max_id = -1;
			String squery = String.format("select max(id) maxid from %s", CInfo.queue_table_name);
			ResultSet rs = m_st.executeQuery(squery);
			// max(id) over an empty table is SQL NULL, which getLong reads as 0, so an empty table
			// contributes 0 rather than -1.
			if (rs.next()) {
				queue_max_id = rs.getLong(1);
			}
			
			String squery2 = String.format("select max(id) maxid from %s", CInfo.result_table_name);
			rs = m_st.executeQuery(squery2);
			if (rs.next()) {
				result_max_id = rs.getLong(1);
			}				
				
			long max_id = Math.max(queue_max_id,result_max_id);
		
			String query = "";
			try {
				// Only log_table_type 1, 2 or 3 means separate log tables exist; for other types
				// GetLogTableName falls back to the result table, whose maximum is already counted
				// above.
				if ( !CInfo.log_table_type.equalsIgnoreCase("1") &&
						!CInfo.log_table_type.equalsIgnoreCase("2") &&
						!CInfo.log_table_type.equalsIgnoreCase("3") ) {
					;
				} else {
					if(CInfo.db_kind.equalsIgnoreCase("mysql")) {
						query = "select TABLE_NAME as tbname from INFORMATION_SCHEMA.TABLES";
						// The string is concatenated, not formatted, so %% stays literal; in LIKE
						// each % matches any text and _ matches any single character. With
						// log_table_name msg_log the pattern matches msg_log followed by one
						// character, 20 and anything, which are the dated names from types 2 and
						// 3, newest first because of the descending order. The undated name of
						// type 1 does not match.
						query = query + " where TABLE_NAME like '" + CInfo.log_table_name + "_20%%'";
						query = query + " order by TABLE_NAME desc";
					}
		
					long log_max_id = -1;
					rs = m_st.executeQuery(query);
					ArrayList<String> tbList = new ArrayList<String>();
					while(rs.next()) {
						tbList.add(rs.getString(1));
					}
					rs.close();
					
					String tbname = null;
					// Walks the tables newest first and stops at the first whose max(id) is at
					// least 1, so an empty newest table does not hide the ids in older ones.
					for (int i=0;i<tbList.size();i++) {
						tbname = tbList.get(i);
						if (tbname!=null) {
							rs = m_st.executeQuery(String.format(
									"select max(id) as maxid from %s", tbname));
							if (rs.next()) {
								log_max_id = rs.getLong(1);
							}
							rs.close();
							if (log_max_id>=1) {
								max_id = Math.max(max_id,log_max_id);
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				CLog.TraceLog("[DBManager]InitMsgQueueId() log_table such failed" + e.getMessage());
				StackTraceElement[] elem = e.getStackTrace();
				for (int i=0;i<elem.length;i++)
					CLog.TraceLog(elem[i].toString());
			}
				
			// Example: queue max 120, result max 450 and newest non-empty log table max 900 give
			// auto_increment=901. When every table checked is empty, max_id stays 0 and nothing is
			// altered.
			if (CInfo.db_kind.equalsIgnoreCase("mysql") && max_id>0) {
				// mysql only..
				max_id = max_id + 1;
				query = String.format("alter table %s auto_increment=%d", CInfo.queue_table_name, max_id);
				m_st.execute(query);
			}
			
			return true;
		} catch (Exception e) {
			CLog.TraceLog("[DBManager]InitMsgQueueId() failed" + e.getMessage());
			StackTraceElement[] elem = e.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString());
		}
		
		return false;
	}
	
	/**
	 * Closes m_con, then sleeps five seconds, so each reconnect in the retry paths waits at least
	 * that long. m_st is not closed separately; closing the connection also closes its statements.
	 * Returns false if close throws or the sleep is interrupted.
	 */
	public boolean disConnect() {
		try {
			
			if(m_con!=null)
				m_con.close();
			Thread.sleep(5000);
			return true;
		}
		catch(Throwable e)
		{
			CLog.TraceLog("[DBManager]disConect() Failed, errorMessage:"+e.getMessage());
			return false;
		}
	}
	
	/**
	 * Runs one update, commits it and returns the affected-row count. On any failure it logs,
	 * reconnects and runs the same query again, with no retry limit, so it returns only after a
	 * successful attempt.
	 */
	public int execQuery2(String query) {
		while(true) {
			int retval = -1;
			try {
				retval = m_st.executeUpdate(query);			
				m_con.commit();
				return retval;			
			}
			catch(Exception e)
			{
				CLog.TraceLog("[DBManager]execQueryV2() Failed, errorMessage:"+e.getMessage());
				CLog.TraceLog("[DBManager]execQueryV2() Failed, query: "+query);
				StackTraceElement[] elem = e.getStackTrace();
				for (int i=0;i<elem.length;i++)
					CLog.TraceLog(elem[i].toString());
				disConnect();
				connect();
			}
		}
	}
	
	/**
	 * Runs a prepared query. On failure it reconnects and returns null; pstmt was made on the
	 * closed connection, so the caller has to check for null and prepare the statement again.
	 */
	public ResultSet execPstmtSelect(PreparedStatement pstmt) {
		ResultSet rs = null;
		try {
			rs = pstmt.executeQuery();
			return rs;
		} catch (Exception e) {
			CLog.TraceLog(String.format("[execPstmtSelect] Err: %s", e.getMessage()));
			StackTraceElement[] elem = e.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString());
			disConnect();
			connect();
			return null;
		}
	}
	
	/**
	 * Closes pstmt and logs any error instead of throwing; a null pstmt is logged the same way.
	 */
	public void closePstmt(PreparedStatement pstmt) {
		try {
			pstmt.close();
		} catch (Exception e) {
			CLog.TraceLog(String.format("[DBManager]closePstmt() Err: %s", e.getMessage()));
		}
	}
	
	/**
	 * Commits the current transaction and returns true. On failure it reconnects: a successful
	 * reconnect returns false, telling the caller the commit did not happen on the old connection.
	 * A failed reconnect loops and tries commit again.
	 */
	public boolean commit() {
		int [] retval=null;
		while(true) {
			try {
				m_con.commit();
				return true;
			} catch (Exception e) {
				CLog.TraceLog(String.format("[commit] Err: %s", e.getMessage()));
				StackTraceElement[] elem = e.getStackTrace();
				for (int i=0;i<elem.length;i++)
					CLog.TraceLog(elem[i].toString());
				disConnect();
				boolean br = connect();
				if (br)
					return false;
			}
		}
	}
	
	/**
	 * Prepares psql on m_con with a timeout of QUERY_TIMEOUT seconds. If prepareStatement throws,
	 * it reconnects and returns null, so the caller must prepare again on the new connection.
	 */
	public PreparedStatement getPreparedStmt(String psql) {
		PreparedStatement pstmt = null;
		try {
			pstmt = m_con.prepareStatement(psql);
			pstmt.setQueryTimeout(QUERY_TIMEOUT);
			return pstmt;
		} catch (Throwable e) {
			String emsg = e.getMessage();
			CLog.TraceLog(String.format("[getPreparedStmt] error for %s", emsg), true);
			CLog.TraceLog(String.format("[getPreparedStmt] fail query: %s", psql), true);
			StackTraceElement[] elem = e.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString(), true);
			disConnect();
			connect();
		}
		return pstmt;
	}
	
	/**
	 * Same as the one-argument form, but with a timeout in seconds chosen by the caller.
	 */
	public PreparedStatement getPreparedStmt(String psql, int timeout) {
		PreparedStatement pstmt = null;
		try {
			pstmt = m_con.prepareStatement(psql);
			pstmt.setQueryTimeout(timeout);
			return pstmt;
		} catch (Throwable e) {
			String emsg = e.getMessage();
			CLog.TraceLog(String.format("[getPreparedStmt2] error for %s", emsg), true);
			CLog.TraceLog(String.format("[getPreparedStmt2] fail query: %s", psql), true);
			StackTraceElement[] elem = e.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString(), true);
			disConnect();
			connect();
		}
		return pstmt;
	}
	
	/**
	 * Runs a prepared update without committing. Returns DBUPDATE_OK on success and
	 * DBUPDATE_DUPLICATE at once on a key clash. After any other failure followed by a successful
	 * reconnect it returns DBUPDATE_RECONNECT, and the caller then needs a fresh
	 * PreparedStatement. If the reconnect fails, it retries the same pstmt without a limit.
	 */
	public int execPstmtUpdate(PreparedStatement pstmt, String pkval, String query) {
		while(true) {
			try {
				pstmt.executeUpdate();
				return DBUPDATE_OK;
			} catch (Exception e) {
				// Matching uses the lowercased message, so mixed-case texts such as 'Duplicate
				// entry' or 'ORA-00001' are caught by their lowercase forms.
				String emsg = e.getMessage().toLowerCase();
				if(emsg.contains("jdbc-10007") || emsg.contains("unique constraint") ||
						emsg.contains("duplicate") ||
						emsg.contains("ora-00001") || emsg.contains("primary key")) { // oracle, primary key duplication
					CLog.TraceLog(String.format("[DBManager]execPstmtUpdate() Err(%s): duplicate pk %s - query: %s",
							emsg, pkval, query));
					return DBUPDATE_DUPLICATE;
				}
				CLog.TraceLog(String.format(
					"[DBManager]execPstmtUpdate() Err: %s\n pk %s - query: %s",emsg, pkval, query));
				StackTraceElement[] elem = e.getStackTrace();
				for (int i=0;i<elem.length;i++)
					CLog.TraceLog(elem[i].toString());
				disConnect();
				boolean br = connect();
				if (br)
					return DBUPDATE_RECONNECT;
			}
		}
	}
	
	/**
	 * Single-attempt variant: returns the affected-row count, or -1 on any error, and records the
	 * outcome in the static dbresult as OK, DUPLICATE or ERR. It does not reconnect.
	 */
	public int execPstmtUpdate2(PreparedStatement pstmt, String pkval, String query) {
		int r = 0;
		try {
			r = pstmt.executeUpdate();
			dbresult = DBUPDATE_OK;
		} catch (Exception e) {
			String emsg = e.getMessage().toLowerCase();
			if(emsg.contains("jdbc-10007") || emsg.contains("unique constraint") ||
					emsg.contains("duplicate") ||
					emsg.contains("ora-00001") || emsg.contains("primary key")) { // oracle, primary key duplication
				CLog.TraceLog(String.format("[DBManager]execPstmtUpdate2() Err(%s): duplicate pk %s - query: %s",
						emsg, pkval, query));
				dbresult = DBUPDATE_DUPLICATE;
				r = -1;
				return r;
			}
			CLog.TraceLog(String.format(
					"[DBManager]execPstmtUpdate2() Err: %s\n pk %s - query: %s",emsg, pkval, query));
			StackTraceElement[] elem = e.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString());
			dbresult = DBUPDATE_ERR;
			r = -1;
		}
		return r;
	}
	
	/**
	 * Runs an update with retries. Returns true on success and also on the ORA-01795 give-up path
	 * below, and false when a duplicate key's backup copy or delete fails, as the update never ran.
	 */
	public boolean execQuery(String query) {
		int r = 0;
		while(true) {
			try
			{
				r = m_st.executeUpdate(query);			
				m_con.commit();
				return true;
			}
			catch(Exception e)
			{
				String emsg = e.getMessage().toLowerCase();
				CLog.TraceLog("[DBManager]execQuery() exception:"+emsg);
				CLog.TraceLog(" err query: "+query);
				
				// On failure the query is treated as INSERT INTO <table> ... SELECT ... . The
				// SELECT part is run again to learn which ids were being copied, so the clashing
				// rows can be moved aside before the retry.
				String lquery = query.toLowerCase();
				String squery = "";
				StringBuffer dids = new StringBuffer();
				try {
					// Cuts the text from the first 'select'. When the SELECT sat inside an extra
					// pair of parentheses the counts differ, and the text is cut before the last
					// ')'. For example, insert into t (select * from q where id in (5,6)) yields
					// 'select * from q where id in (5,6))', which has 1 '(' and 2 ')', and is
					// trimmed to 'select * from q where id in (5,6)'.
					squery = query.substring(lquery.indexOf("select"));
					int lcnt = 0;
					for (int i=0;i<squery.length();i++)
						if (squery.charAt(i)=='(')
							lcnt++;
					int rcnt = 0;
					int ridx = -1;
					for (int i=0;i<squery.length();i++)
						if (squery.charAt(i)==')') {
							ridx = i;
							rcnt++;
						}
					if (lcnt!=rcnt)
						squery = squery.substring(0, ridx);
					// The ids from that SELECT are joined with commas, so rows 5 and 6 give dup_id
					// '5,6'. An error while reading them is logged and leaves dup_id with whatever
					// was collected so far.
					ResultSet rs = execSelectQuery(squery);
					int n = 0;
					while (rs.next()) {				
						if (n>0)
							dids.append(",");
						dids.append(rs.getString("id"));
						n++;
					}
				} catch (Exception se) {
					CLog.TraceLog("[DBManager]execQuery() execSelectQuery ex:"+se);
				}
				
				String dup_id = dids.toString();
				// The target table is the word after the first 'into', taken from the lowercased
				// query: 'insert into res_t select ...' gives res_t.
				int idx_into = lquery.indexOf("into");
				String lquery2 = lquery.substring(idx_into+4).trim();
				int idx_space = lquery2.indexOf(' ');
				String itbl = lquery2.substring(0, idx_space);
				if(emsg.contains("jdbc-10007") || emsg.contains("unique constraint") ||
						emsg.contains("duplicate") ||
						emsg.contains("ora-00001") || emsg.contains("primary key")) { // oracle, primary key duplication
					
					// On a key clash, the backup table for the current database kind is created or
					// upgraded before rows are moved into it.
					if ( CInfo.db_kind.equalsIgnoreCase("mssql") )
						createMssqlBakTableV2();
					else if ( CInfo.db_kind.equalsIgnoreCase("oracle") )
						createOracleBakTableV2();
					else if ( CInfo.db_kind.equalsIgnoreCase("tibero") )
						createTiberoBakTableV2();
					else
						createMysqlBakTableV2();					
					// Copies the target-table rows that hold the clashing ids into bak_table_name,
					// deletes them from the target, and then continue retries the original insert.
					// Neither step is committed here; with auto-commit off, the commit after a
					// successful retry covers them.
					String bak_query = String.format("insert into %s select * from %s where id in (%s)",
							CInfo.bak_table_name, itbl, dup_id);
					try {
						CLog.TraceLog("[DBManager]execQuery: bak_query: "+bak_query);
						m_st.executeUpdate(bak_query);
						String del_query = String.format("delete from %s where id in (%s)",
								itbl, dup_id);
						CLog.TraceLog("[DBManager]execQuery: del_query: "+del_query);
						m_st.executeUpdate(del_query);
					} catch (Exception ix) {
						CLog.TraceLog("[DBManager]execQuery() del Err: "+ ix);
						return false;
					}
					
					continue;
				}
				
				StackTraceElement[] elem = e.getStackTrace();
				for (int i=0;i<elem.length;i++)
					CLog.TraceLog(elem[i].toString());
					
				String errorMsg = e.getMessage();
				// ORA-01795 is matched case-sensitively against the original message. When it is
				// present, the query is abandoned and true is returned without reconnecting.
				int idx = errorMsg.indexOf("ORA-01795");
				if(idx != -1) {
					return true;	
				}				
				// Any other error reconnects, and the next pass of the loop retries the same
				// query.
				disConnect();
				connect();
			}
		}
	}
	
	
	/**
	 * Runs a query on the shared m_st and returns its ResultSet. Auto-commit is switched on for
	 * the call and off again after it; under JDBC, switching auto-commit on commits any open
	 * transaction, so pending writes on m_con are committed as a side effect. Loops with
	 * reconnects until the query succeeds.
	 */
	public ResultSet execSelectQuery(String query) {
		while(true) {
			ResultSet rs = null;
			try
			{
				m_con.setAutoCommit(true);
				// Apart from connect, this is the one place that recreates m_st after
				// CloseStatement has set it to null.
				if (m_st == null)
					m_st = m_con.createStatement();
				rs = m_st.executeQuery(query);
				m_con.setAutoCommit(false);
				return rs;			
			}
			catch(Exception e)
			{
				CLog.TraceLog("[DBManager]execSelectQuery() Failed, errorMessage:"+e.getMessage());
				CLog.TraceLog("[DBManager]execSelectQuery() Failed, query: "+query);
				StackTraceElement[] elem = e.getStackTrace();
				for (int i=0;i<elem.length;i++)
					CLog.TraceLog(elem[i].toString());
					
				disConnect();
				connect();
			}
		}
	}
	
	/**
	 * Closes m_st and sets it to null. Until connect runs again, later calls that use m_st
	 * directly, other than execSelectQuery, find it null.
	 */
	public void CloseStatement() {
		try  {
			m_st.close();
			m_st=null;
		}
		catch(Exception e) {
			CLog.TraceLog("[DBManager]CloseStatement() Failed, errorMessage:"+e.getMessage());
			StackTraceElement[] elem = e.getStackTrace();
			for (int i=0;i<elem.length;i++)
				CLog.TraceLog(elem[i].toString());
		}
	}
	
	/**
	 * Returns the database's current time as text, read through a throwaway Statement so that m_st
	 * and any ResultSet open on it are untouched. The loop reconnects until the query succeeds,
	 * and the result is null only if the query returns no row.
	 */
	public String dbHealthCheck() {
		String stime = null;
		String hsql = null;
		if(CInfo.db_typeint == CInfo.DBTYPE_ORACLE || 
				CInfo.db_typeint == CInfo.DBTYPE_TIBERO)
			hsql = "select TO_CHAR(SYSDATE, 'YYYYMMDD HH24MISS') from dual";
		else if(CInfo.db_typeint == CInfo.DBTYPE_MSSQL)
			hsql = "select GETDATE();";
		else
			hsql = "select NOW()";
		while(true) {
			Statement stmt;
			ResultSet rs = null;
			try
			{
				stmt = m_con.createStatement();
				rs = stmt.executeQuery(hsql);
				
				if( rs.next()){
					stime = rs.getString(1);
				}
				rs.close();	
				stmt.close();
				break;
			}
			catch(Exception e)
			{
				CLog.TraceLog("[DBManager]dbHealthCheck() Failed, errorMessage:"+e.getMessage());
				CLog.TraceLog("[DBManager]dbHealthCheck() Failed, query: "+hsql);
				StackTraceElement[] elem = e.getStackTrace();
				for (int i=0;i<elem.length;i++)
					CLog.TraceLog(elem[i].toString());
					
				disConnect();
				connect();
			}
		}
		return stime;
	}
	
}
