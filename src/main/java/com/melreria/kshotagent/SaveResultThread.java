/*
 * Gathers delivery responses and delivery results by message type, and writes them to the database
 * from a background loop. Producers call addResponse and addResult, which group ids into per-mtype
 * vectors: responses by result code, and results by otype, result code and telecom. Each call
 * holds the lock on its own mtype vector. run() drains each mtype through IsExistResponse and
 * IsExistResult, updates state through SendManager in chunks of SAVE_LIMIT ids, and queues each
 * stored result id on CommManager's report-ack thread. init() must run before any add or run()
 * call, because the vectors are null until then. The loop also calls dbHealthCheck at least 15
 * seconds apart, and returns once SendManager.exitflag is set.
 */
package com.melreria.kshotagent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SaveResultThread extends Thread {
	
	/**
	 * Caps the ids per state update and per log line; for example, 700 ids go out as 300, 300 and
	 * 100.
	 */
	public static final int SAVE_LIMIT = 300;
	
	/**
	 * One response code with its set of ids. The Hashtable maps each id to itself, so a repeated
	 * id is logged rather than stored twice.
	 */
	class RESPONSE {
		int _result;
		Hashtable<String, String> _ids = new Hashtable<String, String>();
	}
	/**
	 * Indexed by mtype from 0 to ITYPE_CNT-1; the add and drain methods do no range check on that
	 * index.
	 */
	Vector<RESPONSE>[] _response_list = new Vector[SendManager.ITYPE_CNT]; // mtype by response
	
	/**
	 * One combination of otype, result code and telecom, with its id set.
	 */
	class RESULT {
		int _otype;
		int	_result;
		int	_telecom;
		Hashtable<String, String> _ids = new Hashtable<String, String>();
	}
	Vector<RESULT>[] _result_list = new Vector[SendManager.ITYPE_CNT]; // mtype by response+otype+telecom
	
	SendManager sendManager;
	CommManager commManager;
	
	/**
	 * Registers with the CommManager so that the CommManager holds a reference to this thread.
	 */
	public SaveResultThread(SendManager sendManager, CommManager commMgr) {
		this.sendManager = sendManager;
		this.commManager = commMgr;
		commMgr.setSaveResultTh(this);
	}
	
	public boolean init() {
		for( int i = 0; i < SendManager.ITYPE_CNT; i++ ) {
			_response_list[i] = new Vector<RESPONSE>();
			_result_list[i] = new Vector<RESULT>();
		}
		
		return true;
	}
	
	/**
	 * mtype 별 response 이력이 존재하면 res_list 로 옮기고 참을 반환하는 함수
	 */
	public boolean IsExistResponse(int mtype, Vector<RESPONSE> res_list) {
		// The copy and the clear happen under one lock, so no id added between them is lost.
		// res_list is appended to, and the caller must clear it after use.
		boolean result = false;
		synchronized (_response_list[mtype]) {
			int size = _response_list[mtype].size();
			if (size < 1)
				return false;

			res_list.addAll(_response_list[mtype]);
			_response_list[mtype].clear();
			result = true;
		}
		return result;
	}
	
	/**
	 * 전달받은 Response data 를 mtype 별로 저장
	 */
	public void addResponse(int mtype, String MSG_ID, int gresponse) {
		// Scans for the group with the same code; there is at most one group per code, so the
		// first match ends the search.
		synchronized (_response_list[mtype]) {
			int i = 0;
			int size = _response_list[mtype].size();
			for( ; i < size; i++ ) {
				RESPONSE response = _response_list[mtype].get(i);
				if( response._result != gresponse )
					continue;
				
				String kval = response._ids.get(MSG_ID);
				if( kval == null )
					response._ids.put(MSG_ID, MSG_ID);
				else
					CLog.TraceLog(String.format("addResponse duplicate seqno %s ot %d response %d", MSG_ID, mtype, gresponse));
				break;
			}
			
			// i equals size only when the scan ended without a break, meaning no group matched.
			if( i == size ) {
				RESPONSE response = new RESPONSE();
				response._result = gresponse;
				response._ids.put(MSG_ID, MSG_ID);
				_response_list[mtype].add(response);
			}
		}
	}
	
	void ClearResponse() {
		for( int m = 0; m < SendManager.ITYPE_CNT; m++ ) {
			synchronized (_response_list[m]) {
				_response_list[m].clear();
			}
		}
	}

	/**
	 * message type 별 result 내역이 존재하면 res_list 로 옮기고 참을 반환
	 */
	boolean IsExistResult(int mtype, Vector<RESULT> res_list) {
		boolean result = false;
		synchronized (_result_list[mtype]) {
			int size = _result_list[mtype].size();
			if (size < 1)
				return false;
			
			res_list.addAll(_result_list[mtype]);
			_result_list[mtype].clear();
			result = true;
		}
		return result;
	}
	
	/**
	 * 전달받은 otype, result, telco 별 결과를 mtype 별로 저장
	 */
	public void addResult(int otype, int mtype, String MSG_ID, int tresult, int telco) {
		// Works like addResponse, but a group matches only when otype, result and telco are all
		// equal.
		synchronized (_result_list[mtype]) {
			int i = 0;
			int size = _result_list[mtype].size();
			for( ; i < size; i++ ) {
				RESULT TCS_RESULT = _result_list[mtype].get(i);
				if( TCS_RESULT._otype != otype ||
						TCS_RESULT._result != tresult ||
						TCS_RESULT._telecom != telco )
					continue;
				
				String kval = TCS_RESULT._ids.get(MSG_ID);
				if( kval == null )
					TCS_RESULT._ids.put(MSG_ID, MSG_ID);
				else
					CLog.TraceLog(String.format("addResult duplicate seqno %s ot %d rt %d result %d telco %d", MSG_ID, otype, mtype, tresult, telco));
				break;
			}
			
			if( i == size ) {
				RESULT TCS_RESULT = new RESULT();
				TCS_RESULT._otype = otype;
				TCS_RESULT._result = tresult;
				TCS_RESULT._telecom = telco;
				TCS_RESULT._ids.put(MSG_ID, MSG_ID);
				_result_list[mtype].add(TCS_RESULT);
			}			
		}
	}
	
	void ClearResult() {
		for( int m = 0; m < SendManager.ITYPE_CNT; m++ ) {
			synchronized (_result_list[m]) {
				_result_list[m].clear();
			}
		}
	}
	
	public void run() {
		Vector<RESPONSE> res_list = new Vector<RESPONSE>();
		Vector<RESULT> rst_list = new Vector<RESULT>();
		int errCount = 0;
		long ctime = System.currentTimeMillis();
		int tdiff = 0;
		long lastHealthCheckTime = ctime;
		
		CLog.TraceLog(String.format("SaveResultThread[%s] started...", commManager._id));
		while (true) {
			try {
				ctime = System.currentTimeMillis();
				// Milliseconds since the last health check, cast to int.
				tdiff = (int)(ctime-lastHealthCheckTime);
				if( tdiff >= 15000 ) {
					sendManager.dbHealthCheck();
					lastHealthCheckTime = System.currentTimeMillis();
				}
				
				// Checked after the health check, so one more check can run on the final pass.
				if( SendManager.exitflag )
					return;
				
				for( int mt = 0; mt < SendManager.ITYPE_CNT; mt++ ) {
					// responses
					if( IsExistResponse(mt, res_list) ) {
						int cnt = res_list.size();
						for( int n = 0; n < cnt; n++ ) {
							RESPONSE response = res_list.get(n);
							// elements() yields the values, which equal the ids because each id
							// maps to itself.
							Enumeration<String> keys = response._ids.elements();
							while(keys.hasMoreElements()) {
								StringBuffer log = new StringBuffer();
								Vector<String> mseqs = new Vector<String>();
								int i = 0;
								// Takes at most SAVE_LIMIT ids; the outer while keeps going on the
								// same enumeration until every id is used.
								while(keys.hasMoreElements() && i < SAVE_LIMIT) {
									String seqno = keys.nextElement();
									mseqs.add(seqno);
									if( i > 0 )
										log.append(",");
									log.append(seqno);
									++i;
								}
								
								// state update ( state : response )
								sendManager.updateStateNResult(mseqs, SendManager.KShotState_Registered, 0, 0);
								String msg = String.format("SaveResponse ot %d r %d cnt %d [%s]", mt, response._result, i, log.toString());
								CLog.TraceLog(msg, true);
								mseqs.clear();
							}
						}
						res_list.clear();
					}
					
					// result
					if( IsExistResult(mt, rst_list) ) {
						int cnt = rst_list.size();
						for( int n = 0; n < cnt; n++ ) {
							RESULT result = rst_list.get(n);
							int icnt = result._ids.size();
							if( icnt > 0 ) {
								int rst = result._result;
								Enumeration<String> keys = result._ids.elements();
								while(keys.hasMoreElements()) {
									StringBuffer log = new StringBuffer();
									Vector<String> mseqs = new Vector<String>();
									int i = 0;
									while(keys.hasMoreElements() && i < SAVE_LIMIT) {
										String seqno = keys.nextElement();
										mseqs.add(seqno);
										if( i > 0 )
											log.append(",");
										log.append(seqno);
										++i;
									}
									// This update carries the mtype, the result code and the
									// telecom of the group.
									sendManager.updateStateNResult(mt, mseqs, SendManager.KShotState_Done, rst, result._telecom);
									
									// Each id is queued for a report ack only after its state
									// update call has returned.
									for( int k = 0; k < i; k++) {
										String seqno = mseqs.get(k);
										commManager._rptAckThread.addReport(mt, seqno);
									}
									
									mseqs.clear();
									String msg = String.format("SaveReport ot %d rt %d r %d cnt %d [%s]", result._otype, mt, result._result, i, log.toString());
									CLog.TraceLog(msg, true);
								}
							}
						}
						rst_list.clear();
					}
					
					// Waits 100 ms per mtype and 500 ms after each full pass, so a pass takes at
					// least ITYPE_CNT*100+500 ms.
					Thread.sleep(100);
				}
				// Reset only after a pass that threw nothing.
				errCount = 0;
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// When msg_crypto is "1" or "Y", stack traces are logged for at most 10 failures
				// until a clean pass resets the count; otherwise every failure is logged. In both
				// cases the loop continues.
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
				// The batch that failed is dropped, so that the next mtype starts with empty lists.
				res_list.clear();
				rst_list.clear();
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
