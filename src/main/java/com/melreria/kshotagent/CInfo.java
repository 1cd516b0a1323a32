/*
 * Loads the agent's settings from info.ini in the working directory into static fields that the
 * rest of the agent reads directly. init must run before those fields are used; until then most of
 * them hold null or their initial values. It reads the keys in a fixed order and fills in defaults
 * for optional keys that are absent. It then derives dependent values: backup table names,
 * upper-cased Oracle names, the sequence name and the select column list. It also pushes the TPS
 * limit into SendManager. A missing required key or a non-numeric number is caught at the end,
 * which logs a generic error and exits the process.
 */
package com.melreria.kshotagent;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

class CInfo {
	// Database 유형별 설정
	public final static int DBTYPE_MYSQL	= 0;
	public final static int DBTYPE_MSSQL	= 1;
	public final static int DBTYPE_ORACLE	= 2;
	public final static int DBTYPE_CUBRID	= 3;
	public final static int DBTYPE_TIBERO	= 4;

	public static String agent_tps_str = "100";
	public static int select_target_int = 0;
	public static int migrate_log_int = 2;

	public static String osname;
	public static boolean bWindows = false;
	
	public final static int MAX_MULTIUSER = 4;
	/**
	 * multiuser_type takes one of these: NONE for a single id, KIND when several ids are told
	 * apart by the kind column, and COLUMN when multiuser_column names another column.
	 */
	public final static int MULTIUSER_NONE = 0;
	public final static int MULTIUSER_KIND = 1;
	public final static int MULTIUSER_COLUMN = 2;

	public static int multiuser_type = MULTIUSER_NONE;
	public static int multiuser_cnt = 1;
	public static String multiuser_column = null;
	public static String[] multiuser_colval = null;
	/**
	 * Maps each multiuser_colval entry to its position in that array; if a value repeats, it keeps
	 * the last index.
	 */
	public static Hashtable<String, Integer> mapMcolvals = 
			new Hashtable<String, Integer>();
	
	/**
	 * Ids from the comma-separated id key, in the order given.
	 */
	public static String[] kshot_uid;

	public static String org_id;

	public static String kshot_pid;
	public static String kshot_pwd;
	public static String send_server;
	public static String send_server_port;
	
	// DUP(Active/Stand-by)
	public static boolean mode_dup = false;
	public static boolean mode_active = false;
	/**
	 * True when this instance should process messages: always outside DUP mode, and in DUP mode
	 * only when mode_active is A.
	 */
	public static boolean oper_active = false;
	public static String watchdog_tbl_name = "agent_watchdog";
	public static int dup_switch_time = 60; 

	public static String mms_server;
	public static String mms_server_port;
	public static String mms_server_url;

	public static String db_type;
	public static int db_typeint;
	public static String db_kind;
	public static String db_ip;
	public static String db_port;
	public static String db_name;
	public static String db_id;
	public static String db_pw;
	public static String db_engine;

	public static String oracle_sequence = "MSGQUEUE_SEQ";
	
	public static String JdbcTimeout = "30000";
	
	public static String expire_begin;
	public static String expire_end;
	public static int expire_hours = 48;

	public static String update_auto;
	public static String update_time;

	public static String queue_table_name;
	public static String result_table_name;

	public static String log_table_type;
	public static String log_table_name;
	public static String bak_table_name;

	public static String aftalk_queue_tbl_name;
	public static String aftalk_result_tbl_name;
	public static String aftalk_log_tbl_name;
	public static String aftalk_bak_tbl_name;

	public static String etc_column_size;
	public static String etc_columns;
	public static int etc_columns_cnt = 5;
	public static String column_names;

	// 과기정통부 사업자코드
	public static String KisaOrigCodeCol = null;	// 컬럼
	public static String KisaOrigCodeDef = null;	// 기본값

	public static String RcsUseYN = "Y";
	public static String ReSendMsgYN = "N";

	// 이미지 검사
	public static String MaxImgCheck = "N";

	// 예약문자 발송취소
	public static String reserve_cancel;

	public static ArrayList<String> log_table_index;

