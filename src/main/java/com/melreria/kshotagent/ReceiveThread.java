/*
 * Reads bytes from a socket stream into a growing buffer and splits them into packets. Each packet
 * starts with two 0xFE bytes, followed by a big-endian length, a message id and a request id, and
 * the loop dispatches each complete packet by its id. A link check is answered with a prebuilt ack
 * packet and may start an update check. Send acks and reports are parsed for result code, send
 * number and, for reports, telecom info, then handed to _commManager._saveResultTh through
 * addResponse or addResult. The constructor fills the static id table, and Init must run before
 * the thread starts because it allocates the buffers and builds the ack packet. The loop runs
 * until SendManager.exitflag is set, reconnects through CommManager whenever the socket state is
 * CLOSE, and carries partial packets over to the next read by compacting the buffer.
 */
package com.melreria.kshotagent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.GregorianCalendar;

/**
 * Each instance keeps its own receive buffers, but the constructor writes the message-id table
 * into static fields shared by every instance; every constructor writes the same values.
 */
public class ReceiveThread extends Thread{
	
	public SendManager _sendManager;
	public CommManager _commManager;
	public Socket _socket;
	public DataInputStream _dis;
	public DataOutputStream _dos;
	
	/**
	 * Size of the ack built by MakeLinkCheckPacket: 2 start bytes, 4 length, 4 id, 4 request id, 1
	 * + 1 type bytes, 2 zero bytes and 2 end bytes add up to 20.
	 */
	final int LINK_PACKET_LEN 	= 20;
	final int REPORTACK_PACKET_LEN = 24;
	/**
	 * Built on the first Init only and reused across later Init calls, so a reconnect does not
	 * rebuild it.
	 */
	byte[] _linkcheckByte	= null;
	
	/**
	 * Smallest packet accepted. The header read needs 14 bytes (2 marker, 4 length, 4 id, 4
	 * request id), and any declared length below 20 is rejected as corrupt.
	 */
	final int   KSHOT_PKT_MIN_SIZE = 20;	
	final byte   KSHOT_PKT_START    = (byte) 0xFE;
	/**
	 * Only written by MakeLinkCheckPacket; incoming packets are framed by the start marker and
	 * length alone, and their end bytes are never checked.
	 */
	final byte   KSHOT_PKT_END      = (byte) 0xFD;

	// 십육진수 0x00000100을 의미
	final String CPT_PKT_LINKCHK     =  "00000100";  // Processor -> KPNB 링크체크
	/**
	 * Each ack id equals its request id plus 0x10000000, for example 0x00000100 for the link check
	 * and 0x10000100 for its ack.
	 */
	final String CPT_PKT_LINKCHK_ACK =  "10000100";  // KPNB -> Processor 링크체크응답

	final String CPT_PKT_GRANT 	     =  "00000101";
	final String CPT_PKT_GRANT_ACK   =  "10000101";

	final String CPT_PKT_BIND		=  "00000102"; // Processor -> KPNB 고객정보
	final String CPT_PKT_BIND2		=  "00000112";
	final String CPT_PKT_BIND_ACK 	= "10000102";  // KPNB -> Processor 정보응답
	
	final String CPT_PKT_MESSAGE 	   = "00000103";  // 전송요청
	final String CPT_PKT_MESSAGE_ACK   = "10000103";  // 전송요청응답
	final String CPT_PKT_REPORT      = "00000104";  // 단밀전송결과요청
	final String CPT_PKT_REPORT_ACK  = "10000104";  // 단밀전송결과요청응답
	
	 // 정보를 static으로 변환
	static int nPKT_LINKCHK ;
	/**
	 * Filled from the hex strings by the constructor, so they read 0 until the first ReceiveThread
	 * is built.
	 */
	static int nPKT_LINKCHK_ACK;
	static int nPKT_GRANT ;
	static int nPKT_GRANT_ACK;
	static int nPKT_BIND;
	static int nPKT_BIND_ACK;
	static int nPKT_MESSAGE;
	static int nPKT_MESSAGE_ACK;
	static int nPKT_REPORT;
	static int nPKT_REPORT_ACK;

// MSG 2 packet
	final String CPT_PKT_MESSAGE2 	   = "00000105";  // 전송요청
	final String CPT_PKT_MESSAGE2_ACK   = "10000105";  // 전송요청응답
	final String CPT_PKT_REPORT2      = "00000106";  // 단밀전송결과요청
	final String CPT_PKT_REPORT2_ACK  = "10000106";  // 단밀전송결과요청응답

	static int nPKT_MESSAGE2;
	static int nPKT_MESSAGE2_ACK;
	static int nPKT_REPORT2;
	static int nPKT_REPORT2_ACK;

//MSG21,22,23

	final String CPT_PKT_MESSAGE21 	   = "00000115";  // 전송요청
	final String CPT_PKT_MESSAGE21_ACK   = "10000115";  // 전송요청응답
	final String CPT_PKT_REPORT21      = "00000116";  // 단밀전송결과요청
	final String CPT_PKT_REPORT21_ACK  = "10000116";  // 단밀전송결과요청응답

	static int nPKT_MESSAGE21;
	static int nPKT_MESSAGE21_ACK;
	static int nPKT_REPORT21;
	static int nPKT_REPORT21_ACK;

	final String CPT_PKT_MESSAGE22 	   = "00000117";  // 전송요청
	final String CPT_PKT_MESSAGE22_ACK   = "10000117";  // 전송요청응답
	final String CPT_PKT_REPORT22      = "00000118";  // 단밀전송결과요청
	final String CPT_PKT_REPORT22_ACK  = "10000118";  // 단밀전송결과요청응답

	static int nPKT_MESSAGE22;
	static int nPKT_MESSAGE22_ACK;
	static int nPKT_REPORT22;
	static int nPKT_REPORT22_ACK;
	
