package com.melreria.kshotagent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** One agent on the default tables, as info.ini ships it, and the stand-in server. */
class DeliveryTest {
	/**
	 * Created once in start and shared by every test; stop closes it after the last test.
	 */
	static AgentRig rig;
	static final String Q = "agent_msgqueue";
	static final String R = "agent_msgresult";

	@BeforeAll
	static void start() throws Exception {
		rig = new AgentRig("delivery").useTables(Q, R).startStandIn().startAgent();
	}

	@AfterAll
	static void stop() throws Exception {
		rig.close();
	}

	/**
	 * Timestamp shifted by the given seconds, e.g. now(6) lies six seconds ahead, which is used
	 * for reserved rows.
	 */
	static Timestamp now(int seconds) {
		return new Timestamp(System.currentTimeMillis() + seconds * 1000L);
	}

	@Test
	void smsRowEndsDeliveredAndItsReportIsAcked() throws Exception {
		long id = rig.insertSms("010-1234-5678", "hello");
		// Result 0 with a telecom of 1, 2 or 3.
		assertTrue(rig.awaitResult(id).matches("0 [123]"));
		// A finished row must be gone from the queue.
		assertNull(AgentRig.value("select id from " + Q + " where id = ?", id));
		// The ack lists send numbers joined by ';', so the regex accepts the id at the start, in
		// the middle or at the end of that list.
		AgentRig.waitFor("the report ack", () -> rig.standInSaw("REPORT_ACK \\S+ 0 (.*;)?" + id + "(;.*)?$"));
	}

	@Test
	void identicalSmsRowsGoInOnePacketAndEachGetsItsOwnResult() throws Exception {
		long a = rig.insertSms("01011112222", "group");
		long b = rig.insertSms("0299998888", "group");
		long c = rig.insertSms("01033334444", "group");
		assertEquals("0", rig.awaitResult(a).split(" ")[0]);
		// Only the 02 number is expected to get 7, yet all three rows must appear in one targets
		// line, in insert order.
		assertEquals("7", rig.awaitResult(b).split(" ")[0]);
		assertEquals("0", rig.awaitResult(c).split(" ")[0]);
		assertTrue(rig.standInSaw("targets 01011112222:" + a + ";0299998888:" + b + ";01033334444:" + c + ";"));
	}

	@Test
	void mmsRowUploadsItsFileAndEndsDelivered() throws Exception {
		byte[] image = new byte[3000];
		// A fixed seed gives the same image bytes on every run.
		new Random(7).nextBytes(image);
		Path file = Files.write(rig.dir.resolve("photo.jpg"), image);
		long id = rig.insert(Q, "kind,callbackNo,receiveNo,subject,message,mmsfile_path,registTime", 2, "0212345678", "01055556666", "subject", "mms", file.toString(), now(0));
		assertEquals("0", rig.awaitResult(id).split(" ")[0]);
		assertStandInHolds(image);
	}

	@Test
	void friendTalkImageIsUploadedBeforeTheMessage() throws Exception {
		byte[] image = new byte[1500];
		new Random(5).nextBytes(image);
		Path file = Files.write(rig.dir.resolve("talk.png"), image);
		String imglink = "{\"img_url\":\"" + file + "\",\"img_link\":\"http://example.com/more\"}";
		String cols = "kind,callbackNo,receiveNo,message,AFTALK_SENDER_KEY,AFTALK_IMGLINK,registTime";
		// The first row's JSON has no img_link and is expected to fail with 2101; the second
		// carries both fields and must be delivered.
		long noLink = rig.insert(Q, cols, 5, "0212345678", "01077778888", "talk", "senderkey", "{\"img_url\":\"" + file + "\"}", now(0));
		long id = rig.insert(Q, cols, 5, "0212345678", "01077778888", "talk", "senderkey", imglink, now(0));
		assertEquals("2101", rig.awaitResult(noLink).split(" ")[0]);
		assertEquals("0", rig.awaitResult(id).split(" ")[0]);
		assertStandInHolds(image);
	}

	@Test
	void rcsRowWithoutReplaceTypeIsDelivered() throws Exception {
		// kind 6 with no AFTALK_REPLACE_TYPE set.
		long id = rig.insert(Q, "kind,callbackNo,receiveNo,message,registTime", 6, "0212345678", "01066667777", "rcs", now(0));
		assertEquals("0", rig.awaitResult(id).split(" ")[0]);
	}

