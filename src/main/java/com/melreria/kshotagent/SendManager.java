/*
 * Runs the agent's core: it builds one communication manager per configured user, each with its
 * own send, report-ack and result-saving threads, plus expiry, queue-checking and optional
 * log-table threads. init() connects the database, then each user's link, and only then starts
 * those threads, in that order. Messages handed to addMessage are spread round-robin over per-user
 * lists, which readSendData drains under the same list lock. Results come back through
 * updateStateNResult and FailForInvalid, which rewrite rows of the configured queue table through
 * the shared DBManager and retry until an update reports OK or duplicate. Static version fields
 * are compared with the server's version to decide on a self-update, which launches an external
 * script and exits.
 */
package com.melreria.kshotagent;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.Vector;

public class SendManager
{
	public static final int KSHOT_PKT_MIN_SIZE   = 20;
	public static final int KSHOT_MSGREQ_TEXT_SIZE  = 2000;
	public static final int KSHOT_MSGREQ_MMS_TEXT_SIZE  = 2000;
	/**
	 * Body size is the text size plus 507, so 2507 bytes, and KSHOT_MSGREQ_SIZE adds 24 more for
	 * 2531. The MMS pair is built the same way and gives the same numbers while both text sizes
	 * stay 2000.
	 */
	public static final int KSHOT_MSGREQ_BODY_SIZE = (KSHOT_MSGREQ_TEXT_SIZE + 507);
	public static final int KSHOT_MSGREQ_MMS_BODY_SIZE = (KSHOT_MSGREQ_MMS_TEXT_SIZE + 507);
	public static final int KSHOT_MSGREQ_TARGET_SIZE = 4;
	public static final int KSHOT_MSGREQ_SIZE   = (KSHOT_MSGREQ_BODY_SIZE + 24);
	public static final int KSHOT_MSGREQ_MMS_SIZE   = (KSHOT_MSGREQ_MMS_BODY_SIZE + 24);
	
	public static final int KSHOT21_MSGREQ_FIX_MIN_LEN = 236;	//   20(PKTHDR) + 14(KIND + CALLBACK + RECVTIME + TARGETCNT) + 202(MSG + SUBJECT)
	/**
	 * In each protocol version's FIX/VAR pair the variable minimum is 32 bytes over the fixed one:
	 * 268 vs 236 here, 284 vs 252 and 228 vs 196 below.
	 */
	public static final int KSHOT21_MSGREQ_VAR_MIN_LEN = 268;
    
    public static final int KSHOT24_MSGREQ_FIX_MIN_LEN = 252;	//   20(PKTHDR) + 12(KIND + CALLBACK + TARGETCNT) + 220(MSG + SUBJECT)
    public static final int KSHOT24_MSGREQ_VAR_MIN_LEN = 284;
	
	/* 발송 메시지 구분 구조체 재사용 */
	public static final int ITYPE_SMS            = 0;
	public static final int ITYPE_LMS            = 1;
	public static final int ITYPE_MMS            = 2;
	public static final int ITYPE_FMS            = 3;
	public static final int ITYPE_ATALK          = 4;
	public static final int ITYPE_FTALK          = 5;
	public static final int ITYPE_RCSSMS         = 6;
	public static final int ITYPE_RCSLMS         = 7;
	public static final int ITYPE_RCSMMS         = 8;
	public static final int ITYPE_RCSTMPL        = 9;
	public static final int ITYPE_NTALK          = 10;
	public static final int ITYPE_ATALKIMG       = 11;
	public static final int ITYPE_RCSITMPL       = 12;
    /**
     * Kind codes run 0 to 12 and ITYPE_CNT is their count. Kinds from ITYPE_ATALK (4) upward are
     * the ones updateStateNResult (rtype >= 4) and the replacement-message insert (kind >= 4)
     * treat as eligible for a replacement message.
     */
    public static final int ITYPE_CNT            = 13;

	public static final int KSHOT2_MSGREQ_FIX_MIN_LEN = 196;	//   20(PKTHDR) + 14(KIND + CALLBACK + RECVTIME + TARGETCNT) + 162(MSG + SUBJECT)
	public static final int KSHOT2_MSGREQ_VAR_MIN_LEN = 228;
	
	public static final int MAX_SUBJECT_SIZE     = 64;
	public static final int MIN_MSG_SIZE         = 16;

	/* 메시지 용량 설정 */
	public static final int MAX_MSG_SIZE_LMS      = 3024;
	/**
	 * The LMS and RCS caps differ by 900 bytes (3024 vs 3924). AFTALK_REPLACE_MSG_SIZE_MAX below
	 * reuses the LMS figure 3024.
	 */
	public static final int MAX_MSG_SIZE_RCS      = 3924;

	public static final int FILENAME_SIZE        = 100;
	public static final int FILEPATH_SIZE        = 200;
	public static final int FILESIZE_SIZE        = 4;
	public static final int FILE_INFO_SIZE       = (FILEPATH_SIZE+FILESIZE_SIZE+FILENAME_SIZE); //304
	
	public static final int FILEPATH_SIZE24      = 100;
	public static final int FILE_INFO_SIZE24     = (FILEPATH_SIZE24 + FILESIZE_SIZE);  //104

	/**
	 * Three matches the three filepath slots addMessage copies and the three mmsfile_path columns
	 * copied in checkAftalkReplaceTx.
	 */
	public static final int MAX_MMS_IMGS         = 3;

	/* 알림톡 및 친구톡 관련 설정 */	
	public static final int AFTALK_SENDER_KEY_SIZE  = 48 ;
	public static final int AFTALK_USER_KEY_SIZE  = 32 ;
	public static final int AFTALK_TMPLGRP_CD_SIZE = 48;
	public static final int AFTALK_BUTTON_SIZE_MAX = 4000 ;
	public static final int AFTALK_IMGLINK_SIZE_MAX = 1000 ;
	public static final int AFTALK_REPLACE_MSG_SIZE_MAX = 3024 ;
	
	public static final int MAX_FTTALK_IMGS = 1 ;
    
