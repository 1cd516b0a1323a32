/*
 * Runs the sending side of the agent. A thread loop pulls batches of queued SendData from
 * SendManager and paces itself by how many messages the previous batch sent. For image and file
 * kinds it uploads attachments through CommManager first, then turns each message into a binary
 * request packet and passes it to CommManager.SendMessage. Messages that cannot be built are
 * reported back through SendManager.FailForInvalid. makePacketSNDMSG picks one of three big-endian
 * layouts (V21, V24, V243) by kind; each builder sizes the buffer exactly, then fills it with
 * fixed-width fields and variable fields padded to 16 bytes, encrypted with AES-CBC when
 * CInfo.msg_crypto enables it. mmsfilehash lets messages in one batch reuse an upload, and it is
 * emptied after every batch.
 */
package com.melreria.kshotagent;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A single instance is started as a thread; its run loop and the packet builders below share the
 * two manager references and the upload cache.
 */
public class SendThread extends Thread {
	public SendManager sendManager;
	public CommManager commManager;
	
	public static long mLastLoopTime = 0;
	public static long mLastTxTime = 0;
	
	/**
	 * Maps an upload key to a clone of the SendData whose upload succeeded. For MMS kinds the key
	 * is the comma-joined local file paths; for FTALK it is the image path. Every access is inside
	 * synchronized(mmsfilehash), and the map is cleared at the end of each batch, so reuse only
	 * happens within one batch.
	 */
	public Hashtable<String, SendData> mmsfilehash = new Hashtable<String, SendData>();	

	/* 송신 Thread를 위한 Socket 버퍼의 Size */
	static final int SOCK_SENDBUF_SIZE = 2*1024*1024;
	
	/**
	 * Only stores the managers; nothing is read from them until run() starts.
	 */
	public SendThread(SendManager sendManager, CommManager commManager) {
		this.sendManager = sendManager;
		this.commManager = commManager;
	}

	@Override
	public void run() {			
		
		try {	
			
			// Reused for every batch and cleared before each read, so entries from one batch never
			// leak into the next.
			ArrayList<SendData> sendlist = new ArrayList<SendData>();
			// lasttime holds the timestamp of the previous pass taken before its sleep, so dtime
			// below covers the previous sleep plus the whole previous batch.
			long lasttime = System.currentTimeMillis();
			long ctime = lasttime;
			long dtime = 0;
			int lcnt = 0;
			long loopcnt = 0;
			
			/* 전송 큐에서 메시지를 읽어와서 전송한다.
			 * 초당 최대 전송 건수(KShotMaxMsgsSec)에 도달하면, 
			 * 메시지를 전송하는데 걸린 시간이 1초 미만이면 1초된 시간까지 대기하고, 
			 * 그렇지 않으면 0.1초 대기한 다음, 다시 전송할 메시지를 꺼내와 전송한다. */	
			// loop until exit flag
			boolean retryrequired = false;
			// Ends only on SendManager.exitflag or an InterruptedException from one of the sleeps.
			while(true) {
				
				ctime = System.currentTimeMillis();
				// Example: the previous pass slept 100 ms and its batch took 250 ms, so dtime is
				// 350.
				dtime = ctime - lasttime;

				// lcnt is the number of messages counted in the last batch. If it reached
				// KShotMaxMsgsSec and fewer than 1000 ms have passed, the thread sleeps for the
				// rest of the second (650 ms in the example above); otherwise it waits the minimum
				// 100 ms.
				if(lcnt >= SendManager.KShotMaxMsgsSec) {
					if(dtime < 1000) { // limit or more
						Thread.sleep(1000-dtime); // wait for the rest of the second
					} else {
						Thread.sleep(100);
					}
				} else {
					Thread.sleep(100); // 0.1sec smallest wait
				}
				
				// Taken before the sleep on purpose, so the next dtime includes this pass's sleep
				// as well as its sending time.
				lasttime = ctime;
				
				// check exitflag
				if (SendManager.exitflag) {
					// Checked after the sleep, so shutdown can lag by up to one sleep interval.
					break;
				}

				// While the socket is not ACTIVE, no messages are read; the queue stays untouched
				// and the check repeats every 5 s plus the pacing sleep.
				if(commManager.getSocketState() != CommManager.SOCK_STATE.ACTIVE) {
					CLog.TraceLog("[SendThread] connection lost, wait...", true);
					Thread.sleep(5000); // 5sec wait
					continue;
				}
				
				sendlist.clear();
				
				loopcnt++;

				// read message to send
				if(!sendManager.readSendData(commManager._th,sendlist))
				{
					// A false result skips the batch before lcnt is reset. After a full batch
					// followed by empty reads, lcnt stays at or above the limit, so each later
					// pass sleeps up to the full second instead of 100 ms.
					continue;
				}
				
				int retrycnt = 0;
				retryrequired = false;
				
				// Reset here so the count reflects only this batch and drives the pacing of the
				// next pass.
				lcnt = 0;				
				// Counts uploads that failed in this batch; it is only logged.
				int mfailcnt = 0;
					
				// Each message ends in exactly one of three ways: reported as invalid through
				// FailForInvalid, sent, or a failed SendMessage that sets retryrequired.
				for(int i=0; i<sendlist.size(); i++) {

					byte[] sendbytes = null;					
					SendData data = sendlist.get(i);
					
					// The value passed to FailForInvalid when no packet is produced. It is
					// replaced by 400 for a packet that could not be built, 2101 for a failed
					// upload, and 3 whenever the kind is ITYPE_SMS.
					int errcode = 5;  // default error code
					boolean upfail = false;
					
					//
					// make packet
					//
					if(data.kind == SendManager.ITYPE_ATALK || data.kind == SendManager.ITYPE_NTALK || data.kind == SendManager.ITYPE_RCSSMS || data.kind == SendManager.ITYPE_RCSLMS || data.kind == SendManager.ITYPE_RCSTMPL)
					{
						// These kinds carry no attachment to upload, so the packet is built
						// directly.
						sendbytes = makePacketSNDMSG(data);
						if(sendbytes == null)
						{
							errcode = 400;  // invalid input data;
						}	
					}
					else if(data.kind == SendManager.ITYPE_FTALK)
					{
						// image Send~
						boolean upneed = false;
						boolean fnew = true;
						boolean fsent = false;

						try {
							// Reads the image path out of the JSON-like aftalk_imglink text
							// without a JSON parser. The +9 skips the key, its closing quote and
							// the colon. Example: for {"img_url": "a.jpg", "img_link": "x"} the
							// slice up to img_link, starting at its first quote, is "a.jpg", and
							// tokenising on space, quote and comma yields a.jpg.
							if(data.aftalk_imglink != null && data.aftalk_imglink.indexOf("img_url") > 0)
							{
								int idx_img_url = data.aftalk_imglink.indexOf("img_url");
								int idx_img_link = data.aftalk_imglink.indexOf("img_link");
							
								String tfpath = data.aftalk_imglink.substring(idx_img_url + 9, idx_img_link);
								int vidx = tfpath.indexOf('"');
								tfpath = tfpath.substring(vidx);
		
								StringTokenizer tok = new StringTokenizer(tfpath, " \",");
								String img_path = tok.nextToken(); //get img_path only
							
								// A path that already starts with the fixed image-host prefix is
								// sent as is: upneed stays false and the packet is built in the
								// else branch below.
								if(!img_path.startsWith("http://mud-kage.kakao.com"))
								{
									upneed = true;
								
									// The +10 skips the img_link key, its quote and the colon;
									// tokenising on space, quote, comma and brace then keeps only
									// the first bare value.
									String timglink = data.aftalk_imglink.substring(idx_img_link + 10);
									vidx = tfpath.indexOf('"');
									timglink = timglink.substring(vidx);
								
									StringTokenizer tok2 = new StringTokenizer(timglink, " \",}");
									timglink = tok2.nextToken(); //get img_link only
								
									// The lookup and the upload happen under the same lock, so a
									// path is uploaded once per batch.
									synchronized(mmsfilehash) {
										//이미 업로드 한 이미지주소 확인
										SendData osdata = mmsfilehash.get(img_path);
									
										if(osdata != null) {
											fnew = false;
											// On a cache hit this message takes over the
											// aftalk_imglink that the earlier message held right
											// after its upload.
											data.aftalk_imglink = osdata.aftalk_imglink;
											fsent = true;
										}
										else {
											fsent = commManager.UploadFtalkImg(data, img_path, timglink);
										
											if(fsent)
											{
												try
												{
													// The clone is taken immediately after a successful
													// upload. If cloning throws, only the cache entry is
													// lost; this message still goes on to packet
													// building.
													SendData psdata = (SendData)data.clone();
													mmsfilehash.put(img_path, psdata);
												}
												catch (Exception e)
												{
													String omsg = String.format("[SendThread] ftalk data.clone err: %s", e.getMessage());
													CLog.TraceLog(omsg, true);												
												}
											}
										}
									}
								}
							}
						} catch (RuntimeException e) {
							// A link without "img_link" or its quotes names no image: it fails as an upload.
							upneed = true;
						}
						// Reduces to upneed && !fsent: the message fails only when an upload was
						// needed and did not succeed. A parse error from the catch above sets
						// upneed with fsent false, so it fails the same way.
						if(upneed && (!upneed || !fsent)) // sm 발송결과를 fail로 mt전송 스킵
						{
							if(upneed && !fsent)
							{
	        			  		String emsg = String.format("UploadFtalkImg Err: callback %s receiveNo %s img: %s", data.callbackNo, data.receiveNo, data.aftalk_imglink);
								CLog.TraceLog(emsg, true);
								// sendbytes stays null, so this message is reported through
								// FailForInvalid with 2101 further down, and upfail keeps it out
								// of lcnt.
								errcode = 2101; 
								mfailcnt++;
								upfail = true;
							}
						}
						else
						{
							sendbytes = makePacketSNDMSG(data);
							///- 이미지링크 에러로 전송 불가능
							if(sendbytes == null)
							{
								errcode = 400; 
							}
						}	
					}
					else if(data.kind == SendManager.ITYPE_MMS || data.kind == SendManager.ITYPE_FMS || data.kind == SendManager.ITYPE_RCSMMS)
					{
						// MMS: upload attachment files
						boolean fnew = true;
						boolean fsent = false;
						
						// Builds the cache key from up to three paths; the third is appended only
						// when the second is present. Example: "a.jpg" and "b.jpg" give the key
						// "a.jpg,b.jpg".
						StringBuilder bfpath = new StringBuilder();
						bfpath.append(data.filepath[0]);
						if(data.filepath[1] != null && data.filepath[1].length() > 0)
						{
							bfpath.append(",");
							bfpath.append(data.filepath[1]);
							if(data.filepath[2] != null && data.filepath[2].length() > 0)
							{
								bfpath.append(",");
								bfpath.append(data.filepath[2]);
							}
						}
						String localfpath = bfpath.toString();
						
						synchronized(mmsfilehash) {
							//이미 업로드 한 파일명 확인
							SendData osdata = mmsfilehash.get(localfpath);
							// On a hit, the file name, path and size arrays from the earlier
							// upload are copied into this message, so its packet refers to the
							// same uploaded files.
							if(osdata != null) {
								fnew = false;
								data.filename = osdata.filename;
								data.filepath = osdata.filepath;
								data.filesize = osdata.filesize;
								fsent = true;
							}
							else {
								// A false result counts as an upload failure and is not cached, so
								// a later message with the same paths tries the upload again.
								fsent = commManager.SendMMSFile(data);
								
								if(fsent)
								{
									try
									{
										SendData psdata = (SendData)data.clone();
										mmsfilehash.put(localfpath, psdata);
									}
									catch (Exception e)
									{
										String omsg = String.format("[SendThread] mms data.clone err: %s", e.getMessage());
										CLog.TraceLog(omsg, true);											
									}
								}
							}
						}
						
						// The packet is built only after the upload, since the builders write the
						// filename, filepath and filesize values that the upload step may have
						// changed.
						if(fsent) {
							sendbytes = makePacketSNDMSG(data);
						}
						else {
							String emsg = String.format("SendMMSFile Err: callback %s receiveNo %s filename: %s", data.callbackNo, data.receiveNo, data.filename);
							CLog.TraceLog(emsg, true);
							errcode = 2101; 
							mfailcnt++;
							upfail = true;								
						}
					} // 2,3,8
					else
					{
						// Every other kind, ITYPE_SMS among them, is built directly.
						sendbytes = makePacketSNDMSG(data);
					}
					
					// A null packet covers build errors, upload failures and builders that
					// rejected the data; all of them are failed by id instead of being sent.
					if(sendbytes == null) // invalid data
					{
						// unknown kind
						if(data.kind == SendManager.ITYPE_SMS)
						{
							errcode = 3;
						}
						

						// The list starts with the message id, followed by the part after the
						// colon in each ';'-separated receiver entry. Example: "0101:77;0102:78"
						// gives [id, "77", "78"]; entries without a colon add nothing.
						Vector<String> idlist = new Vector<String>();
						idlist.add(data.id);
						
						//to member
						StringTokenizer tok = new StringTokenizer(data.receiveList, ";");
						while(tok.hasMoreTokens()) 
						{
							String rcvitem[] = tok.nextToken().split(":");
							if(rcvitem != null && rcvitem.length > 1)
							{
								idlist.add(rcvitem[1]);
							}	
						}
						
						// fail for invalid data
						sendManager.FailForInvalid(data.kind, idlist, errcode);
						idlist.clear();
					}				
					// send data
					else if(commManager.SendMessage(sendbytes)) {
						sendbytes = null;

					} else {
						sendbytes = null;
						retryrequired = true;
					}	
					// lcnt includes invalid and unsent messages as well as sent ones; only failed
					// uploads are left out of the pacing count.
					if(!upfail) // do not count failed uploads
					{
						lcnt++;
					}	
				
				} //for-check-preprocess
			
				// Clearing after every batch limits upload reuse to messages read together and
				// keeps the map from growing.
				synchronized(mmsfilehash)
				{
					int fcnt = mmsfilehash.size();
					if(fcnt > 0)
					{
						mmsfilehash.clear();
						String omsg = String.format("[SendThread] mmsfile clear: %d", fcnt);
						CLog.TraceLog(omsg, true);
					}
				}
				
				if(lcnt > 0 || mfailcnt > 0) {
					String msg = String.format("[SendThread] tx done cnt(%d), mfailcnt(%d)", lcnt, mfailcnt);
					CLog.TraceLog(msg, true);
				}
				
			}//while
			
		} catch (java.lang.InterruptedException e) {
			StackTraceElement[] elem = e.getStackTrace();
			for(int i=0; i<elem.length; i++) {
				CLog.TraceLog(elem[i].toString());
			}
		}
	}
	
