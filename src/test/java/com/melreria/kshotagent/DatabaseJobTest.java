/*
 * Checks agent jobs that a setting switches on: expiry of unreported rows, the three log table
 * types, several ids, a multiuser column, message encryption, the upload size check and the id
 * reset. Each test builds its own rig, so its settings reach no other test. Rows are either
 * arranged while the agent is stopped and then checked after a restart, or inserted into a running
 * agent and polled until they reach state 3.
 */
package com.melreria.kshotagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/** The database jobs that depend on a setting, each with an agent of its own. */
class DatabaseJobTest {

	/**
	 * Polls until the row with this id sits in state 3 in the given table, which may be a log
	 * table.
	 */
	static void awaitRow(String table, long id) throws Exception {
		AgentRig.awaitValue("select id from " + table + " where id = ? and state = 3", id);
	}

	@Test
	void expiryFailsRowsLeftWithoutReportPastExpireHours() throws Exception {
		// Hours 0 to 23 cover the whole day, so the expiry job is allowed whenever the test runs.
		try (AgentRig rig = new AgentRig("expire").set("expire_begin", "0").set("expire_end", "23").set("expire_hours", "1")) {
			// Running the agent once creates the queue and result tables that useTables dropped
			// and the inserts below need.
			rig.startStandIn().startAgent().stop(rig.agent);
			String q = rig.table("queue");
			long sms = rig.insertSms("01012345678", "old");
			long lms = rig.insert(q, "kind,callbackNo,receiveNo,message,registTime", 1, "0212345678", "01012345678", "old lms", new Timestamp(System.currentTimeMillis()));
			long fresh = rig.insertSms("01012345679", "fresh");
			// Both rows were sent two hours ago, past expire_hours 1; the fresh row, in state 2
			// and sent now, must stay in the queue.
			AgentRig.update("update " + q + " set state = 1, sendTime = NOW() - INTERVAL 2 HOUR where id in (?, ?)", sms, lms);
			AgentRig.update("update " + q + " set state = 2, sendTime = NOW() where id = ?", fresh);

			rig.startAgent();
			// The expired SMS is expected to get 999 and the LMS 9999.
			assertEquals("999", rig.awaitResult(sms).split(" ")[0]);
			assertEquals("9999", rig.awaitResult(lms).split(" ")[0]);
			assertEquals("2", AgentRig.value("select state from " + q + " where id = ?", fresh));
		}
	}

	@Test
	void logTableOneTakesTheResultRows() throws Exception {
		// Drops the log table so rows from an earlier run cannot satisfy awaitRow.
		AgentRig.update("drop table if exists lg_one");
		try (AgentRig rig = new AgentRig("logone").set("log_table_type", "one").set("log_table_name", "lg_one").startStandIn().startAgent()) {
			long id = rig.insertSms("01012345678", "to the log");
			awaitRow("lg_one", id);
			// The row must also leave the result table, which shows it was moved rather than
			// copied.
			AgentRig.waitFor("the result table to empty", () -> {
				try {
					return AgentRig.value("select id from " + rig.table("result") + " where id = ?", id) == null;
				} catch (Exception e) {
					return false;
				}
			});
			assertEquals("3", AgentRig.value("select state from lg_one where id = ?", id));
		}
	}

	@Test
	void logTableDayTakesRowsBySendDateAndReservedRowsByReservedDate() throws Exception {
		// The name suffix comes from the database clock, which the agent is expected to use when
		// naming daily tables.
		String today = "lg_day_" + AgentRig.value("select date_format(NOW(), '%Y%m%d')");
		String reservedDay = "lg_day_" + AgentRig.value("select date_format(NOW() - INTERVAL 2 DAY, '%Y%m%d')");
		AgentRig.update("drop table if exists " + today + ", " + reservedDay);
		try (AgentRig rig = new AgentRig("logday").set("log_table_type", "day").set("log_table_name", "lg_day").startStandIn().startAgent()) {
			long id = rig.insertSms("01012345678", "today");
			// finished reserved rows; the one without a reserved time names no log table
			String cols = "id,kind,callbackNo,receiveNo,message,isReserved,reservedTime,state";
			// id 900002 has no reserved time; the test waits only for 900001, whose time lies two
			// days back, to reach reservedDay.
			rig.insert(rig.table("result"), cols, 900002, 0, "0212345678", "01012345678", "no time", "Y", null, 3);
			// 48 hours expressed in milliseconds.
			rig.insert(rig.table("result"), cols, 900001, 0, "0212345678", "01012345678", "reserved", "Y", new Timestamp(System.currentTimeMillis() - 48 * 3600 * 1000L), 3);
			awaitRow(today, id);
			awaitRow(reservedDay, 900001);
		}
	}

	@Test
	void logTableMonthTakesRowsBySendMonth() throws Exception {
		// Monthly tables are named lg_month_ plus year and month.
		String month = "lg_month_" + AgentRig.value("select date_format(NOW(), '%Y%m')");
		AgentRig.update("drop table if exists " + month);
		try (AgentRig rig = new AgentRig("logmonth").set("log_table_type", "month").set("log_table_name", "lg_month").startStandIn().startAgent()) {
			long id = rig.insertSms("01012345678", "this month");
			awaitRow(month, id);
		}
	}