	/*SMS 발송 결과 코드 반환 형식*/
	public static final String RESULT_INIT = "0";
	public static final String RESULT_SENT = "1";
	public static final String RESULT_YES_OK = "Y";
	public static final String RESULT_FAIL = "N";
	
	public static final int RESULT_OK = 0;
	
	/* SMS 결과 코드 재정의 */
	public static final int ERRCODE_SMS_OK            = 0;   //성공
	/**
	 * The SMS and MMS tables reuse numbers for different meanings (SMS 5 is a format error, and so
	 * is MMS 3). A stored result therefore has to be read together with the message kind, which is
	 * why FailForInvalid picks the format code by kind.
	 */
	public static final int ERRCODE_SMS_NORESULT      = -1;  //결과없음
	public static final int ERRCODE_SMS_APIVER        = 1;   //잘못된 프로토콜 버전 정보
	public static final int ERRCODE_SMS_AUTH          = 2;   //시스템 인증 에러
	public static final int ERRCODE_SMS_BIND          = 3;   //BIND 에러
	public static final int ERRCODE_SMS_SYSINT        = 4;   //메시지 큐 에러
	public static final int ERRCODE_SMS_FORMAT        = 5;   //잘못된 메시지 포맷
	public static final int ERRCODE_SMS_EXPIRED       = 6;   //유효시간 초과
	public static final int ERRCODE_SMS_NO_NUM        = 7;   //해당 번호로의 단말기가 없음
	public static final int ERRCODE_SMS_PWR_OFF       = 8;   //단말기의 전원이 꺼져 있음
	public static final int ERRCODE_SMS_SHADEDAREA    = 9;   //음영 존에 있음
	public static final int ERRCODE_SMS_OVER_DAY      = 10;  //1일 재시도 횟수 초과
	public static final int ERRCODE_SMS_OVER_SEC      = 11;  //초당 재시도 횟수 초과
	public static final int ERRCODE_SMS_NUM_TANS      = 12;  //한국 국번호가 틀림
	public static final int ERRCODE_SMS_SYNC          = 13;  //메시지 방식지정 불가. 동기식 에러
	public static final int ERRCODE_SMS_CALLPROC      = 14;  //call processing 에러
	public static final int ERRCODE_SMS_ANN_SFAIL     = 15;  //announcement check 실패
	public static final int ERRCODE_SMS_NO_FILE       = 16;  //건별 ftp 파일 없음
	public static final int ERRCODE_SMS_SERVER_DENY   = 17;  //SERVER DENY
	public static final int ERRCODE_SMS_SUSPEND_USR   = 18;  //사용 중지된 사용자
	public static final int ERRCODE_SMS_NO_RNUM       = 19;  //착신 제한 지정 메시지
	public static final int ERRCODE_SMS_RPHONE_FULL   = 20;  //상대 단말 메모리 부족
	public static final int ERRCODE_SMS_OVER_RTRANS   = 21;  //최대 재전송 횟수 초과
	public static final int ERRCODE_SMS_NOTSUPPORT_PHONE = 22 ;
	public static final int ERRCODE_SMS_NO_SPHONE     = 23;  //Subscriber is not a test phone
	public static final int ERRCODE_SMS_ACK_FAIL      = 24;  //TEST전송 실패
	public static final int ERRCODE_SMS_COMM_DENY     = 333; //접근 거부
	public static final int ERRCODE_SMS_CANCEL        = 444; //취소요청
	public static final int ERRCODE_SMS_NO_COINS      = 888; //쿠폰부족
	public static final int ERRCODE_SMS_DUP           = 998; //중복 ID
	public static final int ERRCODE_SMS_ETC           = 999; //기타이유

	/* MMS 결과 코드 재정의 */
	public static final int ERRCODE_MMS_OK            = 0;  //성공
	public static final int ERRCODE_MMS_SYS           = 1;  //시스템 장애
	public static final int ERRCODE_MMS_AUTH          = 2;  //인증 오류
	public static final int ERRCODE_MMS_FORMAT        = 3;  //잘못된 메시지
	public static final int ERRCODE_MMS_BIND          = 4;  //BIND 오류
	public static final int ERRCODE_MMS_TICKET        = 5;  //잘못된 TICKET
	public static final int ERRCODE_MMS_SP_NO         = 6;  //등록되지 않은 SERVICE PROVIDER
	public static final int ERRCODE_MMS_SP_PASSWD     = 6;  //사용자 인증 오류
	public static final int ERRCODE_MMS_SP_SUSPEND    = 7;  //서비스 일시 중지 사용자
	public static final int ERRCODE_MMS_SP_CANCEL     = 8;  //서비스 해지된 사용자
	public static final int ERRCODE_MMS_KISA_SPAM     = 111;//KISA SPAM
	public static final int ERRCODE_MMS_NOREGIST_CALLNUM   = 115;		//발신번호 사전등록 오류
	public static final int ERRCODE_MMS_CALLNUM_TOO_LONG   = 116;		//발신번호 자릿수 오류
	public static final int ERRCODE_MMS_LINE_BUSY     = 200;//라인이 통화 중이거나 음선인 경우
	public static final int ERRCODE_MMS_NO_RESPONSE   = 201;//응답이 없음
	public static final int ERRCODE_MMS_NO_NUM        = 203;//해당 번호의 단말기 없음
	public static final int ERRCODE_MMS_PWR_OFF       = 204;//단말기 전원이 꺼져 있음
	public static final int ERRCODE_MMS_SHADED_AREA   = 205;//음영 지역
	public static final int ERRCODE_MMS_RPHONE_FULL   = 206;//수신단말 메시지 꽉 차서 전송 실패
	public static final int ERRCODE_MMS_OVER_RTRANS   = 210;//최대발송회수 초과
	public static final int ERRCODE_MMS_NOTSUPPORT_PHONE = 22 ;
	public static final int ERRCODE_MMS_EXPIRED       = 211;//유효 기간 만료
	public static final int ERRCODE_MMS_NPDB_NO       = 212;//NPDB NO
	public static final int ERRCODE_MMS_NPDB_ERR      = 213;//NPDB 오류
	public static final int ERRCODE_MMS_SUBTYPE       = 214;//허용되지 않는 sms sub type에 대해 전송 요청
	public static final int ERRCODE_MMS_NO_KREN       = 215;//한국 국번호 오류
	public static final int ERRCODE_MMS_RNUM_DIGITS   = 216;//착신번호 자릿수 오류
	public static final int ERRCODE_MMS_NO_DB         = 217;//DB FAIL
	public static final int ERRCODE_MMS_NO_CID        = 218;//콜백번호가 없음(콜백번호 등록제에서만)
	public static final int ERRCODE_MMS_MSGCODE       = 219;//HEADER 오류
	public static final int ERRCODE_MMS_SUBCODE       = 220;//BODY 오류
	public static final int ERRCODE_MMS_SEQNO         = 221;//SEQUENCE 번호 중복 또는 오류
	public static final int ERRCODE_MMS_DATATYPE      = 222;//잘못된 data type 수신
	public static final int ERRCODE_MMS_OVER_LIMIT    = 223;//최대크기 초과
	public static final int ERRCODE_MMS_CSERVER_FULL  = 224;//CSERVER FULL
	public static final int ERRCODE_MMS_ALL_BUSY      = 600;//all trunk busy
	public static final int ERRCODE_MMS_DENY          = 603;//Decline
	public static final int ERRCODE_MMS_NOT_EXIST     = 604;//해당 사용자 없음
	public static final int ERRCODE_MMS_UNACCEPTABLE  = 606;//unacceptable

