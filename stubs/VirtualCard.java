/*
 * Stand-in for the smart card, a device. It is not the card: it plays the command set that
 * ICIFmc8k sends, keeps the card's files and keys in memory while it runs, and plugs into the
 * vsmartcard-vpcd virtual reader of pcscd as a card put into it. Closing it takes the card out.
 *
 * java stubs/VirtualCard.java [port [cardkey]]     (defaults: 35963 on 127.0.0.1, card key 1234)
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class VirtualCard {

	/** TS, T0 with TD1, TD1 naming T=1, TCK: the card offers T=1 only. */
	private static final byte[] ATR = {0x3B, (byte)0x80, 0x01, (byte)0x81};

	/** An elementary file: transparent data, or a record file of count records of size bytes. */
	private static class EF {
		byte data[];
		List<byte[]> recs;
		int size, count;
	}

	private final Map<Integer, EF> files = new HashMap<>();
	private final Map<Integer, byte[]> keys = new HashMap<>();
	private final Map<Integer, Integer> tries = new HashMap<>();
	// What this session verified or authenticated; power off and reset clear it.
	private final Set<Integer> verified = new HashSet<>();
	private boolean authenticated, unblocked;
	private byte challenge[];

	VirtualCard(String cardkey) throws Exception {
		SetKey(0x90, cardkey.getBytes("US-ASCII"));
		SetKey(0x91, cardkey.getBytes("US-ASCII"));
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 35963;
		VirtualCard card = new VirtualCard(args.length > 1 ? args[1] : "1234");

		try (Socket s = new Socket("127.0.0.1", port)) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				byte msg[] = new byte[in.readUnsignedShort()];
				in.readFully(msg);
				byte answer[];
				if (msg.length == 1) {
					// 0 power off, 1 power on, 2 reset, 4 asks for the ATR.
					if (msg[0] == 4) {
						answer = ATR;
					} else {
						if (msg[0] != 1) card.EndSession();
						continue;
					}
				} else {
					answer = card.Process(msg);
				}
				out.writeShort(answer.length);
				out.write(answer);
				out.flush();
			}
		} catch (java.io.EOFException e) {
			// The reader closed the connection.
		}
	}

	private void SetKey(int ref, byte value[]) {
		keys.put(ref, value);
		tries.put(ref, 3);
	}

	private void EndSession() {
		verified.clear();
		authenticated = false;
		unblocked = false;
		challenge = null;
	}

	private static byte[] SW(int sw) {
		return new byte[] {(byte)(sw >> 8), (byte)sw};
	}

	/** Short and extended APDUs: CLA INS P1 P2, then Lc and data, then Le. */
	byte[] Process(byte apdu[]) throws Exception {
		int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
		byte data[] = new byte[0];
		int le = 0;

		if (apdu.length == 5) {
			le = apdu[4] == 0 ? 256 : apdu[4] & 0xFF;
		} else if (apdu.length == 7 && apdu[4] == 0) {
			le = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
			if (le == 0) le = 65536;
		} else if (apdu.length > 5 && apdu[4] == 0) {
			int lc = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
			data = Arrays.copyOfRange(apdu, 7, 7 + lc);
		} else if (apdu.length > 5) {
			data = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
		}

		switch (ins) {
		case 0xA4:	// select MF
			return SW(0x9000);
		case 0x20:	// verify
			return Verify(p2, data);
		case 0x32:	// set a PIN
			if (!keys.containsKey(p2)) return SW(0x6A88);
			if (!verified.contains(p2) && !(p2 == 0x82 && unblocked)) return SW(0x6982);
			SetKey(p2, data);
			return SW(0x9000);
		case 0x08:	// format
			if (!verified.contains(0x90)) return SW(0x6982);
			files.clear();
			keys.remove(0x81);
			keys.remove(0x82);
			verified.remove(0x82);
			return SW(0x9000);
		case 0x04:	// create a key object
			SetKey(0x80 | data[7], new byte[0]);
			return SW(0x9000);
		case 0x34:	// load a key object's value
			if (!keys.containsKey(p2)) return SW(0x6A88);
			SetKey(p2, data);
			return SW(0x9000);
		case 0x02:	// create a file
			EF f = new EF();
			f.size = ((data[9] & 0xFF) << 8) | (data[10] & 0xFF);
			if (data[8] == 2) {
				f.recs = new ArrayList<>();
				f.count = data[12] & 0xFF;
			} else {
				f.data = new byte[f.size];
			}
			files.put(((data[6] & 0xFF) << 8) | (data[7] & 0xFF), f);
			return SW(0x9000);
		case 0xD2:	// append a record
		case 0xDC:	// update record p1
			return Record(ins, p1, files.get(p2 >> 3), data);
		case 0xD6:	// update binary from offset 0
		case 0xB0:	// read binary from offset 0
			EF t = files.get(p1 & 0x1F);
			if (t == null || t.data == null) return SW(0x6A82);
			if (ins == 0xB0) return Reply(Arrays.copyOf(t.data, Math.min(le, t.data.length)));
			if (data.length > t.data.length) return SW(0x6700);
			System.arraycopy(data, 0, t.data, 0, data.length);
			return SW(0x9000);
		case 0x84:	// get challenge
			challenge = new byte[le];
			new SecureRandom().nextBytes(challenge);
			return Reply(challenge);
		case 0x82:	// external authentication with the DES key
			return Authenticate(p2, data);
		case 0x54:	// unblock the user PIN
			if (!authenticated) return SW(0x6982);
			if (!keys.containsKey(p2)) return SW(0x6A88);
			tries.put(p2, 3);
			unblocked = true;
			return SW(0x9000);
		default:
			return SW(0x6D00);
		}
	}

	private byte[] Verify(int ref, byte pin[]) {
		if (!keys.containsKey(ref)) return SW(0x6A88);
		int left = tries.get(ref);
		if (left == 0) return SW(0x6983);
		if (Arrays.equals(keys.get(ref), pin)) {
			tries.put(ref, 3);
			verified.add(ref);
			return SW(0x9000);
		}
		tries.put(ref, --left);
		verified.remove(ref);
		return SW(left == 0 ? 0x6983 : 0x63C0 | left);
	}

	private byte[] Record(int ins, int n, EF f, byte rec[]) {
		if (f == null || f.recs == null) return SW(0x6A82);
		if (rec.length > f.size) return SW(0x6700);
		if (ins == 0xDC) {
			if (n < 1 || n > f.recs.size()) return SW(0x6A83);
			f.recs.set(n - 1, rec);
			return SW(0x9000);
		}
		if (f.recs.size() >= f.count) return SW(0x6A84);
		f.recs.add(rec);
		return SW(f.recs.size() == f.count ? 0x6381 : 0x9000);
	}

	private byte[] Authenticate(int ref, byte data[]) throws Exception {
		byte key[] = keys.get(ref);
		if (key == null || key.length != 16) return SW(0x6A88);
		byte expected[] = null;
		if (challenge != null) {
			// Two-key triple DES: K1 K2 K1.
			byte k[] = Arrays.copyOf(key, 24);
			System.arraycopy(key, 0, k, 16, 8);
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
			expected = c.doFinal(challenge);
		}
		challenge = null;
		if (!Arrays.equals(expected, data)) return SW(0x6300);
		authenticated = true;
		return SW(0x9000);
	}

	private static byte[] Reply(byte data[]) {
		byte r[] = Arrays.copyOf(data, data.length + 2);
		r[data.length] = (byte)0x90;
		return r;
	}
}
