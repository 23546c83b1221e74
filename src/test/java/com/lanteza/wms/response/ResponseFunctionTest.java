package com.lanteza.wms.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.netconnection.NetConnectionProcessData;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

import org.junit.Test;

/**
 * An RTMP call answered by the server goes out in chunks and reads back as the same AMF
 * command on the other side.
 */
public class ResponseFunctionTest
{
	@Test
	public void resultCallIsChunkedAndReadsBack() throws Exception
	{
		StringBuilder description = new StringBuilder();
		for (int i = 0; i < 20; i++)
			description.append("connected ");

		ResponseFunction function = new ResponseFunction((IClient)null);
		function.createDefaultMessage("_result", 1.0);
		AMFDataObj info = new AMFDataObj();
		info.put("code", "NetConnection.Connect.Success");
		info.put("description", description.toString());
		function.addBody(info);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int written = function.write(out, 128);
		byte[] bytes = out.toByteArray();
		assertEquals(bytes.length, written);

		// full header on chunk stream 3: timecode, size, type 20 (AMF0 command), stream id 0
		assertEquals(0x03, bytes[0]);
		int size = ((bytes[4] & 0xFF) << 16) | ((bytes[5] & 0xFF) << 8) | (bytes[6] & 0xFF);
		assertEquals(20, bytes[7]);
		assertTrue(size > 128);
		assertEquals(12 + size + (size - 1) / 128, bytes.length);

		// the body comes in 128 byte chunks, each after the first behind a one byte header
		byte[] body = new byte[size];
		int pos = 12;
		for (int done = 0; done < size; done += 128)
		{
			if (done > 0)
				assertEquals((byte)0xC3, bytes[pos++]);
			int n = Math.min(128, size - done);
			System.arraycopy(bytes, pos, body, done, n);
			pos += n;
		}

		RequestFunction request = new RequestFunction();
		request.setType(20);
		request.setSize(size);
		request.addData(body, 0, 100);
		assertTrue(request.isPartial());
		request.addData(body, 100, size - 100);
		assertFalse(request.isPartial());

		AMFDataList message = request.getMessage();
		assertEquals("_result", message.getString(0));
		assertEquals(1.0, message.getDouble(1), 0);
		assertEquals(AMFData.DATA_TYPE_NULL, message.get(2).getType());
		assertEquals("NetConnection.Connect.Success", message.getObject(3).getString("code"));
		assertEquals(description.toString(), message.getObject(3).getString("description"));
	}

	@Test
	public void amf3CommandReadsObjectsBehindTheSwitchWithReferences() throws Exception
	{
		AMFDataObj stream = new AMFDataObj();
		stream.put("name", "myStream");
		AMFDataObj args = new AMFDataObj();
		args.put("first", stream);
		args.put("second", stream);

		AMFDataList call = new AMFDataList();
		call.add("play");
		call.add(0.0);
		call.add(new com.lanteza.wms.amf.AMFDataItem());
		call.add(args);

		// a client with AMF3 encoding sends type 17: a format byte, then the AMF0 list with the
		// object behind an AMF3 switch
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(3);
		byte[] list = call.serialize(context);
		byte[] body = new byte[list.length + 1];
		System.arraycopy(list, 0, body, 1, list.length);

		RequestFunction request = new RequestFunction();
		request.setType(17);
		request.setSize(body.length);
		request.addData(body, 0, body.length);

		AMFDataList message = request.getMessage();
		assertEquals(4, message.size());
		assertEquals("play", message.getString(0));
		AMFDataObj readArgs = message.getObject(3);
		assertEquals("myStream", readArgs.getObject("first").getString("name"));
		assertSame(readArgs.get("first"), readArgs.get("second"));
	}

	@Test
	public void amf0CommandReadsOnlyTheValueBehindASwitchInAMF3() throws Exception
	{
		// AMF0 has no byte array: the writer puts that one member behind an AMF3 switch
		AMFDataObj info = new AMFDataObj();
		info.put("data", new com.lanteza.wms.amf.AMFDataItem(new byte[] {1, 2, 3}));
		info.put("code", "NetStream.Data.Start");

		AMFDataList call = new AMFDataList();
		call.add("onData");
		call.add(info);
		byte[] body = call.serialize();

		RequestFunction request = new RequestFunction();
		request.setType(20);
		request.setSize(body.length);
		request.addData(body, 0, body.length);

		AMFDataObj readInfo = request.getMessage().getObject(1);
		assertEquals(3, ((byte[])readInfo.get("data").getValue()).length);
		assertEquals("NetStream.Data.Start", readInfo.getString("code"));
	}