	/**
	 * Row life cycle in the queue table's state column: a queued row (0) is marked sent (1), and
	 * an ack moves it to 2 only while it is still 1. The final report or an invalid-data failure
	 * sets 3, and RetrySendMessage moves recently sent rows back to 0.
	 */
	public static final int KShotState_Queued     = 0;       //대기
	public static final int KShotState_Sent       = 1;       //KSHOT서버 발송
	public static final int KShotState_Registered = 2;       //서버 전달
	public static final int KShotState_Done       = 3;       //완료


	public static final int MAX_TPS = 500;
	public static int KShotMaxMsgsSec = 100;

	/**
	 * Created and init()-ed in the constructor before anything there reads static CInfo settings
	 * such as multiuser_cnt and log_table_type.
	 */
	CInfo config;
	
	DBManager dbManager;
	
	/**
	 * Per-user slots are fixed at CInfo.MAX_MULTIUSER (4), so CInfo.multiuser_cnt above 4 throws
	 * ArrayIndexOutOfBoundsException in the constructor.
	 */
	CommManager[] commManager = new CommManager[CInfo.MAX_MULTIUSER];
	/**
	 * Index u in these arrays and in sendlist belongs to one user, and all of slot u's threads
	 * share commManager[u].
	 */
	SendThread[] sendThread = new SendThread[CInfo.MAX_MULTIUSER];
	SendReportAckThread[] sendReportAckThread = new SendReportAckThread[CInfo.MAX_MULTIUSER];
	SaveResultThread[] saveThread = new SaveResultThread[CInfo.MAX_MULTIUSER];
    /**
     * Pending messages per user. Each list is also its own lock, taken by addMessage to append and
     * by readSendData to drain.
     */
    ArrayList<SendData> sendlist[] = new ArrayList[CInfo.MAX_MULTIUSER];

    MsgQueueChecker queueChecker;

	ExpireThread expireThread;
	LogTableThread logTableThread;
	
	/**
	 * Static, so it is shared by every instance. unInit sets it before joining the threads, and
	 * nothing shown resets it to false.
	 */
	static boolean exitflag = false;


	// 에이전트 버전
    public static int VERSION_MSB=2;
    /**
     * readLocalVersion writes these same values (2.2.4) back on each call. IsUpdateNeed compares
     * only MSB and LSB, so SubLSB never triggers an update.
     */
    public static int VERSION_LSB=2;
	public static int VERSION_SubLSB=4;

    public static int VERSION_SERVER_MSB = 0;
    public static int VERSION_SERVER_LSB = 0;
    /**
     * Set from config in readLocalVersion and cleared by ConfirmUpdate when the operator answers
     * n.
     */
    public static boolean AUTO_UPDATE = false;
    public static boolean TODO_UPDATE = false;
    public static int UPDATE_TIME;
    public static boolean DONE_UPDATECHECK = false;


	/**
	 * Only builds objects: no thread starts and no connection opens until init() runs. All threads
	 * are daemons, so they do not keep the JVM alive by themselves. The log-table thread exists
	 * only when log_table_type is 1, 2 or 3; otherwise the field stays null, so init() and
	 * unInit() repeat the same test before touching it.
	 */
	public SendManager()
	{
		config = new CInfo();
        config.init();
		
		dbManager = new DBManager();
		queueChecker = new MsgQueueChecker(this);
		queueChecker.setDaemon(true);
		
		for(int u = 0; u< CInfo.multiuser_cnt; u++)
		{
            commManager[u] = new CommManager(u, this);
            sendThread[u] = new SendThread(this, commManager[u]);
            sendThread[u].setDaemon(true);
            sendReportAckThread[u] = new SendReportAckThread(this, commManager[u]);
            sendReportAckThread[u].setDaemon(true);
			saveThread[u] = new SaveResultThread(this, commManager[u]);
			saveThread[u].setDaemon(true);
            sendlist[u] = new ArrayList<SendData>();
		}

		if(CInfo.log_table_type.equals("1")|| CInfo.log_table_type.equals("2")|| CInfo.log_table_type.equals("3"))
		{
			logTableThread = new LogTableThread(this);
			logTableThread.setDaemon(true);
		}	

		expireThread = new ExpireThread(this);
		expireThread.setDaemon(true);


	}

