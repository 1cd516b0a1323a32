package com.melreria.kshotagent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * Runs the message-server stand-in and the agent the way a user does: each in its own process,
 * started from a folder holding its info.ini, against the MariaDB database of info.ini.
 */
class AgentRig implements AutoCloseable {
	/**
	 * Working directory of both processes; it holds the written info.ini, agent.out and the
	 * agent's log folder.
	 */
	final Path dir;
	final Properties ini = new Properties();
	/**
	 * Filled by a reader thread while test threads read it, so every access locks on the list
	 * itself.
	 */
	final List<String> standInLines = new ArrayList<>();
	final List<Process> processes = new ArrayList<>();
	Process standIn;
	Process agent;

	/** Own tables q_name and r_name, dropped first, and ports of its own. */
	AgentRig(String name) throws Exception {
		this(Files.createTempDirectory("kshot-" + name));
		// Dropping both tables first means rows from an earlier run can never satisfy a wait in
		// this one.
		useTables("q_" + name, "r_" + name);
		// Each rig gets its own server and upload ports, so rigs never share a listener.
		ini.setProperty("send_server_port", freePort());
		ini.setProperty("mms_server_port", freePort());
	}

	/** Another agent folder with the settings of an existing rig. */
	AgentRig(Path dir) throws Exception {
		this.dir = dir;
		// Reads info.ini from the JVM's working directory, not from dir; these shipped settings
		// are what set then overrides.
		try (FileReader in = new FileReader("info.ini")) {
			ini.load(in);
		}
	}

	AgentRig useTables(String queue, String result) throws Exception {
		update("drop table if exists " + queue + ", " + result);
		return set("queue_table_name", queue).set("result_table_name", result);
	}

	static String freePort() throws Exception {
		// Port 0 asks the system for any free port; the socket is closed on return so a child
		// process can bind the same port.
		try (ServerSocket s = new ServerSocket(0)) {
			return String.valueOf(s.getLocalPort());
		}
	}

	AgentRig set(String key, String value) {
		ini.setProperty(key, value);
		return this;
	}

	String table(String kind) {
		return ini.getProperty(kind + "_table_name");
	}

	void writeIni() throws Exception {
		// Called before every process start, so any set made since the previous start reaches the
		// next process.
		try (FileOutputStream out = new FileOutputStream(dir.resolve("info.ini").toFile())) {
			ini.store(out, null);
		}
	}