	/**
	 * The order of the tests matters. ATALKIMG and RCSITMPL go to V243 first. NTALK goes to V21
	 * even when it has a kisaOrigCode. Any other kind with a non-empty kisaOrigCode uses V24, and
	 * everything left uses V21. A null result from any builder means the message is failed as
	 * invalid.
	 */
	public byte[] makePacketSNDMSG(SendData data)
	{
		byte[] returndata = null;
		
		if(data.kind == SendManager.ITYPE_ATALKIMG || data.kind == SendManager.ITYPE_RCSITMPL) {
			returndata = makePacketV243(data);
		}
		//
		else if(data.kind == SendManager.ITYPE_NTALK)
		{
			returndata = makePacketV21(data, false);
		}
		//->> for Biz_Msg
		else if(data.kind == SendManager.ITYPE_ATALK || data.kind == SendManager.ITYPE_FTALK 
			 || data.kind == SendManager.ITYPE_RCSSMS || data.kind == SendManager.ITYPE_RCSLMS  
			 || data.kind == SendManager.ITYPE_RCSMMS || data.kind == SendManager.ITYPE_RCSTMPL || (data.kisaOrigCode != null && data.kisaOrigCode.length() > 0))
		{
			returndata = makePacketV24(data);
		}
		//<<
		else 
			returndata = makePacketV21(data);
		
		return returndata;
	}
	