	/**
	 * Resets the update flags on every call; AUTO_UPDATE and UPDATE_TIME come from info.ini's
	 * update_auto and update_time. The server version reads 0.1 until IsUpdateNeed records the one
	 * sent by the server.
	 */
	public void readLocalVersion(){

		TODO_UPDATE=false;
		// A padded value such as " 30 " parses to 30 and a missing value gives -1. A non-numeric
		// value throws NumberFormatException out of readLocalVersion and therefore out of init().
		UPDATE_TIME=CInfo.update_time != null ? Integer.parseInt(CInfo.update_time.trim()) : -1;
    	DONE_UPDATECHECK = false;
    	VERSION_SERVER_MSB=0;
		VERSION_SERVER_LSB=1;
		// Y in any case, or 1, enables auto update; anything else, including null, leaves it off.
		AUTO_UPDATE=CInfo.update_auto != null && (CInfo.update_auto.trim().equalsIgnoreCase("Y") || CInfo.update_auto.trim().equals("1"));
		VERSION_MSB=2;
		VERSION_LSB=2;
		VERSION_SubLSB=4;

		String formatVersion = String.format("KShotAgent Version: %d.%d.%d", VERSION_MSB, VERSION_LSB, VERSION_SubLSB);
		CLog.TraceLog(formatVersion, true);
	}

	public static boolean IsUpdateNeed(int ver_msb, int ver_lsb) {

		// 부호 있는 바이트 값을 0~255 범위로 보정
		if(ver_msb<0)
			ver_msb=256+ver_msb;

		if(ver_lsb<0)
			ver_lsb=256+ver_lsb;

		VERSION_SERVER_MSB=ver_msb;
		VERSION_SERVER_LSB=ver_lsb;
		
		if(VERSION_MSB<VERSION_SERVER_MSB)
		{
			TODO_UPDATE=true;
			return true;
		}
		else if((VERSION_MSB==VERSION_SERVER_MSB) && (VERSION_LSB<VERSION_SERVER_LSB) )
		{
			TODO_UPDATE=true;
			return true;
		}
		else return false;
	}
	
	/**
	 * Must run once after construction. Any failure in database setup or in a user's link ends the
	 * process with exit status 1 instead of returning false, so a return always yields true. For
	 * each user, the link is initialised, connected and started before that user's threads start.
	 * The report-ack and save threads get init() before start().
	 */
	public boolean init()
	{
        readLocalVersion();

        
		if(dbManager.init() == false)
		{
			CLog.TraceLog("db init. failed.", true);
			System.exit(1);
		}
		
		if(dbManager.connect() == false)
		{
			CLog.TraceLog("db connection failed.", true);
			System.exit(1);
		}

		CLog.TraceLog("db Connect OK", true);
		
		// The queue id reset runs only when MyAutoReSet is exactly Y; otherwise it is skipped and
		// the OK line below is still logged.
		if(CInfo.MyAutoReSet.equals("Y") && (dbManager.InitMsgQueueId() == false))
		{
			CLog.TraceLog("msgqueue id init. failed.", true);
			System.exit(1);
		}	
		CLog.TraceLog("msgqueue id init. OK", true);

		for(int u = 0; u< CInfo.multiuser_cnt; u++)
		{
			if(commManager[u].init(u) == false)
			{
			    CLog.TraceLog(String.format("Comm[%d]. init fail...", u), true);
				System.exit(1);
			}
			if(commManager[u].connect() == false)
			{
			    CLog.TraceLog(String.format("Comm[%d]. init fail...", u), true);
				System.exit(1);
			}
			commManager[u].start();
			sendThread[u].start();
            sendReportAckThread[u].init();
            sendReportAckThread[u].start();
            saveThread[u].init();
            saveThread[u].start();

			CLog.TraceLog(String.format("Comm[%s] Success to Server", commManager[u]._id), true);
		}
		
		CLog.TraceLog("Communication initialized");

		// The expiry and queue-checker threads start only after every user's link and threads are
		// running.
		expireThread.init();
		expireThread.start();

        queueChecker.init();
		queueChecker.start();
		
		if(CInfo.log_table_type.equals("1")|| CInfo.log_table_type.equals("2")|| CInfo.log_table_type.equals("3"))
		{
			logTableThread.init();
			logTableThread.start();
		}

		CLog.TraceLog("Agent RUNNING...", true);
				
		return true;
	}
	
	/**
	 * Blocks on standard input, asking again until the answer is y or n in any case. Answering n
	 * also clears AUTO_UPDATE, which stays off until readLocalVersion reads the setting again.
	 */
	public boolean ConfirmUpdate()
	{
		Scanner scan = new Scanner(System.in);
		String answer;

		while (true)
		{
			CLog.TraceLog("Do you want to update this agent?(y/n)", true);
			answer = scan.nextLine();
			if(answer.equalsIgnoreCase("y") || answer.equalsIgnoreCase("n"))
				break;
		}
		
		if(answer.equalsIgnoreCase("y"))
		{
			return true;
		}
		else
		{
			AUTO_UPDATE=false;
			return false;		
		}
	}

	/**
	 * Waits a second after logging, then hands off to UpdateAgent. A successful launch ends the
	 * process there, so this method returns only if the launch failed or the sleep was
	 * interrupted.
	 */
	public void ProcessUpdate()
	{
		try{
			CLog.TraceLog("Agent Update start...", true);
			Thread.sleep(1000);
			UpdateAgent();
			
		}catch(Exception e)
		{
		      CLog.TraceLog("[SendManager]ProcessUpdate() Failed, errorMessage:" + e.getMessage());
		}
	}

