/*
 * Encodes request frames and carries them over one TCP socket. A frame is a function code followed
 * by big-endian 16-bit words: the start register, then either a count (read) or the value count
 * and the values (write, notify). Exchange puts the device address byte in front and opens the
 * socket lazily, using host, port and timeout from SysCfg.xml. It reads a four-byte reply header
 * plus the payload the header announces. Because the method is synchronized, exchanges never
 * overlap. Any IOException, a read timeout included, closes the socket and gives null.
 */
package com.talderia.mcframe.lib;

import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.interfaces.IProl;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

/**
 * The bus link: a TCP connection to the RS-485 serial server named by SysCfg.xml's bus node.
 * One exchange at a time; a failed link is closed and opened again on the next exchange.
 */
public class MProl implements IProl {

	private static final int READ = 0x03, WRITE = 0x10, NOTIFY = 0x06;

	private Socket socket = null;

	@Override
	public int GenReadFrameData(String start, String count, Object obj, byte[] buf) {
		buf[0] = READ;
		PutWord(buf, 1, Integer.parseInt(start, 16));
		PutWord(buf, 3, Integer.parseInt(count, 16));
		// For example, start "0000" with count "1" encodes as 03 00 00 00 01, five bytes.
		return 5;
	}

	@Override
	public int GenWriteFrameData(String start, List<String> values, Object obj, byte[] buf) {
		return GenValuesFrame(WRITE, start, values, buf);
	}

	@Override
	public int GenNotifyFrameData(String start, List<String> values, Object obj, byte[] buf) {
		return GenValuesFrame(NOTIFY, start, values, buf);
	}

	private int GenValuesFrame(int func, String start, List<String> values, byte[] buf) {
		buf[0] = (byte) func;
		PutWord(buf, 1, Integer.parseInt(start, 16));
		PutWord(buf, 3, values.size());
		for (int i = 0; i < values.size(); i++) {
			PutWord(buf, 5 + i * 2, Integer.parseInt(values.get(i), 16));
		}
		// For example, start "0001" with the one value "1" encodes as 10 00 01 00 01 00 01, seven
		// bytes.
		return 5 + values.size() * 2;
	}

	private static void PutWord(byte[] buf, int pos, int value) {
		buf[pos] = (byte) (value >> 8);
		buf[pos + 1] = (byte) value;
	}

	@Override
	public synchronized int[] Exchange(int address, byte[] frame, int len) {
		try {
			if (socket == null) {
				MCFacade facade = MCFacade.Instance();
				int timeout = Integer.parseInt(facade.GetSysCfgAttr("bus", "timeout"));
				socket = new Socket();
				socket.connect(new InetSocketAddress(facade.GetSysCfgAttr("bus", "host"),
						Integer.parseInt(facade.GetSysCfgAttr("bus", "port"))), timeout);
				socket.setSoTimeout(timeout);
			}
			byte[] out = new byte[len + 1];
			out[0] = (byte) address;
			System.arraycopy(frame, 0, out, 1, len);
			socket.getOutputStream().write(out);
			if (frame[0] == NOTIFY) {
				return null;
			}
			// reply: address, func, byteCountHi, byteCountLo, payload
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] head = new byte[4];
			in.readFully(head);
			// The payload length comes from header bytes 2 and 3; for example, 00 02 reads two
			// bytes.
			byte[] payload = new byte[((head[2] & 0xff) << 8) | (head[3] & 0xff)];
			in.readFully(payload);
			int[] data = new int[5 + payload.length];
			// The start register is copied from the request, not the reply, and head[0], the
			// reply's address, is dropped. data[2] is then the function code, which is how FDMCTL
			// tells a read reply.
			data[0] = frame[1] & 0xff;
			data[1] = frame[2] & 0xff;
			for (int i = 1; i < 4; i++) {
				data[i + 1] = head[i] & 0xff;
			}
			for (int i = 0; i < payload.length; i++) {
				data[5 + i] = payload[i] & 0xff;
			}
			return data;
		} catch (IOException e) {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException ignored) {
			}
			socket = null;
			return null;
		}
	}
}