	/* sm-send message.partner bizMsg code */
	public byte[] makePacketV24(SendData data)
	{
		
		// Builds the V24 request: a 270-byte fixed header, then the message, the receiver list,
		// MMS file entries and the aftalk option block, then two suffix bytes. Any exception, or
		// an oversized button or image link, gives null.
		if (CInfo.debug_mode) CLog.TraceLog("makePacketV24");
		
			
			byte[] results = null;
		try{
			
			int target_cnt = data.target_cnt;
			
			// total-receiver
			byte[] targetlist = data.receiveList.getBytes();
			// Rounds up to the 16-byte block used by AES; example: a 33-byte receiver list
			// reserves 48 bytes. getBytes uses the platform default charset, so the byte count can
			// differ from the string length.
			int target_size = (targetlist.length / 16 + (targetlist.length % 16 == 0 ? 0 : 1)) * 16;
			
			// message
			byte[] msg = data.message.getBytes();
			int tpadding = (msg.length / 16 + (msg.length % 16 == 0 ? 0 : 1)) * 16;
			int msg_size = tpadding;
			
			// Only logs; the clamp below is what limits the size.
			if(msg_size >= 3000) {
				String omsg = String.format("makePacketV24 msg_size %d > %d", msg_size, SendManager.MAX_MSG_SIZE_LMS);
				CLog.TraceLog(omsg);
			}
			
			// msg_size both sizes the buffer and goes into the header as a short. It is raised to
			// MIN_MSG_SIZE or capped at the RCS or LMS maximum depending on kind.
			if(msg_size < SendManager.MIN_MSG_SIZE) {
				msg_size = SendManager.MIN_MSG_SIZE;
			}
			else if(data.kind == SendManager.ITYPE_RCSLMS || data.kind == SendManager.ITYPE_RCSMMS || data.kind == SendManager.ITYPE_RCSTMPL) {
				if (msg_size > SendManager.MAX_MSG_SIZE_RCS)
					msg_size = SendManager.MAX_MSG_SIZE_RCS;
			} else {
				if (msg_size > SendManager.MAX_MSG_SIZE_LMS)
					msg_size = SendManager.MAX_MSG_SIZE_LMS;
			}

			// filepath
			int mms_opt_size = 0;
			int file_cnt = 0;
			// ATALK and FTALK carry file entries only with replace type 'M'. Files are counted
			// from the first slot and counting stops at the first path that is null or shorter
			// than 5 characters, so a gap hides the later slots.
			if(((data.kind == SendManager.ITYPE_ATALK || data.kind == SendManager.ITYPE_FTALK) && data.aftalk_replace_type == 'M') || data.kind == SendManager.ITYPE_MMS || data.kind == SendManager.ITYPE_FMS || data.kind == SendManager.ITYPE_RCSMMS) {
				for(int i =0; i < data.filepath.length; i++) {
					if ((data.filepath[i] == null)
							|| (data.filepath[i].length() < 5))
						break;
					file_cnt++;
				}
				//filepath+filesize
				mms_opt_size = file_cnt * SendManager.FILE_INFO_SIZE24;
			}
			// for aftalk option	
			int aftalk_opt_size = 0;
			int aftalk_btn_size = 0;
			int aftalk_imglink_size = 0;
			int aftalk_repmsg_size = 0;
			byte[] aftalk_button = null, aftalk_imglink = null, aftalk_repmsg = null;
			// Each variable aftalk field is sized to a multiple of 16. A button or image link
			// above its maximum rejects the whole message with null. The replace message is left
			// out when the replace type is 'N'.
			if(data.kind == SendManager.ITYPE_ATALK || data.kind == SendManager.ITYPE_FTALK || data.kind == SendManager.ITYPE_NTALK || data.kind == SendManager.ITYPE_RCSSMS || data.kind == SendManager.ITYPE_RCSLMS || data.kind == SendManager.ITYPE_RCSMMS || data.kind == SendManager.ITYPE_RCSTMPL) //with aftalk option
			{
				// aftalk_button
				if(data.aftalk_button != null) {
					aftalk_button = data.aftalk_button.getBytes();
					tpadding = (aftalk_button.length / 16 + (aftalk_button.length % 16 == 0 ? 0 : 1)) * 16;
					aftalk_btn_size = tpadding;
					
					if(aftalk_btn_size > SendManager.AFTALK_BUTTON_SIZE_MAX) {
						String omsg = String.format("INVALID btn_size: %d of msgId %s", aftalk_btn_size, data.id);
						CLog.TraceLog(omsg);
						return null;
					}
				}
				
				// aftalk_imglink
				if(data.aftalk_imglink != null) {
					
					aftalk_imglink = data.aftalk_imglink.getBytes();
					tpadding = (aftalk_imglink.length / 16 + (aftalk_imglink.length % 16 == 0 ? 0 : 1)) * 16;
					aftalk_imglink_size = tpadding;
					
					if(aftalk_imglink_size > SendManager.AFTALK_IMGLINK_SIZE_MAX) {
						String omsg = String.format("INVALID imglink_size(JSON): %d of msgId %s", aftalk_imglink_size, data.id);
						CLog.TraceLog(omsg);
						return null;
					}
				}
				
				// aftalk_replace_msg
				if(data.aftalk_replace_msg != null && data.aftalk_replace_type != 'N') { //N:none
					aftalk_repmsg = data.aftalk_replace_msg.getBytes();
					tpadding = (aftalk_repmsg.length / 16 + (aftalk_repmsg.length % 16 == 0 ? 0 : 1)) * 16;
					aftalk_repmsg_size = tpadding;
				}
				
				// The 4, 1 and 4 match the image-link length int, the replace-type byte and the
				// replace-message length int written below, and 4+44 matches the 48-byte reserved
				// tail. The other fixed fields of the block fall under 132.
				aftalk_opt_size = 132
								+ aftalk_btn_size
								+ 4
								+ aftalk_imglink_size
								+ 1
								+ 4
								+ aftalk_repmsg_size
								+ (4+44);
			}
			
			//
			boolean bcrypto = false;
			// V24 and V243 accept "1" or "Y" to enable encryption, while V21 accepts only "1".
			if(CInfo.msg_crypto.equals("1") || CInfo.msg_crypto.equals("Y"))
				bcrypto = true;
			
			//
			final int MAX_MTP_MSG = 272;
			// 272 is the fixed part: 2 prefix bytes, length, command, retry, two version bytes,
			// kind byte, msgno byte, kind int, two flag bytes, 30+16 for reserve time and sub-uid,
			// two ints and two shorts of sizes, 32 callback, 16 kisa code, 100 subject, 20 id, 20
			// replace id (270 in all) plus the 2 suffix bytes.
			final int PACKET_LEN = MAX_MTP_MSG + msg_size + target_size + mms_opt_size + aftalk_opt_size;
			ByteBuffer buffer = ByteBuffer.allocate(PACKET_LEN);
			buffer.order(ByteOrder.BIG_ENDIAN);
			
			// header
			final int cmd = ReceiveThread.nPKT_MESSAGE24;
										
			// Held in shorts but written as single bytes, so each put emits 0xFE and the suffix
			// emits 0xFD.
			short nPrefix = 0xFE;
			short nSuffix = 0xFD;
			buffer.put((byte) nPrefix); //Prefix : 0xFE
			buffer.put((byte) nPrefix);
			buffer.putInt(PACKET_LEN);
			buffer.putInt(cmd);
			//
			if(data.retry >= 2)
			{
				// A retry count below 2 is always sent as 1.
				buffer.putInt(data.retry);			
			}
			else
			{
				buffer.putInt(1);
			}
			//	
			buffer.put((byte)SendManager.VERSION_MSB);
			buffer.put((byte)SendManager.VERSION_LSB);
			//
			byte kmsgtypeb = (byte)data.kind;
			// The kind goes out twice, once as a single byte and once as a full int, keeping the
			// header at its fixed width.
			buffer.put(kmsgtypeb);
			//
			buffer.put((byte) 0); //msgno			
			//
			buffer.putInt(data.kind);
			//
			if(bcrypto)
				buffer.put((byte) 'C');
			else
				buffer.put((byte)'N');
			
			// Example: replace id "X1" with type '7' writes 'R'; with type '5' it writes 'A'; with
			// no replace id the message's own isReserved character is used.
			String rid = ""; // replace id
			if(data.aftalk_replace_id != null)
				rid = data.aftalk_replace_id;

			if(rid.length() > 0 && (data.aftalk_replace_type == '6' || data.aftalk_replace_type == '7' || data.aftalk_replace_type == '8'))  {
				buffer.put((byte) 'R'); // reservd setting from rid
			}
			else if(rid.length() > 0) {
				buffer.put((byte) 'A'); //
			}
			else {
				buffer.put((byte)data.isReserved);
			}
			
			//
			putWithNull(30, data.reservedTime, buffer); // reserve time
			// Fixed-width fields are truncated or zero-padded to their exact size, so the offsets
			// of later fields never move.
			putWithNull(16, data.sub_uid, buffer); // sub-uid
						
			//
			buffer.putInt(target_cnt); // targer-cnt
			
			//
			buffer.putInt(target_size); // total-receiver size
			
			//
			buffer.putShort((short)msg_size);
			buffer.putShort((short)file_cnt);

			// callback
			if(bcrypto)
				putWithEncrypto(32, data.callbackNo, buffer);
			else
				putWithNull(32, data.callbackNo, buffer);
			
			// kisa origin callno
			putWithNull(16, data.kisaOrigCode, buffer);
			
			// subject
			if(bcrypto)
			{
				// The encrypted subject is 96 bytes plus 4 zero bytes, the same 100-byte width as
				// the plain branch. 96 is a multiple of 16, as AES without padding requires.
				putWithEncrypto(96, data.subject, buffer);
				putWithNull(4, null, buffer); // reserved
			}
			else
			{
				putWithNull(100, data.subject, buffer);
			}
			
			// id
			putWithNull(20, data.id, buffer);
			
			//
			putWithNull(20, rid, buffer); // replace_id
			
			// Only the message and target sizes reserved above shape the buffer. With encryption,
			// the variable writer pads to 16 and encrypts; without it, it writes the zero-padded
			// bytes.
			int cmsize = 0;
			if(data.kind == SendManager.ITYPE_RCSLMS || data.kind == SendManager.ITYPE_RCSMMS || data.kind == SendManager.ITYPE_RCSTMPL) { //max 3924
				if(bcrypto)
					cmsize = putWithEncryptoVar(16, SendManager.MAX_MSG_SIZE_RCS, msg, buffer);
				else
					cmsize = putWithNullVar(16, SendManager.MAX_MSG_SIZE_RCS, msg, buffer);
			}
			else { //max 3024
				if(bcrypto)
					cmsize = putWithEncryptoVar(16, SendManager.MAX_MSG_SIZE_LMS, msg, buffer);
				else
					cmsize = putWithNullVar(16, SendManager.MAX_MSG_SIZE_LMS, msg, buffer);
		 	}
			
			// target-info
			int ctsize = 0;
			if(bcrypto)
				ctsize = putWithEncryptoVar(16, target_size, targetlist, buffer);
			else
				ctsize = putWithNullVar(16, target_size, targetlist, buffer);
			
			// mms_opt
			if(data.kind == SendManager.ITYPE_MMS || data.kind == SendManager.ITYPE_FMS || data.kind == SendManager.ITYPE_RCSMMS) {
				
				// Slots are chosen by a non-null filename here, while file_cnt above counted by
				// path. filesize is parsed as an int, and a non-numeric size throws and turns the
				// whole packet into null.
				for(int k=0; k<SendManager.MAX_MMS_IMGS; k++) {
					if(data.filename[k] != null) {
						putWithNull(SendManager.FILEPATH_SIZE24, data.filepath[k], buffer); // filpath
						int cfsize = Integer.parseInt(data.filesize[k]);
						buffer.putInt(cfsize); // filesize
		        		if(CInfo.debug_mode)
		        		{
		        			CLog.TraceLog(String.format("filepath[%d][%s]", k, data.filepath[k]), true);
			        		CLog.TraceLog(String.format("filesize[%d][%s]", k, data.filesize[k]), true);
		        		}
					}
				}	
			}
			
			// aftalk_opt
			if(data.kind == SendManager.ITYPE_ATALK || data.kind == SendManager.ITYPE_FTALK || data.kind == SendManager.ITYPE_NTALK || data.kind == SendManager.ITYPE_RCSSMS || data.kind == SendManager.ITYPE_RCSLMS || data.kind == SendManager.ITYPE_RCSMMS || data.kind == SendManager.ITYPE_RCSTMPL) {				
				// With encryption only the sender key is encrypted and the user key stays plain
				// for every kind. Without it, the user key is sent only for FTALK and the RCS
				// kinds and is zero-filled otherwise.
				if(bcrypto) {
					putWithEncrypto(SendManager.AFTALK_SENDER_KEY_SIZE, data.aftalk_sender_key, buffer); // sender_key
					putWithNull(SendManager.AFTALK_USER_KEY_SIZE, data.aftalk_user_key, buffer); // user-key
				}
				else {
					putWithNull(SendManager.AFTALK_SENDER_KEY_SIZE, data.aftalk_sender_key, buffer); 
					if(data.kind == SendManager.ITYPE_FTALK || data.kind == SendManager.ITYPE_RCSSMS || data.kind == SendManager.ITYPE_RCSLMS || data.kind == SendManager.ITYPE_RCSMMS || data.kind == SendManager.ITYPE_RCSTMPL) {
						putWithNull(SendManager.AFTALK_USER_KEY_SIZE, data.aftalk_user_key, buffer); //user-key
					}
					else {
						putWithNull(SendManager.AFTALK_USER_KEY_SIZE, null, buffer);
					}
				}
				
				putWithNull(SendManager.AFTALK_TMPLGRP_CD_SIZE, data.aftalk_tmplgrp_cd, buffer); //aftalk_tmplgrp_cd
				// Each variable field is preceded by its padded length as an int, so the receiver
				// can locate the next field.
				buffer.putInt(aftalk_btn_size);
				if(aftalk_btn_size > 0) {
					if(bcrypto)
						putWithEncryptoVar(16, aftalk_btn_size, aftalk_button, buffer);
					else
						putWithNullVar(16, aftalk_btn_size, aftalk_button, buffer);
				}

				buffer.putInt(aftalk_imglink_size);
				if(aftalk_imglink_size > 0) {
					if(bcrypto)
						putWithEncryptoVar(16, aftalk_imglink_size, aftalk_imglink, buffer);
					else
						putWithNullVar(16, aftalk_imglink_size, aftalk_imglink, buffer);
				}
				buffer.put((byte)data.aftalk_replace_type);
				buffer.putInt(aftalk_repmsg_size);
				if(aftalk_repmsg_size > 0) {
					if(bcrypto)
						putWithEncryptoVar(16, aftalk_repmsg_size, aftalk_repmsg, buffer);
					else
						putWithNullVar(16, aftalk_repmsg_size, aftalk_repmsg, buffer);
				}					
				
				// Fills the 48 bytes counted as 4+44 in aftalk_opt_size.
				putWithNull(48, null, buffer); // reserved
			}
			
			// tail
			results = buffer.array();
			
			// The returned array is the buffer's backing array, so these puts still show in the
			// result. They land in its last two bytes only when every earlier field filled exactly
			// its reserved size; a put past the end throws and yields null.
			buffer.put((byte) nSuffix);
			buffer.put((byte) nSuffix);
			
		}
		catch(Exception e) {
	  			// Any failure, such as an overflow, a null field or a bad number, is logged with
	  			// its stack trace and gives null, which run() reports through FailForInvalid.
	  			String msg = String.format("makePacketV24 Error: %s", e.getMessage());
	  			CLog.TraceLog(msg, true);
	  			
	  			StackTraceElement[] elem = e.getStackTrace();
	  			for(int i=0; i<elem.length; i++) {
	  				CLog.TraceLog(elem[i].toString(), true);
	  			}
			results = null;
			
		}
		return results;
	}
	
	
	public byte[] makePacketV243(SendData data)
	{
		
		// Same layout and size rules as V24, with these differences: command nPKT_MESSAGE243,
		// ATALKIMG and RCSITMPL get the aftalk option block, RCSITMPL uses the RCS message cap and
		// the user key, and a replace id of "0" counts as none.
		if (CInfo.debug_mode) CLog.TraceLog("makePacketV243");
		
			
			byte[] results = null;
		try{
			
			int target_cnt = data.target_cnt;
			
			// total-receiver
			byte[] targetlist = data.receiveList.getBytes();
			// Example: a 16-byte receiver list stays 16; a 17-byte one becomes 32.
			int target_size = (targetlist.length / 16 + (targetlist.length % 16 == 0 ? 0 : 1)) * 16;
			
			// message
			byte[] msg = data.message.getBytes();
			int tpadding = (msg.length / 16 + (msg.length % 16 == 0 ? 0 : 1)) * 16;
			int msg_size = tpadding;
			
			if(msg_size >= 3000) {
				String omsg = String.format("makePacketV243 msg_size %d > %d", msg_size, SendManager.MAX_MSG_SIZE_LMS);
				CLog.TraceLog(omsg);
			}
			
			if(msg_size < SendManager.MIN_MSG_SIZE) {
				msg_size = SendManager.MIN_MSG_SIZE;
			}
			else if(data.kind == SendManager.ITYPE_RCSLMS || data.kind == SendManager.ITYPE_RCSMMS || data.kind == SendManager.ITYPE_RCSTMPL || data.kind == SendManager.ITYPE_RCSITMPL) {
				// RCSITMPL shares the larger RCS cap here.
				if (msg_size > SendManager.MAX_MSG_SIZE_RCS)
					msg_size = SendManager.MAX_MSG_SIZE_RCS;
			} else {
				if (msg_size > SendManager.MAX_MSG_SIZE_LMS)
					msg_size = SendManager.MAX_MSG_SIZE_LMS;
			}

			// filepath
			int mms_opt_size = 0;
			int file_cnt = 0;
			// File entries follow the same rule as in V24; ATALKIMG is not one of the kinds that
			// gets them.
			if(((data.kind == SendManager.ITYPE_ATALK || data.kind == SendManager.ITYPE_FTALK) && data.aftalk_replace_type == 'M') || data.kind == SendManager.ITYPE_MMS || data.kind == SendManager.ITYPE_FMS || data.kind == SendManager.ITYPE_RCSMMS) {
				for(int i =0; i < data.filepath.length; i++) {
					if ((data.filepath[i] == null)
							|| (data.filepath[i].length() < 5))
						break;
					file_cnt++;
				}
				//filepath+filesize
				mms_opt_size = file_cnt * SendManager.FILE_INFO_SIZE24;
			}
			// for aftalk option	
			int aftalk_opt_size = 0;
			int aftalk_btn_size = 0;
			int aftalk_imglink_size = 0;
			int aftalk_repmsg_size = 0;
			byte[] aftalk_button = null, aftalk_imglink = null, aftalk_repmsg = null;
			// ATALKIMG and RCSITMPL are included here, so their button, image link and replace
			// message are sized and written.
			if(data.kind == SendManager.ITYPE_ATALK || data.kind == SendManager.ITYPE_FTALK || data.kind == SendManager.ITYPE_ATALKIMG || data.kind == SendManager.ITYPE_NTALK || data.kind == SendManager.ITYPE_RCSSMS || data.kind == SendManager.ITYPE_RCSLMS || data.kind == SendManager.ITYPE_RCSMMS || data.kind == SendManager.ITYPE_RCSTMPL || data.kind == SendManager.ITYPE_RCSITMPL) //with aftalk option
			{
				// aftalk_button
				if(data.aftalk_button != null) {
					aftalk_button = data.aftalk_button.getBytes();
					tpadding = (aftalk_button.length / 16 + (aftalk_button.length % 16 == 0 ? 0 : 1)) * 16;
					aftalk_btn_size = tpadding;
					
					if(aftalk_btn_size > SendManager.AFTALK_BUTTON_SIZE_MAX) {
						String omsg = String.format("INVALID btn_size: %d of msgId %s", aftalk_btn_size, data.id);
						CLog.TraceLog(omsg);
						return null;
					}
				}
				
				// aftalk_imglink
				if(data.aftalk_imglink != null) {
					
					aftalk_imglink = data.aftalk_imglink.getBytes();
					tpadding = (aftalk_imglink.length / 16 + (aftalk_imglink.length % 16 == 0 ? 0 : 1)) * 16;
					aftalk_imglink_size = tpadding;
					
					if(aftalk_imglink_size > SendManager.AFTALK_IMGLINK_SIZE_MAX) {
						String omsg = String.format("INVALID imglink_size(JSON): %d of msgId %s", aftalk_imglink_size, data.id);
						CLog.TraceLog(omsg);
						return null;
					}
				}
				
				// aftalk_replace_msg
				if(data.aftalk_replace_msg != null && data.aftalk_replace_type != 'N') { //N:none
					aftalk_repmsg = data.aftalk_replace_msg.getBytes();
					tpadding = (aftalk_repmsg.length / 16 + (aftalk_repmsg.length % 16 == 0 ? 0 : 1)) * 16;
					aftalk_repmsg_size = tpadding;
				}
				
				aftalk_opt_size = 132
								+ aftalk_btn_size
								+ 4
								+ aftalk_imglink_size
								+ 1
								+ 4
								+ aftalk_repmsg_size
								+ (4+44);
			}
			
			//
			boolean bcrypto = false;
			if(CInfo.msg_crypto.equals("1") || CInfo.msg_crypto.equals("Y"))
				bcrypto = true;
			
			//
			final int MAX_MTP_MSG = 272;
			final int PACKET_LEN = MAX_MTP_MSG + msg_size + target_size + mms_opt_size + aftalk_opt_size;
			ByteBuffer buffer = ByteBuffer.allocate(PACKET_LEN);
			buffer.order(ByteOrder.BIG_ENDIAN);
			
			// header
			final int cmd = ReceiveThread.nPKT_MESSAGE243;
										
			// Same 0xFE prefix and 0xFD suffix framing as the other layouts.
			short nPrefix = 0xFE;
			short nSuffix = 0xFD;
			buffer.put((byte) nPrefix); //Prefix : 0xFE
			buffer.put((byte) nPrefix);
			buffer.putInt(PACKET_LEN);
			buffer.putInt(cmd);
			//
			if(data.retry >= 2)
			{
				buffer.putInt(data.retry);			
			}
			else
			{
				buffer.putInt(1);
			}
			//	
			buffer.put((byte)SendManager.VERSION_MSB);
			buffer.put((byte)SendManager.VERSION_LSB);
			//
			byte kmsgtypeb = (byte)data.kind;
			buffer.put(kmsgtypeb);
			//
			buffer.put((byte) 0); //msgno			
			//
			buffer.putInt(data.kind);
			//
			if(bcrypto)
				buffer.put((byte) 'C');
			else
				buffer.put((byte)'N');
			
			String rid = ""; // replace id
			// Unlike V24, a replace id of "0" is treated as absent, so the flag falls back to
			// isReserved and 20 zero bytes go into the replace-id field.
			if(data.aftalk_replace_id != null && !data.aftalk_replace_id.equals("0"))
				rid = data.aftalk_replace_id;

			if(rid.length() > 0 && (data.aftalk_replace_type == '6' || data.aftalk_replace_type == '7' || data.aftalk_replace_type == '8'))  {
				buffer.put((byte) 'R'); // reservd setting from rid
			}
			else if(rid.length() > 0) {
				buffer.put((byte) 'A'); //
			}
			else {
				buffer.put((byte)data.isReserved);
			}
			
			//
			putWithNull(30, data.reservedTime, buffer); // reserve time
			putWithNull(16, data.sub_uid, buffer); // sub-uid
						
			//
			buffer.putInt(target_cnt); // targer-cnt
			
			//
			buffer.putInt(target_size); // total-receiver size
			
			//
			buffer.putShort((short)msg_size);
			buffer.putShort((short)file_cnt);

			// callback
			if(bcrypto)
				putWithEncrypto(32, data.callbackNo, buffer);
			else
				putWithNull(32, data.callbackNo, buffer);
			
			// kisa origin callno
			putWithNull(16, data.kisaOrigCode, buffer);
			
			// subject
			if(bcrypto)
			{
				putWithEncrypto(96, data.subject, buffer);
				putWithNull(4, null, buffer); // reserved
			}
			else
			{
				putWithNull(100, data.subject, buffer);
			}
			
			// id
			putWithNull(20, data.id, buffer);
			
			//
			putWithNull(20, rid, buffer); // replace_id
			
			int cmsize = 0;
			// RCSITMPL messages may use the RCS maximum.
			if(data.kind == SendManager.ITYPE_RCSLMS || data.kind == SendManager.ITYPE_RCSMMS || data.kind == SendManager.ITYPE_RCSTMPL || data.kind == SendManager.ITYPE_RCSITMPL) { //max 3924
				if(bcrypto)
					cmsize = putWithEncryptoVar(16, SendManager.MAX_MSG_SIZE_RCS, msg, buffer);
				else
					cmsize = putWithNullVar(16, SendManager.MAX_MSG_SIZE_RCS, msg, buffer);
			}
			else { //max 3024
				if(bcrypto)
					cmsize = putWithEncryptoVar(16, SendManager.MAX_MSG_SIZE_LMS, msg, buffer);
				else
					cmsize = putWithNullVar(16, SendManager.MAX_MSG_SIZE_LMS, msg, buffer);
		 	}
			
			// target-info
			int ctsize = 0;
			if(bcrypto)
				ctsize = putWithEncryptoVar(16, target_size, targetlist, buffer);
			else
				ctsize = putWithNullVar(16, target_size, targetlist, buffer);
			
			// mms_opt
			if(data.kind == SendManager.ITYPE_MMS || data.kind == SendManager.ITYPE_FMS || data.kind == SendManager.ITYPE_RCSMMS) {
				
				// As in V24, each entry is a FILEPATH_SIZE24 path followed by an int size.
				for(int k=0; k<SendManager.MAX_MMS_IMGS; k++) {
					if(data.filename[k] != null) {
						putWithNull(SendManager.FILEPATH_SIZE24, data.filepath[k], buffer); // filpath
						int cfsize = Integer.parseInt(data.filesize[k]);
						buffer.putInt(cfsize); // filesize
		        		if(CInfo.debug_mode)
		        		{
		        			CLog.TraceLog(String.format("filepath[%d][%s]", k, data.filepath[k]), true);
			        		CLog.TraceLog(String.format("filesize[%d][%s]", k, data.filesize[k]), true);
		        		}
					}
				}	
			}
			
			// aftalk_opt
			if(data.kind == SendManager.ITYPE_ATALK || data.kind == SendManager.ITYPE_FTALK || data.kind == SendManager.ITYPE_ATALKIMG || data.kind == SendManager.ITYPE_NTALK  || data.kind == SendManager.ITYPE_RCSSMS || data.kind == SendManager.ITYPE_RCSLMS || data.kind == SendManager.ITYPE_RCSMMS || data.kind == SendManager.ITYPE_RCSTMPL || data.kind == SendManager.ITYPE_RCSITMPL) {				
				if(bcrypto) {
					putWithEncrypto(SendManager.AFTALK_SENDER_KEY_SIZE, data.aftalk_sender_key, buffer); // sender_key
					putWithNull(SendManager.AFTALK_USER_KEY_SIZE, data.aftalk_user_key, buffer); // user-key
				}
				else {
					putWithNull(SendManager.AFTALK_SENDER_KEY_SIZE, data.aftalk_sender_key, buffer); 
					// RCSITMPL is one of the kinds that send the user key in plain mode.
					if(data.kind == SendManager.ITYPE_FTALK || data.kind == SendManager.ITYPE_RCSSMS || data.kind == SendManager.ITYPE_RCSLMS || data.kind == SendManager.ITYPE_RCSMMS || data.kind == SendManager.ITYPE_RCSTMPL || data.kind == SendManager.ITYPE_RCSITMPL) {
						putWithNull(SendManager.AFTALK_USER_KEY_SIZE, data.aftalk_user_key, buffer); //user-key
					}
					else {
						putWithNull(SendManager.AFTALK_USER_KEY_SIZE, null, buffer);
					}
				}
				
				putWithNull(SendManager.AFTALK_TMPLGRP_CD_SIZE, data.aftalk_tmplgrp_cd, buffer); //aftalk_tmplgrp_cd
				buffer.putInt(aftalk_btn_size);
				if(aftalk_btn_size > 0) {
					if(bcrypto)
						putWithEncryptoVar(16, aftalk_btn_size, aftalk_button, buffer);
					else
						putWithNullVar(16, aftalk_btn_size, aftalk_button, buffer);
				}

				buffer.putInt(aftalk_imglink_size);
				if(aftalk_imglink_size > 0) {
					if(bcrypto)
						putWithEncryptoVar(16, aftalk_imglink_size, aftalk_imglink, buffer);
					else
						putWithNullVar(16, aftalk_imglink_size, aftalk_imglink, buffer);
				}
				buffer.put((byte)data.aftalk_replace_type);
				buffer.putInt(aftalk_repmsg_size);
				if(aftalk_repmsg_size > 0) {
					if(bcrypto)
						putWithEncryptoVar(16, aftalk_repmsg_size, aftalk_repmsg, buffer);
					else
						putWithNullVar(16, aftalk_repmsg_size, aftalk_repmsg, buffer);
				}					
				
				putWithNull(48, null, buffer); // reserved
			}
			
			// tail
			results = buffer.array();
			
			// Same placement rule as in V24: the suffix lands in the last two bytes only if the
			// buffer was filled exactly.
			buffer.put((byte) nSuffix);
			buffer.put((byte) nSuffix);
			
		}
		catch(Exception e) {
	  			String msg = String.format("makePacketV243 Error: %s", e.getMessage());
	  			CLog.TraceLog(msg, true);
	  			
	  			StackTraceElement[] elem = e.getStackTrace();
	  			for(int i=0; i<elem.length; i++) {
	  				CLog.TraceLog(elem[i].toString(), true);
	  			}
			results = null;
			
		}
		return results;
	}
	