	// ==========================================================================================
	public static void UpdateAgent(){
		
		// Launches the updater script without waiting for it, then exits with status 1. On Windows
		// the batch file is run through cmd /c relative to the current directory; elsewhere the
		// shell script runs with ./update as its working directory. If starting the process
		// throws, the error is logged and the agent keeps running.
		try{
			
			String OS = System.getProperty("os.name").toLowerCase();
			
			if(OS.indexOf("win")>=0)
			{
				// 윈도우
				CLog.TraceLog(".\\update\\agentUpdater.bat execute...",true);
				new ProcessBuilder("cmd", "/c", ".\\update\\agentUpdater.bat", "").start();
			}
			else
			{
				// 리눅스
				CLog.TraceLog("./update/agentUpdater.sh execute...", true);
				ProcessBuilder pb = new ProcessBuilder("./agentUpdater.sh", "start");
				pb.directory(new File("./update"));
				pb.start();
			}
			
			CLog.TraceLog("Agent STOP for Restart... exit()", true);
			System.exit(1);
						
		}catch(Exception e)
		{
			CLog.TraceLog("UpdateAgent() Exception :" + e);
		}
	}
	/**
	 * Raises exitflag first. Then, for each user, it shuts the link and waits for the send and
	 * save threads, and afterwards waits for the expiry, queue-checker and optional log-table
	 * threads. The joins block until those threads finish. An interrupt during any join logs the
	 * stack and skips the remaining joins, and the method returns true in every case.
	 */
	public boolean unInit()
	{
		exitflag = true;
		
		try {
			for(int u = 0; u< CInfo.multiuser_cnt; u++)
			{
				commManager[u].uninit();
				sendThread[u].join();
				saveThread[u].join();
			}

			expireThread.join();
			queueChecker.join();
 
			if(CInfo.log_table_type.equals("1")|| CInfo.log_table_type.equals("2")|| CInfo.log_table_type.equals("3"))
				logTableThread.join();

		} catch (InterruptedException e) 
		{
			StackTraceElement[] elem = e.getStackTrace();
			for(int i = 0; i < elem.length; i++)
			{
				CLog.TraceLog(elem[i].toString());
			}			
		}
		return true;
	}
	
	/**
	 * Copies the arguments into a new SendData and appends it to one user's pending list. filepath
	 * needs at least three entries. When aftalkParams is given it needs at least eight: sender
	 * key, user key, template group, button, image link, replace type, replace message and replace
	 * id. A shorter array throws, and the catch only logs the stack, so the message is dropped and
	 * the caller gets no signal.
	 */
	public void addMessage(String id, String sub_uid, int kind, String callbackNo,
	        String kisaOrigCode, String receiveNo, String subject, String message,
			String[] filepath, String[] aftalkParams, char isReserved, String reservedTime,
			int target_cnt, String receiveList)
	{
		try{
			SendData data = new SendData();
			data.id = id;
            data.sub_uid = sub_uid;
			data.kind = kind;
			data.callbackNo = callbackNo;
			data.kisaOrigCode = kisaOrigCode;
			data.receiveNo = receiveNo;
			data.subject = subject;
			data.message = message;
			data.filepath[0] = filepath[0];
			data.filepath[1] = filepath[1];
			data.filepath[2] = filepath[2];
			
			if ( aftalkParams != null ) {
				data.aftalk_sender_key = aftalkParams[0];
				data.aftalk_user_key = aftalkParams[1];
				data.aftalk_tmplgrp_cd = aftalkParams[2];
				data.aftalk_button = aftalkParams[3];
				data.aftalk_imglink = aftalkParams[4];
				
				// Only the first character of the replace type is kept. Null or empty becomes 'N',
				// the same value used when no aftalk params are given.
				if ( aftalkParams[5] != null && aftalkParams[5].length() > 0 )
					data.aftalk_replace_type = aftalkParams[5].charAt(0);
				else 
					data.aftalk_replace_type = 'N';
				
				data.aftalk_replace_msg = aftalkParams[6];
				data.aftalk_replace_id = aftalkParams[7];
			} else {
				data.aftalk_sender_key = null;
				data.aftalk_user_key = null;
				data.aftalk_tmplgrp_cd = null;
				data.aftalk_button = null;
				data.aftalk_imglink = null;
				
				data.aftalk_replace_type = 'N';
				data.aftalk_replace_msg = null;
				data.aftalk_replace_id = null;
			}
			
			data.isReserved = isReserved;
			data.reservedTime = reservedTime;
			
			data.target_cnt = target_cnt;
			data.receiveList = receiveList;
			
			// Round-robin: the shared counter is advanced before use and wraps at multiuser_cnt.
			// With 3 users and share at 2, it becomes 3, wraps to 0, and the message goes to list
			// 0; from 0 it would go to list 1.
			CInfo.share ++;
			
			if(CInfo.share >= CInfo.multiuser_cnt)
				CInfo.share = 0;	
			
			synchronized(sendlist[CInfo.share]){
				sendlist[CInfo.share].add(data);
			}
			
		}catch(Exception e)
		{
			StackTraceElement[] elem = e.getStackTrace();
			for(int i = 0; i < elem.length; i++)
			{
				CLog.TraceLog(elem[i].toString());
			}			
		}

		
	}
	
	/**
	 * Moves every pending message of user u into the caller's list and empties the pending one in
	 * a single locked step. A message added meanwhile therefore lands in either this batch or the
	 * next, never between addAll and clear. Returns false for an out-of-range user or when nothing
	 * is pending. The given list is appended to, not cleared first.
	 */
	public boolean readSendData(int u, ArrayList<SendData> list) 
	{
		if(u < CInfo.multiuser_cnt)
		{
			synchronized(sendlist[u]){
				if(sendlist[u].size() == 0)
					return false;
				
				list.addAll(sendlist[u]);
				sendlist[u].clear();
				
			}
		}
		else
		{
			return false;
		}
	    
		return true;
	}
	