	final String CPT_PKT_MESSAGE23 	   = "00000119";  // 전송요청
	final String CPT_PKT_MESSAGE23_ACK   = "10000119";  // 전송요청응답
	/**
	 * Contains a hex letter, which parseInt with radix 16 accepts: 0x11A is 282.
	 */
	final String CPT_PKT_REPORT23      = "0000011A";  // 단밀전송결과요청
	final String CPT_PKT_REPORT23_ACK  = "1000011A";  // 단밀전송결과요청응답

	static int nPKT_MESSAGE23;
	static int nPKT_MESSAGE23_ACK;
	static int nPKT_REPORT23;
	static int nPKT_REPORT23_ACK;

	//MSG24, 24_3
	final String CPT_PKT_MESSAGE24 	   = "0000011B";  // 전송요청
	final String CPT_PKT_MESSAGE24_ACK   = "1000011B";  // 전송요청응답
	/**
	 * Lies outside the 0x115 to 0x11C run; its ack carries an 8-byte numeric send number instead
	 * of a 20-byte text one, see procMessageReqAck243.
	 */
	final String CPT_PKT_MESSAGE243 	   = "00000122";  // 전송요청
	final String CPT_PKT_MESSAGE243_ACK   = "10000122";  // 전송요청응답
	final String CPT_PKT_REPORT24      = "0000011C";  // 단밀전송결과요청
	final String CPT_PKT_REPORT24_ACK  = "1000011C";  // 단밀전송결과요청응답

	static int nPKT_MESSAGE24;
	static int nPKT_MESSAGE24_ACK;
	static int nPKT_MESSAGE243;
	static int nPKT_MESSAGE243_ACK;
	static int nPKT_REPORT24;
	static int nPKT_REPORT24_ACK;

	/**
	 * 3 MiB (3,145,728 bytes) is both the capacity of readBuffer and the largest declared packet
	 * length accepted.
	 */
	static final int READ_MAX_SIZE = (1024 * 1024 * 3); 
	/**
	 * 1 MiB is the most one read call can deliver, so readBuffer can hold at most 2 MiB of
	 * leftover bytes plus one full read.
	 */
	static final int SOCK_RECVBUF_SIZE = (1024 * 1024 * 1); 
	 
	/**
	 * Stays in write mode between loop passes: each read is appended, the buffer is flipped for
	 * parsing, then compacted back.
	 */
	ByteBuffer readBuffer; 
	/**
	 * Scratch array for a single read; its bytes are copied into readBuffer right away.
	 */
	byte[] rcvData = null;
	
	/**
	 * Each hex string is parsed with radix 16; the largest ack ids still fit in an int, e.g.
	 * "10000100" gives 0x10000100 = 268435712, below 0x7FFFFFFF.
	 */
	public ReceiveThread(SendManager sendManager, CommManager commManager){
		_sendManager = sendManager;
		_commManager = commManager;
		nPKT_LINKCHK = Integer.parseInt(CPT_PKT_LINKCHK,16);
		nPKT_LINKCHK_ACK = Integer.parseInt(CPT_PKT_LINKCHK_ACK,16);
		nPKT_GRANT = Integer.parseInt(CPT_PKT_GRANT,16);
		nPKT_GRANT_ACK = Integer.parseInt(CPT_PKT_GRANT_ACK,16);
		nPKT_BIND =  Integer.parseInt(CPT_PKT_BIND,16);
		nPKT_BIND_ACK = Integer.parseInt(CPT_PKT_BIND_ACK,16);
		nPKT_MESSAGE = Integer.parseInt(CPT_PKT_MESSAGE,16);
		nPKT_MESSAGE_ACK = Integer.parseInt(CPT_PKT_MESSAGE_ACK,16);
		nPKT_REPORT = Integer.parseInt(CPT_PKT_REPORT,16);
		nPKT_REPORT_ACK = Integer.parseInt(CPT_PKT_REPORT_ACK,16);
// MSG2
		nPKT_MESSAGE2 = Integer.parseInt(CPT_PKT_MESSAGE2,16);
		nPKT_MESSAGE2_ACK = Integer.parseInt(CPT_PKT_MESSAGE2_ACK,16);
		nPKT_REPORT2 = Integer.parseInt(CPT_PKT_REPORT2,16);
		nPKT_REPORT2_ACK = Integer.parseInt(CPT_PKT_REPORT2_ACK,16);

//MSG21
		nPKT_MESSAGE21 = Integer.parseInt(CPT_PKT_MESSAGE21,16);
		nPKT_MESSAGE21_ACK = Integer.parseInt(CPT_PKT_MESSAGE21_ACK,16);
		nPKT_REPORT21 = Integer.parseInt(CPT_PKT_REPORT21,16);
		nPKT_REPORT21_ACK = Integer.parseInt(CPT_PKT_REPORT21_ACK,16);
//MSG22
		nPKT_MESSAGE22 = Integer.parseInt(CPT_PKT_MESSAGE22,16);
		nPKT_MESSAGE22_ACK = Integer.parseInt(CPT_PKT_MESSAGE22_ACK,16);
		nPKT_REPORT22 = Integer.parseInt(CPT_PKT_REPORT22,16);
		nPKT_REPORT22_ACK = Integer.parseInt(CPT_PKT_REPORT22_ACK,16);
//MSG23
		nPKT_MESSAGE23 = Integer.parseInt(CPT_PKT_MESSAGE23,16);
		nPKT_MESSAGE23_ACK = Integer.parseInt(CPT_PKT_MESSAGE23_ACK,16);
		nPKT_REPORT23 = Integer.parseInt(CPT_PKT_REPORT23,16);
		nPKT_REPORT23_ACK = Integer.parseInt(CPT_PKT_REPORT23_ACK,16);

//MSG24, 24_3
		nPKT_MESSAGE24 = Integer.parseInt(CPT_PKT_MESSAGE24,16);
		nPKT_MESSAGE24_ACK = Integer.parseInt(CPT_PKT_MESSAGE24_ACK,16);
		nPKT_MESSAGE243 = Integer.parseInt(CPT_PKT_MESSAGE243,16);
		nPKT_MESSAGE243_ACK = Integer.parseInt(CPT_PKT_MESSAGE243_ACK,16);

		nPKT_REPORT24 = Integer.parseInt(CPT_PKT_REPORT24,16);
		nPKT_REPORT24_ACK = Integer.parseInt(CPT_PKT_REPORT24_ACK,16);

	}
	
