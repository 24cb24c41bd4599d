/*
 * Stand-in for the Wi-Fi camera, a device that is not rebuilt here: it speaks the packet layout
 * written down at the top of com.dradalor.frame.dat.FramePackage over UDP on 127.0.0.1.
 *
 *   java stubs/camera/CameraStub.java [port]     (8000 unless given)
 *
 * After CLEN it streams JPEG frames that it draws itself, in packets, to the sender of CLEN until
 * STOP; every packet carries the id of the last command received. It prints each command with its
 * parameter. A line typed on its input (PLAY, PAUS, PHOT) goes to the app as that key. WIFI with
 * the right old password keeps the new name and password and answers ERRO 0, else ERRO 1.
 */
package camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public class CameraStub {
	static final int HEADER = 20;
	static final int PIECE = 1400;

	public final DatagramSocket socket;
	/** Each command received, as "NAME param" (WIFI: "WIFI name"). */
	public final List<String> received = new CopyOnWriteArrayList<>();
	public volatile String ssid = "CAMERA";
	public volatile String password = "12345";

	private volatile int lastId = 0;
	private volatile SocketAddress client = null;
	private int commandId = 0;
	private int frameId = 0;

	public CameraStub(int port) throws IOException {
		socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws Exception {
		CameraStub camera = new CameraStub(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
		System.out.println("camera stand-in on 127.0.0.1:" + camera.socket.getLocalPort()
				+ ", Wi-Fi " + camera.ssid + " / " + camera.password + "; type PLAY, PAUS or PHOT");
		camera.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			camera.key(line.trim());
		}
		Thread.currentThread().join();
	}

	public void start() {
		daemon(this::receive);
		daemon(this::stream);
	}

	private static void daemon(Runnable run) {
		Thread thread = new Thread(run);
		thread.setDaemon(true);
		thread.start();
	}

	static String name(int cmd) {
		byte[] b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(cmd).array();
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	static int code(String name) {
		return ByteBuffer.wrap(name.getBytes(StandardCharsets.ISO_8859_1)).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	/** A camera key press, sent to the app with a new command id. */
	public void key(String name) throws IOException {
		SocketAddress to = client;
		if (name.length() == 4 && to != null) {
			command(to, name, new byte[0]);
		}
	}

	private synchronized void command(SocketAddress to, String name, byte[] data) throws IOException {
		send(to, code(name), ++commandId, 0, 0, 0, data, 0, data.length);
	}

	private synchronized void send(SocketAddress to, int cmd, int id, int frame, int index, int count,
			byte[] data, int offset, int length) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(HEADER + length).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(cmd).putInt(id).putInt(lastId).putInt(frame).putShort((short) index).putShort((short) count);
		b.put(data, offset, length);
		socket.send(new DatagramPacket(b.array(), b.capacity(), to));
	}

	private void receive() {
		byte[] buffer = new byte[65536];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
				if (packet.getLength() < HEADER) {
					continue;
				}
				ByteBuffer b = ByteBuffer.wrap(buffer, 0, packet.getLength()).order(ByteOrder.LITTLE_ENDIAN);
				String cmd = name(b.getInt());
				lastId = b.getInt();
				b.position(HEADER);
				String line = cmd + " " + (b.remaining() >= 4 ? b.getInt(HEADER) : 0);
				if (cmd.equals("WIFI")) {
					String newSsid = field(b), newPassword = field(b), oldPassword = field(b);
					line = cmd + " " + newSsid;
					boolean right = oldPassword.equals(password);
					if (right) {
						ssid = newSsid;
						password = newPassword;
					}
					byte[] answer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(right ? 0 : 1).array();
					command(packet.getSocketAddress(), "ERRO", answer);
				}
				received.add(line);
				System.out.println(line);
				if (cmd.equals("CLEN")) {
					client = packet.getSocketAddress();
				} else if (cmd.equals("STOP")) {
					client = null;
				}
			} catch (IOException e) {
				return;
			}
		}
	}

	private static String field(ByteBuffer b) {
		byte[] text = new byte[b.get() & 0xFF];
		b.get(text);
		return new String(text, StandardCharsets.ISO_8859_1);
	}

	/** Several frames a second to the client: a colour that shifts and a bar that moves. */
	private void stream() {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		while (!socket.isClosed()) {
			try {
				SocketAddress to = client;
				if (to != null) {
					frameId++;
					Graphics2D g = image.createGraphics();
					g.setColor(Color.getHSBColor((frameId % 60) / 60f, 0.6f, 0.9f));
					g.fillRect(0, 0, 320, 240);
					g.setColor(Color.BLACK);
					g.fillRect((frameId * 8) % 320, 0, 20, 240);
					g.dispose();
					ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
					ImageIO.write(image, "jpg", jpeg);
					byte[] data = jpeg.toByteArray();
					int count = (data.length + PIECE - 1) / PIECE;
					for (int i = 0; i < count; i++) {
						send(to, 0, 0, frameId, i, count, data, i * PIECE, Math.min(PIECE, data.length - i * PIECE));
					}
				}
				Thread.sleep(100);
			} catch (IOException | InterruptedException e) {
				return;
			}
		}
	}
}