	/**
	 * For a non-zero result, re-queues each listed message that carries a replacement text by
	 * inserting a copy built with INSERT ... SELECT from its own row. Result 0 does nothing and
	 * returns -1; otherwise 0 is returned once the insert section is reached. Only source rows
	 * with kind >= 4, replace type S, L or M and a non-null AFTALK_REPLACE_MSG qualify, so ids
	 * without a replacement insert nothing.
	 */
	private int checkAftalkReplaceTx(Vector<String> ids, int result)
	{
		int rtxcnt = -1;
		String sql1 = null;
		
		try{
			if(result != 0) { //alimtalk / failChk 

				/***************************************************************************************
				 * 대체문자 발송 결과에 따라 업데이트된 내용으로 대체문자 발송 테이블에 쓰기 (상태값 0으로)
				 ***************************************************************************************/
				rtxcnt = 0 ;
				// Maps the replacement type to the new row's kind: S gives 0 (SMS), L gives 1
				// (LMS), and anything else gives 2 (MMS), which under the query's filter can only
				// be M.
				String kindstr = "CASE WHEN AFTALK_REPLACE_TYPE = 'S' THEN 0 WHEN AFTALK_REPLACE_TYPE = 'L' THEN 1 ELSE 2 END"; //대체문자에 따라 SMS, LMS, MMS 설정
				String sRegistTime = DBManager.getDatetimeFunc();
				StringBuffer etccols = new StringBuffer();

				// With etc_columns_cnt of 2 this yields ",etc1,etc2", which is appended to both
				// the insert column list and the select list so the extra columns are copied
				// unchanged.
				for(int i = 1; i <= CInfo.etc_columns_cnt; i++)
					etccols.append(String.format(",etc%d", i));

				StringBuffer sb = new StringBuffer();

				// Oracle and Tibero get an explicit id column filled from the sequence. Other
				// databases leave id out of the list, so the insert does not set it.
				if(CInfo.db_typeint == CInfo.DBTYPE_ORACLE || CInfo.db_typeint == CInfo.DBTYPE_TIBERO) //oracle, tibero
					sb.append("id,kind,callbackNo,receiveNo,subject,message,state,result,AFTALK_REPLACE_TYPE,AFTALK_REPLACE_ID,mmsfile_path,mmsfile_path2,mmsfile_path3,registTime");
				else
					sb.append("kind,callbackNo,receiveNo,subject,message,state,result,AFTALK_REPLACE_TYPE,AFTALK_REPLACE_ID,mmsfile_path,mmsfile_path2,mmsfile_path3,registTime");

				sb.append(etccols);

				String cols = sb.toString();

				String orgdata = null;

				// The select's column order matches cols. The new row gets state 0 and result -1,
				// its message is the replacement text, and AFTALK_REPLACE_ID holds the original
				// id. Its AFTALK_REPLACE_TYPE becomes 'a', 'b' or 'c' for kinds 10, 11 and 12, or
				// the kind as text otherwise. None of these values is S, L or M, so the copy never
				// matches this filter itself.
				if(CInfo.db_typeint != CInfo.DBTYPE_ORACLE && CInfo.db_typeint != CInfo.DBTYPE_TIBERO)
				    orgdata = String.format("select %s, callbackNo,receiveNo,subject,AFTALK_REPLACE_MSG as message,0,-1,(CASE WHEN kind=10 THEN 'a' WHEN kind=11 THEN 'b' WHEN kind=12 THEN 'c' ELSE CONCAT(kind,'') END) as AFTALK_REPLACE_TYPE,id as AFTALK_REPLACE_ID,mmsfile_path,mmsfile_path2,mmsfile_path3,%s %s FROM %s WHERE id = ? and kind >= 4 and AFTALK_REPLACE_TYPE IN ('S','L','M') AND AFTALK_REPLACE_MSG IS NOT NULL", kindstr, sRegistTime, etccols.toString(), CInfo.queue_table_name);
				else 
				{
					// A configured sequence expression that already contains next (in any case) is
					// used as written. A bare sequence name gets .nextval appended, so SEQ becomes
					// SEQ.nextval.
					if(CInfo.oracle_sequence.toLowerCase().contains("next"))
						orgdata = String.format("select %s, %s, callbackNo,receiveNo,subject,AFTALK_REPLACE_MSG as message,0,-1,(CASE WHEN kind=10 THEN 'a' WHEN kind=11 THEN 'b' WHEN kind=12 THEN 'c' ELSE CONCAT(kind,'') END) as AFTALK_REPLACE_TYPE,id as AFTALK_REPLACE_ID,mmsfile_path,mmsfile_path2,mmsfile_path3,%s %s FROM %s WHERE id = ? and kind >= 4 and AFTALK_REPLACE_TYPE IN ('S','L','M') AND AFTALK_REPLACE_MSG IS NOT NULL", CInfo.oracle_sequence, kindstr, sRegistTime, etccols.toString(), CInfo.queue_table_name);
					else
						orgdata = String.format("select %s.nextval, %s, callbackNo,receiveNo,subject,AFTALK_REPLACE_MSG as message,0,-1,(CASE WHEN kind=10 THEN 'a' WHEN kind=11 THEN 'b' WHEN kind=12 THEN 'c' ELSE CONCAT(kind,'') END) as AFTALK_REPLACE_TYPE,id as AFTALK_REPLACE_ID,mmsfile_path,mmsfile_path2,mmsfile_path3,%s %s FROM %s WHERE id = ? and kind >= 4 and AFTALK_REPLACE_TYPE IN ('S','L','M') AND AFTALK_REPLACE_MSG IS NOT NULL", CInfo.oracle_sequence, kindstr, sRegistTime, etccols.toString(), CInfo.queue_table_name);
				}

				sql1 = String.format("insert into %s (%s) (%s)", CInfo.queue_table_name, cols, orgdata);

				int rval = 0;
				
				// Whenever a reconnect is reported, the whole id list is retried with a fresh
				// statement, restarting from the first id. The loop ends only when the last update
				// reported OK or duplicate, and a single commit follows.
				do {
					PreparedStatement pstmt = dbManager.getPreparedStmt(sql1);
					
					for(String id : ids)
					{
						pstmt.setLong(1, Long.parseLong(id));
						rval = dbManager.execPstmtUpdate(pstmt, id, sql1);

						if(rval == DBManager.DBUPDATE_RECONNECT)
							break;
						
						pstmt.clearParameters();											
					}
					
					dbManager.closePstmt(pstmt);

				}while(rval != DBManager.DBUPDATE_OK && rval != DBManager.DBUPDATE_DUPLICATE);

				dbManager.commit();
			}
		}catch(Exception e)
		{
			StackTraceElement[] elem = e.getStackTrace();
			for(int i = 0; i < elem.length; i++)
			{
				CLog.TraceLog(elem[i].toString());
			}			
		}
		
		return rtxcnt;
	}

