package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZUtils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RTMP handshake blocks (1536 bytes each). The simple handshake echoes the peer's block;
 * Flash Player's digest handshake places an HMAC-SHA256 digest in its block, which the
 * server answers with a block signed with a key derived from that digest.
 */
public class RequestConnectHandshake
{
	public static final int HANDSHAKE_SIZE = 1536;
	public static final int DIGEST_SIZE = 32;

	private static final byte[] KEY_CONSTANT = {
		(byte)0xF0, (byte)0xEE, (byte)0xC2, (byte)0x4A, (byte)0x80, (byte)0x68, (byte)0xBE, (byte)0xE8,
		(byte)0x2E, (byte)0x00, (byte)0xD0, (byte)0xD1, (byte)0x02, (byte)0x9E, (byte)0x7E, (byte)0x57,
		(byte)0x6E, (byte)0xEC, (byte)0x5D, (byte)0x2D, (byte)0x29, (byte)0x80, (byte)0x6F, (byte)0xAB,
		(byte)0x93, (byte)0xB8, (byte)0xE6, (byte)0x36, (byte)0xCF, (byte)0xEB, (byte)0x31, (byte)0xAE};

	/** the client's digest key (the first 30 bytes of the player key) */
	public static final byte[] PLAYER_KEY = "Genuine Adobe Flash Player 001".getBytes(StandardCharsets.US_ASCII);
	/** the server's digest key: 36 bytes for its own block; with the constant for the answer */
	public static final byte[] SERVER_KEY_NAME = "Genuine Adobe Flash Media Server 001".getBytes(StandardCharsets.US_ASCII);
	/**
	 * SERVER_KEY is 68 bytes: the 36-byte name followed by the 32 constant bytes. It keys only the
	 * answer (S2); the server's own block is signed with the 36-byte name alone.
	 */
	public static final byte[] SERVER_KEY = concat(SERVER_KEY_NAME, KEY_CONSTANT);

	/** RTMPE (encrypted RTMP) key exchange; none is installed, so RTMPE connections are refused */
	public static Object rtmpTransportSecureHandshakeProvider = null;

	private static final SecureRandom random = new SecureRandom();

