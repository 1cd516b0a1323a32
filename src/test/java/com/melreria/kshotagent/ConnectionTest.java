package com.melreria.kshotagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The connection to the server: bind, reconnect, resend, update. */
class ConnectionTest {

	@Test
	void wrongPasswordStopsTheStart() throws Exception {
		try (AgentRig rig = new AgentRig("badpwd").startStandIn()) {
			// Set after startStandIn, so only the agent's info.ini, written by startAgentProcess,
			// carries the wrong password.
			rig.set("pwd", "not-the-password");
			Process agent = rig.startAgentProcess();
			assertTrue(agent.waitFor(60, TimeUnit.SECONDS));
			// The agent must exit on its own with status 1, logging both the refused bind and the
			// failed init.
			assertEquals(1, agent.exitValue());
			assertTrue(rig.log().contains("BIND fail, result 2"));
			assertTrue(rig.log().contains("Comm[0]. init fail"));
		}
	}

	@Test
	void droppedConnectionIsMadeAgainAndUnackedRowsAreSentAgain() throws Exception {
		try (AgentRig rig = new AgentRig("reconnect").startStandIn().startAgent()) {
			// Killing the server process drops the agent's open connection.
			rig.stop(rig.standIn);
			AgentRig.waitFor("the agent to see the drop", () -> rig.log().contains("try to reconnect"));
			long unacked = rig.insertSms("01012121212", "sent before the drop");
			// State 1 with a send time makes the row look sent while the link was down, so it can
			// reach the server only through the resend after reconnecting.
			AgentRig.update("update " + rig.table("queue") + " set state = 1, sendTime = NOW() where id = ?", unacked);
			rig.startStandIn();
			AgentRig.waitFor("the agent to bind again", () -> rig.log().contains("reconnected"));
			assertEquals("0", rig.awaitResult(unacked).split(" ")[0]);
			assertTrue(rig.standInSaw("targets 01012121212:" + unacked + ";"));
		}
	}

	@Test
	void resendAtStartSendsAgainWhatTheServerNeverReceived() throws Exception {
		try (AgentRig rig = new AgentRig("resend").startStandIn().startAgent()) {
			String q = rig.table("queue");
			long received = rig.insertSms("01034343434", "received");
			rig.awaitResult(received);
			rig.stop(rig.agent);
			// the server has `received`, but its report was lost; `lost` never reached it
			AgentRig.update("insert into " + q + " select * from " + rig.table("result") + " where id = ?", received);
			AgentRig.update("update " + q + " set state = 2, sendTime = NOW() where id = ?", received);
			long lost = rig.insertSms("01056565656", "lost");
			AgentRig.update("update " + q + " set state = 1, sendTime = NOW() where id = ?", lost);
			// more than one page (1000 ids) of rows the server never received
			AgentRig.update("insert into " + q + " (kind, callbackNo, receiveNo, message, registTime, state, sendTime) select 0, '0212345678', concat('0107000', lpad(seq, 4, '0')), 'lost page', NOW(), 2, NOW() from seq_1_to_1100");

			// ReSendMsgYN Y switches on the resend at start that this test checks.
			rig.set("ReSendMsgYN", "Y").startAgent();
			assertEquals("0", rig.awaitResult(lost).split(" ")[0]);
			AgentRig.waitFor("every page sent again", () -> {
				try {
					return "1100".equals(AgentRig.value("select count(*) from " + rig.table("result") + " where message = 'lost page' and state = 3"));
				} catch (Exception e) {
					return false;
				}
			});
			assertEquals("2", AgentRig.value("select state from " + q + " where id = ?", received));
		}
	}

	@Test
	void newerServerVersionAsksAndYesRunsTheUpdater() throws Exception {
		try (AgentRig rig = new AgentRig("update").startStandIn("2.3")) {
			Path update = Files.createDirectories(rig.dir.resolve("update"));
			// COPY_ATTRIBUTES keeps the script's permissions, so it stays runnable after the copy.
			Files.copy(Path.of("stubs/agentUpdater.sh"), update.resolve("agentUpdater.sh"), StandardCopyOption.COPY_ATTRIBUTES);

			Process no = rig.startAgentProcess();
			AgentRig.waitFor("the question", () -> rig.log().contains("Do you want to update this agent?(y/n)"));
			// Answers the question through the agent's stdin pipe.
			no.getOutputStream().write("n\n".getBytes());
			no.getOutputStream().flush();
			AgentRig.waitFor("the agent to run", () -> rig.log().contains("Agent RUNNING"));
			assertTrue(no.isAlive());
			rig.stop(no);
			// Removes the first run's log so the second run's checks only see new text; this
			// relies on there being a single log file.
			Files.delete(rig.dir.resolve("log").toFile().listFiles()[0].toPath());

			Process yes = rig.startAgentProcess();
			AgentRig.waitFor("the question", () -> rig.log().contains("Do you want to update this agent?(y/n)"));
			yes.getOutputStream().write("y\n".getBytes());
			yes.getOutputStream().flush();
			// Answering y must end the agent, and the updater must then write its own log.
			assertTrue(yes.waitFor(60, TimeUnit.SECONDS));
			AgentRig.waitFor("the updater", () -> Files.exists(update.resolve("agentUpdater.log")));
			assertEquals("agentUpdater started: start", Files.readString(update.resolve("agentUpdater.log")).trim());
			assertTrue(!rig.log().contains("Agent RUNNING"));
		}
	}
}