	/* sm-send message.partner bizMsg code use invalid msgtype */
	public byte[] makePacketV22(SendData data)
	{
		// Same as V21 except that the header command becomes nPKT_MESSAGE22.
		return makePacketV21(data, true);
	}
	
	/**
	 * The default V21 form, using command nPKT_MESSAGE21.
	 */
	public byte[] makePacketV21(SendData data)
	{
		return makePacketV21(data, false);
	}
	
	/**
	 * Builds the V21 request. Compared with V24 it has a 256-byte fixed part, no kisa code field
	 * (exactly the 16-byte difference), filename+filepath+size file entries, and a 32-byte
	 * reserved tail. It also rebuilds the image-link JSON from its parts. It changes data:
	 * aftalk_imglink loses its TITLE part and aftalk_button is cleared, so a second call on the
	 * same object gives a different packet.
	 */
	public byte[] makePacketV21(SendData data, boolean bOrgMsgType)
	{
		
		if (CInfo.debug_mode) CLog.TraceLog("makePacketV21");
		
		byte[] results = null;
		try{
			
			int target_cnt = data.target_cnt;
			
			// total-receiver
			byte[] targetlist = data.receiveList.getBytes();
			// Receiver bytes are padded to a multiple of 16, as in the other layouts.
			int tpadding = (targetlist.length / 16 + (targetlist.length % 16 == 0 ? 0 : 1)) * 16;
			int target_size = tpadding;
			
			// message
			byte[] msg = data.message.getBytes();
			tpadding = (msg.length / 16 + (msg.length % 16 == 0 ? 0 : 1)) * 16;
			int msg_size = tpadding;
			
			// Same clamping as V24, without the large-message log line.
			if(msg_size < SendManager.MIN_MSG_SIZE) {
				msg_size = SendManager.MIN_MSG_SIZE;
			}
			else if(data.kind == SendManager.ITYPE_RCSLMS || data.kind == SendManager.ITYPE_RCSMMS || data.kind == SendManager.ITYPE_RCSTMPL) {
				if (msg_size > SendManager.MAX_MSG_SIZE_RCS)
					msg_size = SendManager.MAX_MSG_SIZE_RCS;
			} else {
				if (msg_size > SendManager.MAX_MSG_SIZE_LMS)
					msg_size = SendManager.MAX_MSG_SIZE_LMS;
			}

			// filepath
			int mms_opt_size = 0;
			int file_cnt = 0;
			// Only MMS, FMS and RCSMMS get file entries here; ATALK and FTALK with type 'M' do
			// not, unlike V24.
			if(data.kind == SendManager.ITYPE_MMS || data.kind == SendManager.ITYPE_FMS || data.kind == SendManager.ITYPE_RCSMMS) {
				for(int i =0; i < data.filepath.length; i++) {
					if ((data.filepath[i] == null)
							|| (data.filepath[i].length() < 5))
						break;
					file_cnt++;
				}
				//filename+filepath+filesize
				mms_opt_size = file_cnt * SendManager.FILE_INFO_SIZE;
			}
			// for aftalk option	
			int aftalk_opt_size = 0;
			int aftalk_btn_size = 0;
			int aftalk_imglink_size = 0;
			int aftalk_repmsg_size = 0;
			byte[] aftalk_button = null, aftalk_imglink = null, aftalk_repmsg = null;
			// For these kinds an image link takes precedence: when one is present the button text
			// is merged into the rebuilt JSON and no separate button field is written.
			if(data.kind == SendManager.ITYPE_ATALK || data.kind == SendManager.ITYPE_FTALK || data.kind == SendManager.ITYPE_NTALK || data.kind == SendManager.ITYPE_RCSSMS || data.kind == SendManager.ITYPE_RCSLMS || data.kind == SendManager.ITYPE_RCSMMS || data.kind == SendManager.ITYPE_RCSTMPL) //with aftalk option
			{
				// aftalk_imglink (JSON rebuilt from its parts)
				if(data.aftalk_imglink != null && data.aftalk_imglink.length() > 0) {
					
					String jsonTITLE = null;
					String jsonKkoheader = null;
					String jsonBtn = null;
					String jsonItemHighlight = null;
					String jsonItemList = null;
					String jsonItemSummary = null;
					String tmpJsonStr = null;
					StringBuffer jsonBuf = new StringBuffer();
					String jsonFinal = null;
					
					// TITLE runs to the first '}' or the first ',' of the whole string, whichever
					// comes first, and is then cut from data.aftalk_imglink. Example:
					// "TITLE":"Sale","button":[{"n":"b"}] gives "TITLE":"Sale" and leaves
					// "button":[{"n":"b"}].
					int tidx = data.aftalk_imglink.indexOf("\"TITLE\"");
					if(tidx >= 0) {
						int tcloseidx = data.aftalk_imglink.indexOf('}');
						int tcommaidx = data.aftalk_imglink.indexOf(',');
						
						if(tcloseidx > 0 && (tcommaidx < 0 || tcloseidx < tcommaidx)) {
							jsonTITLE = data.aftalk_imglink.substring(tidx, tcloseidx);
							data.aftalk_imglink = data.aftalk_imglink.substring(tcloseidx+1);
						}
						else if(tcommaidx > 1) {
							jsonTITLE = data.aftalk_imglink.substring(tidx, tcommaidx);
							data.aftalk_imglink = data.aftalk_imglink.substring(tcommaidx+1);
						}
					}
					
					int khidx = 0;
					int hdatacnt = 0;
					
					// A "header" object is taken up to its first '}' and renamed to "kkoheader";
					// an existing "kkoheader" value runs to the next comma. The rest, trimmed and
					// without a leading comma, is searched for the other parts; with neither key,
					// the whole string is searched.
					khidx = data.aftalk_imglink.indexOf("\"header\""); 
					int khidx2 = data.aftalk_imglink.indexOf("\"kkoheader\"");
					if(khidx >= 0) { //header found
						// If no '}' follows the header, substring throws and the whole packet
						// becomes null.
						int bidx = data.aftalk_imglink.indexOf('}', khidx);
						jsonKkoheader = data.aftalk_imglink.substring(khidx, bidx);
						jsonKkoheader = jsonKkoheader.replace("\"header\"", "\"kkoheader\"");
						
						if(bidx + 1< data.aftalk_imglink.length()) {
							tmpJsonStr = data.aftalk_imglink.substring(bidx+1).trim();
							if(tmpJsonStr.charAt(0) == ',' && tmpJsonStr.length() > 1) {	
								tmpJsonStr = tmpJsonStr.substring(1);
							}
						}
						else {
							tmpJsonStr = "";
						}
					}
					else if(khidx2 >= 0) {
						int bidx = data.aftalk_imglink.indexOf(',', khidx2);
						jsonKkoheader = data.aftalk_imglink.substring(khidx2, bidx);
						if(bidx + 1< data.aftalk_imglink.length()) {
							tmpJsonStr = data.aftalk_imglink.substring(bidx+1).trim();
							if(tmpJsonStr.charAt(0) == ',' && tmpJsonStr.length() > 1) {	
								tmpJsonStr = tmpJsonStr.substring(1);
							}
						}
						else {
							tmpJsonStr = "";
						}
					}
					else {
						tmpJsonStr = data.aftalk_imglink;
					}
	
					// The button array ends at the first ']' in the remaining text. Without one
					// there, the separate aftalk_button text is used and wrapped as "button":[...]
					// unless it already contains that key.
					int ibtnstart = tmpJsonStr.indexOf("\"button\"");
					if(ibtnstart >= 0) { //button found
						int bend = tmpJsonStr.indexOf(']');
						jsonBtn = tmpJsonStr.substring(ibtnstart, bend+1);
					}
					else if(data.aftalk_button != null && data.aftalk_button.length() > 0) {
						if(data.aftalk_button.contains("\"button\""))
							jsonBtn = data.aftalk_button;
						else
							jsonBtn = String.format("\"button\":[%s]",data.aftalk_button);
					}
					// Cleared so the button text is not also written as a separate field and does
					// not stay on the message afterwards.
					if(data.aftalk_button != null)
					{								
						data.aftalk_button = null;
					}
					
					// Item highlight ends at the first '}' after its "description" key.
					int ihstart = tmpJsonStr.indexOf("\"item_highlight\"");
					if(ihstart >= 0) { 
						int ihdescidx = tmpJsonStr.indexOf("\"description\"", ihstart);
						int ihcloseidx = tmpJsonStr.indexOf('}', ihdescidx);
						jsonItemHighlight = tmpJsonStr.substring(ihstart, ihcloseidx+1);						
					}
					
					// Both keys must be found past position 0. The quoted "item" key does not
					// match "item_highlight". The list ends at the last ']' before "summary", and
					// the summary at its first '}'.
					int itemliststart = tmpJsonStr.indexOf("\"item\"");
					int itemsummarystart = tmpJsonStr.indexOf("\"summary\"");
					if(itemliststart > 0 && itemsummarystart > 0) {
						String tmpItems = tmpJsonStr.substring(itemliststart, itemsummarystart);
						int itemlistclose = tmpItems.lastIndexOf(']');
						jsonItemList = tmpItems.substring(0, itemlistclose+1);
						
						String strItemSummary = tmpJsonStr.substring(itemsummarystart);
						int isummaryclose = strItemSummary.indexOf('}');
						jsonItemSummary = strItemSummary.substring(0, isummaryclose+1);
					}					
												
					// The parts are reassembled in a fixed order: TITLE and kkoheader, then an
					// "Attachment" object holding button, highlight, item list and summary, with
					// closing braces added from hdatacnt and bTitle. With the example above the
					// result is {"TITLE":"Sale","Attachment":{"button":[{"n":"b"}]}}.
					boolean bTitle = false;					
					if(jsonKkoheader != null)
					{
						if(jsonBuf.length() > 0)
							jsonBuf.append(',');
						jsonBuf.append('{');

						if(jsonTITLE != null){
							jsonBuf.append(jsonTITLE);
							jsonBuf.append(',');
						}
						jsonBuf.append(jsonKkoheader);
						hdatacnt++;
					}
					else if(jsonTITLE != null) {
						jsonBuf.append('{');
						jsonBuf.append(jsonTITLE);
						bTitle = true;
					}		
					
					if(jsonBtn != null || jsonItemList != null) {
						if(jsonBuf.length() > 0)
							jsonBuf.append(',');
						
						if(hdatacnt == 0 && !bTitle) {
							jsonBuf.append('{');
						}
						jsonBuf.append("\"Attachment\":{");
					}
					
					if(jsonBtn != null) {
						jsonBuf.append(jsonBtn);
						hdatacnt++;
					}
					if(jsonItemHighlight != null) {
						if(jsonBuf.length() > 0)
							jsonBuf.append(',');
						jsonBuf.append(jsonItemHighlight);
						hdatacnt++;
					}
					if(jsonItemList != null) {
						if(jsonBuf.length() > 0)
							jsonBuf.append(',');
						jsonBuf.append(jsonItemList);
						if(jsonItemSummary != null) {
							if(jsonBuf.length() > 0)
								jsonBuf.append(',');
							jsonBuf.append(jsonItemSummary);
							jsonBuf.append('}');
							hdatacnt++;
						}
						hdatacnt++;
					}			
					if(hdatacnt > 0) {
						jsonBuf.append('}');
					}
					
					if(jsonKkoheader != null || bTitle)
						jsonBuf.append('}');             
		
			
					jsonFinal = jsonBuf.toString();
					// If no part was recognised, the remaining original text is sent unchanged.
					if (jsonFinal.length() < 1 && data.aftalk_imglink.length() > 0){
						aftalk_imglink = data.aftalk_imglink.getBytes();						
					}else{
						aftalk_imglink = jsonFinal.getBytes();
					}
					// The rebuilt text is padded to 16 and checked against
					// AFTALK_IMGLINK_SIZE_MAX, just like a raw link.
					tpadding = (aftalk_imglink.length / 16 + (aftalk_imglink.length % 16 == 0 ? 0 : 1)) * 16;
					aftalk_imglink_size = tpadding;
					
					if(aftalk_imglink_size > SendManager.AFTALK_IMGLINK_SIZE_MAX) {
						String omsg = String.format("INVALID imglink_size(JSON): %d of msgId %s", aftalk_imglink_size, data.id);
						CLog.TraceLog(omsg);
						return null;
					}
				}
				else if(data.aftalk_button != null && data.aftalk_button.length() > 0) {
					// Reached only when there is no image link; the button is then sent in its own
					// field.
					aftalk_button = data.aftalk_button.getBytes();
					tpadding = (aftalk_button.length / 16 + (aftalk_button.length % 16 == 0 ? 0 : 1)) * 16;
					aftalk_btn_size = tpadding;
					
					if(aftalk_btn_size > SendManager.AFTALK_BUTTON_SIZE_MAX) {
						String omsg = String.format("INVALID btn_size: %d of msgId %s", aftalk_btn_size, data.id);
						CLog.TraceLog(omsg);
						return null;
					}
				}
				
				// aftalk_replace_msg
				if(data.aftalk_replace_msg != null && data.aftalk_replace_type != 'N') { //N:none
					// Same rule as V24: no replace message when the type is 'N'.
					aftalk_repmsg = data.aftalk_replace_msg.getBytes();
					tpadding = (aftalk_repmsg.length / 16 + (aftalk_repmsg.length % 16 == 0 ? 0 : 1)) * 16;
					aftalk_repmsg_size = tpadding;
				}
				
				// 4+28 matches the 32-byte reserved tail written below, 16 bytes shorter than the
				// V24 tail.
				aftalk_opt_size = 132
								+ aftalk_btn_size
								+ 4
								+ aftalk_imglink_size
								+ 1
								+ 4
								+ aftalk_repmsg_size
								+ (4+28);
			}
			
			if(CInfo.debug_mode) CLog.TraceLog("aftalk_opt_size : " + aftalk_opt_size + ", aftalk_btn_size : " + aftalk_btn_size, true);
			//
			boolean bcrypto = false;
			// Only "1" enables encryption in this layout.
			if(CInfo.msg_crypto.equals("1"))
				bcrypto = true;
			
			//
			final int MAX_MTP_MSG = 256;
			final int PACKET_LEN = MAX_MTP_MSG + msg_size + target_size + mms_opt_size + aftalk_opt_size;
			ByteBuffer buffer = ByteBuffer.allocate(PACKET_LEN);
			buffer.order(ByteOrder.BIG_ENDIAN);
			
			// header
			int cmd = ReceiveThread.nPKT_MESSAGE21;
			// The flag only changes the command; the layout is the same.
			if(bOrgMsgType)
				cmd = ReceiveThread.nPKT_MESSAGE22;
										
			short nPrefix = 0xFE;
			short nSuffix = 0xFD;
			buffer.put((byte) nPrefix); //Prefix : 0xFE
			buffer.put((byte) nPrefix);
			buffer.putInt(PACKET_LEN);
			buffer.putInt(cmd);
			// This slot carries 2 or 1 depending on CInfo.mode_dup, not the message's retry count
			// as in V24.
			if(CInfo.mode_dup)
				buffer.putInt(2);
			else
				buffer.putInt(1);
			//	
			buffer.put((byte)SendManager.VERSION_MSB);
			// A 2-byte msgno follows instead of the kind byte and msgno byte of V24, which keeps
			// the same width.
			buffer.put((byte)SendManager.VERSION_LSB);
			//
			buffer.putShort((short) 0); //msgno			
			//
			buffer.putInt(data.kind);
			//
			if(bcrypto)
				buffer.put((byte) 'C');
			else
				buffer.put((byte)'N');
			
			String rid = ""; // replace id
			if(data.aftalk_replace_id != null)
				rid = data.aftalk_replace_id;
			
			if(rid.length() > 0 && (data.aftalk_replace_type == '6' || data.aftalk_replace_type == '7' || data.aftalk_replace_type == '8'))  {
				buffer.put((byte) 'R'); // reservd setting from rid
			}
			else if(rid.length() > 0 && !rid.equals("0")) {
				// A replace id of "0" falls back to isReserved here, but "0" itself is still
				// written into the replace-id field below.
				buffer.put((byte) 'A'); //
			}
			else {
				buffer.put((byte)data.isReserved);
			}
			
			//
			putWithNull(30, data.reservedTime, buffer); // reserve time
			putWithNull(16, data.sub_uid, buffer); // sub-uid
						
			//
			buffer.putInt(target_cnt); // targer-cnt
			
			//
			buffer.putInt(target_size); // total-receiver size
			
			//
			buffer.putShort((short)msg_size);
			buffer.putShort((short)file_cnt);

			// callback
			if(bcrypto)
				putWithEncrypto(32, data.callbackNo, buffer);
			else
				putWithNull(32, data.callbackNo, buffer);
			
			// subject
			if(bcrypto)
			{
				putWithEncrypto(96, data.subject, buffer);
				putWithNull(4, null, buffer); // reserved
			}
			else
			{
				putWithNull(100, data.subject, buffer);
			}
			
			// id
			putWithNull(20, data.id, buffer);
			
			//
			putWithNull(20, rid, buffer); // replace_id
			
			int cmsize = 0;
			if(data.kind == SendManager.ITYPE_RCSLMS || data.kind == SendManager.ITYPE_RCSMMS || data.kind == SendManager.ITYPE_RCSTMPL) { //max 3924
				if(bcrypto)
					cmsize = putWithEncryptoVar(16, SendManager.MAX_MSG_SIZE_RCS, msg, buffer);
				else
					cmsize = putWithNullVar(16, SendManager.MAX_MSG_SIZE_RCS, msg, buffer);
			}
			else { //max 3024
				if(bcrypto)
					cmsize = putWithEncryptoVar(16, SendManager.MAX_MSG_SIZE_LMS, msg, buffer);
				else
					cmsize = putWithNullVar(16, SendManager.MAX_MSG_SIZE_LMS, msg, buffer);
		 	}
			
			// target-info
			int ctsize = 0;
			if(bcrypto)
				ctsize = putWithEncryptoVar(16, target_size, targetlist, buffer);
			else
				ctsize = putWithNullVar(16, target_size, targetlist, buffer);
			
			// mms_opt
			if(data.kind == SendManager.ITYPE_MMS || data.kind == SendManager.ITYPE_FMS || data.kind == SendManager.ITYPE_RCSMMS) {
				
				// Each entry is FILENAME_SIZE name, FILEPATH_SIZE path and an int size, which
				// together make FILE_INFO_SIZE per file. A non-numeric size throws and gives null.
				for(int k=0; k<SendManager.MAX_MMS_IMGS; k++) {
					if(data.filename[k] != null) {
		        		if(CInfo.debug_mode)
		        		{
		        			String logmsg = String.format("filename[%d][%s]", k, data.filename[k]);
			        		CLog.TraceLog(logmsg, true);
			        		logmsg = String.format("filepath[%d][%s]", k, data.filepath[k]);
			        		CLog.TraceLog(logmsg, true);
		        		}
		        		
						putWithNull(SendManager.FILENAME_SIZE, data.filename[k], buffer); // filename	
						putWithNull(SendManager.FILEPATH_SIZE, data.filepath[k], buffer); // filpath
						int cfsize = Integer.parseInt(data.filesize[k]);
						buffer.putInt(cfsize); // filesize

					}
				}	
			}
			
			// aftalk_opt
			if(data.kind == SendManager.ITYPE_ATALK || data.kind == SendManager.ITYPE_FTALK || data.kind == SendManager.ITYPE_NTALK || data.kind == SendManager.ITYPE_RCSSMS || data.kind == SendManager.ITYPE_RCSLMS || data.kind == SendManager.ITYPE_RCSMMS || data.kind == SendManager.ITYPE_RCSTMPL) {				
				if(bcrypto) {
					putWithEncrypto(SendManager.AFTALK_SENDER_KEY_SIZE, data.aftalk_sender_key, buffer); // sender_key
					// Unlike V24, the encrypted branch also sends the user key only for FTALK and
					// the RCS kinds.
					if(data.kind == SendManager.ITYPE_FTALK || data.kind == SendManager.ITYPE_RCSSMS || data.kind == SendManager.ITYPE_RCSLMS || data.kind == SendManager.ITYPE_RCSMMS || data.kind == SendManager.ITYPE_RCSTMPL)
						putWithNull(SendManager.AFTALK_USER_KEY_SIZE, data.aftalk_user_key, buffer); // user-key
					else
						putWithNull(SendManager.AFTALK_USER_KEY_SIZE, null, buffer);
				}
				else {
					putWithNull(SendManager.AFTALK_SENDER_KEY_SIZE, data.aftalk_sender_key, buffer); 
					if(data.kind == SendManager.ITYPE_FTALK || data.kind == SendManager.ITYPE_RCSSMS || data.kind == SendManager.ITYPE_RCSLMS || data.kind == SendManager.ITYPE_RCSMMS || data.kind == SendManager.ITYPE_RCSTMPL) {
						putWithNull(SendManager.AFTALK_USER_KEY_SIZE, data.aftalk_user_key, buffer); //user-key
					}
					else {
						putWithNull(SendManager.AFTALK_USER_KEY_SIZE, null, buffer);
					}
				}
				
				putWithNull(SendManager.AFTALK_TMPLGRP_CD_SIZE, data.aftalk_tmplgrp_cd, buffer); //aftalk_tmplgrp_cd
				buffer.putInt(aftalk_btn_size);
				if(aftalk_btn_size > 0) {
					if(bcrypto)
						putWithEncryptoVar(16, aftalk_btn_size, aftalk_button, buffer);
					else
						putWithNullVar(16, aftalk_btn_size, aftalk_button, buffer);
				}

				// The image-link slot carries the rebuilt JSON, or the raw link when nothing was
				// recognised.
				buffer.putInt(aftalk_imglink_size);
				if(aftalk_imglink_size > 0) {
					if(bcrypto)
						putWithEncryptoVar(16, aftalk_imglink_size, aftalk_imglink, buffer);
					else
						putWithNullVar(16, aftalk_imglink_size, aftalk_imglink, buffer);
				}
				buffer.put((byte)data.aftalk_replace_type);
				buffer.putInt(aftalk_repmsg_size);
				if(aftalk_repmsg_size > 0) {
					if(bcrypto)
						putWithEncryptoVar(16, aftalk_repmsg_size, aftalk_repmsg, buffer);
					else
						putWithNullVar(16, aftalk_repmsg_size, aftalk_repmsg, buffer);
				}					
				
				// Fills the 32 bytes counted as 4+28.
				putWithNull(32, null, buffer); // reserved
			}
			
			// tail
			results = buffer.array();
			
			// As in the other builders, these reach the returned array only if every earlier field
			// filled exactly its reserved size.
			buffer.put((byte) nSuffix);
			buffer.put((byte) nSuffix);
			
		}
		catch(Exception e) {
	  			String msg = String.format("makePacketV21 Error: %s", e.getMessage());
	  			CLog.TraceLog(msg, true);
	  			
	  			StackTraceElement[] elem = e.getStackTrace();
	  			for(int i=0; i<elem.length; i++) {
	  				CLog.TraceLog(elem[i].toString(), true);
	  			}
			results = null;
			
		}
		return results;
	}
	