	/**
	 * Must be called before start(). Each call allocates new arrays, so any bytes buffered from an
	 * earlier connection are dropped.
	 */
	public void Init(Socket s, DataInputStream dis, DataOutputStream dos){
	
	rcvData = new byte[SOCK_RECVBUF_SIZE];
	 Arrays.fill(rcvData, (byte) 0);
	 
	 readBuffer = ByteBuffer.allocate(READ_MAX_SIZE); 
	 readBuffer.order(ByteOrder.BIG_ENDIAN);
	 
		_socket = s;
		_dis = dis;
		_dos = dos;
		// Only the first Init builds the ack packet; it reads nPKT_LINKCHK_ACK, which the
		// constructor has already set.
		if (_linkcheckByte == null){
			_linkcheckByte = new byte[LINK_PACKET_LEN];
			MakeLinkCheckPacket();
		
		}
	}

	/*
	 * 연결이 끊어졌을 때 재연결될 때까지 5초 간격으로 재시도
	 */
	public boolean tryReconnect() throws InterruptedException{
		
		// The loop keeps trying until CommManager reports ACTIVE or the exit flag is set. It
		// returns true only when its own Restart call succeeded, and false when the loop never ran
		// or ended for another reason.
		boolean retval = false;
		CLog.TraceLog(String.format("ReceiveTh[%s] server connection lost... try to reconnect...", _commManager._id), true);
		// Each failed Restart waits 5 seconds. An InterruptedException from the sleep leaves this
		// method and lands in run's Throwable handler, which clears readBuffer.
		while (_commManager.getSocketState() != CommManager.SOCK_STATE.ACTIVE && !SendManager.exitflag) {
			if (_commManager.Restart()) {
				//connect 성공
				CLog.TraceLog(String.format("ReceiveTh[%s] reconnected", _commManager._id), true);
				retval = true;
				break;
			} else {
				//connect 실패
				//5초후 재시도
				Thread.sleep(5000);
			}
		}
		return retval;
	}
	
