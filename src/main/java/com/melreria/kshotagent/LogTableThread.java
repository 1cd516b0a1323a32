/*
 * A background thread that repeatedly moves finished rows (state 3) out of the table named by
 * CInfo.result_table_name into log tables, through its own DBManager connection opened by init.
 * Each pass first makes sure a log table exists and counts rows at state 3 or higher. Depending on
 * CInfo.log_table_type, it then copies them into one table ("1") or into per-day ("2") or
 * per-month ("3") tables; non-reserved rows are grouped by sendTime and reserved rows by
 * reservedTime. Every move uses state 4 as a transient marker: mark 3 to 4 in the result table,
 * copy the state-4 rows, reset them to 3 in the log table, then delete the state-4 rows from the
 * result table. SQL text is chosen per CInfo.db_kind ("mysql", "mssql", "oracle", "tibero"), and
 * the loop runs until SendManager.exitflag is set.
 */
package com.melreria.kshotagent;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class LogTableThread extends Thread {
	SendManager sendManager;
	/**
	 * Created with the thread; init connects it, and run sends every query through it.
	 */
	DBManager dbManager = new DBManager();

	/**
	 * Reused for each select in run; each result set is closed once its rows are read, before the
	 * next query assigns a new one.
	 */
	ResultSet m_Rs;

	/**
	 * Constructor
	 */
	public LogTableThread(SendManager p_sendManager) {
		sendManager = p_sendManager;
	}

	/**
	 * Initialises, then connects, dbManager, logging and returning false at the first step that
	 * fails; run never calls this itself, so its queries depend on an earlier successful call.
	 */
	public boolean init() {
		if (!dbManager.init()) {
			CLog.TraceLog("LogTableThread : db 초기화에 fail 했습니다." );
			return false;
		}
		if (!dbManager.connect()) {
			CLog.TraceLog("LogTableThread : db 연결에 fail 했습니다.");
			return false;
		}
		CLog.TraceLog("LogTableThread init success.");
		return true;
	}

	@Override
	public void run() {
		// Counts consecutive failed passes when CInfo.msg_crypto is "1", capping stack-trace
		// logging at 10 passes.
		int errCount = 0;
		for (;;) {
			// The static exit flag is checked only at the top of each pass, so shutdown waits for
			// the current pass and its sleep to finish.
			if (SendManager.exitflag) {
				break;
			}
			try {
				// While CInfo.mode_dup is set and CInfo.oper_active is not, the thread does no
				// database work and re-checks every 3 seconds.
				if (CInfo.mode_dup && !CInfo.oper_active) {
					Thread.sleep(3000);
					continue;
				}
				// 로그테이블 생성
				String logTable = dbManager.GetLogTableName(); 
				// Ensures the table named by GetLogTableName exists in the configured dialect; an
				// unrecognised db_kind creates nothing here and the pass goes on.
				if (CInfo.db_kind.equalsIgnoreCase("mysql")) {
					dbManager.createMysqlLogTableV2(logTable);
				}
				else if (CInfo.db_kind.equalsIgnoreCase("mssql")) {
					dbManager.createMssqlLogTableV2(logTable);
				}
				else if (CInfo.db_kind.equalsIgnoreCase("oracle")) {
					dbManager.createOracleLogTableV2(logTable);
				}
				else if (CInfo.db_kind.equalsIgnoreCase("tibero")) {
					dbManager.createTiberoLogTableV2(logTable);
				}

				// 3:발송완료된 데이터가 있는지 본다.
				String selQuery = "";
				int totCount = 0;
				// Using state >= 3 also counts rows left at the transient state 4, so such rows
				// alone are enough to start a move pass.
				selQuery = String.format("select count(*) as cnt from %s where state >= 3", CInfo.result_table_name);
				m_Rs = dbManager.execSelectQuery(selQuery);
				// If the count query returns no row, totCount stays 0 and the pass just waits.
				if (m_Rs.next()) {
					totCount = m_Rs.getInt("cnt");
				}
				if (totCount <= 0) {
					// 대상 데이터가 없으면 대기
					m_Rs.close();
					// migrate_log_int is in seconds; for example, 60 gives a 60000 ms sleep.
					Thread.sleep(CInfo.migrate_log_int * 1000);
					continue;
				}
				m_Rs.close();

				String query = "";
				// 3:발송완료된 데이터가 있다. 로그
				if (CInfo.log_table_type.equals("2") || CInfo.log_table_type.equals("3")) {
					// 발송된 리스트 달력별로 정리
					StringBuffer sb = new StringBuffer();
					// Each dialect must render the group key in the same text form, yyyy-MM-dd for
					// days, because that key later serves both as a table-name suffix and as the
					// literal compared in the update; convert style 111 yields slashes, hence the
					// replace.
					if (CInfo.log_table_type.equals("2")) {
						if (CInfo.db_kind.equalsIgnoreCase("mysql")) {
							// day
							sb.append("select date(sendTime) as cal, count(*) as cnt from ");
							sb.append(CInfo.result_table_name);
							sb.append(" where state = 3");
							// Under SQL null comparison, a row whose isReserved is NULL fails this
							// test and also the reserved test used later, so neither per-period
							// loop moves it.
							sb.append(" and (isReserved != 'Y' and isReserved != 'y')");
							sb.append(" group by date(sendTime)");
						} else if (CInfo.db_kind.equalsIgnoreCase("mssql")) {
							// day

							sb.append("select replace(convert(varchar(10), sendTime, 111), '/', '-') as cal, count(*) as cnt from ");
							sb.append(CInfo.result_table_name);
							sb.append(" where state = 3");
							sb.append(" and (isReserved != 'Y' and isReserved != 'y')");
							sb.append(" group by replace(convert(varchar(10), sendTime, 111), '/', '-')");

						} else if (CInfo.db_kind.equalsIgnoreCase("oracle")) {
							// day
							sb.append("select to_char(sendTime, 'YYYY-MM-DD') as cal, count(*) as cnt from ");
							sb.append(CInfo.result_table_name);
							sb.append(" where state = 3");
							sb.append(" and (isReserved != 'Y' and isReserved != 'y')");
							sb.append(" group by to_char(sendTime, 'YYYY-MM-DD')");

						} else if (CInfo.db_kind.equalsIgnoreCase("tibero")) {
							// day
							sb.append("select to_char(sendTime, 'YYYY-MM-DD') as cal, count(*) as cnt from ");
							sb.append(CInfo.result_table_name);
							sb.append(" where state = 3");
							sb.append(" and (isReserved != 'Y' and isReserved != 'y')");
							sb.append(" group by to_char(sendTime, 'YYYY-MM-DD')");

						}
					} else if (CInfo.log_table_type.equals("3")) {
						if (CInfo.db_kind.equalsIgnoreCase("mysql")) {
							// Month keys are the first 7 characters, yyyy-MM, of the day text,
							// matching the to_char 'YYYY-MM' and varchar(7) forms used for the
							// other dialects.
							sb.append("select left(date(sendTime), 7) as cal, count(*) as cnt from ");
							sb.append(CInfo.result_table_name);
							sb.append(" where state = 3");
							sb.append(" and (isReserved != 'Y' and isReserved != 'y')");
							sb.append(" group by left(date(sendTime), 7)");
						} else if (CInfo.db_kind.equalsIgnoreCase("mssql")) {
							sb.append(
									"select replace(convert(varchar(7), sendTime, 111), '/', '-') as cal, count(*) as cnt from ");
							sb.append(CInfo.result_table_name);
							sb.append(" where state = 3");
							sb.append(" and (isReserved != 'Y' and isReserved != 'y')");
							sb.append(" group by replace(convert(varchar(7), sendTime, 111), '/', '-')");
						} else if (CInfo.db_kind.equalsIgnoreCase("oracle")) {
							sb.append("select to_char(sendTime, 'YYYY-MM') as cal, count(*) as cnt from ");
							sb.append(CInfo.result_table_name);
							sb.append(" where state = 3");
							sb.append(" and (isReserved != 'Y' and isReserved != 'y')");
							sb.append(" group by to_char(sendTime, 'YYYY-MM')");

						} else if (CInfo.db_kind.equalsIgnoreCase("tibero")) {
							sb.append("select to_char(sendTime, 'YYYY-MM') as cal, count(*) as cnt from ");
							sb.append(CInfo.result_table_name);
							sb.append(" where state = 3");
							sb.append(" and (isReserved != 'Y' and isReserved != 'y')");
							sb.append(" group by to_char(sendTime, 'YYYY-MM')");

						}
					}
					query = sb.toString();
					// Cleared so the same builder can be refilled for the reserved-row query
					// further down.
					sb.setLength(0);
					m_Rs = dbManager.execSelectQuery(query);
					// Collects the distinct period keys; each key becomes one
					// create-mark-copy-delete step below.
					ArrayList<String> rList = new ArrayList<String>();
					while (m_Rs.next()) {
						rList.add(m_Rs.getString("cal"));
					}
					m_Rs.close();

					String sCal = "";
					String strLogTable = "";
					String strResultTable = CInfo.result_table_name;
					String sDate = "";

					// Current local year-month, used in place of a group key that cannot name a
					// table.
					SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM");
					String tDate = fmt.format(Calendar.getInstance().getTime());

					// 테이블 마이그레이션
					for (int i = 0; i < rList.size(); i++) {
						String tmpcal = rList.get(i);
						// A null key comes from rows with no sendTime; a key starting with "0000"
						// is replaced too, so both use the current month string as table suffix
						// and as update filter.
						if (tmpcal == null || tmpcal.startsWith("0000")) {
							tmpcal = tDate;
						}
						sDate = tmpcal;
						// Dashes are stripped for the table suffix: a key of form yyyy-MM-dd gives
						// log_table_name_yyyyMMdd, and a month key gives log_table_name_yyyyMM.
						sCal = tmpcal.replace("-", "");
						strLogTable = String.format("%s_%s", CInfo.log_table_name, sCal);

						// The target table is created before any row is marked, so the insert
						// below has a destination.
						if (CInfo.db_kind.equalsIgnoreCase("mysql")) {
							dbManager.createMysqlLogTableV2(strLogTable);
						} else if (CInfo.db_kind.equalsIgnoreCase("mssql")) {
							dbManager.createMssqlLogTableV2(strLogTable);
						} else if (CInfo.db_kind.equalsIgnoreCase("oracle")) {
							dbManager.createOracleLogTableV2(strLogTable);
						} else if (CInfo.db_kind.equalsIgnoreCase("tibero")) {
							dbManager.createTiberoLogTableV2(strLogTable);
						}

						// 해당 log table 로 옮기고
						if (CInfo.log_table_type.equals("2")) {
							if (CInfo.db_kind.equalsIgnoreCase("mysql")) {
								query = String.format(
										"update %s set state = 4 where date(sendTime) = '%s' and state = 3 and (isReserved != 'Y' and isReserved != 'y')",
										strResultTable, sDate);
							} else if (CInfo.db_kind.equalsIgnoreCase("mssql")) {
								query = String.format(
										"update %s set state = 4 where replace(convert(varchar(10), sendTime, 111), '/', '-') = '%s' and state = 3 and (isReserved != 'Y' and isReserved != 'y')",
										strResultTable, sDate);
							} else if (CInfo.db_kind.equalsIgnoreCase("oracle")) {
								query = String.format(
										"update %s set state = 4 where to_char(sendTime, 'YYYY-MM-DD') = '%s' and state = 3 and (isReserved != 'Y' and isReserved != 'y')",
										strResultTable, sDate);
							} else if (CInfo.db_kind.equalsIgnoreCase("tibero")) {
								query = String.format(
										"update %s set state = 4 where to_char(sendTime, 'YYYY-MM-DD') = '%s' and state = 3 and (isReserved != 'Y' and isReserved != 'y')",
										strResultTable, sDate);
							}
						} else if (CInfo.log_table_type.equals("3")) {
							if (CInfo.db_kind.equalsIgnoreCase("mysql")) {
								query = String.format(
										"update %s set state = 4 where left(date(sendTime), 7) = '%s' and state = 3 and (isReserved != 'Y' and isReserved != 'y')",
										strResultTable, sDate);
							} else if (CInfo.db_kind.equalsIgnoreCase("mssql")) {
								query = String.format(
										"update %s set state = 4 where replace(convert(varchar(7), sendTime, 111), '/', '-') = '%s' and state = 3 and (isReserved != 'Y' and isReserved != 'y')",
										strResultTable, sDate);
							} else if (CInfo.db_kind.equalsIgnoreCase("oracle")) {
								query = String.format(
										"update %s set state = 4 where to_char(sendTime, 'YYYY-MM') = '%s' and state = 3 and (isReserved != 'Y' and isReserved != 'y')",
										strResultTable, sDate);
							} else if (CInfo.db_kind.equalsIgnoreCase("tibero")) {
								query = String.format(
										"update %s set state = 4 where to_char(sendTime, 'YYYY-MM') = '%s' and state = 3 and (isReserved != 'Y' and isReserved != 'y')",
										strResultTable, sDate);
							}
						}

						// Only rows of this group are marked 4 here; if the update fails, the
						// thrown exception skips the insert and delete, and the catch block logs
						// only the stack trace, not this query text.
						if (!dbManager.execQuery(query)) {
							throw new Exception(query);
						}

						// Without a column list, select * requires the log table's columns to
						// match the result table's in number and order; it copies every
						// non-reserved state-4 row, not only this group's.
						query = String.format(
								"insert into %s select * from %s where state = 4 and (isReserved != 'Y' and isReserved != 'y')",
								strLogTable, strResultTable);
						if (!dbManager.execQuery(query)) {
							throw new Exception(query);
						}
						// 옮긴 log table 의 상태값을 바로 다시 3으로 변경한다.
						query = String.format("update %s set state = 3 where state = 4", strLogTable);
						// The outcome of resetting copied rows to 3 is ignored; on failure they
						// stay at 4 in the log table, and the pass still deletes the source rows.
						if (!dbManager.execQuery(query)) {}

						// 4 로된 데이터는 원본테이블에서 delete 하고 log 테이블로 이동된다.
						query = String.format("delete from %s  where state = 4", CInfo.result_table_name);
						// Deletes every state-4 row, reserved or not, after the copy; the int from
						// execQuery2 is logged as the moved count, and the message names the base
						// log_table_name rather than the period table.
						int retval = dbManager.execQuery2(query);
						String expiredMsg = String.format("%d rows moved to %s", retval, CInfo.log_table_name);
						CLog.TraceLog(expiredMsg);

					}

					// 예약 발송 리스트
					sb.setLength(0);
					// Reserved rows are grouped by reservedTime instead of sendTime, in the same
					// day and month key forms as above.
					if (CInfo.log_table_type.equals("2")) {
						if (CInfo.db_kind.equalsIgnoreCase("mysql")) {
							// day
							sb.append("select date(reservedTime) as cal, count(*) as cnt from ");
							sb.append(CInfo.result_table_name);
							sb.append(" where state = 3");
							sb.append(" and (isReserved = 'Y' or isReserved = 'y')");
							sb.append(" group by date(reservedTime)");
						} else if (CInfo.db_kind.equalsIgnoreCase("mssql")) {
							// day

							sb.append(
									"select replace(convert(varchar(10), reservedTime, 111), '/', '-') as cal, count(*) as cnt from ");
							sb.append(CInfo.result_table_name);
							sb.append(" where state = 3");
							sb.append(" and (isReserved = 'Y' or isReserved = 'y')");
							sb.append(" group by replace(convert(varchar(10), reservedTime, 111), '/', '-')");

						} else if (CInfo.db_kind.equalsIgnoreCase("oracle")) {
							// day
							sb.append("select to_char(reservedTime, 'YYYY-MM-DD') as cal, count(*) as cnt from ");
							sb.append(CInfo.result_table_name);
							sb.append(" where state = 3");
							sb.append(" and (isReserved = 'Y' or isReserved = 'y')");
							sb.append(" group by to_char(reservedTime, 'YYYY-MM-DD')");

						} else if (CInfo.db_kind.equalsIgnoreCase("tibero")) {
							// day
							sb.append("select to_char(reservedTime, 'YYYY-MM-DD') as cal, count(*) as cnt from ");
							sb.append(CInfo.result_table_name);
							sb.append(" where state = 3");
							sb.append(" and (isReserved = 'Y' or isReserved = 'y')");
							sb.append(" group by to_char(reservedTime, 'YYYY-MM-DD')");

						}
					} else if (CInfo.log_table_type.equals("3")) {
						if (CInfo.db_kind.equalsIgnoreCase("mysql")) {
							sb.append("select left(date(reservedTime), 7) as cal, count(*) as cnt from ");
							sb.append(CInfo.result_table_name);
							sb.append(" where state = 3");
							sb.append(" and (isReserved = 'Y' or isReserved = 'y')");
							sb.append(" group by left(date(reservedTime), 7)");
						} else if (CInfo.db_kind.equalsIgnoreCase("mssql")) {
							sb.append(
									"select replace(convert(varchar(7), reservedTime, 111), '/', '-') as cal, count(*) as cnt from ");
							sb.append(CInfo.result_table_name);
							sb.append(" where state = 3");
							sb.append(" and (isReserved = 'Y' or isReserved = 'y')");
							sb.append(" group by replace(convert(varchar(7), reservedTime, 111), '/', '-')");
						} else if (CInfo.db_kind.equalsIgnoreCase("oracle")) {
							sb.append("select to_char(reservedTime, 'YYYY-MM') as cal, count(*) as cnt from ");
							sb.append(CInfo.result_table_name);
							sb.append(" where state = 3");
							sb.append(" and (isReserved = 'Y' or isReserved = 'y')");
							sb.append(" group by to_char(reservedTime, 'YYYY-MM')");

						} else if (CInfo.db_kind.equalsIgnoreCase("tibero")) {
							sb.append("select to_char(reservedTime, 'YYYY-MM') as cal, count(*) as cnt from ");
							sb.append(CInfo.result_table_name);
							sb.append(" where state = 3");
							sb.append(" and (isReserved = 'Y' or isReserved = 'y')");
							sb.append(" group by to_char(reservedTime, 'YYYY-MM')");

						}
					}
					query = sb.toString();
					m_Rs = dbManager.execSelectQuery(query);
					ArrayList<String> rList2 = new ArrayList<String>();
					while (m_Rs.next()) {
						rList2.add(m_Rs.getString("cal"));
					}
					m_Rs.close();

					// 테이블 마이그레이션
					for (int i = 0; i < rList2.size(); i++) {
						// A null group name (a reserved row without reservedTime) names no table:
						// its rows stay in the result table.
						if (rList2.get(i) == null) {
							continue;
						}
						// The key doubles as table suffix and update literal, as in the
						// non-reserved loop.
						sCal = rList2.get(i).replace("-", "");
						strLogTable = String.format("%s_%s", CInfo.log_table_name, sCal);
						sDate = rList2.get(i);

						if (CInfo.db_kind.equalsIgnoreCase("mysql")) {
							dbManager.createMysqlLogTableV2(strLogTable);
						} else if (CInfo.db_kind.equalsIgnoreCase("mssql")) {
							dbManager.createMssqlLogTableV2(strLogTable);
						} else if (CInfo.db_kind.equalsIgnoreCase("oracle")) {
							dbManager.createOracleLogTableV2(strLogTable);
						} else if (CInfo.db_kind.equalsIgnoreCase("tibero")) {
							dbManager.createTiberoLogTableV2(strLogTable);
						}

						// 해당 log table 로 옮기고
						if (CInfo.log_table_type.equals("2")) {
							if (CInfo.db_kind.equalsIgnoreCase("mysql")) {
								query = String.format(
										"update %s set state = 4 where date(reservedTime) = '%s' and state = 3 and (isReserved = 'Y' or isReserved = 'y')",
										strResultTable, sDate);
							} else if (CInfo.db_kind.equalsIgnoreCase("mssql")) {
								query = String.format(
										"update %s set state = 4 where replace(convert(varchar(10), reservedTime, 111), '/', '-') = '%s' and state = 3 and (isReserved = 'Y' or isReserved = 'y')",
										strResultTable, sDate);
							} else if (CInfo.db_kind.equalsIgnoreCase("oracle")) {
								query = String.format(
										"update %s set state = 4 where to_char(reservedTime, 'YYYY-MM-DD') = '%s' and state = 3 and (isReserved = 'Y' or isReserved = 'y')",
										strResultTable, sDate);
							} else if (CInfo.db_kind.equalsIgnoreCase("tibero")) {
								query = String.format(
										"update %s set state = 4 where to_char(reservedTime, 'YYYY-MM-DD') = '%s' and state = 3 and (isReserved = 'Y' or isReserved = 'y')",
										strResultTable, sDate);
							}
						} else if (CInfo.log_table_type.equals("3")) {
							if (CInfo.db_kind.equalsIgnoreCase("mysql")) {
								query = String.format(
										"update %s set state = 4 where left(date(reservedTime), 7) = '%s' and state = 3 and (isReserved = 'Y' or isReserved = 'y')",
										strResultTable, sDate);
							} else if (CInfo.db_kind.equalsIgnoreCase("mssql")) {
								query = String.format(
										"update %s set state = 4 where replace(convert(varchar(7), reservedTime, 111), '/', '-') = '%s' and state = 3 and (isReserved = 'Y' or isReserved = 'y')",
										strResultTable, sDate);
							} else if (CInfo.db_kind.equalsIgnoreCase("oracle")) {
								query = String.format(
										"update %s set state = 4 where to_char(reservedTime, 'YYYY-MM') = '%s' and state = 3 and (isReserved = 'Y' or isReserved = 'y')",
										strResultTable, sDate);
							} else if (CInfo.db_kind.equalsIgnoreCase("tibero")) {
								query = String.format(
										"update %s set state = 4 where to_char(reservedTime, 'YYYY-MM') = '%s' and state = 3 and (isReserved = 'Y' or isReserved = 'y')",
										strResultTable, sDate);
							}
						}

						// As in the non-reserved loop, a failed update or insert stops the pass
						// before the delete.
						if (!dbManager.execQuery(query)) {
							throw new Exception(query);
						}

						// Copies every reserved state-4 row; the same column-order rule as the
						// earlier insert applies.
						query = String.format(
								"insert into %s select * from %s where state = 4 and (isReserved = 'Y' or isReserved = 'y')",
								strLogTable, strResultTable);
						if (!dbManager.execQuery(query)) {
							throw new Exception(query);
						}
						// 옮긴 log table 의 상태값을 바로 다시 3으로 변경한다.
						query = String.format("update %s set state = 3 where state = 4", strLogTable);
						if (!dbManager.execQuery(query)) {}

						// 4 로된 데이터는 원본테이블에서 delete 하고 log 테이블로 이동된다.
						query = String.format("delete from %s  where state = 4", CInfo.result_table_name);
						// As above, every state-4 row leaves the result table and the count is
						// logged.
						int retval = dbManager.execQuery2(query);
						String expiredMsg = String.format("%d rows moved to %s", retval, CInfo.log_table_name);
						CLog.TraceLog(expiredMsg);
					}
				} else if (CInfo.log_table_type.equals("1")) {
						// 1. 발송 완료(3)된 데이터를 이동 대상(4)으로 표시한다.
						query = String.format("update %s set state = 4 where state = 3", CInfo.result_table_name);
						// Type "1" has no isReserved or date filter, so every state-3 row,
						// including those with NULL isReserved, goes to the single table named by
						// log_table_name.
						if (!dbManager.execQuery(query)) {
							throw new Exception(query);
						}
						// 2. 로그 테이블로 복사
						query = String.format("insert into %s select * from %s where state = 4", CInfo.log_table_name, CInfo.result_table_name);
						if (!dbManager.execQuery(query)) {
							throw new Exception(query);
						}
						// 3. 로그 테이블 상태값도 3으로 만들어 준다.
						query = String.format("update %s set state = 3 where state = 4", CInfo.log_table_name);
						if (!dbManager.execQuery(query)) {}
						// 4. 결과 테이블에서 로그로 옮긴 데이터는 삭제한다.
						query = String.format("delete from %s  where state = 4", CInfo.result_table_name);
						// The int from execQuery2 is logged as the number of rows moved.
						int retval = dbManager.execQuery2(query);
						String expiredMsg = String.format("%d rows moved to %s", retval, CInfo.log_table_name);
						CLog.TraceLog(expiredMsg);
				}

				// 슬립(migrate_log_int) 대기
				Thread.sleep(CInfo.migrate_log_int * 1000);
				// Reached only after a full pass and its sleep; the early continues for duplicate
				// mode and for an empty count skip this reset.
				errCount = 0;
			} catch (InterruptedException e) {
				// Interruption does not stop the thread, since only SendManager.exitflag ends the
				// loop; the sleep is cut short and the next pass starts at once.
				if (CInfo.msg_crypto.equals("1")) {
					// With msg_crypto "1", stack traces are written for the first 10 consecutive
					// failures; later ones stay silent until a pass resets the count.
					if (errCount < 10) {
						StackTraceElement elem[] = e.getStackTrace();
						for (int i = 0; i < elem.length; i++) {
							CLog.TraceLog(elem[i].toString());
						}
						errCount++;
					}
					continue;
				} else {
					// Otherwise every failure is logged in full, and control falls to the loop's
					// end, so a new pass starts without sleeping.
					StackTraceElement elem[] = e.getStackTrace();
					for (int i = 0; i < elem.length; i++) {
						CLog.TraceLog(elem[i].toString());
					}
				}
			} catch (Exception e) {
				// Failed queries arrive here as the Exception carrying the query text; any failure
				// skips the rest of the pass and its closing sleep, so a persistent error makes
				// the thread retry immediately.
				if (CInfo.msg_crypto.equals("1")) {
					if (errCount < 10) {
						StackTraceElement elem[] = e.getStackTrace();
						for (int i = 0; i < elem.length; i++) {
							CLog.TraceLog(elem[i].toString());
						}
						errCount++;
					}
					continue;
				} else {
					StackTraceElement elem[] = e.getStackTrace();
					for (int i = 0; i < elem.length; i++) {
						CLog.TraceLog(elem[i].toString());
					}
				}
			}
		}
	}

}