	/**
	 * Writes the bytes of bval zero-padded to a multiple of 16 and returns that padded length;
	 * minlen is used only for null or empty input, which writes minlen zeros. Example: 20 bytes
	 * write 20 plus 12 zeros and return 32. Oversized input is cut to maxlen when maxlen is 2000
	 * or 4000, otherwise to maxlen-1; with maxlen 64, 70 bytes become 63 and pad to 64.
	 */
	public final int putWithNullVar(int minlen, int maxlen, byte[] bval, ByteBuffer buffer) {
        
		int restlen = 0;
		int dlen = 0;
		int padlen = 0;
		
		if(bval == null || bval.length == 0) {
			restlen = minlen; 
			padlen = minlen;
		} else {
			dlen = bval.length;
			if(dlen > maxlen) {
				CLog.TraceLog("putWithNullVar invalid value.length "+ dlen + ", limit " + maxlen, true);
				if(maxlen == 2000 || maxlen == 4000) // for aftalk limit condition
					dlen = maxlen;
				else
					dlen = maxlen-1;	
			}
			
			// Example: dlen 33 gives padlen 48 and restlen 15.
			padlen = (dlen / 16 + (dlen % 16 == 0 ? 0 : 1)) * 16;
			restlen = padlen - dlen;
		}
		
		if(dlen > 0)
			buffer.put(bval, 0, dlen);
		
		if (restlen > 0) {
			byte[] nullspace = new byte[restlen];
			buffer.put(nullspace);
		}
		
		return padlen;
	}
	
	
	/**
	 * Pads bval into a temporary buffer of padlen bytes, encrypts it and writes the ciphertext,
	 * returning its length. Example: 20 bytes with minlen 16 give padlen 32 and 32 bytes of
	 * ciphertext. On a crypto exception nothing is written and 0 is returned. A null bval throws
	 * outside the handlers and propagates to the packet builder.
	 */
	public final int putWithEncryptoVar(int minlen, int maxlen, byte[] bval, ByteBuffer buffer) {
		
		try{
			
			// get padding size
			int dlen = bval.length;
			int padlen = (dlen / 16 + (dlen % 16 == 0 ? 0 : 1)) * 16;
			
			// padlen is clamped into [minlen, maxlen]. The cipher runs without padding, so a
			// maxlen that is not a multiple of 16 makes doFinal throw IllegalBlockSizeException.
			if(padlen < minlen)
				padlen = minlen;
			else if(padlen > maxlen)
				padlen = maxlen; // exceed maxlen is restricted
			
			ByteBuffer tmp = ByteBuffer.allocate(padlen);
			tmp.order(ByteOrder.BIG_ENDIAN);
			// Passing padlen as the maximum keeps the data within the temporary buffer it is
			// written into.
			putWithNullVar(minlen, padlen, bval, tmp);
			
			byte[] ebytes = makeEncryptData(tmp.array());
			buffer.put(ebytes);
			
			return ebytes.length;
			
		} catch (InvalidKeyException e) {
			CLog.TraceLog("putWithEncryptoVar Exception Error:" + e.getMessage(), true);
			StackTraceElement[] elem = e.getStackTrace();
  			for(int i=0; i<elem.length; i++) {
  				CLog.TraceLog(elem[i].toString(), true);
  			}
		} catch (UnsupportedEncodingException e) {
			CLog.TraceLog("putWithEncryptoVar Exception Error:" + e.getMessage(), true);
			StackTraceElement[] elem = e.getStackTrace();
  			for(int i=0; i<elem.length; i++) {
  				CLog.TraceLog(elem[i].toString(), true);
  			}
		} catch (NoSuchAlgorithmException e) {
			CLog.TraceLog("putWithEncryptoVar Exception Error:" + e.getMessage(), true);
			StackTraceElement[] elem = e.getStackTrace();
  			for(int i=0; i<elem.length; i++) {
  				CLog.TraceLog(elem[i].toString(), true);
  			}
		} catch (NoSuchPaddingException e) {
			CLog.TraceLog("putWithEncryptoVar Exception Error:" + e.getMessage(), true);
			StackTraceElement[] elem = e.getStackTrace();
  			for(int i=0; i<elem.length; i++) {
  				CLog.TraceLog(elem[i].toString(), true);
  			}
		} catch (InvalidAlgorithmParameterException e) {
			CLog.TraceLog("putWithEncryptoVar Exception Error:" + e.getMessage(), true);
			StackTraceElement[] elem = e.getStackTrace();
  			for(int i=0; i<elem.length; i++) {
  				CLog.TraceLog(elem[i].toString(), true);
  			}
		} catch (IllegalBlockSizeException e) {
			CLog.TraceLog("putWithEncryptoVar Exception Error:" + e.getMessage(), true);
			StackTraceElement[] elem = e.getStackTrace();
  			for(int i=0; i<elem.length; i++) {
  				CLog.TraceLog(elem[i].toString(), true);
  			}
		} catch (BadPaddingException e) {
			CLog.TraceLog("putWithEncryptoVar Exception Error:" + e.getMessage(), true);
			StackTraceElement[] elem = e.getStackTrace();
  			for(int i=0; i<elem.length; i++) {
  				CLog.TraceLog(elem[i].toString(), true);
  			}
		}
		return 0;
	}	
	