	/*
	 * 수신 receive thread run
	 */
	public void run() {
			
		// Counts logged errors in the crypto modes "1" and "Y" so that at most 10 are logged. It
		// resets to 0 after each read that reaches packet parsing.
		int errCount = 0;
		
	 	boolean r = false;
	 	
		while(!SendManager.exitflag)
		{
			try
			{
				// Only the CLOSE state triggers a reconnect. The result of tryReconnect is not
				// checked, so the read below runs either way.
				if (_commManager.getSocketState() == CommManager.SOCK_STATE.CLOSE) {
					tryReconnect();
				}
			  // Blocks until data arrives; one read may hold part of a packet, exactly one packet,
			  // or several packets.
			  int readbyte = _dis.read(rcvData, 0, rcvData.length);
			   // End of stream: the state is set to CLOSE so the next pass reconnects, and bytes
			   // already in readBuffer are kept.
			   if(readbyte == -1)
			   {
				   CLog.TraceLog(String.format("ReceiveTh[%s] readbyte -1 > socket close...", _commManager._id));
				   _commManager.SetSocketState(CommManager.SOCK_STATE.CLOSE);
				   Arrays.fill(rcvData, (byte) 0);
				   continue ;
			   }
			   else if(readbyte<=0)
			   {
				   // This branch discards any partial packet held from earlier reads.
				   CLog.TraceLog(String.format("ReceiveTh[%s] recv invalid : %d",  _commManager._id, readbyte ));
				   readBuffer.clear();
				   Arrays.fill(rcvData, (byte) 0);
				   continue;
			   }

				   // Appends after the bytes kept by the last compact. If the leftover plus this
				   // read exceeds 3 MiB, put throws BufferOverflowException, and the Throwable
				   // handler clears the buffer.
				   readBuffer.put(rcvData, 0, readbyte);
				   // Flip sets the position to 0 and the limit to the number of bytes held, so
				   // parsing starts at the oldest byte.
				   readBuffer.flip();
				    
				    int restlen = readBuffer.remaining();

				    // With fewer than 20 bytes nothing is parsed; the bytes are kept for the next
				    // read.
				    if (restlen >= KSHOT_PKT_MIN_SIZE) {
				    	
				    	// Absolute index in readBuffer of the current packet start. Every
				    	// repositioning is computed from it, and the buffer position equals it at
				    	// the top of each pass.
				    	int offset=0;
				    	r = false;
						// Parses packets back to back. The loop stops when fewer than 20 bytes
						// remain, when a packet is incomplete, or when no start marker is left.
						do {
							restlen = readBuffer.remaining();
							if (restlen < KSHOT_PKT_MIN_SIZE)
								break;

							byte s[] = new byte[2];
							
							s[0] = 0;
							s[1] = 0;
							// This relative get moves the position 2 bytes past offset. The scan
							// below uses absolute gets, which do not move it.
							readBuffer.get(s, 0, 2);

							if (s[0] == KSHOT_PKT_START && s[1] == KSHOT_PKT_START) {
							} else {

								// KSHOT_PKT_START 위치를 찾아 버퍼 위치를 재조정
								int n;
								// Checks every byte pair inside the remaining restlen bytes, so
								// offset + n + 1 never passes the limit. For example, with restlen
								// 25 and FE FE at offsets 3 and 4, n is 3, offset becomes 3 and
								// restlen becomes 22.
								for (n = 1; n < restlen - 1; n++) {
									s[0] = readBuffer.get(offset + n);
									s[1] = readBuffer.get(offset + n + 1);
									if (s[0] == KSHOT_PKT_START && s[1] == KSHOT_PKT_START )
										break;
								}
								
								// No marker pair was found, so all held bytes are dropped,
								// including a lone trailing 0xFE.
								if (n >= restlen - 1){
									CLog.TraceLog("[ReceiveThread] KSHOT_PKT_START Not Found -> discard");
									readBuffer.position(readBuffer.limit());
								   	restlen = 0;
								   	offset = 0;
								   	break ;
								}
								
								offset += n;
								readBuffer.position(offset);
								restlen = readBuffer.remaining();
							}

							// After realignment the position is at the marker, so the compact
							// after the loop keeps these bytes for the next read.
							if (restlen < KSHOT_PKT_MIN_SIZE) {
								CLog.TraceLog("[ReceiveThread] restlen < KSHOT_PKT_MIN_SIZE... continue");
								break;
							}
				    	

				    	// recv packet msgid

				    	byte[] bmsglen	= new byte[4];
						byte[] bmsgid	= new byte[4];
						//패킷 길이 msgid 값을 byte형식으로 읽음
						readBuffer.position(offset + 2);
						readBuffer.get(bmsglen, 0, 4);
						readBuffer.get(bmsgid, 0, 4);
						//읽은 byte 값을 int형태로 변환
						int msglen = ByteBuffer.wrap(bmsglen).order(ByteOrder.BIG_ENDIAN).getInt();
						int msgid = ByteBuffer.wrap(bmsgid).order(ByteOrder.BIG_ENDIAN).getInt();

			    		byte[] breqid = new byte[4];
			    		readBuffer.get(breqid, 0, 4);
			    		int reqid = ByteBuffer.wrap(breqid).order(ByteOrder.BIG_ENDIAN).getInt();
			    		
			    		// A length out of range marks the start marker as false. The start moves
			    		// one byte forward, and the next pass scans for a new marker from there.
			    		if(msglen < KSHOT_PKT_MIN_SIZE || msglen > READ_MAX_SIZE){
			    			CLog.TraceLog(String.format("invalid msglen %d msgid %X restlen %d", msglen, msgid, restlen) );
			    			offset++;
			    			readBuffer.position(offset);
			    			continue;
			    		}
			    		
			    		// The packet is incomplete, so the position goes back to its start and the
			    		// compact keeps all of it. For example, with msglen 100 and restlen 60,
			    		// parsing waits for 40 more bytes.
			    		if(restlen < msglen){
				    		readBuffer.position(offset); 
				    		break;
				    	}					
						
						if(CInfo.debug_mode) CLog.TraceLog(String.format("[ReceiveThread] msgid %x", msgid));
						
				    	if(msgid == nPKT_LINKCHK)
				    	{
				    		CLog.TraceLog("LINKCHK rx, ACK tx");
		    				SendLinkAck();
		    				if (SendManager.AUTO_UPDATE && CheckUpdateTime()) {
		    					if (SendManager.TODO_UPDATE)
		    						_sendManager.ProcessUpdate();
		    				}
				    	}
				    	else if(msgid == nPKT_LINKCHK_ACK)
				    	{
				    		CLog.TraceLog("LINKCHK_ACK rx");
				    	}
						/*
						*
						* MSG1_ACK or REPORT
						* */
						else if(msgid == nPKT_MESSAGE_ACK || msgid == nPKT_REPORT)
						{
							// The result is read at offset + 18. The send number after it is 4
							// bytes when msg_crypto is "0" and 8 bytes otherwise, and that width
							// also moves the telecom field.
							byte[] bresult 	= new byte[4];
							//send_number 길이
							//코드 spec에 따라 Message1 일 경우
							// | 1 Byte       | 1 Byte           | 4 Byte           | 4 Byte        | 8 Byte
							// OT_TYPE        RT_TYPE				RESULT          SEND_NUMBER
							byte[] bsend_number = null;

							if(CInfo.msg_crypto.equals("0")){
								bsend_number 	= new byte[4];
							}else{
								bsend_number 	= new byte[8];
							}

							readBuffer.position(offset + 18);
							readBuffer.get(bresult, 0, 4);

							if(CInfo.msg_crypto.equals("0")){
								readBuffer.get(bsend_number, 0, 4);
							}else{
								readBuffer.get(bsend_number, 0, 8);
							}

							int TCS_RESULT = ByteBuffer.wrap(bresult).order(ByteOrder.BIG_ENDIAN).getInt();
							// Decoded with the platform default charset. trim strips both space
							// padding and NUL padding, because it removes every char up to U+0020.
							String send_number = new String(bsend_number).trim();
							
							// 패킷타입이 MESSAGE1_ACK 일때
							if(msgid == nPKT_MESSAGE_ACK){
								// MSG1 acks carry no type byte, so 0 is passed as the type.
								_commManager._saveResultTh.addResponse(0, send_number, TCS_RESULT);
															
							// 패킷타입이 REPORT 일때
							}else{
								byte[] btelecom = new byte[4];
								if(CInfo.msg_crypto.equals("0")){
									// The telecom field sits 4 bytes later (78 instead of 74) when
									// the send number is 8 bytes instead of 4.
									readBuffer.position(offset + 74);
								}else{
									readBuffer.position(offset + 78);
								}
			
								readBuffer.get(btelecom, 0, 4);
								int TELCOINFO = ByteBuffer.wrap(btelecom).order(ByteOrder.BIG_ENDIAN).getInt();

								_commManager._saveResultTh.addResult(0, 0, send_number, TCS_RESULT, TELCOINFO);
							}
				    	}
				    	else if(msgid == nPKT_REPORT_ACK)
				    	{
                            CLog.TraceLog("REPORT_ACK");
				    	}
						/*
						*
						* MSG2_ACK or REPORT2
						* */
						else if(msgid == nPKT_MESSAGE2_ACK){
                            // The proc methods move readBuffer's position as they read. The loop
                            // resets it from offset + msglen afterwards, so they need not restore
                            // it.
                            r= procMessageReqAck2(offset);
						}
						else if(msgid == nPKT_REPORT2){
                            r = procReportReq2(offset);
						}
						/*
						*
						* MSG21_ACK or REPORT21
						* */

            else if(msgid == nPKT_MESSAGE21_ACK){
                r = procMessageReqAck21(offset);
            }
            else if(msgid == nPKT_REPORT21){
                r =  procReportReq21(offset);
            }
                            else if(msgid == nPKT_MESSAGE22_ACK){
                r= procMessageReqAck22(offset);
            }
            else if(msgid == nPKT_REPORT22){
                r= procReportReq22(offset);
            }
                            else if(msgid == nPKT_MESSAGE23_ACK){
                r= procMessageReqAck23(offset);
            }
            else if(msgid == nPKT_REPORT23){
                r= procReportReq23(offset);
            }

			/*
			*
			* MSG24_ACK or REPORT24
			* */
            else if(msgid == nPKT_MESSAGE24_ACK){
                r= procMessageReqAck24(offset);
            }

            else if(msgid == nPKT_MESSAGE243_ACK){
                r= procMessageReqAck243(offset);
            }

            else if(msgid == nPKT_REPORT24){
                r= procReportReq24(offset);
            }
				    	else{
				    		// An unknown id is not skipped by its declared length; parsing moves
				    		// one byte forward or drops the rest, as the comment below says.
				    		CLog.TraceLog(String.format("invalid msgid %X msglen %d restlen %d", msgid, msglen,  restlen) );
				    		// If bytes remain past this packet, it slides one byte and searches
				    		// again. Otherwise the rest of the buffer is dropped.
				    		if(restlen > msglen){
				    			offset++;
				    			readBuffer.position(offset);
				    		}else{
				    			readBuffer.position(readBuffer.limit());
				    			restlen = 0;
				    			offset = 0;
				    		}
				    		
				    		continue;
				    	}
				    	
						// Advances to the byte right after this packet, which is where the next
						// start marker is expected.
						offset += msglen;
						if(msglen>0)
							readBuffer.position(offset);
						
				    }while(true);

				    // Compact moves the unread bytes, from the position to the limit, to the front
				    // and returns to write mode, so a partial packet survives until the next read.
				    readBuffer.compact();
	    
				    errCount = 0;
	    
				    // Skips the second compact below, which serves only the case where fewer than
				    // 20 bytes were held.
				    continue ;
				}
				// Fewer bytes than a header: keep them, ready for the next put.
				readBuffer.compact();
			}
			catch (java.net.SocketException e)
			{
				// In the crypto modes "1" and "Y", only the first 10 errors since the last good
				// read are logged; in other modes every error is logged.
				if(CInfo.msg_crypto.equals("1") || CInfo.msg_crypto.equals("Y")){
					if(errCount < 10)
					{
						CLog.TraceLog("ReceiveThread SocketException Error:"+e.getMessage(), true);
						StackTraceElement[] elem = e.getStackTrace();
				        for(int i=0; i<  elem.length; i++)
				        {
				        	CLog.TraceLog(elem[i].toString(), true);
				        }
				        errCount ++ ;
					}
				}else{
					CLog.TraceLog("ReceiveThread SocketException Error:"+e.getMessage(), true);
					StackTraceElement[] elem = e.getStackTrace();
				    for(int i=0; i<  elem.length; i++)
				    {
				    	CLog.TraceLog(elem[i].toString(), true);
				    }
				}
				
				// Closing the socket and setting CLOSE make the next pass reconnect. readBuffer is
				// not cleared here, so a partial packet from before the error stays in front of
				// the new stream's bytes.
				try {
					//socket 상태 close 설정
					_commManager.SetSocketState(CommManager.SOCK_STATE.CLOSE);
					_socket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			catch (java.net.SocketTimeoutException e)
			{
				// A read timeout also drops the connection and forces a reconnect, in the same way
				// as a SocketException.
				if(CInfo.msg_crypto.equals("1") || CInfo.msg_crypto.equals("Y")){
					if(errCount < 10)
					{
						CLog.TraceLog("ReceiveThread SocketTimeoutException Error:"+e.getMessage(), true);
						StackTraceElement[] elem = e.getStackTrace();
				        for(int i=0; i<  elem.length; i++)
				        {
				        	CLog.TraceLog(elem[i].toString(), true);
				        }
				        errCount ++ ;
					}
				}else{
					CLog.TraceLog("ReceiveThread SocketTimeoutException Error:"+e.getMessage(), true);
					StackTraceElement[] elem = e.getStackTrace();
				    for(int i=0; i<  elem.length; i++)
				    {
				    	CLog.TraceLog(elem[i].toString(), true);
				    }
				}
				
				try {
					//socket 상태 close 설정
					_commManager.SetSocketState(CommManager.SOCK_STATE.CLOSE);
					_socket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			catch (Throwable e)
			{
				// Any other error, such as a buffer underflow or overflow during parsing or an
				// interrupt during reconnect, keeps the connection but discards every buffered
				// byte.
				if(CInfo.msg_crypto.equals("1") || CInfo.msg_crypto.equals("Y")){
					if(errCount < 10)
					{
						CLog.TraceLog("ReceiveThread Exception Error:"+e.getMessage(), true);
						StackTraceElement[] elem = e.getStackTrace();
				        for(int i=0; i<  elem.length; i++)
				        {
				        	CLog.TraceLog(elem[i].toString(), true);
				        }
				        errCount ++ ;
					}
				}else{
					CLog.TraceLog("ReceiveThread Exception Error:"+e, true);
					StackTraceElement[] elem = e.getStackTrace();
				    for(int i=0; i<  elem.length; i++)
				    {
				    	CLog.TraceLog(elem[i].toString(), true);
				    }
				}
				
				// Clearing resets the buffer to an empty write-mode state, so the next put starts
				// at index 0.
				try {
					// error 발생 시 ByteBuffer 초기화
					readBuffer.clear();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}
	public boolean procMessageReqAck2(int offset){
        // MSG2 ack: the result is at offset + 18 and an 8-byte text send number is at offset + 22;
        // the type passed on is 0.
        byte[] bresult 	= new byte[4];
        byte[] bsend_number 	= new byte[8];

        readBuffer.position(offset + 18);
        readBuffer.get(bresult, 0, 4);
        readBuffer.get(bsend_number, 0, 8);

        int TCS_RESULT = ByteBuffer.wrap(bresult).order(ByteOrder.BIG_ENDIAN).getInt();
        String send_number = new String(bsend_number).trim();

        _commManager._saveResultTh.addResponse(0, send_number, TCS_RESULT);

        return true;
    }

	public boolean procReportReq2(int offset) {
        // REPORT2 uses the same layout as the ack, plus the telecom code at offset + 78, matching
        // the 8-byte case of MSG1 reports.
        byte[] bresult 	= new byte[4];
        byte[] bsend_number 	= new byte[8];

        readBuffer.position(offset + 18);
        readBuffer.get(bresult, 0, 4);
        readBuffer.get(bsend_number, 0, 8);

        int TCS_RESULT = ByteBuffer.wrap(bresult).order(ByteOrder.BIG_ENDIAN).getInt();
        String send_number = new String(bsend_number).trim();
        byte[] btelecom = new byte[4];

        readBuffer.position(offset + 78);

        readBuffer.get(btelecom, 0, 4);
        int TELCOINFO = ByteBuffer.wrap(btelecom).order(ByteOrder.BIG_ENDIAN).getInt();

        _commManager._saveResultTh.addResult(0, 0, send_number, TCS_RESULT, TELCOINFO);

        return true;
    }

	public boolean procMessageReqAck21(int offset){
        // MSG21 ack: the same as MSG2 except the send number is 20 bytes wide.
        byte[] bresult 	= new byte[4];
        byte[] bsend_number 	= new byte[20];

        readBuffer.position(offset + 18);
        readBuffer.get(bresult, 0, 4);
        readBuffer.get(bsend_number, 0, 20);

        int TCS_RESULT = ByteBuffer.wrap(bresult).order(ByteOrder.BIG_ENDIAN).getInt();
        String send_number = new String(bsend_number).trim();

        _commManager._saveResultTh.addResponse(0, send_number, TCS_RESULT);

        return true;
    }

	public boolean procReportReq21(int offset){
        // The telecom code is at offset + 90, which is 78 plus the 12 extra bytes of a 20-byte
        // send number compared with an 8-byte one.
        byte[] bresult 	= new byte[4];
        byte[] bsend_number 	= new byte[20];

        readBuffer.position(offset + 18);
        readBuffer.get(bresult, 0, 4);

        int TCS_RESULT = ByteBuffer.wrap(bresult).order(ByteOrder.BIG_ENDIAN).getInt();
        readBuffer.get(bsend_number, 0, 20);
        String send_number = new String(bsend_number).trim();
        byte[] btelecom = new byte[4];

        readBuffer.position(offset + 90);

        readBuffer.get(btelecom, 0, 4);
        int TELCOINFO = ByteBuffer.wrap(btelecom).order(ByteOrder.BIG_ENDIAN).getInt();

        _commManager._saveResultTh.addResult(0, 0, send_number, TCS_RESULT, TELCOINFO);

        return true;
    }

	public boolean procMessageReqAck22(int offset){
        // From MSG22 on, the two bytes at offset + 16 and + 17 are read as types. Java bytes are
        // signed, so values of 0x80 or more become negative ints. Only otype is passed on for
        // acks.
        byte[] breserved 	= new byte[2];
        byte[] bresult 	= new byte[4];
        byte[] bsend_number 	= new byte[20];

        readBuffer.position(offset + 16);
        readBuffer.get(breserved, 0, 2);
        int otype = breserved[0];
        int rtype = breserved[1];

        readBuffer.get(bresult, 0, 4);

        int TCS_RESULT = ByteBuffer.wrap(bresult).order(ByteOrder.BIG_ENDIAN).getInt();
        readBuffer.get(bsend_number, 0, 20);
        String send_number = new String(bsend_number).trim();

        _commManager._saveResultTh.addResponse(otype, send_number, TCS_RESULT);

        return true;
    }

	public boolean procReportReq22(int offset){
        // The report passes both type bytes to addResult, unlike the ack, which passes only otype.
        byte[] breserved 	= new byte[2];
        byte[] bresult 	= new byte[4];
        byte[] bsend_number 	= new byte[20];

        readBuffer.position(offset + 16);
        readBuffer.get(breserved, 0, 2);
        int otype = breserved[0];
        int rtype = breserved[1];

        readBuffer.get(bresult, 0, 4);

        int TCS_RESULT = ByteBuffer.wrap(bresult).order(ByteOrder.BIG_ENDIAN).getInt();

        readBuffer.get(bsend_number, 0, 20);
        String send_number = new String(bsend_number).trim();
        byte[] btelecom = new byte[4];

        readBuffer.position(offset + 90);

        readBuffer.get(btelecom, 0, 4);
        int TELCOINFO = ByteBuffer.wrap(btelecom).order(ByteOrder.BIG_ENDIAN).getInt();

        if(CInfo.debug_mode){
            // The debug dump concatenates the send number, result and telecom bytes in that order,
            // not in wire order, each byte as two hex digits.
            StringBuffer sb = new StringBuffer();
            for(int i = 0; i < bsend_number.length; i++){
                sb.append(String.format("%02X", bsend_number[i]));
            }
            for(int i = 0; i < bresult.length; i++){
                sb.append(String.format("%02X", bresult[i]));
            }
            for(int i = 0; i < btelecom.length; i++){
                sb.append(String.format("%02X", btelecom[i]));
            }
            CLog.TraceLog("[RecvData] "+sb.toString());

            String logMsg = String.format("procReportReq22:  sendNo(%s), TCS_RESULT(%d)", send_number, TCS_RESULT);
            CLog.TraceLog(logMsg);
        }

        _commManager._saveResultTh.addResult(otype, rtype, send_number, TCS_RESULT, TELCOINFO);

        return true;
    }

	public boolean procMessageReqAck23(int offset){
        // MSG23 ack: the same layout and handling as MSG22 ack.
        byte[] breserved 	= new byte[2];
        byte[] bresult 	= new byte[4];
        byte[] bsend_number 	= new byte[20];

        readBuffer.position(offset + 16);
        readBuffer.get(breserved, 0, 2);
        int otype = breserved[0];
        int rtype = breserved[1];

        readBuffer.get(bresult, 0, 4);

        int TCS_RESULT = ByteBuffer.wrap(bresult).order(ByteOrder.BIG_ENDIAN).getInt();
        readBuffer.get(bsend_number, 0, 20);
        String send_number = new String(bsend_number).trim();

        _commManager._saveResultTh.addResponse(otype, send_number, TCS_RESULT);

        return true;
    }

	public boolean procReportReq23(int offset){
        // REPORT23: the same layout as REPORT22; only the debug log text differs.
        byte[] breserved 	= new byte[2];
        byte[] bresult 	= new byte[4];
        byte[] bsend_number 	= new byte[20];

        readBuffer.position(offset + 16);
        readBuffer.get(breserved, 0, 2);
        int otype = breserved[0];
        int rtype = breserved[1];

        readBuffer.get(bresult, 0, 4);

        int TCS_RESULT = ByteBuffer.wrap(bresult).order(ByteOrder.BIG_ENDIAN).getInt();

        readBuffer.get(bsend_number, 0, 20);
        String send_number = new String(bsend_number).trim();
        byte[] btelecom = new byte[4];

        readBuffer.position(offset + 90);

        readBuffer.get(btelecom, 0, 4);
        int TELCOINFO = ByteBuffer.wrap(btelecom).order(ByteOrder.BIG_ENDIAN).getInt();

        if(CInfo.debug_mode){
            StringBuffer sb = new StringBuffer();
            for(int i = 0; i < bsend_number.length; i++){
                sb.append(String.format("%02X", bsend_number[i]));
            }
            for(int i = 0; i < bresult.length; i++){
                sb.append(String.format("%02X", bresult[i]));
            }
            for(int i = 0; i < btelecom.length; i++){
                sb.append(String.format("%02X", btelecom[i]));
            }
            CLog.TraceLog("[RecvData] "+sb.toString());

            String logMsg = String.format("procReportReq23:  sendNo(%s), result %d telco %d", send_number, TCS_RESULT, TELCOINFO);
            CLog.TraceLog(logMsg);
        }

        _commManager._saveResultTh.addResult(otype, rtype, send_number, TCS_RESULT, TELCOINFO);

        return true;
    }

	public boolean procMessageReqAck24(int offset){
        // MSG24 ack: the same layout as MSG22 ack, with a 20-byte text send number.
        byte[] breserved 	= new byte[2];
        byte[] bresult 	= new byte[4];
        byte[] bsend_number 	= new byte[20];

        readBuffer.position(offset + 16);
        readBuffer.get(breserved, 0, 2);
        int otype = breserved[0];
        int rtype = breserved[1];

        readBuffer.get(bresult, 0, 4);

        int TCS_RESULT = ByteBuffer.wrap(bresult).order(ByteOrder.BIG_ENDIAN).getInt();
        readBuffer.get(bsend_number, 0, 20);
        String send_number = new String(bsend_number).trim();

        _commManager._saveResultTh.addResponse(otype, send_number, TCS_RESULT);

        return true;
    }

    public boolean procMessageReqAck243(int offset){
        // MSG24_3 ack: the send number is an 8-byte big-endian binary number, passed on as its
        // decimal string, e.g. bytes 00..00 01 00 give "256".
        byte[] breserved 	= new byte[2];
        byte[] bresult 	= new byte[4];
        byte[] bsend_number 	= new byte[8];

        readBuffer.position(offset + 16);
        readBuffer.get(breserved, 0, 2);
        int otype = breserved[0];
        int rtype = breserved[1];

        readBuffer.get(bresult, 0, 4);

        int TCS_RESULT = ByteBuffer.wrap(bresult).order(ByteOrder.BIG_ENDIAN).getInt();
        readBuffer.get(bsend_number, 0, 8);
        Long tsno = byteTolong(bsend_number);
        String send_number = String.valueOf(tsno);

        _commManager._saveResultTh.addResponse(otype, send_number, TCS_RESULT);
        if(CInfo.debug_mode)  CLog.TraceLog("otype:"+otype+", rtype:"+rtype+", TCS_RESULT:"+TCS_RESULT+", tsno:"+tsno, true);

        return true;
    }

	public boolean procReportReq24(int offset){
        // REPORT24: the same layout as REPORT22, with the telecom code at offset + 90.
        byte[] breserved 	= new byte[2];
        byte[] bresult 	= new byte[4];
        byte[] bsend_number 	= new byte[20];

        readBuffer.position(offset + 16);
        readBuffer.get(breserved, 0, 2);
        int otype = breserved[0];
        int rtype = breserved[1];

        readBuffer.get(bresult, 0, 4);

        int TCS_RESULT = ByteBuffer.wrap(bresult).order(ByteOrder.BIG_ENDIAN).getInt();

        readBuffer.get(bsend_number, 0, 20);
        String send_number = new String(bsend_number).trim();

        byte[] btelecom = new byte[4];

        readBuffer.position(offset + 90);

        readBuffer.get(btelecom, 0, 4);
        int TELCOINFO = ByteBuffer.wrap(btelecom).order(ByteOrder.BIG_ENDIAN).getInt();

        if(CInfo.debug_mode){
            StringBuffer sb = new StringBuffer();
            for(int i = 0; i < bsend_number.length; i++){
                sb.append(String.format("%02X", bsend_number[i]));
            }
            for(int i = 0; i < bresult.length; i++){
                sb.append(String.format("%02X", bresult[i]));
            }
            for(int i = 0; i < btelecom.length; i++){
                sb.append(String.format("%02X", btelecom[i]));
            }
            CLog.TraceLog("[RecvData] "+sb.toString());

            String logMsg = String.format("procReportReq24:  sendNo(%s), result %d telco %d", send_number, TCS_RESULT, TELCOINFO);
            CLog.TraceLog(logMsg);
        }

        _commManager._saveResultTh.addResult(otype, rtype, send_number, TCS_RESULT, TELCOINFO);

        return true;
    }

	public boolean CheckUpdateTime(){
		
				
		// The test hour >= UPDATE_TIME && hour <= UPDATE_TIME is true only when the hour equals
		// UPDATE_TIME. For example, with UPDATE_TIME 3, the first call at 03:xx returns true,
		// later calls in that hour return false, and the first call outside that hour rearms the
		// check.
		GregorianCalendar gc = new GregorianCalendar();
		int hour = gc.get(GregorianCalendar.HOUR_OF_DAY);
		 // UPDATE_TIME 시간대에 한 번만 true 반환
		if(hour >= SendManager.UPDATE_TIME &&  hour <= SendManager.UPDATE_TIME)
		{
			if(!SendManager.DONE_UPDATECHECK)
			{
				SendManager.DONE_UPDATECHECK = true;
				return true;
			}
			
		}		
		else
			SendManager.DONE_UPDATECHECK = false;
		
		return false;
	}
	public void SendLinkAck(){
		// Sends the packet built by Init; Init has to have run first, or a null array is passed
		// on.
		_commManager.SendMessage(_linkcheckByte);
	}
	public void MakeLinkCheckPacket(){
		//CPT KPNB LINK CHECK
			ByteBuffer buffer= ByteBuffer.allocate(LINK_PACKET_LEN);
			buffer.order(ByteOrder.BIG_ENDIAN);
			buffer.put(KSHOT_PKT_START);
			buffer.put(KSHOT_PKT_START);
			
			buffer.putInt(LINK_PACKET_LEN);
			buffer.putInt(nPKT_LINKCHK_ACK);
			buffer.putInt(0);
			
			 
			buffer.put((byte) 0x01);
			buffer.put((byte) 0);  // Bit 0 정상응답
			buffer.putShort((short)0);
			
			 
			buffer.put(KSHOT_PKT_END);
			buffer.put(KSHOT_PKT_END);
			
			_linkcheckByte = buffer.array();
	}

	/**
	 * getbytes(a, 2, 4) returns a[2..5], and the call throws if start + length exceeds
	 * array.length.
	 */
	public final byte[] getbytes(byte array[], int start, int length) {
		byte[] dest = new byte[length];
		System.arraycopy(array, start, dest, 0, length);
		return dest;
	} 
	 public int byteToShort( byte[] bytes ){

	       // Reads two bytes big-endian as unsigned. The masks stop sign extension, so {0x12,
	       // 0x34} gives 0x1234 = 4660 and {0xFF, 0xFF} gives 65535.
	       int newValue = 0;
	       newValue |= (bytes[0] << 8) & 0xff00;
	       newValue |= bytes[1] & 0xff;
	      return newValue;
	  }
	 
	
	 public  int byteToint(byte[] arr) {
		 // Big-endian, with each byte masked to unsigned. A first byte of 0x80 or more shifts into
		 // the sign bit and gives a negative int; {0, 0, 1, 0} gives 256.
		 return ((arr[0] & 0xFF)<<24) + ((arr[1] & 0xFF)<<16)
			     + ((arr[2] & 0xFF)<<8) + (arr[3] & 0xFF);
		 
		 
	 }
	 
	 public  long byteTolong(byte[] arr){
		 // Sums the bytes as a double, big-endian. Values up to 2^53 come out exact, larger ones
		 // can round, and a first byte of 0x80 or more exceeds Long.MAX_VALUE, which the cast then
		 // clamps to.
		 double x=0;
		 x+=(arr[0] & 0xFF)*Math.pow(2,56);
		 x+=(arr[1] & 0xFF)*Math.pow(2,48);
		 x+=(arr[2] & 0xFF)*Math.pow(2,40);
		 x+=(arr[3] & 0xFF)*Math.pow(2,32);
		 x+=(arr[4] & 0xFF)*Math.pow(2,24);
		 x+=(arr[5] & 0xFF)*Math.pow(2,16);
		 x+=(arr[6] & 0xFF)*Math.pow(2,8);
		 x+=(arr[7] & 0xFF);
		 return (long)x;
	 }
}