	// 전송 할때 state값이 1이고 sendTime이 현재시간에서 30분 전 이내 인것을
	// 다시 state값을 0으로 만들어 재전송 시킨다.
	public void RetrySendMessage() 
	{
		// Selects the ids first, then updates each one by primary key in a separate statement. On
		// Oracle and Tibero, 30/1440 is 30 minutes as a fraction of a day, matching the other
		// databases' interval. An unrecognised db_kind falls back to the MySQL syntax.
		try
		{
			CLog.TraceLog("RetrySendMessage", true);

	        String squery = "";
	        String uquery = "";
	        
            if(CInfo.db_kind.equalsIgnoreCase("mysql"))
			{
				squery = String.format("select id from %s where state=1 and sendTime > DATE_ADD(now(),INTERVAL -30 MINUTE)", CInfo.queue_table_name);
			}
			else if(CInfo.db_kind.equalsIgnoreCase("mssql"))
			{
				squery = String.format("select id from %s where state=1 and sendTime > DATEADD(MI,-30, GETDATE())", CInfo.queue_table_name);
			}
			else if(CInfo.db_kind.equalsIgnoreCase("oracle"))
			{
				squery = String.format("select id from %s where state=1 and sendTime > SYSDATE - (30/1440)", CInfo.queue_table_name);
			}
			else if(CInfo.db_kind.equalsIgnoreCase("tibero"))
			{
				squery = String.format("select id from %s where state=1 and sendTime > SYSDATE - (30/1440)", CInfo.queue_table_name);
			}
			else 
			{
				squery = String.format("select id from %s where state=1 and sendTime > DATE_ADD(now(),INTERVAL -30 MINUTE)", CInfo.queue_table_name);
			}
		
			ResultSet rs = dbManager.execSelectQuery(squery);
			
			ArrayList<String> ids = new ArrayList<String>();
			while (rs.next())
				ids.add(rs.getString("id"));
			int rowCount = ids.size();
			
			int rval = 0;

			uquery = String.format("update %s set state = 0 where id = ?", CInfo.queue_table_name);
			// Same retry scheme as the replacement insert: a reconnect aborts the pass and
			// restarts all ids with a new statement, and rows already reset simply get state 0
			// again.
			do {
				PreparedStatement pstmt = dbManager.getPreparedStmt(uquery);
				
				for (int i=0;i<rowCount;i++)
				{
					String msgId = ids.get(i);
														
					pstmt.setLong(1, Long.parseLong(msgId));

					rval = dbManager.execPstmtUpdate(pstmt, msgId, uquery);

					if(rval == DBManager.DBUPDATE_RECONNECT)
						break;

					pstmt.clearParameters();											
				}
			
				dbManager.closePstmt(pstmt);

			}while(rval != DBManager.DBUPDATE_OK && rval != DBManager.DBUPDATE_DUPLICATE);

			dbManager.commit();

		} catch(Exception e) {
			StackTraceElement[] elem = e.getStackTrace();
			for(int i = 0; i < elem.length; i++) {
				CLog.TraceLog(elem[i].toString());
			}
		}		
	}

	/**
	 * Without a message type, rtype -1 is below 4, so this overload never queues a replacement
	 * message.
	 */
	public synchronized void updateStateNResult(Vector<String> ids, int state, int result, int telecom)
	{
		updateStateNResult(-1, ids, state, result, telecom);
	}

	/**
	 * Synchronized so concurrent result writers do not interleave statements and commits on the
	 * shared DBManager. Only states 2 and 3 write anything; any other state returns without
	 * touching the database. Any Throwable is logged together with the query built so far.
	 */
	public synchronized void updateStateNResult(int rtype, Vector<String> ids, int state, int result, int telecom)
    {
        String query = null;
		
		int rowCount = ids.size();
		
		try
		{
	        if(state == KShotState_Registered) {
	            //키샷이 데이터를 받았다는 응답 (대기 -> 키샷 수신)
                if(CInfo.db_kind.equalsIgnoreCase("mysql")) {
                    // The state = 1 guard means an ack only advances a row still marked as sent. A
                    // row already at 3 or reset to 0 is left as it is, and an acknowledged row no
                    // longer matches when the batch is re-run after a reconnect.
                    query = String.format("update %s set state = ?, result = ?, responseTime=NOW() where id = ? and state = 1", CInfo.queue_table_name);
                }
                else if(CInfo.db_kind.equalsIgnoreCase("mssql")) {
                    query = String.format("update %s set state = ?, result = ?, responseTime=GETDATE() where id = ? and state = 1", CInfo.queue_table_name);
                }
                else if(CInfo.db_kind.equalsIgnoreCase("oracle")) {
                    query = String.format("update %s set state = ?, result = ?, responseTime=SYSDATE where id = ? and state = 1", CInfo.queue_table_name);
                }
                else if(CInfo.db_kind.equalsIgnoreCase("tibero")) {
                    query = String.format("update %s set state = ?, result = ?, responseTime=SYSDATE where id = ? and state = 1", CInfo.queue_table_name);
                }
                else {
                    query = String.format("update %s set state = ?, result = ?, responseTime=NOW() where id = ? and state = 1", CInfo.queue_table_name);
                }

                int rval = 0;

                do {
                    PreparedStatement pstmt = dbManager.getPreparedStmt(query);

                    for(int i = 0; i < rowCount; i++) {
                        String id = ids.get(i);
                        pstmt.setInt(1, state);
                        pstmt.setInt(2, result);
                        pstmt.setLong(3, Long.parseLong(id));

                        rval = dbManager.execPstmtUpdate(pstmt, id, query);

                        if(rval == DBManager.DBUPDATE_RECONNECT)
                            break;

                        pstmt.clearParameters();
                    }

                    dbManager.closePstmt(pstmt);

                }while(rval != DBManager.DBUPDATE_OK && rval != DBManager.DBUPDATE_DUPLICATE);
                dbManager.commit();
            }
            else if(state == KShotState_Done) {
				// For ATALK and later kinds, the replacement copies are inserted and committed
				// before the final result is written, so the queued copy already exists when the
				// original shows state 3.
				if(rtype >= 4)
				{
					checkAftalkReplaceTx(ids, result);
				}
				
                //최종 수신 결과 받은 경우
                if(CInfo.db_kind.equalsIgnoreCase("mysql")) {
                    // No state guard here: the final report overwrites the state whatever it was,
                    // and telecom is recorded only at this stage.
                    query = String.format("update %s set state = ?, result = ?, resultTime=NOW(), telecom = ? where id = ?", CInfo.queue_table_name);
                }
                else if(CInfo.db_kind.equalsIgnoreCase("mssql")) {
                    query = String.format("update %s set state = ?, result = ?, resultTime=GETDATE(), telecom = ? where id = ?", CInfo.queue_table_name);
                }
                else if(CInfo.db_kind.equalsIgnoreCase("oracle")) {
                    query = String.format("update %s set state = ?, result = ?, resultTime=SYSDATE, telecom = ? where id = ?", CInfo.queue_table_name);
                }
                else if(CInfo.db_kind.equalsIgnoreCase("tibero")) {
                    query = String.format("update %s set state = ?, result = ?, resultTime=SYSDATE, telecom = ? where id = ?", CInfo.queue_table_name);
                }
                else {
                    query = String.format("update %s set state = ?, result = ?, resultTime=NOW(), telecom = ? where id = ?", CInfo.queue_table_name);
                }

                int rval = 0;

                do {
                    PreparedStatement pstmt = dbManager.getPreparedStmt(query);

                    for(int i = 0; i < rowCount; i++) {
                        String id = ids.get(i);
                        pstmt.setInt(1, state);
                        pstmt.setInt(2, result);
                        pstmt.setInt(3, telecom);
                        pstmt.setLong(4, Long.parseLong(id));

                        rval = dbManager.execPstmtUpdate(pstmt, id, query);

                        if(rval == DBManager.DBUPDATE_RECONNECT)
                            break;

                        pstmt.clearParameters();
                    }

                    dbManager.closePstmt(pstmt);

                }while(rval != DBManager.DBUPDATE_OK && rval != DBManager.DBUPDATE_DUPLICATE);

                dbManager.commit();
            }
		}catch(Throwable e)
		{
			String strQuery = String.format("Error, query:%s", query);
			CLog.TraceLog(strQuery);			
			StackTraceElement[] elem = e.getStackTrace();
			for(int i = 0; i < elem.length; i++)
			{
				CLog.TraceLog(elem[i].toString());
			}			
		}		
    }

