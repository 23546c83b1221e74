/*
 * Creates the direct-streaming HTTP adapter by reflection from the base class named in an
 * HTTPStreamerItem and wires it to a proxied vhost. It then feeds the adapter a raw HTTP GET
 * wrapped in an RtmpRequestMessage and expects a 200 with a body. The proxy helper stands in for
 * each interface the adapter needs and answers every call by method name alone.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Proxy;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class HTTPStreamerAdapterDirectStreamerTest
{
	/**
	 * A call whose answer function returns null stays null, except that a boolean method gets
	 * false, because a null returned for a primitive result makes the proxy call throw
	 * NullPointerException. Methods with other primitive results need a non-null answer.
	 */
	static Object proxy(Class<?> type, java.util.function.Function<String, Object> answers)
	{
		return Proxy.newProxyInstance(HTTPStreamerAdapterDirectStreamerTest.class.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
			Object ret = answers.apply(m.getName());
			if (ret == null && m.getReturnType() == boolean.class)
				return false;
			return ret;
		});
	}

	// The vhost builds the adapter from its HTTPStreamer definition by class name, then hands it an HTTP GET
	@Test
	public void adapterMadeByClassNameAnswersAGet() throws Exception
	{
		IVHost[] vhost = new IVHost[1];
		HTTPStreamerContext context = new HTTPStreamerContext(null);
		WMSProperties vhostProps = new WMSProperties();
		// Only getProperties and getHTTPStreamerContext are answered, and every other vhost call
		// returns null or false.
		vhost[0] = (IVHost)proxy(IVHost.class, name -> name.equals("getProperties") ? vhostProps : name.equals("getHTTPStreamerContext") ? context : null);

		HTTPStreamerItem item = new HTTPStreamerItem("directstreaming", HTTPStreamerAdapterDirectStreamer.class.getName());
		IHTTPStreamerAdapter adapter = (IHTTPStreamerAdapter)Class.forName(item.getBaseClass()).newInstance();
		adapter.setID("direct");
		adapter.setHTTPStreamerItem(item);
		adapter.setVHost(vhost[0]);
		adapter.setProperties(new WMSProperties());
		// init comes last, after the ID, item, vhost and properties are set.
		adapter.init();

		byte[] http = "GET /live/_definst_/cam1 HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes();
		RtmpRequestMessage req = new RtmpRequestMessage();
		req.setBody(ByteBuffer.wrap(http));
		// The header length covers the whole buffer and the content length is 0, so the request
		// has no body.
		req.setHeaderLength(http.length);
		req.setContentLength(0);
		req.setType(RtmpRequestMessage.REQTYPE_SEND);
		req.setMethod("GET");
		req.setPath("live/_definst_/cam1");
		RtmpResponseMessage resp = new RtmpResponseMessage("_defaultVHost_");
		IoSession session = (IoSession)proxy(IoSession.class, name -> null);

		((HTTPStreamerAdapterDirectStreamer)adapter).service(session, req, resp);

		assertEquals(200, resp.getResponseCode());
		assertTrue(resp.isSendBody());
	}
}
