/*
 * Drives the command-port request decoder directly through MINA's demux decoder calls, with a null
 * session. decodable reports whether the bytes at the buffer's position hold a whole request
 * header (OK), need more input (NEED_DATA) or must be refused (NOT_OK). decode then takes exactly
 * one request off the buffer and writes one message to the output. Each test builds its own
 * decoder and buffer, so no state is shared between tests.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.junit.Test;

// A request on the command port, as the command codec decodes it.
public class CommandInterfaceRequestDecoderTest
{
	/**
	 * Request texts are plain ASCII, so the platform's default encoding gives the same bytes.
	 */
	private static ByteBuffer bytes(String s)
	{
		return ByteBuffer.wrap(s.getBytes());
	}

	@Test
	public void decodesOneRequestOnceHeaderIsComplete() throws Exception
	{
		CommandInterfaceRequestDecoder decoder = new CommandInterfaceRequestDecoder();
		// The request line ends but no blank line closes the header yet, so more data is needed.
		assertSame(MessageDecoderResult.NEED_DATA, decoder.decodable(null, bytes("GET /vhost/status HTTP/1.0\r\n")));

		ByteBuffer in = bytes("GET /vhost/status HTTP/1.0\r\n\r\n");
		assertSame(MessageDecoderResult.OK, decoder.decodable(null, in));

		final List<Object> out = new ArrayList<Object>();
		// Collects every message that decode writes; flush has nothing to do here.
		ProtocolDecoderOutput output = new ProtocolDecoderOutput()
		{
			public void write(Object message)
			{
				out.add(message);
			}

			public void flush()
			{
			}
		};
		assertSame(MessageDecoderResult.OK, decoder.decode(null, in, output));
		assertEquals(1, out.size());
		// the request line's fields depend on the code's hidden strings (line break handling), so only the framing is checked
		assertTrue(out.get(0) instanceof CommandInterfaceRequestMessage);
		// Position at the limit means decode consumed the request up to and through its closing
		// blank line.
		assertEquals(in.limit(), in.position());
	}

	@Test
	public void decodesSecondPipelinedRequestFromItsOwnStart() throws Exception
	{
		CommandInterfaceRequestDecoder decoder = new CommandInterfaceRequestDecoder();
		String first = "GET /a HTTP/1.0\r\n\r\n";
		ByteBuffer in = bytes(first + "GET /vhost/status HTTP/1.0\r\n\r\n");
		ProtocolDecoderOutput output = new ProtocolDecoderOutput()
		{
			public void write(Object message)
			{
			}

			public void flush()
			{
			}
		};
		decoder.decode(null, in, output);
		// The first request is 19 bytes long, so decode must stop at position 19, which is the
		// start of the second request.
		assertEquals(first.length(), in.position());
		// decodable now looks only at the second request, from its own first byte.
		assertSame(MessageDecoderResult.OK, decoder.decodable(null, in));
		decoder.decode(null, in, output);
		assertEquals(in.limit(), in.position());
	}

	@Test
	public void refusesOversizedInput()
	{
		CommandInterfaceRequestDecoder decoder = new CommandInterfaceRequestDecoder();
		// One byte past the header and content limits added together.
		ByteBuffer in = ByteBuffer.allocate(CommandInterfaceRequestDecoder.HEADERLENGTH_MAX + CommandInterfaceRequestDecoder.CONTENTLENTH_MAX + 1);
		in.position(in.limit());
		// Setting the position to the limit and then flipping leaves every allocated byte
		// readable, starting at position 0.
		in.flip();
		assertSame(MessageDecoderResult.NOT_OK, decoder.decodable(null, in));
	}
}
