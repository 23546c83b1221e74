// Stand-in for an outside DRM key server (BuyDRM, EZDRM, Verimatrix): a small HTTP server on this machine that hands out keys.
package com.lanteza.wms.drm.module;

import com.lanteza.util.BufferUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The common part of the key server stand-ins: listens on 127.0.0.1 at the given port (0: any free
 * port), gives each resource (the request's path, query and body) its own random key id and content
 * key, and the same ones again when the resource is asked for again. The subclass writes the answer.
 */
public abstract class KeyServerStandIn
{
	public static class Key
	{
		public final byte[] keyId = new byte[16];
		public final byte[] contentKey = new byte[16];
	}

	private final SecureRandom random = new SecureRandom();
	private final Map<String, Key> keys = new ConcurrentHashMap<String, Key>();
	private HttpServer server = null;

	public void start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try
			{
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				in.transferTo(body);
				String resource = exchange.getRequestURI().toString() + "\n" + body.toString("UTF-8");
				answer(exchange, resource, body.size() == 0 && exchange.getRequestURI().getRawQuery() == null && exchange.getRequestURI().getPath().equals("/") ? null : getKey(resource));
			}
			finally
			{
				exchange.close();
			}
		});
		server.start();
	}

	public void stop()
	{
		if (server != null)
			server.stop(0);
		server = null;
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public String getBaseURL()
	{
		return "http://127.0.0.1:" + getPort();
	}

	public Key getKey(String resource)
	{
		return keys.computeIfAbsent(resource, r -> {
			Key key = new Key();
			random.nextBytes(key.keyId);
			random.nextBytes(key.contentKey);
			return key;
		});
	}

	// key is null for a request without a resource (a ping)
	protected abstract void answer(HttpExchange exchange, String resource, Key key) throws IOException;

	protected static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException
	{
		if (contentType != null)
			exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0)
		{
			OutputStream out = exchange.getResponseBody();
			out.write(data);
			out.close();
		}
	}

	// PlayReady key checksum: the first 8 bytes of the key id (GUID byte order) encrypted with the content key (AES-ECB)
	public static byte[] checksum(Key key) throws IOException
	{
		try
		{
			byte[] k = key.keyId;
			byte[] guid = {k[3], k[2], k[1], k[0], k[5], k[4], k[7], k[6], k[8], k[9], k[10], k[11], k[12], k[13], k[14], k[15]};
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.contentKey, "AES"));
			byte[] sum = new byte[8];
			System.arraycopy(cipher.doFinal(guid), 0, sum, 0, 8);
			return sum;
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
	}

	// the key answer of the PlayReady key services: key id, content key and checksum (Base64), licence URL
	protected byte[] keyDocument(Key key, String keyId) throws IOException
	{
		String xml = "<KeyResponse>"
			+ "<KeyID>" + keyId + "</KeyID>"
			+ "<ContentKey>" + Base64.getEncoder().encodeToString(key.contentKey) + "</ContentKey>"
			+ "<KeyChecksum>" + Base64.getEncoder().encodeToString(checksum(key)) + "</KeyChecksum>"
			+ "<LicenseURL>" + getBaseURL() + "/license</LicenseURL>"
			+ "</KeyResponse>";
		return xml.getBytes(StandardCharsets.UTF_8);
	}

	protected static String hex(byte[] data)
	{
		return BufferUtils.encodeHexString(data);
	}
}
