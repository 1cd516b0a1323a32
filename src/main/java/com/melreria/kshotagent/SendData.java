package com.melreria.kshotagent;

/**
 * Object.clone is a shallow copy. The filename, filepath and filesize arrays are shared between
 * the original and the copy, so changing an element in one changes it in the other.
 */
public class SendData implements Cloneable {
	int retry;			    // try num

 	String id;              // message id
	String sub_uid;         // sub_uid
	int kind;				// message kind
	String callbackNo;      // callback phone number
	String receiveNo;       // temporary used.
	String subject;			// title/subject (for LMS/MMS)
	String message;         // messages
	String filename[];      // 1st, 2nd, 3rd attached files(for MMS)
	String filepath[];      // 파일경로
	String filesize[];
	char isReserved;        // send reserve Y/N
	String reservedTime;    // reservation time
	int target_cnt;			// 전송 타겟 번호 카운트

	String aftalk_sender_key; // 메시지 발신자 key
	String aftalk_user_key;
	String aftalk_tmplgrp_cd;
	String aftalk_button;
	String aftalk_imglink;
	char aftalk_replace_type;
	String aftalk_replace_msg;
	String aftalk_replace_id;
	String receiveList;
	String kisaOrigCode;
	
	SendData(){
		retry = 0;
		id = null;
		sub_uid = null;
		kind = 0;
		callbackNo = null;
		receiveNo = null;			// temporary used.
		subject = null;				// title/subject (for LMS/MMS)
		message = null;
		// Each array has exactly three slots, one per attachment; index 3 or higher throws.
		filename = new String[3];
		filename[0] = null;
		filename[1] = null;
		filename[2] = null;
		filepath = new String[3];
		filepath[0] = null;
		filepath[1] = null;
		filepath[2] = null;
		filesize = new String[3];
		filesize[0] = null;
		filesize[1] = null;
		filesize[2] = null;
		isReserved = 'N';
		reservedTime = null;
		target_cnt = 0;
		
		receiveList = null;
		aftalk_sender_key = null;
		aftalk_user_key = null;
		aftalk_tmplgrp_cd = null;
		aftalk_button = null;
		aftalk_imglink = null;
		// Unlike the other aftalk fields, aftalk_replace_type starts as 'Y', not null.
		aftalk_replace_type = 'Y';	// Default Y
		aftalk_replace_msg = null;
		aftalk_replace_id = null;
		kisaOrigCode = null;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