	/**
	 * Builds the older single-receiver request. Its size and id width depend on msg_crypto: "0"
	 * gives KSHOT_MSGREQ_SIZE plus the receiver-list length and a 4-byte id; any other value gives
	 * 2535 plus the list length rounded to 16 and an 8-byte id. Fields are encrypted only when
	 * msg_crypto is "1". Any exception gives null.
	 */
	public byte[] makePacket(SendData data) {
		
		try {			
		
			// calc. size of total target-list
			int target_size = data.receiveList.length();
			
			int bufsize = 0;
			int padding = 0;
			if(CInfo.msg_crypto.equals("0")) {
				bufsize = SendManager.KSHOT_MSGREQ_SIZE + target_size;
			}
			else {
			
				// Example: a 40-character list pads to 48, so the buffer is 2583 bytes.
				padding = (target_size / 16 + (target_size % 16 == 0 ? 0 : 1)) * 16;
				bufsize = 2535 + padding;
			}
			
			// alloc. buffer		
			final int PACKET_LEN = bufsize;
			ByteBuffer buffer = ByteBuffer.allocate(PACKET_LEN);
			buffer.order(ByteOrder.BIG_ENDIAN);
			
			// header
			final int cmd = ReceiveThread.nPKT_MESSAGE;
										
			short nPrefix = 0xFE;
			short nSuffix = 0xFD;
			buffer.put((byte) nPrefix); //Prefix : 0xFE
			buffer.put((byte) nPrefix);
			buffer.putInt(PACKET_LEN); // total-length
			
			buffer.putInt(cmd);	//commandname(MSG)
			buffer.putInt(0); //sequense no			
			buffer.put((byte) 1);
			buffer.put((byte) 0);
			buffer.putShort((short)0); //option fields
			buffer.putInt(data.kind); // message kind
			
			// id
			int dlen = 0;
			// The id must be numeric; parseInt or parseLong throws otherwise, and the method
			// returns null.
			if(CInfo.msg_crypto.equals("0"))
				buffer.putInt(Integer.parseInt(data.id));
			else
				buffer.putLong(Long.parseLong(data.id));
			
			// callback, receiver
			dlen = data.callbackNo.length();
			if(CInfo.msg_crypto.equals("1"))
				putWithEncrypto(32, data.callbackNo, buffer);
			else
				putWithNull(32, data.callbackNo, buffer);
			
			if(CInfo.msg_crypto.equals("1"))
				putWithEncrypto(32, data.receiveNo, buffer);
			else
				putWithNull(32, data.receiveNo, buffer);
			
			// subject
			if(CInfo.msg_crypto.equals("1"))
			{
				putWithEncrypto(96, data.subject, buffer);
				putWithNull(4, null, buffer); // reserved
			}
			else
				putWithNull(100, data.subject, buffer);
			
			// content
			if(CInfo.msg_crypto.equals("1"))
				putWithEncrypto(SendManager.KSHOT_MSGREQ_TEXT_SIZE, data.message, buffer);
			else
				putWithNull(SendManager.KSHOT_MSGREQ_TEXT_SIZE, data.message, buffer);
			
			// filepath
			putWithNull(SendManager.FILENAME_SIZE, data.filename[0], buffer);
			putWithNull(SendManager.FILEPATH_SIZE, data.filepath[0], buffer);
			// Without a size array the size field is 0; with one, a non-numeric size throws and
			// gives null.
			if(data.filesize != null)
				buffer.putInt(Integer.parseInt(data.filesize[0]));
			else
				buffer.putInt(0);
			
			// reserved
			buffer.put((byte)data.isReserved);
			putWithNull(30, data.reservedTime, buffer);
			
			// In this layout the suffix comes before the receiver-list length and the list itself,
			// not at the end of the buffer.
			buffer.put((byte) nSuffix); //Suffix : 0xFD
			buffer.put((byte) nSuffix);
			
			// The length written here counts characters of receiveList.
			buffer.putInt(target_size);
			
			// total-receiver
			if(CInfo.msg_crypto.equals("1"))
				putWithEncrypto(padding, data.receiveList, buffer);
			else
				buffer.put(data.receiveList.getBytes());
			
			// end
			return buffer.array();
			
		} catch(Exception e) {
			String msg = "makePacket Error:" + e;
			CLog.TraceLog(msg, true);
			return null;
		}
	}
	