	/** client block (C1): time 0, zero version, so the simple handshake answers it */
	public static final byte[] clientHandshakeRTMPFLASH10 = randomBlock();
	/** client block marked as a WOWZ peer, version 1 */
	public static final byte[] clientHandshakeRTMPFLASH10_wowz1 = wowzBlock(clientHandshakeRTMPFLASH10);
	/** server block (S1) with the server digest */
	public static final byte[] clientHandshakeRTMPFMS3 = serverBlock();
	/** server block marked as a WOWZ peer, version 1 */
	public static final byte[] clientHandshakeRTMPFMS3_wowz1 = wowzBlock(clientHandshakeRTMPFMS3);

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	private static byte[] randomBlock()
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		random.nextBytes(block);
		// Zeroes the time (bytes 0..3) and the version (bytes 4..7). serverBlock overwrites the
		// version afterwards.
		Arrays.fill(block, 0, 8, (byte)0);
		return block;
	}

	private static byte[] wowzBlock(byte[] block)
	{
		byte[] b = block.clone();
		WOWZUtils.setVersion(b, 0, 1);
		return b;
	}

	private static byte[] serverBlock()
	{
		byte[] block = randomBlock();
		// The version bytes must be set before the digest is computed, because the digest covers
		// every byte except its own 32.
		block[4] = 3;
		block[5] = 5;
		block[6] = 1;
		block[7] = 1;
		int digestPos = digestOffset(block, 0, 1);
		byte[] digest = hmac(SERVER_KEY_NAME, withoutDigest(block, 0, digestPos));
		System.arraycopy(digest, 0, block, digestPos, DIGEST_SIZE);
		return block;
	}

	public static byte[] hmac(byte[] key, byte[] message)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error("RequestConnectHandshake.hmac: ", e);
			// Failures are logged, and the result is 32 zero bytes, so callers never get an
			// exception or a shorter array.
			return new byte[DIGEST_SIZE];
		}
	}

	/**
	 * Position (in the block) of the digest for scheme 0 (offset bytes at 8) or scheme 1
	 * (offset bytes at 772).
	 */
	public static int digestOffset(byte[] data, int offset, int scheme)
	{
		int base = scheme == 0 ? 8 : 772;
		// The four offset bytes sum to 0..1020, and mod 728 keeps the digest inside the block.
		// Scheme 1 gives at most 727+776 = 1503, and 1503+32 = 1535. For example, bytes
		// 10,20,30,40 sum to 100, so scheme 0 places the digest at 112.
		int sum = (data[offset + base] & 0xFF) + (data[offset + base + 1] & 0xFF) + (data[offset + base + 2] & 0xFF) + (data[offset + base + 3] & 0xFF);
		return (sum % 728) + base + 4;
	}

	private static byte[] withoutDigest(byte[] data, int offset, int digestPos)
	{
		// The signed message is the 1504 bytes around the digest: everything before digestPos,
		// then everything after digestPos+32.
		byte[] message = new byte[HANDSHAKE_SIZE - DIGEST_SIZE];
		System.arraycopy(data, offset, message, 0, digestPos);
		System.arraycopy(data, offset + digestPos + DIGEST_SIZE, message, digestPos, HANDSHAKE_SIZE - digestPos - DIGEST_SIZE);
		return message;
	}

	/**
	 * Where the client's digest sits in its block (scheme 1 tried first, then 0); -1 when
	 * neither validates.
	 */
	public static int getClientHandshakeLocation(byte[] data, int offset)
	{
		// Scheme 1 wins when a block validates under both schemes.
		for (int scheme = 1; scheme >= 0; scheme--)
		{
			// data must hold 1536 bytes from offset; a shorter array makes withoutDigest throw an
			// IndexOutOfBoundsException.
			int pos = digestOffset(data, offset, scheme);
			byte[] digest = hmac(PLAYER_KEY, withoutDigest(data, offset, pos));
			if (Arrays.equals(digest, Arrays.copyOfRange(data, offset + pos, offset + pos + DIGEST_SIZE)))
				return pos;
		}
		return -1;
	}

	/**
	 * The server's answer to the client block (S2): random bytes signed with a key made from
	 * the client's digest; the client block itself when it had no valid digest.
	 */
	public static byte[] generateServerHandshake(byte[] data, int offset, int clientHandshakeLoc, boolean encrypted)
	{
		// Without a valid digest the simple handshake applies, and the block is echoed.
		if (clientHandshakeLoc < 0)
			return Arrays.copyOfRange(data, offset, offset + HANDSHAKE_SIZE);
		byte[] clientDigest = Arrays.copyOfRange(data, offset + clientHandshakeLoc, offset + clientHandshakeLoc + DIGEST_SIZE);
		// The key is HMAC(SERVER_KEY, client digest). It signs the first 1504 random bytes, and
		// the signature fills the last 32.
		byte[] key = hmac(SERVER_KEY, clientDigest);
		byte[] answer = new byte[HANDSHAKE_SIZE];
		random.nextBytes(answer);
		byte[] signature = hmac(key, Arrays.copyOfRange(answer, 0, HANDSHAKE_SIZE - DIGEST_SIZE));
		System.arraycopy(signature, 0, answer, HANDSHAKE_SIZE - DIGEST_SIZE, DIGEST_SIZE);
		return answer;
	}

	/**
	 * The server block (S1) for a client: a new block with the server digest.
	 */
	public static byte[] generateServerHandshake(Client client, byte[] data, int offset, int clientHandshakeLoc, boolean encrypted)
	{
		return serverBlock();
	}

	/**
	 * The client's answer (C2) to the server block that follows the version byte: the block
	 * echoed.
	 */
	public static byte[] generateClientHandshake(byte[] data, int offset)
	{
		return Arrays.copyOfRange(data, offset, offset + HANDSHAKE_SIZE);
	}

	public static byte[] generateWOWZClientHandshake(byte[] data, int offset)
	{
		return Arrays.copyOfRange(data, offset, offset + HANDSHAKE_SIZE);
	}

	/**
	 * The version byte the server answers with: 6 (RTMPE) for 6, else 3.
	 */
	public static byte getServerHandshakeType(byte clientType)
	{
		// Any other value, including an unknown one, is answered as plain RTMP (3).
		return clientType == 6 ? (byte)6 : (byte)3;
	}
}
