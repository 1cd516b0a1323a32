package com.melreria.kshotagent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Connection of one user id (CInfo.kshot_uid[_th]) to the message server. Every packet is framed
 * as FE FE, 4-byte length of the whole packet, 4-byte command, 4-byte sequence, VERSION_MSB,
 * VERSION_LSB, OT_TYPE, RT_TYPE, body, FD FD, big-endian. The bodies written here:
 *   BIND         id(20) pwd(20)
 *   BIND_ACK     result(4), the server's version in bytes 14-15
 *   BIND2        id(20) mode_dup('1'/'0') mode_active('A'/'S') oper_active('A'/'S')
 *   REPORT_ACK   length(4) send numbers joined by ';'
 *   REPORT24_ACK the same, with the mtype in OT_TYPE and RT_TYPE
 */
public class CommManager {
	enum SOCK_STATE { ACTIVE, CLOSE }

	final int PKT_HEADER_LEN = 18;
	final int BIND_ACK_PACKET_LEN = 24;
	final int ID_SIZE = 20;
	final int SOCK_TIMEOUT = 60 * 1000;

	SendManager _sendManager;
	int _th;
	String _id;
	Socket _socket;
	DataInputStream _dis;
	DataOutputStream _dos;
	volatile SOCK_STATE _state = SOCK_STATE.CLOSE;

	ReceiveThread _receiveThread;
	SaveResultThread _saveResultTh;
	SendReportAckThread _rptAckThread;

	public CommManager(int u, SendManager sendManager) {
		_sendManager = sendManager;
		_th = u;
		_id = CInfo.kshot_uid[u];
	}

	public boolean init(int u) {
		_receiveThread = new ReceiveThread(_sendManager, this);
		_receiveThread.setDaemon(true);
		return true;
	}

	public SOCK_STATE getSocketState() {
		return _state;
	}

	public void SetSocketState(SOCK_STATE state) {
		_state = state;
	}

	public void setSaveResultTh(SaveResultThread saveResultTh) {
		_saveResultTh = saveResultTh;
	}

	public void setRptAckTh(SendReportAckThread rptAckThread) {
		_rptAckThread = rptAckThread;
	}

	/**
	 * Opens the socket, sends BIND and reads the BIND_ACK before the receive thread reads.
	 */
	public boolean connect() {
		try {
			_socket = new Socket();
			_socket.connect(new InetSocketAddress(CInfo.send_server.trim(), Integer.parseInt(CInfo.send_server_port.trim())), SOCK_TIMEOUT);
			_socket.setSoTimeout(SOCK_TIMEOUT);
			_dis = new DataInputStream(_socket.getInputStream());
			_dos = new DataOutputStream(_socket.getOutputStream());

			ByteBuffer body = ByteBuffer.allocate(ID_SIZE * 2);
			body.put(Arrays.copyOf(_id.getBytes(), ID_SIZE));
			body.put(Arrays.copyOf(CInfo.kshot_pwd.getBytes(), ID_SIZE));
			_dos.write(makePacket(ReceiveThread.nPKT_BIND, 0, body.array()));
			_dos.flush();

			byte[] ack = new byte[BIND_ACK_PACKET_LEN];
			_dis.readFully(ack);
			int result = ByteBuffer.wrap(ack, 18, 4).order(ByteOrder.BIG_ENDIAN).getInt();
			if (result != SendManager.RESULT_OK) {
				CLog.TraceLog(String.format("Comm[%s] BIND fail, result %d", _id, result), true);
				_socket.close();
				return false;
			}

			if (SendManager.IsUpdateNeed(ack[14], ack[15]) && !SendManager.AUTO_UPDATE && _sendManager.ConfirmUpdate())
				_sendManager.ProcessUpdate();

			_receiveThread.Init(_socket, _dis, _dos);
			_state = SOCK_STATE.ACTIVE;
			CLog.TraceLog(String.format("Comm[%s] BIND OK to %s:%s", _id, CInfo.send_server, CInfo.send_server_port), true);

			if (CInfo.mode_dup)
				reportDmodeState(CInfo.mode_dup, CInfo.mode_active, CInfo.oper_active);
			return true;
		} catch (Exception e) {
			CLog.TraceLog(String.format("Comm[%s] connect fail: %s", _id, e), true);
			uninit();
			return false;
		}
	}

	public void start() {
		_receiveThread.start();
	}

	/**
	 * Closes the old socket and connects again. Rows sent while the link was down got no ack,
	 * so they are queued again.
	 */
	public boolean Restart() {
		uninit();
		if (!connect())
			return false;
		_sendManager.RetrySendMessage();
		return true;
	}

	public void uninit() {
		_state = SOCK_STATE.CLOSE;
		try {
			if (_socket != null)
				_socket.close();
		} catch (Exception e) {
			CLog.TraceLog(String.format("Comm[%s] close fail: %s", _id, e.getMessage()));
		}
	}

