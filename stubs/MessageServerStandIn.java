/*
 * STAND-IN for the message server, which can't be had here. It is not the real server: it does
 * the server's part of the agent's protocol with a handset rule of its own, so that the agent can
 * be run and tested on one machine.
 *
 *   java stubs/MessageServerStandIn.java info.ini [version]
 *
 * It reads send_server, send_server_port, mms_server_port and pwd from the agent's info.ini.
 * A packet that does not start with FE FE and end with FD FD at its length closes the connection.
 * - TCP on send_server:send_server_port, several connections at once. BIND is answered with
 *   result 0 for the info.ini password and 2 (ERRCODE_SMS_AUTH) for another; the BIND_ACK carries
 *   the server version (the optional argument, e.g. 2.3; by default the agent's own 2.2).
 *   A LINKCHK goes out every 3 seconds. BIND2 states are kept and printed.
 * - MESSAGE21 (0x115), MESSAGE24 (0x11B), MESSAGE24_3 (0x122): for each "receiveNo:id;" pair of
 *   the target list (decrypted when byte 22 is 'C') an ACK of that family and then a REPORT
 *   (REPORT21 or REPORT24) with result 0 for a mobile number (01[016789] and 7 or 8 digits) and
 *   7 (ERRCODE_SMS_NO_NUM) for any other, and a telecom code (1 to 3) taken from the number.
 * - HTTP on 127.0.0.1:mms_server_port: a POST to /kshotweb/msgCheck.jsp answers those of the
 *   posted ids (sendNo) that never came in a message packet, comma-joined, or "N"; any other POST
 *   keeps the body (an upload, ?filename=) and answers its path; a GET of that path returns it.
 * Everything it receives is printed on standard output, one line each.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MessageServerStandIn {
	// the key and IV that SendThread encrypts with
	static final byte[] KEY = new byte[16];
	static final byte[] IV = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };

	static String password;
	static int versionMsb = 2, versionLsb = 2;
	static final Set<String> received = ConcurrentHashMap.newKeySet();
	static final Map<String, String> dmodeStates = new ConcurrentHashMap<>();
	static final Map<String, byte[]> files = new ConcurrentHashMap<>();
	static final AtomicInteger fileSeq = new AtomicInteger();

	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(args[0])) {
			p.load(in);
		}
		password = p.getProperty("pwd").trim();
		if (args.length > 1) {
			String[] v = args[1].split("\\.");
			versionMsb = Integer.parseInt(v[0]);
			versionLsb = Integer.parseInt(v[1]);
		}
		InetAddress host = InetAddress.getByName(p.getProperty("send_server").trim());
		HttpServer http = HttpServer.create(new InetSocketAddress(host, Integer.parseInt(p.getProperty("mms_server_port").trim())), 0);
		http.createContext("/", MessageServerStandIn::serveHttp);
		http.start();
		int port = Integer.parseInt(p.getProperty("send_server_port").trim());
		try (ServerSocket server = new ServerSocket(port, 50, host)) {
			log("LISTEN " + port + " version " + versionMsb + "." + versionLsb);
			while (true) {
				Socket s = server.accept();
				new Thread(() -> serve(s)).start();
			}
		}
	}

	static synchronized void log(String line) {
		System.out.println(line);
	}

	static void serveHttp(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		String answer;
		if (ex.getRequestMethod().equals("GET")) {
			byte[] file = files.get(path);
			ex.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
			if (file != null)
				ex.getResponseBody().write(file);
			ex.close();
			return;
		} else if (path.equals("/kshotweb/msgCheck.jsp")) {
			List<String> missing = new ArrayList<>();
			for (String param : new String(body, StandardCharsets.UTF_8).split("&"))
				if (param.startsWith("sendNo="))
					for (String id : URLDecoder.decode(param.substring(7), StandardCharsets.UTF_8).split(","))
						if (!id.trim().isEmpty() && !received.contains(id.trim()))
							missing.add(id.trim());
			answer = missing.isEmpty() ? "N" : String.join(",", missing);
			log("MSGCHECK " + new String(body, StandardCharsets.UTF_8) + " -> " + answer);
		} else {
			String query = ex.getRequestURI().getQuery();
			String name = query != null && query.startsWith("filename=") ? query.substring(9) : "file";
			answer = "/files/" + fileSeq.incrementAndGet() + "/" + name;
			files.put(answer, body);
			log("UPLOAD " + answer + " " + body.length);
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	static void serve(Socket s) {
		String uid = "?";
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				byte[] head = new byte[6];
				in.readFully(head);
				int len = ByteBuffer.wrap(head, 2, 4).getInt();
				if (head[0] != (byte) 0xFE || head[1] != (byte) 0xFE || len < 20)
					throw new IOException("bad frame");
				byte[] pkt = Arrays.copyOf(head, len);
				in.readFully(pkt, 6, len - 6);
				if (pkt[len - 2] != (byte) 0xFD || pkt[len - 1] != (byte) 0xFD)
					throw new IOException("bad frame end");
				ByteBuffer b = ByteBuffer.wrap(pkt);
				int cmd = b.getInt(6);
				if (cmd == 0x102) {
					uid = text(pkt, 18, 20);
					int result = text(pkt, 38, 20).equals(password) ? 0 : 2;
					write(out, packet(0x10000102, 0, ByteBuffer.allocate(4).putInt(result).array()), versionMsb, versionLsb);
					log("BIND " + uid + " " + result);
					if (result != 0)
						return;
					new Thread(() -> linkCheck(out)).start();
				} else if (cmd == 0x112) {
					String state = String.format("dup %c active %c oper %c", pkt[38], pkt[39], pkt[40]);
					dmodeStates.put(text(pkt, 18, 20), state);
					log("BIND2 " + text(pkt, 18, 20) + " " + state);
				} else if (cmd == 0x10000104 || cmd == 0x1000011C) {
					log(String.format("REPORT_ACK %s %d %s", uid, pkt[16], text(pkt, 22, b.getInt(18))));
				} else if (cmd == 0x115 || cmd == 0x11B || cmd == 0x122) {
					message(cmd, pkt, out, uid);
				} else if (cmd != 0x10000100) {
					log(String.format("UNKNOWN %s %X", uid, cmd));
				}
			}
		} catch (Exception e) {
			log("CLOSE " + uid + " " + e);
		}
	}

	static void linkCheck(OutputStream out) {
		try {
			while (true) {
				Thread.sleep(3000);
				write(out, packet(0x100, 0, new byte[0]), 1, 0);
			}
		} catch (Exception e) {
			// the connection is gone
		}
	}

	static void message(int cmd, byte[] pkt, OutputStream out, String uid) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(pkt);
		int kind = b.getInt(18);
		int targetSize = b.getInt(74);
		int msgSize = b.getShort(78);
		int start = (cmd == 0x115 ? 254 : 270) + msgSize;
		byte[] targets = Arrays.copyOfRange(pkt, start, start + targetSize);
		if (pkt[22] == 'C') {
			Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
			targets = c.doFinal(targets);
		}
		String list = text(targets, 0, targets.length);
		log(String.format("MESSAGE %s %X kind %d sub_uid %s crypto %c targets %s", uid, cmd, kind, text(pkt, 54, 16), pkt[22], list));
		for (String pair : list.split(";")) {
			String[] rv = pair.split(":");
			if (rv.length < 2)
				continue;
			received.add(rv[1]);
			int result = rv[0].matches("01[016789][0-9]{7,8}") ? 0 : 7;
			int telecom = rv[0].charAt(rv[0].length() - 1) % 3 + 1;
			if (cmd == 0x122)
				write(out, packet(0x10000122, kind, ByteBuffer.allocate(12).putInt(0).putLong(Long.parseLong(rv[1])).array()), 2, 2);
			else
				write(out, packet(0x10000000 | cmd, kind, ByteBuffer.allocate(24).putInt(0).put(Arrays.copyOf(rv[1].getBytes(), 20)).array()), 2, 2);
			ByteBuffer report = ByteBuffer.allocate(76).putInt(result).put(Arrays.copyOf(rv[1].getBytes(), 20));
			report.putInt(72, telecom);
			write(out, packet(cmd == 0x115 ? 0x116 : 0x11C, kind, report.array()), 2, 2);
		}
	}

	static byte[] packet(int cmd, int type, byte[] body) {
		ByteBuffer b = ByteBuffer.allocate(18 + body.length + 2);
		b.put((byte) 0xFE).put((byte) 0xFE).putInt(b.capacity()).putInt(cmd).putInt(0);
		b.put((byte) 0).put((byte) 0).put((byte) type).put((byte) type).put(body);
		b.put((byte) 0xFD).put((byte) 0xFD);
		return b.array();
	}

	static void write(OutputStream out, byte[] pkt, int msb, int lsb) throws IOException {
		pkt[14] = (byte) msb;
		pkt[15] = (byte) lsb;
		synchronized (out) {
			out.write(pkt);
			out.flush();
		}
	}

	static String text(byte[] a, int from, int len) {
		return new String(a, from, len, StandardCharsets.UTF_8).replace("\0", "").trim();
	}
}