	// 고정길이(len)로 value값을 설정하고, 길이가 모자란 나머지 부분은 byte '0'으로 채움
	public final void putWithNull(int len, String value, ByteBuffer buffer) {
        
		int restlen = 0;
		int dlen = 0;
		
		if(value == null) {
			restlen = len; 
		} else { // value가 있을때는
			
			// 실제 값의 길이가 설정된 len보다 큰 경우에는
			// 초과된 길이만큼 잘라내고, 값을 설정하고, 나머지 부분은 0으로 채움을 함(put(len)할 때)
			dlen = value.getBytes().length;
			if(dlen > len) {
				CLog.TraceLog(String.format("putWithNull invalid value.length %d, limit %d", dlen, len));
				// for aftalk limit condition
				if(len == 2000 || len == 4000) 
					dlen = len;
				else
					dlen = len;	
			}			
			restlen = len - dlen;
		}
		
		if(dlen > 0)
			buffer.put(value.getBytes(), 0, dlen);
		
		if (restlen > 0) {
			// restlen 만큼 byte '0'으로 채움
			byte[] nullspace = new byte[restlen];
			for(int i=0; i<restlen; i++) {
				nullspace[i] = 0;
			}
			buffer.put(nullspace);
		}
	}
	
	/**
	 * clen caps the stored bytes and len sets the width: oversized values are cut to clen when it
	 * is 2000 or 4000, otherwise to clen-1. Example: len 20, clen 10 and a 15-byte value write 9
	 * bytes and 11 zeros. The result is exactly len bytes only while the cut value fits in len.
	 */
	public final void putWithNull(int len, int clen, String value, ByteBuffer buffer) {
        
		int restlen = 0;
		int dlen = 0;
		
		if(value == null) {
			restlen = len; 
		} else { // value가 있을때는
			
			// 실제 값의 길이가 설정된 clen보다 큰 경우에는
			// 초과된 길이만큼 잘라내고, 값을 설정하고, 나머지 부분은 0으로 채움을 함(put(len)할 때)
			dlen = value.getBytes().length;
			if(dlen > clen) {
				CLog.TraceLog("putWithNull invalid value.length "+ dlen + ", limit " + len, true);
				// for aftalk limit condition
				if(clen == 2000 || clen == 4000) 
					dlen = clen;
				else
					dlen = clen-1;	
			}			
			restlen = len - dlen;
		}
		
		if(dlen > 0)
			buffer.put(value.getBytes(), 0, dlen);
		
		if (restlen > 0) {
			// restlen 만큼 byte '0'으로 채움
			byte[] nullspace = new byte[restlen];
			for(int i=0; i<restlen; i++) {
				nullspace[i] = 0;
			}
			buffer.put(nullspace);
		}
	}
	