	/**
	 * One write at a time: the send thread, the link-check answer and the report acks share the
	 * socket.
	 */
	public synchronized boolean SendMessage(byte[] data) {
		try {
			_dos.write(data);
			_dos.flush();
			return true;
		} catch (Exception e) {
			CLog.TraceLog(String.format("Comm[%s] SendMessage fail: %s", _id, e.getMessage()), true);
			_state = SOCK_STATE.CLOSE;
			return false;
		}
	}

	public boolean SendReportAck(String sendNumbers) {
		return SendMessage(makePacket(ReceiveThread.nPKT_REPORT_ACK, 0, makeListBody(sendNumbers)));
	}

	public boolean SendReportAckV24(int mtype, String sendNumbers) {
		return SendMessage(makePacket(ReceiveThread.nPKT_REPORT24_ACK, mtype, makeListBody(sendNumbers)));
	}

	public boolean reportDmodeState(boolean mode_dup, boolean mode_active, boolean oper_active) {
		ByteBuffer body = ByteBuffer.allocate(ID_SIZE + 3);
		body.put(Arrays.copyOf(_id.getBytes(), ID_SIZE));
		body.put((byte) (mode_dup ? '1' : '0'));
		body.put((byte) (mode_active ? 'A' : 'S'));
		body.put((byte) (oper_active ? 'A' : 'S'));
		CLog.TraceLog(String.format("Comm[%s] reportDmodeState dup %b active %b oper_active %b", _id, mode_dup, mode_active, oper_active), true);
		return SendMessage(makePacket(Integer.parseInt(_receiveThread.CPT_PKT_BIND2, 16), 0, body.array()));
	}

	/**
	 * Uploads data.filepath[0..2] and replaces each with the path the server answers.
	 */
	public boolean SendMMSFile(SendData data) {
		for (int k = 0; k < SendManager.MAX_MMS_IMGS; k++) {
			if (data.filepath[k] == null || data.filepath[k].trim().length() == 0)
				continue;
			File file = new File(data.filepath[k].trim());
			String path = upload(file);
			if (path == null)
				return false;
			data.filename[k] = file.getName();
			data.filepath[k] = path;
			data.filesize[k] = String.valueOf(file.length());
		}
		return true;
	}

	public boolean UploadFtalkImg(SendData data, String imgPath, String imgLink) {
		String url = upload(new File(imgPath));
		if (url == null)
			return false;
		data.aftalk_imglink = String.format("{\"img_url\":\"%s\",\"img_link\":\"%s\"}", url, imgLink);
		return true;
	}

	/**
	 * Posts the file to http://mms_server:mms_server_port + mms_server_url and returns the path
	 * the server answers, or null.
	 */
	String upload(File file) {
		try {
			if (!file.isFile() || (CInfo.MaxImgCheck.equals("Y") && file.length() > CInfo.BUFSIZE)) {
				CLog.TraceLog(String.format("Comm[%s] upload refused: %s (%d bytes)", _id, file.getPath(), file.length()), true);
				return null;
			}
			URL url = new URL(String.format("http://%s:%s%s?filename=%s", CInfo.mms_server, CInfo.mms_server_port,
					CInfo.mms_server_url, URLEncoder.encode(file.getName(), "UTF-8")));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			OutputStream outputStream = connection.getOutputStream();
			outputStream.write(Files.readAllBytes(file.toPath()));
			outputStream.close();
			String path = new String(connection.getInputStream().readAllBytes(), "UTF-8").trim();
			connection.disconnect();
			CLog.TraceLog(String.format("Comm[%s] upload %s -> %s", _id, file.getPath(), path));
			return path;
		} catch (Exception e) {
			CLog.TraceLog(String.format("Comm[%s] upload fail: %s", _id, e), true);
			return null;
		}
	}

	byte[] makeListBody(String list) {
		byte[] blist = list.getBytes();
		return ByteBuffer.allocate(4 + blist.length).putInt(blist.length).put(blist).array();
	}

	byte[] makePacket(int cmd, int type, byte[] body) {
		ByteBuffer buffer = ByteBuffer.allocate(PKT_HEADER_LEN + body.length + 2);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.put((byte) 0xFE);
		buffer.put((byte) 0xFE);
		buffer.putInt(buffer.capacity());
		buffer.putInt(cmd);
		buffer.putInt(0);
		buffer.put((byte) SendManager.VERSION_MSB);
		buffer.put((byte) SendManager.VERSION_LSB);
		buffer.put((byte) type); // OT_TYPE
		buffer.put((byte) type); // RT_TYPE
		buffer.put(body);
		buffer.put((byte) 0xFD);
		buffer.put((byte) 0xFD);
		return buffer.array();
	}
}