	// request bytes queued on a new client are taken by its worker on the vhost's thread pool
	@Test
	public void queuedRequestDataIsProcessedByTheClientWorker() throws Exception
	{
		final ThreadPool threadPool = new ThreadPool(null, "test");
		threadPool.init(1);
		IVHost vhost = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IVHost.class},
			(p, m, a) -> m.getName().equals("getThreadPool") ? threadPool : m.getReturnType() == int.class ? (Object)0 : null);
		Client client = new Client(vhost, 1);

		// the first byte of a chunk with a full header: the rest waits as left over data
		client.addRequestData(ByteBuffer.wrap(new byte[] {0x03}), 1, 0, null);
		for (int i = 0; i < 300 && client.getLeftOverData() == null; i++)
			Thread.sleep(10);
		assertNotNull(client.getLeftOverData());
		assertEquals(0, client.getRequestDataSize());
		threadPool.terminate();
	}

	// a WOWZ header of 16 bytes: flags, chunk stream, type, size, stream id, timecode 0
	static byte[] wowzMessage(int flags, int cid, int type, byte[] body)
	{
		byte[] m = new byte[16 + body.length];
		m[0] = (byte)flags;
		m[2] = (byte)cid;
		m[3] = (byte)type;
		m[6] = (byte)(body.length >> 8);
		m[7] = (byte)body.length;
		System.arraycopy(body, 0, m, 16, body.length);
		return m;
	}

	// an outgoing WOWZ connection that its session closes (an unknown protocol message) reads nothing after it
	@Test
	public void closedWowzConnectionDispatchesNoFurtherCall() throws Exception
	{
		final List<String> calls = new ArrayList<String>();
		NetConnection conn = new NetConnection(null, 1);
		conn.setProtocol(4);
		conn.setWowzSession(new WOWZSession(1, 0));
		conn.registerCallback("onStatus", (c, f, params) -> calls.add(params.getString(0)));

		AMFDataList call = new AMFDataList();
		call.add("onStatus");
		call.add(0.0);
		call.add(new com.lanteza.wms.amf.AMFDataItem());
		byte[] refused = wowzMessage(0x03, 2, 9, new byte[0]);
		byte[] command = wowzMessage(0x02, 3, 20, call.serialize());
		byte[] data = new byte[refused.length + command.length];
		System.arraycopy(refused, 0, data, 0, refused.length);
		System.arraycopy(command, 0, data, refused.length, command.length);

		NetConnectionProcessData.processNextRequest(conn, ByteBuffer.wrap(data), 0, data.length, new ArrayList());
		assertEquals(List.of(), calls);
	}

	// a message on a chunk stream with a stored partial call completes that call, which is no longer kept (client and outgoing connection)
	@Test
	public void messageOnChunkStreamCompletesItsStoredPartialCall() throws Exception
	{
		IVHost vhost = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IVHost.class},
			(p, m, a) -> m.getReturnType() == int.class ? (Object)0 : null);
		Client client = new Client(vhost, 1);
		AMFDataList call = new AMFDataList();
		call.add("onTest");
		call.add(0.0);
		byte[] body = call.serialize();
		RequestFunction partial = new RequestFunction();
		partial.setType(20);
		partial.setWmsNumber(3);
		partial.setSize(body.length);
		partial.addData(body, 0, 4);
		client.addPartialFunction(3, partial);

		// the rest of the call behind a full header on chunk stream 3: size, type 20 (AMF0 command), stream id 0
		int rest = body.length - 4;
		byte[] data = new byte[12 + rest];
		data[0] = 0x03;
		data[6] = (byte)rest;
		data[7] = 20;
		System.arraycopy(body, 4, data, 12, rest);
		RequestProcessData.processNextRequest(vhost, client, ByteBuffer.wrap(data), 0, data.length, new ArrayList());

		assertFalse(partial.isPartial());
		assertTrue(client.getPartialFunctions().isEmpty());

		// the same on an outgoing connection
		NetConnection conn = new NetConnection(null, 1);
		partial = new RequestFunction();
		partial.setType(20);
		partial.setWmsNumber(3);
		partial.setSize(body.length);
		partial.addData(body, 0, 4);
		conn.addPartialFunction(3, partial);
		NetConnectionProcessData.processNextRequest(conn, ByteBuffer.wrap(data), 0, data.length, new ArrayList());

		assertFalse(partial.isPartial());
		assertTrue(conn.getPartialFunctions().isEmpty());
	}

	// a shared object made with a name, persistence and storage folder, not yet under a parent, takes a client
	@Test
	public void sharedObjectWithoutParentTakesAClient() throws Exception
	{
		IVHost vhost = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IVHost.class},
			(p, m, a) -> m.getReturnType() == int.class ? (Object)0 : null);
		Client client = new Client(vhost, 1);
		SharedObject sharedObject = new SharedObject("chat", false, null);
		sharedObject.addClient(client);
		assertEquals(1, sharedObject.getClients().size());
	}
}