	AgentRig startStandIn(String... args) throws Exception {
		writeIni();
		synchronized (standInLines) {
			standInLines.clear();
		}
		// Runs the .java file directly in the launcher's source-file mode, passing info.ini
		// relative to dir and any extra args, such as "2.3" in ConnectionTest.
		List<String> cmd = new ArrayList<>(List.of(javaBin(), Path.of("stubs/MessageServerStandIn.java").toAbsolutePath().toString(), "info.ini"));
		cmd.addAll(List.of(args));
		standIn = start(new ProcessBuilder(cmd).redirectErrorStream(true));
		// Copied to a local so the reader keeps following this process even after standIn is
		// replaced.
		Process p = standIn;
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				// readLine returns null once the process ends and its output closes, which ends
				// the thread.
				for (String line; (line = r.readLine()) != null;)
					synchronized (standInLines) {
						standInLines.add(line);
					}
			} catch (Exception e) {
				// the stand-in was stopped
			}
		});
		// Daemon, so a reader blocked on a live process does not keep the test JVM running.
		reader.setDaemon(true);
		reader.start();
		// The agent must never start before the server accepts connections, so this blocks until a
		// line containing LISTEN appears.
		waitFor("the stand-in to listen", () -> standInSaw("LISTEN"));
		return this;
	}

	/** Starts the agent and waits until it logs that it runs. */
	AgentRig startAgent() throws Exception {
		// Only text logged after this offset counts, so a second startAgent in the same folder
		// does not match the "Agent RUNNING" of the first run.
		int from = log().length();
		startAgentProcess();
		waitFor("the agent to run", () -> log().indexOf("Agent RUNNING", from) >= 0);
		return this;
	}

	Process startAgentProcess() throws Exception {
		writeIni();
		// Output goes to agent.out, while stdin stays a pipe; ConnectionTest writes its update
		// answer through that pipe.
		agent = start(new ProcessBuilder(javaBin(), "-cp", System.getProperty("java.class.path"), "com.melreria.kshotagent.KShotAgent")
				.redirectErrorStream(true).redirectOutput(dir.resolve("agent.out").toFile()));
		return agent;
	}

	Process start(ProcessBuilder pb) throws Exception {
		Process p = pb.directory(dir.toFile()).start();
		processes.add(p);
		return p;
	}

	void stop(Process p) throws Exception {
		// waitFor after destroy means the process has exited, and its sockets are closed, before
		// the caller continues.
		p.destroy();
		p.waitFor();
	}

	String log() {
		StringBuilder sb = new StringBuilder();
		// Concatenates every file of dir/log in file-name order; before the folder exists,
		// Files.list throws and the result is empty.
		try (var files = Files.list(dir.resolve("log"))) {
			for (Path f : (Iterable<Path>) files.sorted()::iterator)
				sb.append(Files.readString(f, StandardCharsets.UTF_8));
		} catch (Exception e) {
			// no log yet
		}
		return sb.toString();
	}

	boolean standInSaw(String regex) {
		synchronized (standInLines) {
			// Surrounds the regex with .* because String.matches needs the whole line to match.
			return standInLines.stream().anyMatch(l -> l.matches(".*" + regex + ".*"));
		}
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		// Polls every 250 ms; once the deadline passes with the condition still false, assertTrue
		// fails the test.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(250);
		}
	}

	/** Inserts a row and returns its id. */
	long insert(String table, String columns, Object... values) throws Exception {
		// One placeholder per value, e.g. three values give "?,?,?"; at least one value is needed,
		// since repeat(-1) throws.
		String marks = "?" + ",?".repeat(values.length - 1);
		try (Connection c = connect();
				PreparedStatement ps = c.prepareStatement("insert into " + table + " (" + columns + ") values (" + marks + ")", Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			// Returns -1 when the driver gives back no generated key.
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	/** An SMS row to send now. */
	long insertSms(String receiveNo, String message) throws Exception {
		// kind 0 with a fixed callback number and the current time as registTime.
		return insert(table("queue"), "kind,callbackNo,receiveNo,message,registTime", 0, "0212345678", receiveNo, message, new java.sql.Timestamp(System.currentTimeMillis()));
	}

	static void update(String sql, Object... values) throws Exception {
		try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ps.executeUpdate();
		}
	}

	/** The first column of the first row, or null. */
	static String value(String sql, Object... values) throws Exception {
		try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} catch (java.sql.SQLSyntaxErrorException e) {
			return null; // the table is not there yet
		}
	}

	/** Waits for the row to reach the result table finished, and returns "result telecom". */
	String awaitResult(long id) throws Exception {
		// Only state-3 rows count; ifnull keeps a null telecom from nulling the whole string, so
		// split(" ")[0] always yields the result, e.g. "0 2" gives "0".
		return awaitValue("select concat(result, ' ', ifnull(telecom, '')) from " + table("result") + " where id = ? and state = 3", id);
	}

	/** Waits until the query gives a row, and returns its first column. */
	static String awaitValue(String sql, Object... values) throws Exception {
		// Query errors count as not yet, so a wait can begin before the table exists.
		waitFor(sql, () -> {
			try {
				return value(sql, values) != null;
			} catch (Exception e) {
				return false;
			}
		});
		// Queries once more to return the value the loop just saw.
		return value(sql, values);
	}

	static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/kshot", "kshot", "kshot");
	}

	static String javaBin() {
		// The child JVMs use the same java launcher as the JVM running the tests.
		return Path.of(System.getProperty("java.home"), "bin", "java").toString();
	}

	@Override
	public void close() throws Exception {
		// Stops processes in start order; stop waits for each one, so close returns only after all
		// have exited.
		for (Process p : processes)
			stop(p);
	}
}