	@Test
	void severalIdsBindEachAndShareTheRows() throws Exception {
		// Two ids separated by a comma; each one must bind on its own connection.
		try (AgentRig rig = new AgentRig("multiid").set("id", "multi1,multi2").startStandIn().startAgent()) {
			long[] ids = new long[4];
			for (int i = 0; i < ids.length; i++)
				ids[i] = rig.insertSms("0101234567" + i, "message " + i);
			for (long id : ids)
				assertEquals("0", rig.awaitResult(id).split(" ")[0]);
			// Both ids must appear in MESSAGE lines, so the four rows were split between the two
			// connections.
			assertTrue(rig.standInSaw("MESSAGE multi1 ") && rig.standInSaw("MESSAGE multi2 "));
		}
	}

	@Test
	void multiuserColumnSendsEachRowsSubId() throws Exception {
		// etc1 picks the sub id; only the listed values A and B are meant to count.
		try (AgentRig rig = new AgentRig("mcol").set("id", "mcuser").set("multiuser_column", "etc1").set("multiuser_colval", "A,B").startStandIn().startAgent()) {
			long id = rig.insert(rig.table("queue"), "kind,callbackNo,receiveNo,message,etc1,registTime", 0, "0212345678", "01012345678", "sub", "B", new Timestamp(System.currentTimeMillis()));
			assertEquals("0", rig.awaitResult(id).split(" ")[0]);
			// The sub id is expected as mcuser__B, the id and the column value joined by two
			// underscores.
			assertTrue(rig.standInSaw("MESSAGE mcuser 115 kind 0 sub_uid mcuser__B .*:" + id + ";"));
		}
	}

	@Test
	void encryptedMessagesStillGetTheirResults() throws Exception {
		try (AgentRig rig = new AgentRig("crypto").set("msg_crypto", "1").startStandIn().startAgent()) {
			long a = rig.insertSms("01012345678", "secret");
			long b = rig.insertSms("0212345678", "secret");
			assertEquals("0", rig.awaitResult(a).split(" ")[0]);
			// As in DeliveryTest, the 02 number is expected to get 7 while the mobile number gets
			// 0.
			assertEquals("7", rig.awaitResult(b).split(" ")[0]);
			// Both rows are expected in one packet flagged crypto C, in insert order.
			assertTrue(rig.standInSaw("crypto C targets 01012345678:" + a + ";0212345678:" + b + ";"));
		}
	}

	@Test
	void uploadsOfMissingOrOversizeFilesFailTheirRowsWith2101() throws Exception {
		try (AgentRig rig = new AgentRig("imgcheck").set("MaxImgCheck", "Y").startStandIn().startAgent()) {
			// upload refuses only files longer than BUFSIZE, so a file of exactly BUFSIZE bytes
			// passes while one byte more fails.
			Path small = Files.write(rig.dir.resolve("small.jpg"), new byte[CInfo.BUFSIZE]);
			Path large = Files.write(rig.dir.resolve("large.jpg"), new byte[CInfo.BUFSIZE + 1]);
			String cols = "kind,callbackNo,receiveNo,subject,message,mmsfile_path,registTime";
			Timestamp now = new Timestamp(System.currentTimeMillis());
			long fits = rig.insert(rig.table("queue"), cols, 2, "0212345678", "01012345678", "s", "fits", small.toString(), now);
			long tooLarge = rig.insert(rig.table("queue"), cols, 2, "0212345678", "01012345678", "s", "too large", large.toString(), now);
			// This path does not exist, so file.isFile is false and the upload is refused.
			long missing = rig.insert(rig.table("queue"), cols, 2, "0212345678", "01012345678", "s", "missing", rig.dir.resolve("none.jpg").toString(), now);
			assertEquals("0", rig.awaitResult(fits).split(" ")[0]);
			assertEquals("2101", rig.awaitResult(tooLarge).split(" ")[0]);
			assertEquals("2101", rig.awaitResult(missing).split(" ")[0]);
		}
	}

	@Test
	void autoResetRaisesQueueIdsAboveTheResultTable() throws Exception {
		try (AgentRig rig = new AgentRig("autoreset").set("MyAutoReSet", "Y")) {
			rig.startStandIn().startAgent().stop(rig.agent);
			long old = rig.insertSms("01012345678", "old");
			AgentRig.update("insert into " + rig.table("result") + " select * from " + rig.table("queue") + " where id = ?", old);
			// With the result table's highest id set to 5000 and the queue emptied, MyAutoReSet
			// must make the next queue id 5001.
			AgentRig.update("update " + rig.table("result") + " set id = 5000 where id = ?", old);
			AgentRig.update("delete from " + rig.table("queue"));
			rig.startAgent();
			assertEquals(5001, rig.insertSms("01012345678", "new"));
		}
	}
}