	/**
	 * 303 * 1024 = 310272 bytes.
	 */
	public static int BUFSIZE = 303 * 1024;

	public static String msg_crypto = "0";

	public static boolean debug_mode = false;

	public static int share = 0;

	public static String MyAutoReSet = "N";

	public void init()
	{
		try
		{
			// Lower-casing makes the windows check case-insensitive; bWindows also gates console
			// echo in CLog.
			osname = System.getProperty( "os.name" ).toLowerCase();
			CLog.TraceLog( "osname = ["+ osname +"]" );
			if ( osname.contains("windows" ) )
				bWindows = true;
			
			Properties p = new Properties();
			// The file is resolved against the working directory; if it is missing, the exception
			// goes to the outer catch and the process exits.
			try (FileInputStream in = new FileInputStream( "./" + File.separator + "info.ini" )) {
				p.load( in );
			}

			// 다중 사용자 --> userid,userid2
			org_id = p.getProperty("id").trim();
			// An id of "u1,u2" gives kshot_uid {"u1","u2"} and multiuser_cnt 2; parts are not
			// trimmed, so a space after a comma stays in the id.
			kshot_uid = org_id.split(",");
			multiuser_cnt = kshot_uid.length;

			kshot_pwd = p.getProperty("pwd").trim();
			// kind is the default column even for a single id; only the type depends on the count.
			multiuser_column = "kind";
			if (multiuser_cnt > 1) {
				multiuser_type = MULTIUSER_KIND;
			} else {
				multiuser_type = MULTIUSER_NONE;
			}
			String mcolumn = p.getProperty("multiuser_column");
			if (mcolumn != null && mcolumn.length() >= 1) {
				// Lower-casing means "KIND" also selects MULTIUSER_KIND.
				multiuser_column = mcolumn.toLowerCase();	// lower
				if (multiuser_column.equals("kind")) {
					multiuser_type = MULTIUSER_KIND;
				} else {
					multiuser_type = MULTIUSER_COLUMN;
					// kshot_pid is the part of the first id before "__" only when "__" starts at
					// index 2 or later: "abc__2" gives sidx 3 and pid "abc", while "a__b" gives
					// sidx 1 and keeps "a__b".
					int sidx = kshot_uid[0].indexOf( "__" );
					if ( sidx > 1 )
						kshot_pid = kshot_uid[0].substring( 0, sidx );
					else
						kshot_pid = kshot_uid[0];
	
					// 키값들
					String mcolval = p.getProperty("multiuser_colval");
					if (mcolval != null) {
						// multiuser_colval "A,B" stores A→0 and B→1 in mapMcolvals; entries are
						// not trimmed one by one.
						multiuser_colval = mcolval.trim().split(",");
						for (int c = 0; c < multiuser_colval.length; c++) {
							mapMcolvals.put(multiuser_colval[c], c);
						}
					}
				}
			}
			
			String tdupstr = p.getProperty( "mode_dup" );
			if ( tdupstr != null && tdupstr.trim().equals( "1" ) ) {
				mode_dup = true;
				// DUP mode forces a single user, whatever the id count.
				multiuser_cnt = 1;
			} else {
				mode_dup = false;
			}
			
			if ( mode_dup ) {
				// Active/Stand-by
				String tactive = p.getProperty( "mode_active" );
				if ( tactive != null && tactive.trim().equals( "A" ) )
					mode_active = true;
				else
					mode_active = false;
				
				// Inside this branch mode_dup is true, so the result equals mode_active.
				if ( !mode_dup || ( mode_dup && mode_active ) )
					oper_active = true;
				else
					oper_active = false;
				
				String swtime = p.getProperty( "switch_time" );
				if ( swtime != null ) {
					try {
						// A non-numeric switch_time falls back to 60.
						dup_switch_time = Integer.parseInt( swtime );
					} catch ( Exception e ) {
						dup_switch_time = 60;
					}
				} else {
					dup_switch_time = 60;
				}
			} else {
				oper_active = true;
			}
			
			String emsg = null;
			send_server = p.getProperty( "send_server" );
			send_server_port = p.getProperty( "send_server_port" );

			mms_server = p.getProperty( "mms_server" );
			mms_server_port = p.getProperty( "mms_server_port" );
			mms_server_url = p.getProperty( "mms_server_url" );
			// If mms_server_port is absent, equals throws and the outer catch exits; equal ports
			// log the reason and exit at once.
			if ( mms_server_port.equals( send_server_port ) ) {
				emsg = String.format( "ERROR: send_server_port = mms_server_port = %s.\n" +
					"(mms_server_port : default 8010)\nKShotAgent terminate...",
					mms_server_port );
				CLog.TraceLog( emsg, true );
				System.exit( 1 );
			}

			// debug_mode
			String tdebug = p.getProperty( "debug_mode" );
			if ( tdebug != null && tdebug.trim().equals( "1" ) )
				debug_mode = true;

			// TPS 설정, 10~500 까지 허용
			agent_tps_str = p.getProperty( "agent_tps" );
			// An absent agent_tps leaves agent_tps_str null. A value outside 10..500, such as 5,
			// leaves SendManager.KShotMaxMsgsSec unchanged. Non-numeric text exits through the
			// catch.
			if ( agent_tps_str != null ) {
				int agent_tps = Integer.parseInt( agent_tps_str );
				if ( 10 <= agent_tps && agent_tps <= 500 )
					SendManager.KShotMaxMsgsSec = agent_tps;
			}

			// 전송 대상자 재확인 주기 (1~3600)
			String tmp_select_inv = p.getProperty( "mms_select_target_interval" );
			if ( tmp_select_inv != null ) {
				int select_inv = Integer.parseInt( tmp_select_inv );
				// Values outside 1..3600, for example 0 or 4000, keep the current interval; the
				// same rule applies to the migrate interval below.
				if ( 1 <= select_inv && select_inv <= 3600 )
					select_target_int = select_inv;
			}

			// [Move Log] 전송 끝난 대상자 재확인 주기 (1~3600)
			String tmp_log_inv = p.getProperty( "mms_migrate_log_interval" );
			if ( tmp_log_inv != null ) {
				int log_move_inv = Integer.parseInt( tmp_log_inv );
				if ( 1 <= log_move_inv && log_move_inv <= 3600 )
					migrate_log_int = log_move_inv;
			}

			db_type = p.getProperty( "db_type" );	// 0 mysql, 1 mssql
			// db_type is required: absent or non-numeric text exits through the catch.
			db_typeint = Integer.parseInt( db_type );
			db_ip = p.getProperty( "db_ip" ).trim();
			db_port = p.getProperty( "db_port" ).trim();
			db_name = p.getProperty( "db_name" ).trim();
			db_id = p.getProperty( "db_id" ).trim();
			db_pw = p.getProperty( "db_pwd" ).trim();
			db_engine = p.getProperty( "db_engine" );
			if ( db_engine == null ) db_engine = "InnoDB";
			
			String dbtimeout = p.getProperty( "db_timeout" );
			if ( dbtimeout != null )
				JdbcTimeout = dbtimeout;
					
			expire_begin = p.getProperty( "expire_begin" );
			expire_end = p.getProperty( "expire_end" );

			// An absent or empty expire_hours sets 73, replacing the initial 48; a non-numeric
			// value exits through the catch.
			String tehours = p.getProperty( "expire_hours" );
			if ( tehours != null && tehours.length() > 0 )
				expire_hours = Integer.parseInt( tehours );
			else
				expire_hours = 73;
			
			update_auto = p.getProperty( "update_auto" );
			update_time = p.getProperty( "update_time" );

			String tcrypto = p.getProperty( "msg_crypto" );
			if ( tcrypto != null ) {
				tcrypto = tcrypto.trim();
				// "1", "Y" or "C", letters in either case, turn encryption on; anything else
				// leaves msg_crypto at its current value.
				if ( tcrypto.equals( "1" ) ||
					tcrypto.equalsIgnoreCase( "Y" ) ||
					tcrypto.equalsIgnoreCase( "C" ) ) {
					msg_crypto = "1";
				}
			}
			
			emsg = String.format( "mode_dup %b, mode_active %b, oper_active %b\nmsg_crypto = %s",
					mode_dup, mode_active, oper_active, msg_crypto );
			CLog.TraceLog( emsg, true );

			queue_table_name = p.getProperty( "queue_table_name" );
			if ( queue_table_name == null ) queue_table_name = "agent_msgqueue";
			result_table_name = p.getProperty( "result_table_name" );
			if ( result_table_name == null ) result_table_name = "agent_msgresult";
			
			// DUP
			watchdog_tbl_name = p.getProperty( "watchdog_table_name" );
			if ( watchdog_tbl_name == null ) watchdog_tbl_name = "agent_watchdog";

			log_table_type = p.getProperty( "log_table_type" );
			// Names are matched case-sensitively: one→1, day→2, month→3; absent or any other text
			// gives 0.
			if ( log_table_type == null )
				log_table_type = "0";
			else if ( log_table_type.equals( "one" ) )
				log_table_type = "1";
			else if ( log_table_type.equals( "day" ) )
				log_table_type = "2";
			else if ( log_table_type.equals( "month" ) )
				log_table_type = "3";
			else
				log_table_type = "0";

			// Oracle / Tibero
			if ( db_typeint == DBTYPE_ORACLE || db_typeint == DBTYPE_TIBERO ) {
				// oracle_sequence
				String tseqname = p.getProperty( "oracle_sequence" );
				if ( tseqname != null && tseqname.length() > 0 )
					oracle_sequence = tseqname.trim();
				else {
					// With no oracle_sequence key, a queue table "my_queue" yields "MY_QUEUE_SEQ",
					// while the default table name keeps MSGQUEUE_SEQ.
					if ( !queue_table_name.toLowerCase().equals( "agent_msgqueue" ) )
						oracle_sequence = String.format( "%s_SEQ", queue_table_name.toUpperCase() );
				}
			}

			log_table_name = p.getProperty( "log_table_name" );
			if ( log_table_name == null ) {
				log_table_name = "";
				bak_table_name = "agent_msglog_bak";
			} else {
				// log_table_name "msglog" gives "msglog_bak"; with no key, the log name is empty
				// and the backup is agent_msglog_bak.
				bak_table_name = log_table_name + "_bak";
			}

			// Oracle
			if ( db_typeint == DBTYPE_ORACLE ) {
				// This runs after the backup name is derived, so for Oracle "msglog" becomes
				// MSGLOG and MSGLOG_BAK; Tibero names keep their case.
				queue_table_name = queue_table_name.toUpperCase();
				result_table_name = result_table_name.toUpperCase();
				if ( log_table_name != null && log_table_name.length() > 0 )
					log_table_name = log_table_name.toUpperCase();
				if ( bak_table_name != null && bak_table_name.length() > 0 )
					bak_table_name = bak_table_name.toUpperCase();
				if ( watchdog_tbl_name != null && watchdog_tbl_name.length() > 0 )
					watchdog_tbl_name = watchdog_tbl_name.toUpperCase();
			}

			// aftalk
			aftalk_queue_tbl_name = p.getProperty( "aftalk_queue_tbl_name" );
			if ( aftalk_queue_tbl_name == null ) aftalk_queue_tbl_name = "agent_aftalkqueue";
			aftalk_result_tbl_name = p.getProperty( "aftalk_result_tbl_name" );
			if ( aftalk_result_tbl_name == null ) aftalk_result_tbl_name = "agent_aftalkresult";
			aftalk_log_tbl_name = p.getProperty( "aftalk_log_tbl_name" );
			if ( aftalk_log_tbl_name == null ) {
				aftalk_log_tbl_name = "";
				aftalk_bak_tbl_name = "agent_aftalklog_bak";
			} else {
				aftalk_bak_tbl_name = aftalk_log_tbl_name + "_bak";
			}

			// etc_column_size, etc 컬럼 수
			etc_column_size = p.getProperty( "etc_column_size" );
			if ( etc_column_size == null ) etc_column_size = "300";
			etc_columns = p.getProperty( "etc_columns" );
			if ( etc_columns == null ) etc_columns = "5";
			// A non-numeric etc_columns exits through the catch.
			etc_columns_cnt = Integer.parseInt( etc_columns );

			// 컬럼명들 미리 구성
			StringBuffer esb = new StringBuffer();
			// The column list must match the queue table layout for the protocol version in
			// SendManager.VERSION_MSB.
			if ( SendManager.VERSION_MSB >= 2 ) {
				esb.append( "id,kind,callbackNo,receiveNo,subject,message,mmsfile_path,mmsfile_path2,mmsfile_path3,"
					+ "isReserved,reservedTime,registTime,sendTime,responseTime,resultTime,"
					+ "state,result,telecom,"
					+ "AFTALK_SENDER_KEY,AFTALK_USER_KEY,AFTALK_TMPLGRP_CD,AFTALK_BUTTON,AFTALK_IMGLINK,AFTALK_REPLACE_TYPE,AFTALK_REPLACE_MSG,AFTALK_REPLACE_ID,AFTALK_AD_FLAG,AFTALK_GRPSEQ" );
			} else {
				esb.append( "id,kind,callbackNo,receiveNo,subject,message,mmsfile_path,isReserved,reservedTime,registTime,sendTime,responseTime,resultTime,state,result,telecom" );
			}
			// With etc_columns 3 this appends ",etc1,etc2,etc3"; with 0, no etc columns are added.
			for ( int c = 1; c <= etc_columns_cnt; c++ )
				esb.append( String.format( ",etc%d", c ) );
			column_names = esb.toString();

			// 과기정통부 KisaOrigCode
			KisaOrigCodeCol = p.getProperty( "KisaOrigCode_column" );
			if ( KisaOrigCodeCol != null ) KisaOrigCodeCol = KisaOrigCodeCol.trim();
			KisaOrigCodeDef = p.getProperty( "KisaOrigCode_default" );
			if ( KisaOrigCodeDef != null ) KisaOrigCodeDef = KisaOrigCodeDef.trim();

			String RcsUseYN_tmp = p.getProperty( "RcsUseYN" );
			if ( RcsUseYN_tmp != null )
				RcsUseYN = RcsUseYN_tmp.trim();

			String ReSendMsgYN_tmp = p.getProperty( "ReSendMsgYN" );
			if ( ReSendMsgYN_tmp != null )
				ReSendMsgYN = ReSendMsgYN_tmp.trim();
			
			// 이미지 검사
			String MaxImgCheck_tmp = p.getProperty("MaxImgCheck");
			if ( MaxImgCheck_tmp != null )
				MaxImgCheck = MaxImgCheck_tmp.trim();

			String MyAutoReSet_tmp = p.getProperty("MyAutoReSet");
			if ( MyAutoReSet_tmp != null )
				MyAutoReSet = MyAutoReSet_tmp.trim();

			String log_table_indexes = p.getProperty( "log_table_indexes" );
			if ( log_table_indexes == null )
				log_table_indexes = "0";
			// With log_table_indexes 2, entries come from log_table_index_00 and
			// log_table_index_01; a missing key adds null to the list.
			int indexes = Integer.parseInt( log_table_indexes );
			log_table_index = new ArrayList<String>();
			if ( indexes > 0 ) {
				for ( int i = 0; i < indexes; i++ ) {
					log_table_index.add(
						p.getProperty( String.format("log_table_index_%02d", i ) ) );
				}
			}

			// 예약문자 발송취소 방식 (기본 "0")
			reserve_cancel = p.getProperty( "reserve_cancel" );
			if ( reserve_cancel == null ) reserve_cancel = "0";
			
			// Unknown db_type strings fall back to mysql here, although db_typeint keeps the
			// parsed number.
			if ( db_type.equals( "0" ) )
				db_kind = "mysql";
			else if ( db_type.equals( "1" ) )
				db_kind = "mssql";
			else if ( db_type.equals( "2" ) )
				db_kind = "oracle";
			else if ( db_type.equals( "3" ) )
				db_kind = "cubrid";
			else if ( db_type.equals( "4" ) )
				db_kind = "tibero";
			else
				db_kind = "mysql";
		}
		catch( Exception e ) {
			CLog.TraceLog( "ERROR: info.ini file read error." );
			System.exit(1);
		}
	}
}
