/*
 * Collects sent-message numbers per mtype and, about once a second, sends them as report acks
 * through CommManager. SaveResultThread feeds it through addReport. run() drains each mtype via
 * IsEmptyReport, joins the numbers with ';', and calls SendReportAck or SendReportAckV24 depending
 * on the CInfo Kisa settings. A false return puts the numbers back for the next pass. init() must
 * run before use; the constructor registers this thread with the CommManager, and run() ends when
 * SendManager.exitflag is set.
 */
package com.melreria.kshotagent;

import java.util.Vector;

public class SendReportAckThread extends Thread {
	SendManager sendManager;
	CommManager commManager;
	
	Vector<String>[] _report_list; // mtype 갯수만큼
	
	public SendReportAckThread(SendManager sendManager, CommManager commManager) {
		this.sendManager = sendManager;
		this.commManager = commManager;
		commManager.setRptAckTh(this);
	}
	
	public boolean init() {
		// The vectors are created here and used as locks, so every other method depends on init()
		// having run.
		_report_list = new Vector[SendManager.ITYPE_CNT];
		for( int m = 0; m < SendManager.ITYPE_CNT; m++ ) {
			_report_list[m] = new Vector<String>();
		}
		
		return true;
	}
	
	/**
	 * report 내역 초기화
	 */
	void ClearReport() {
		for( int m = 0; m < SendManager.ITYPE_CNT; m++ ) {
			ClearReport(m);
		}
	}
	
	/**
	 * An mtype outside 0 to ITYPE_CNT-1 is ignored.
	 */
	void ClearReport(int mtype) {
		if (mtype < 0 || mtype >= SendManager.ITYPE_CNT)
			return;
			
		synchronized (_report_list[mtype]) {
			_report_list[mtype].clear();
		}
	}
	
	/**
	 * Returns true and leaves list untouched when the mtype is out of range or has no entries.
	 * Otherwise it moves the entries into list under the lock and returns false.
	 */
	boolean IsEmptyReport(int mtype, Vector<String> list) {
		// 데이터 없으면 true
		boolean result = false;
		if (mtype < 0 || mtype >= SendManager.ITYPE_CNT)
			return true;
			
		synchronized (_report_list[mtype]) {
			result = _report_list[mtype].isEmpty();
			if( !result ) {
				list.addAll(_report_list[mtype]);
				_report_list[mtype].clear();
			}
		}
		
		return result;
	}
	
	/**
	 * report 저장( mtype 별로 )
	 * @param mtype
	 * @param send_number
	 */
	public void addReport(int mtype, String send_number) {
		if (mtype < 0 || mtype >= SendManager.ITYPE_CNT)
			return;
			
		synchronized (_report_list[mtype]) {
			_report_list[mtype].add(send_number);
		}
	}
	
	public void run() {
		Vector<String> list = new Vector<String>();
		int totcnt = 0;
		int errCount = 0;
		
		while( true ) {
			try {
				if( SendManager.exitflag )
					break;
				
				for( int m = 0; m < SendManager.ITYPE_CNT; m++ ) {
					// report 내역을 가져왔다면 ReportAck 보내~
					if( !IsEmptyReport(m, list) ) {
						StringBuffer sb = new StringBuffer();
						int size = list.size();
						
						// Running total of attempted acks; requeued numbers are counted again on
						// each retry.
						totcnt += size;
						CLog.TraceLog(String.format("ReportAck m %d : %d / %d", m, size, totcnt));
						
						// For example, [a, b, c] becomes "a;b;c".
						for( int i = 0; i < size; i++ ) {
							String send_number = list.get(i);
							sb.append(send_number);
							if( i < size - 1 )
								sb.append(";");
						}
						
						boolean sent;
						// The V24 call, which also takes the mtype, is used when either Kisa
						// setting is non-null.
						if(CInfo.KisaOrigCodeCol == null && CInfo.KisaOrigCodeDef == null){
							sent = commManager.SendReportAck(sb.toString());
						}else{
							sent = commManager.SendReportAckV24(m, sb.toString());
						}
						// Acks that could not be sent go back to their mtype for the next pass.
						if (!sent) {
							synchronized (_report_list[m]) {
								_report_list[m].addAll(list);
							}
						}
						
						errCount = 0;
					}
					// Cleared for every mtype, because IsEmptyReport appends to list rather than
					// replacing its contents.
					list.clear();
				}
				
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				if( CInfo.msg_crypto.equals("1") || CInfo.msg_crypto.equals("Y") ) {
					if( errCount < 10 ) {
						StackTraceElement[] elem = e.getStackTrace();
						for (int i = 0; i < elem.length; i++)
							CLog.TraceLog(elem[i].toString());
						errCount++;
					}
				}else{
					StackTraceElement[] elem = e.getStackTrace();
					for (int i = 0; i < elem.length; i++)
						CLog.TraceLog(elem[i].toString());
				}
			} catch (Throwable e) {
				// Numbers already taken from their vector but not yet requeued are discarded here.
				list.clear();
				if( CInfo.msg_crypto.equals("1") || CInfo.msg_crypto.equals("Y") ) {
					if( errCount < 10 ) {
						StackTraceElement[] elem = e.getStackTrace();
						for (int i = 0; i < elem.length; i++)
							CLog.TraceLog(elem[i].toString());
						errCount++;
					}
				}else{
					StackTraceElement[] elem = e.getStackTrace();
					for (int i = 0; i < elem.length; i++)
						CLog.TraceLog(elem[i].toString());
				}
			}
		}
	}
}
