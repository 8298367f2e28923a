// Stand-in for the panel's RS-485 bus, its loop cards and its controller board (devices that
// can't be had here). Run as: java stubs/LoopCardBus.java PORT
// A TCP server on loopback that answers the panel's frames for any device address, keeping 65536
// registers per address: read [address, 0x03, start, count] gives the stored values; write
// [address, 0x10, start, count, values] and notify [address, 0x06, ...] store theirs, and only a
// write is answered. Each write and notify is printed as "address register values" (address
// decimal, the rest hex). Lines "address register value" on standard input (decimal address, hex
// register and value) set a register, so a node's status word can be changed while the app runs.

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class LoopCardBus {

	private static final Map<Integer, int[]> registers = new HashMap<Integer, int[]>();

	private static synchronized int[] Registers(int address) {
		return registers.computeIfAbsent(address, a -> new int[65536]);
	}

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		Thread console = new Thread(LoopCardBus::ReadConsole);
		console.setDaemon(true);
		console.start();
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> Serve(socket)).start();
		}
	}

	private static void ReadConsole() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] field = line.trim().split("\\s+");
				if (field.length == 3) {
					int[] regs = Registers(Integer.parseInt(field[0]));
					synchronized (regs) {
						regs[Integer.parseInt(field[1], 16)] = Integer.parseInt(field[2], 16);
					}
				}
			}
		} catch (IOException e) {
		}
	}

	private static void Serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			while (true) {
				int address = in.readUnsignedByte();
				int func = in.readUnsignedByte();
				int start = in.readUnsignedShort();
				int count = in.readUnsignedShort();
				int[] regs = Registers(address);
				if (func == 0x03) {
					out.writeByte(address);
					out.writeByte(func);
					out.writeShort(count * 2);
					synchronized (regs) {
						for (int i = 0; i < count; i++) {
							out.writeShort(regs[(start + i) & 0xffff]);
						}
					}
				} else if (func == 0x10 || func == 0x06) {
					StringBuilder line = new StringBuilder(address + String.format(" %04X", start));
					synchronized (regs) {
						for (int i = 0; i < count; i++) {
							regs[(start + i) & 0xffff] = in.readUnsignedShort();
							line.append(String.format(" %04X", regs[(start + i) & 0xffff]));
						}
					}
					System.out.println(line);
					System.out.flush();
					if (func == 0x10) {
						out.writeByte(address);
						out.writeByte(func);
						out.writeShort(0);
					}
				} else {
					return;
				}
				out.flush();
			}
		} catch (IOException e) {
		}
	}
}