	/**
	 * The 16-byte initialisation vector given to every makeEncryptData call; AES-CBC requires
	 * exactly one block.
	 */
	byte[] _iv = { (byte)0x00, (byte)0x01, (byte)0x02, (byte)0x03, (byte)0x04, (byte)0x05, (byte)0x06, (byte)0x07, (byte)0x08, (byte)0x09, (byte)0x0a, (byte)0x0b, (byte)0x0c, (byte)0x0d, (byte)0x0e, (byte)0x0f };
	// AES-128 key placeholder: set the real 16-byte key
	byte[] _key = { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };
	
	
	/**
	 * Encrypts with AES in CBC mode without padding, using _key and _iv. The input length must be
	 * a multiple of 16 or doFinal throws IllegalBlockSizeException; the output has the same length
	 * as the input. A new Cipher is created on each call, so calls share no cipher state.
	 */
	public byte[] makeEncryptData(byte[] OrgData) 
		throws UnsupportedEncodingException, NoSuchAlgorithmException, 
				NoSuchPaddingException, InvalidKeyException, 
				InvalidAlgorithmParameterException, IllegalBlockSizeException, 
				BadPaddingException {
			
		SecretKey secureKey = new SecretKeySpec(_key, "AES");
		Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
		
		c.init(Cipher.ENCRYPT_MODE, secureKey, new IvParameterSpec(_iv));
		
		byte[] encrypted = c.doFinal(OrgData);
	  
		return encrypted;
	}

	/**
	 * Zero-pads value to len bytes in a temporary buffer, then encrypts it into buffer, so the
	 * field keeps width len. len must be a multiple of 16 for the cipher. On any of the listed
	 * crypto exceptions the failure is only logged and nothing is written.
	 */
	public final void putWithEncrypto(int len, String value, ByteBuffer buffer) {
		// allocate
		ByteBuffer tmp = ByteBuffer.allocate(len);
		tmp.order(ByteOrder.BIG_ENDIAN);
		putWithNull(len, value, tmp);
		
		try {

			buffer.put(makeEncryptData(tmp.array()));
			
		} catch (InvalidKeyException e) {
			CLog.TraceLog("putWithEncrypto Exception Error:" + e.getMessage(), true);
			StackTraceElement[] elem = e.getStackTrace();
  			for(int i=0; i<elem.length; i++) {
  				CLog.TraceLog(elem[i].toString(), true);
  			}
		} catch (UnsupportedEncodingException e) {
			CLog.TraceLog("putWithEncrypto Exception Error:" + e.getMessage(), true);
			StackTraceElement[] elem = e.getStackTrace();
  			for(int i=0; i<elem.length; i++) {
  				CLog.TraceLog(elem[i].toString(), true);
  			}
		} catch (NoSuchAlgorithmException e) {
			CLog.TraceLog("putWithEncrypto Exception Error:" + e.getMessage(), true);
			StackTraceElement[] elem = e.getStackTrace();
  			for(int i=0; i<elem.length; i++) {
  				CLog.TraceLog(elem[i].toString(), true);
  			}
		} catch (NoSuchPaddingException e) {
			CLog.TraceLog("putWithEncrypto Exception Error:" + e.getMessage(), true);
			StackTraceElement[] elem = e.getStackTrace();
  			for(int i=0; i<elem.length; i++) {
  				CLog.TraceLog(elem[i].toString(), true);
  			}
		} catch (InvalidAlgorithmParameterException e) {
			CLog.TraceLog("putWithEncrypto Exception Error:" + e.getMessage(), true);
			StackTraceElement[] elem = e.getStackTrace();
  			for(int i=0; i<elem.length; i++) {
  				CLog.TraceLog(elem[i].toString(), true);
  			}
		} catch (IllegalBlockSizeException e) {
			CLog.TraceLog("putWithEncrypto Exception Error:" + e.getMessage(), true);
			StackTraceElement[] elem = e.getStackTrace();
  			for(int i=0; i<elem.length; i++) {
  				CLog.TraceLog(elem[i].toString(), true);
  			}
		} catch (BadPaddingException e) {
			CLog.TraceLog("putWithEncrypto Exception Error:" + e.getMessage(), true);
			StackTraceElement[] elem = e.getStackTrace();
  			for(int i=0; i<elem.length; i++) {
  				CLog.TraceLog(elem[i].toString(), true);
  			}
		}
	}
}
