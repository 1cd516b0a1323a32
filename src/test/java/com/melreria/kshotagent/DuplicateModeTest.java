package com.melreria.kshotagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Two agents, each from its own folder, sharing one database (mode_dup=1). */
class DuplicateModeTest {

	/**
	 * Each rig gets a watchdog table named after it, so the two tests never share one.
	 */
	static AgentRig pair(String name, String id, String active) throws Exception {
		return new AgentRig(name).set("id", id).set("mode_dup", "1").set("mode_active", active)
				.set("switch_time", "5").set("watchdog_table_name", "wd_" + name);
	}

	@Test
	void standbyLeavesQueuedRowsAlone() throws Exception {
		// Starts the test without a watchdog table left over from an earlier run.
		AgentRig.update("drop table if exists wd_standby");
		try (AgentRig standby = pair("standby", "dupsolo_s", "S").startStandIn().startAgent()) {
			long id = standby.insertSms("01012345678", "not for the standby");
			long done = standby.insertSms("01012345678", "finished, for the active agent to move");
			// State 3 marks a finished row, and the standby must not move that row either.
			AgentRig.update("update " + standby.table("queue") + " set state = 3 where id = ?", done);
			AgentRig.waitFor("the standby state", () -> standby.log().contains("this agent oper_active = S"));
			// Gives the standby time in which it could wrongly act on either row.
			Thread.sleep(6000);
			assertEquals("0", AgentRig.value("select state from " + standby.table("queue") + " where id = ?", id));
			assertEquals("3", AgentRig.value("select state from " + standby.table("queue") + " where id = ?", done));
			assertTrue(!standby.standInSaw("MESSAGE"));
		}
	}

	@Test
	void standbyTakesOverWhenTheActiveAgentStops() throws Exception {
		AgentRig.update("drop table if exists wd_takeover");
		try (AgentRig active = pair("takeover", "dupuser", "A").startStandIn().startAgent();
				AgentRig standby = new AgentRig(Files.createTempDirectory("kshot-takeover-s"))) {
			standby.ini.putAll(active.ini);
			standby.set("id", "dupuser_s").set("mode_active", "S").startAgent();
			AgentRig.waitFor("the standby state", () -> standby.log().contains("this agent oper_active = S"));

			long first = active.insertSms("01011110000", "first");
			assertEquals("0", active.awaitResult(first).split(" ")[0]);
			assertTrue(active.standInSaw("MESSAGE dupuser 115 .*:" + first + ";"));

			active.stop(active.agent);
			AgentRig.waitFor("the takeover", () -> active.standInSaw("BIND2 dupuser_s dup 1 active S oper A"));
			long second = active.insertSms("01022220000", "second");
			assertEquals("0", active.awaitResult(second).split(" ")[0]);
			// dupuser_s is the standby's id, so this row went out through the standby.
			assertTrue(active.standInSaw("MESSAGE dupuser_s 115 .*:" + second + ";"));
		}
	}
}