	void assertStandInHolds(byte[] content) throws Exception {
		String line;
		synchronized (rig.standInLines) {
			// The match is by byte count alone: the first UPLOAD line ending in content.length is
			// taken, and its second field is the path the server answered.
			line = rig.standInLines.stream().filter(l -> l.startsWith("UPLOAD ") && l.endsWith(" " + content.length)).findFirst().orElseThrow();
		}
		URI uri = URI.create("http://127.0.0.1:" + rig.ini.getProperty("mms_server_port") + line.split(" ")[1]);
		// Downloads that path from the upload port and compares it with the bytes written locally.
		assertArrayEquals(content, uri.toURL().openStream().readAllBytes());
	}

	@Test
	void invalidRowsFailWithFiveForSmsAndThreeForOthers() throws Exception {
		String cols = "kind,callbackNo,receiveNo,message,AFTALK_SENDER_KEY,AFTALK_TMPLGRP_CD,registTime";
		// Covers rows missing the receiver, the callback or the text, alimtalk rows missing the
		// sender key or the template, and an MMS without a file.
		long noReceiver = rig.insert(Q, cols, 0, "0212345678", "", "text", null, null, now(0));
		long noCallback = rig.insert(Q, cols, 0, "", "01012345678", "text", null, null, now(0));
		long emptySms = rig.insert(Q, cols, 0, "0212345678", "01012345678", "", null, null, now(0));
		long emptyLms = rig.insert(Q, cols, 1, "0212345678", "01012345678", "", null, null, now(0));
		long alimNoKey = rig.insert(Q, cols, 4, "0212345678", "01012345678", "text", null, "T1", now(0));
		long alimNoTemplate = rig.insert(Q, cols, 4, "0212345678", "01012345678", "text", "key", null, now(0));
		long mmsNoFile = rig.insert(Q, cols, 2, "0212345678", "01012345678", "text", null, null, now(0));
		// The SMS cases are expected to get 5 and the other kinds 3, all with telecom 0.
		assertEquals("5 0", rig.awaitResult(noReceiver));
		assertEquals("5 0", rig.awaitResult(noCallback));
		assertEquals("5 0", rig.awaitResult(emptySms));
		assertEquals("3 0", rig.awaitResult(emptyLms));
		assertEquals("3 0", rig.awaitResult(alimNoKey));
		assertEquals("3 0", rig.awaitResult(alimNoTemplate));
		assertEquals("3 0", rig.awaitResult(mmsNoFile));
	}

	@Test
	void failedAlimTalkAddsItsReplacementSmsWhichIsSent() throws Exception {
		// kind 4 to a 031 number with replace type S and a replacement text.
		long id = rig.insert(Q, "kind,callbackNo,receiveNo,message,AFTALK_SENDER_KEY,AFTALK_TMPLGRP_CD,AFTALK_REPLACE_TYPE,AFTALK_REPLACE_MSG,registTime",
				4, "0212345678", "0311112222", "alim", "key", "T1", "S", "replacement", now(0));
		assertEquals("7", rig.awaitResult(id).split(" ")[0]);
		// The replacement row points back to the original through AFTALK_REPLACE_ID.
		AgentRig.awaitValue("select id from " + R + " where AFTALK_REPLACE_ID = ? and state = 3", id);
		// The replacement is expected as kind 0 carrying the replacement text, with
		// AFTALK_REPLACE_TYPE 4, the original row's kind.
		assertEquals("0 replacement 4", AgentRig.value("select concat(kind, ' ', message, ' ', AFTALK_REPLACE_TYPE) from " + R + " where AFTALK_REPLACE_ID = ?", id));
	}

	@Test
	void reservedRowIsSentOnlyOnceItsTimeHasCome() throws Exception {
		long id = rig.insert(Q, "kind,callbackNo,receiveNo,message,isReserved,reservedTime,registTime", 0, "0212345678", "01012341234", "later", "Y", now(6), now(0));
		// Three seconds in, which is still before the reserved time, the row must remain in state
		// 0.
		Thread.sleep(3000);
		assertEquals("0", AgentRig.value("select state from " + Q + " where id = ?", id));
		assertEquals("0", rig.awaitResult(id).split(" ")[0]);
		// In SQL the comparison yields 1 when true, so the row must have been sent no earlier than
		// its reserved time.
		assertTrue(AgentRig.value("select sendTime >= reservedTime from " + R + " where id = ?", id).equals("1"));
	}
}