	/**
	 * Picks ERRCODE_SMS_FORMAT (5) for SMS kind 0 and ERRCODE_MMS_FORMAT (3) for every other kind,
	 * then delegates.
	 */
	public void FailForInvalid(int kind, Vector<String> InvalidList)
	{
	    int errcode = ERRCODE_MMS_FORMAT;
	    //TODO:문자, 알림톡 잘못된 데이터를 각각 인식시킬 필요
        if(kind == ITYPE_SMS) {
            //문자
            errcode = ERRCODE_SMS_FORMAT;
        }
	    FailForInvalid(kind, InvalidList, errcode);
	}

    /**
     * Marks each invalid id as finished: state 3, all three timestamps set to now, telecom 0 and
     * the given result. Each id is retried on its own until its update reports OK or duplicate,
     * and is committed separately. Ids done earlier therefore stay failed even if a later one
     * throws, which ends the whole loop after logging.
     */
    public synchronized void FailForInvalid(int kind, Vector<String> InvalidList, int errcode) {
		try {
            int result = errcode;

			for (int i=0;i<InvalidList.size();i++) {
				String id = InvalidList.get(i);

				String msg = String.format("[QueueChecker] FailForInvalidData(id: %s)", id);
				CLog.TraceLog(msg);

				// 쿼리가 성공할 때 까지 반복 시킨다.
				int rval = 0;
				String sql1 = "";

				if(CInfo.db_kind.equalsIgnoreCase("mysql")) {
					sql1 = String.format("update %s set state = 3, sendTime=NOW(), responseTime=NOW(), resultTime=NOW(), telecom=0, result = ?  where id = ?", CInfo.queue_table_name);
				}
				else if(CInfo.db_kind.equalsIgnoreCase("mssql")) {
					sql1 = String.format("update %s set state = 3, sendTime=GETDATE(), responseTime=GETDATE(), resultTime=GETDATE(), telecom=0, result = ?  where id = ?", CInfo.queue_table_name);
				}
				else if(CInfo.db_kind.equalsIgnoreCase("oracle")) {
					sql1 = String.format("update %s set state = 3, sendTime=SYSDATE, responseTime=SYSDATE, resultTime=SYSDATE, telecom=0, result = ?  where id = ?", CInfo.queue_table_name);
				}
				else if(CInfo.db_kind.equalsIgnoreCase("tibero")) {
					sql1 = String.format("update %s set state = 3, sendTime=SYSDATE, responseTime=SYSDATE, resultTime=SYSDATE, telecom=0, result = ?  where id = ?", CInfo.queue_table_name);
				}

				while (true) {
					PreparedStatement pstmt = dbManager.getPreparedStmt(sql1);

					pstmt.setInt(1, result);
					pstmt.setLong(2, Long.parseLong(id));

					rval = dbManager.execPstmtUpdate(pstmt, id, sql1);

					// On reconnect a new statement is prepared on the next pass, and any other
					// result that is not OK or duplicate also repeats the update.
					if(rval == DBManager.DBUPDATE_RECONNECT)
						continue;

					pstmt.clearParameters();
					dbManager.closePstmt(pstmt);

					if(rval == DBManager.DBUPDATE_OK || rval == DBManager.DBUPDATE_DUPLICATE) {
						dbManager.commit();
						break;
					}
				}
			}
		} catch (Exception e) {
			StackTraceElement[] elem = e.getStackTrace();
			for(int i = 0; i < elem.length; i++) {
				CLog.TraceLog(elem[i].toString());
			}
		}
	}
    
    /**
     * A non-null time string from DBManager counts as healthy and is logged; null is logged as an
     * error.
     */
    public void dbHealthCheck()
    {
    	String stime = dbManager.dbHealthCheck();
    	
    	if(stime != null)
    		CLog.TraceLog(String.format("[SendManager] dbHealthCheck OK - %s", stime));
    	else
    		CLog.TraceLog("[SendManager] dbHealthCheck Err", true);
    }

}
