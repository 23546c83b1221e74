/*
 * Builds, serializes, parses and checks STUN messages: a 20-byte header (type, body length, magic
 * cookie, 12-byte transaction id) followed by type-length-value attributes. An outgoing message is
 * made by constructing it with a type, adding attributes in order, then calling serialize. The
 * message-integrity and fingerprint attributes are computed from the bytes serialized so far, so
 * attributes added after them are not covered. Incoming buffers are screened with isSTUNMessage,
 * decoded into attribute objects by parseSTUNMessage and checked against a password by
 * isSTUNMessageValid. Every instance method that reads or changes the attribute list does so under
 * the one lock object.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class STUNMessage
{
	private static final Class<STUNMessage> logClass = STUNMessage.class;// Used to create logger
	
	/**
	 * Full message type values; serialize and parseSTUNMessage keep only the low 10 bits, which
	 * leaves each of these four values unchanged.
	 */
	public static final int STUN_BINDING_REQUEST = 0x0001;
	public static final int STUN_BINDING_INDICATION = 0x0011;
	public static final int STUN_BINDING_RESPONSE = 0x0101;
	public static final int STUN_BINDING_ERROR_RESPONSE = 0x0111;

	public static final int STUN_ATTR_MAPPED_ADDRESS = 0x0001;
	public static final int STUN_ATTR_USERNAME = 0x0006;
	public static final int STUN_ATTR_MESSAGE_INTEGRITY = 0x0008;
	public static final int STUN_ATTR_ERROR_CODE = 0x0009;
	public static final int STUN_ATTR_UNKNOWN_ATTRIBUTES = 0x000A;
	public static final int STUN_ATTR_REALM = 0x0014;
	public static final int STUN_ATTR_NONCE = 0x0015;
	public static final int STUN_ATTR_XOR_MAPPED_ADDRESS = 0x0020;
	public static final int STUN_ATTR_SOFTWARE = 0x8022;
	public static final int STUN_ATTR_ALTERNATE_SERVER = 0x8023;
	public static final int STUN_ATTR_FINGERPRINT = 0x8028;

	public static final int STUN_ATTR_RETRANSMIT_COUNT = 0xFF00;
	
	public static final int STUN_ATTR_PRIORITY = 0x0024;
	public static final int STUN_ATTR_USE_CANDIDATE = 0x0025;
	public static final int STUN_ATTR_ICE_CONTROLLED = 0x8029;
	public static final int STUN_ATTR_ICE_CONTROLLING = 0x802A;

	/**
	 * 2 bytes type, 2 bytes body length, 4 bytes magic cookie and TRANSACTIONID_SIZE (12) bytes of
	 * transaction id.
	 */
	public static final int HEADER_SIZE = 20;
	public static final int TRANSACTIONID_SIZE = 12;
	/**
	 * Written at header bytes 4 to 7, and also used to XOR mapped addresses and ports.
	 */
	public static final int MAGIC_COOKIE = 0x2112A442;
	public static final String HMAC_SHA1_ALGORITHM = "";
	/**
	 * XORed into the CRC32 by isSTUNMessageValid; addAttributeFingerprint applies the same value
	 * as a literal.
	 */
	public static final int STUN_FINGERPRINT_XOR_VALUE = 0x5354554E;
	
	public static final int ADDRESS_FAMILY_IPV4 = 0x01;
	public static final int ADDRESS_FAMILY_IPV6 = 0x02;
	
	/**
	 * Placed in the top byte of every PRIORITY attribute built by addAttributePriority.
	 */
	public static final int ICE_TYPE_PREFERENCE_PRFLX = 110;	
	
	/**
	 * Kept in insertion order, which is the order serialize writes them in.
	 */
	protected List<STUNMessageAttribute> attributes = new ArrayList<STUNMessageAttribute>();
	protected Object lock = new Object();
	protected int msgType = 0;
	protected byte[] transactionId = null;
	/**
	 * Used only to fill a random transaction id when none is supplied.
	 */
	protected SecureRandom rnd = new SecureRandom();

	public STUNMessage()
	{
		initTransactionId();
	}
	
	public STUNMessage(int msgType)
	{
		this.msgType = msgType;
		initTransactionId();
	}
	
	/**
	 * Copies at most 12 bytes of the given id; a shorter id leaves zeros at the end, and a null id
	 * falls through to a random one.
	 */
	public STUNMessage(int msgType, byte[] transactionId)
	{
		this.msgType = msgType;
		if (transactionId!= null)
		{
			this.transactionId = new byte[TRANSACTIONID_SIZE];
			System.arraycopy(transactionId, 0, this.transactionId, 0, Math.min(this.transactionId.length, transactionId.length));
		}
		initTransactionId();
	}
	
	/**
	 * Generates an id only when none is set, so an id copied in by the constructor is kept.
	 */
	private final void initTransactionId()
	{
		if (transactionId == null)
		{
			transactionId = new byte[TRANSACTIONID_SIZE];
			rnd.nextBytes(transactionId);
		}
	}
	
    /**
     * Returns a copy taken under the lock, so callers can iterate it while other threads add
     * attributes.
     */
    public List<STUNMessageAttribute> getAttributes() 
    {
    	List<STUNMessageAttribute> retval = new ArrayList<STUNMessageAttribute>();
    	synchronized(lock)
    	{
    		retval.addAll(attributes);
    	}
    	return retval;
    }
    
	/**
	 * Header size plus each attribute's own getLength; serialize sizes its buffer from this, so it
	 * has to match what each attribute's serialize writes.
	 */
	public int getLength()
	{
		int length = HEADER_SIZE;
		synchronized(lock)
		{
			Iterator<STUNMessageAttribute> it = attributes.iterator();
			while(it.hasNext())
			{
				STUNMessageAttribute attribute = (STUNMessageAttribute)it.next();
				length += attribute.getLength();
			}
		}
		return length;
	}
	
    public byte[] serialize()
    {
    	byte[] buf = null;
    	try
    	{
    		synchronized(lock)
    		{
    	    	// getLength takes the same lock again, which Java allows because monitors are
    	    	// reentrant.
    	    	buf = new byte[getLength()];
				int bufPos = 0;
				
    			// Masking with 0x03FF clears the top bits of the 16-bit type field.
    			BufferUtils.intToByteArray(msgType & 0x03FF, buf, bufPos, 2);
				bufPos += 2;

				// The length field counts only the body; one attribute of 12 bytes gives a length
				// field of 12.
				BufferUtils.intToByteArray(buf.length-HEADER_SIZE, buf, bufPos, 2);
				bufPos += 2;

				BufferUtils.intToByteArray(MAGIC_COOKIE, buf, bufPos, 4);
				bufPos += 4;

				System.arraycopy(transactionId, 0, buf, bufPos, transactionId.length);
				bufPos += transactionId.length;
    			
				Iterator<STUNMessageAttribute> it = attributes.iterator();
				while(it.hasNext())
				{
					STUNMessageAttribute attribute = (STUNMessageAttribute)it.next();
					bufPos = attribute.serialize(buf, bufPos);
				}
			}
    	}
    	catch(Exception e)
    	{
    		// On any exception the error is logged and the buffer is still returned, which may be
    		// null or only partly written.
    		WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(com.lanteza.util.Base64.lastIndexOf(3*33,""), e);
    	}
    	return buf;
    }

    public void addAttribute(int type, byte[] value)
    {
		STUNMessageAttribute attribute = new STUNMessageAttribute(type, value);
		synchronized(lock)
		{
			attributes.add(attribute);
		}
    }
    
    public void addAttribute(int type)
    {
		STUNMessageAttribute attribute = new STUNMessageAttribute(type);
		synchronized(lock)
		{
			attributes.add(attribute);
		}
    }
    
    /**
     * The MAC covers the message as serialized so far, with the length field raised by the 24
     * bytes the integrity attribute will take, so it matches the length of the final message; a
     * body of 36 bytes is hashed as if it were 60.
     */
    public void addAttributeMessageIntegrity(byte[] password)
    {
    	try
    	{
            SecretKeySpec key = new SecretKeySpec( password, com.lanteza.util.Base64.lastIndexOf(1191/215, HMAC_SHA1_ALGORITHM));
            Mac mac = Mac.getInstance( com.lanteza.util.JSON.getChars(HMAC_SHA1_ALGORITHM, 479/135));
            mac.init(key);
            
            byte[] header = serialize();
            int length = BufferUtils.byteArrayToInt(header, 2, 2);
            length += 24;
            BufferUtils.intToByteArray(length, header, 2, 2);  
            
            byte[] value = mac.doFinal(header);
            // If any step throws, the error is logged and no attribute is added.
            addAttribute(STUN_ATTR_MESSAGE_INTEGRITY, value);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(com.lanteza.util.JSON.getChars( HMAC_SHA1_ALGORITHM, 117+123), e);
    	}
    }
    
    /**
     * Same pattern as the integrity attribute: the length field is raised by 8 (4-byte attribute
     * header plus 4-byte CRC) before the CRC32 is taken over the serialized bytes.
     */
    public void addAttributeFingerprint()
    {
    	try
    	{
    	    byte[] header = serialize();
    	    int length = BufferUtils.byteArrayToInt(header, 2, 2);
    	    length += 8;
            BufferUtils.intToByteArray(length, header, 2, 2);  

            java.util.zip.CRC32 crc32 = new java.util.zip.CRC32();
            crc32.update(header);
            long fingerprint = crc32.getValue();
            fingerprint ^= 0x5354554EL;	// 32 bit xor
            byte[] fingerprintArray = new byte[4];
            BufferUtils.longToByteArray(fingerprint , fingerprintArray, 0, fingerprintArray.length);
            addAttribute(STUN_ATTR_FINGERPRINT, fingerprintArray);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(com.lanteza.util.Base64.lastIndexOf(39*37, ""), e);
    	}
    }

    public void addAttributeUsername(String username)
    {
    	try
    	{
    		// Uses the platform default charset; a null username throws, and that is caught and
    		// logged.
    		addAttribute(STUN_ATTR_USERNAME, username.getBytes());
     	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(com.lanteza.util.Base64.lastIndexOf(25*43, ""), e);
    	}
    }
    
    public void addAttributeICEControlled(byte[] value)
    {
    	try
    	{
    		addAttribute(STUN_ATTR_ICE_CONTROLLED, value);
     	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(com.lanteza.util.JSON.getChars( "", 35*49), e);
    	}
    }
    
    // Type preference (prflx) in the top byte, the low 24 bits of the given priority below it
    public void addAttributePriority(int priority)
    {
    	int ticType = ICE_TYPE_PREFERENCE_PRFLX;
    	
    	try
    	{
    		// For example, priority 0x12345678 keeps 0x345678 below 110 (0x6E) and gives
    		// 0x6E345678.
    		addAttribute(STUN_ATTR_PRIORITY, BufferUtils.intToByteArray(ticType << 24 | (priority & 0xFFFFFF)));
     	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(com.lanteza.util.Base64.lastIndexOf(43 + 90, ""), e);
    	}
    }
    
    /**
     * Adds a MAPPED_ADDRESS or XOR_MAPPED_ADDRESS attribute whose value is 2 bytes family, 2 bytes
     * port, then 4 or 16 address bytes; a SocketAddress that is not an InetSocketAddress adds
     * nothing.
     */
    public void addAttributeMappedAddress(SocketAddress socketAddress, boolean xorAddress)
    {
		try
		{
			if (socketAddress instanceof InetSocketAddress)
			{
				InetSocketAddress inetAddress = (InetSocketAddress) socketAddress;
				// An unresolved InetSocketAddress has no InetAddress, so this throws and the
				// exception is logged without adding an attribute.
				byte[] addressBytes = inetAddress.getAddress().getAddress();
				int port = inetAddress.getPort();

				if (addressBytes != null)
				{
					int addressFamily = 0;
					
					// A 4-byte address is taken as IPv4 and a 16-byte address as IPv6.
					if (addressBytes.length <= 4)
					{
						addressFamily = ADDRESS_FAMILY_IPV4;
					}
					else
					{
						addressFamily = ADDRESS_FAMILY_IPV6;
					}
					
					int maxAddressLength = 4;

					if (addressFamily == ADDRESS_FAMILY_IPV6)
					{
						maxAddressLength = 16;
					}

					byte[] value = new byte[4 + maxAddressLength];
					int valuePos = 0;
					
					if (xorAddress)
					{
						// The port is XORed with the top 16 bits of the cookie (0x2112): port 5000
						// (0x1388) becomes 0x329A.
						port ^= (MAGIC_COOKIE >>> 16);

						byte[] magicCookieBytes = BufferUtils.intToByteArray(MAGIC_COOKIE);

						switch (addressFamily)
						{
						case ADDRESS_FAMILY_IPV4:
							// XORs each of the four IPv4 address bytes with the matching cookie
							// byte.
							for (int i = 0; i < Math.min(magicCookieBytes.length, addressBytes.length); i++)
							{
								addressBytes[i] ^= magicCookieBytes[i];
							}
							break;
						case ADDRESS_FAMILY_IPV6:
							int i = 0;
							for (i = 0; i < Math.min(magicCookieBytes.length, addressBytes.length); i++)
							{
								addressBytes[i] ^= magicCookieBytes[i];
							}
							// For IPv6 the last 12 address bytes are XORed with the transaction
							// id, so the attribute only decodes correctly within a message that
							// has this transaction id.
							int j = 0;
							while(i < addressBytes.length && j < transactionId.length)
							{
								addressBytes[i] ^= transactionId[j];
								i++;
								j++;
							}
							break;
						}
					}

					BufferUtils.intToByteArray(addressFamily, value, valuePos, 2);
					valuePos += 2;

					BufferUtils.intToByteArray(port, value, valuePos, 2);
					valuePos += 2;

					System.arraycopy(addressBytes, 0, value, valuePos, Math.min(addressBytes.length, maxAddressLength));
					
					if(xorAddress)
						addAttribute(STUN_ATTR_XOR_MAPPED_ADDRESS, value);
					else
						addAttribute(STUN_ATTR_MAPPED_ADDRESS, value);
				}
			}
		}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(com.lanteza.util.JSON.getChars( "", 29*49), e);
    	}
    }
    
	// the standard cookie value is "0x2112A442"
	public static boolean isSTUNMessage(byte[] buffer, int bufferOffset, int messageLength)
	{
		boolean retval = false;
		// Requires the four cookie bytes at offsets 4 to 7 and a total length equal to header plus
		// length field; a length field of 48 needs messageLength 68.
		if(messageLength>=HEADER_SIZE)
		{
			if(((buffer[bufferOffset + 4] & 0xFF)==0x21) && ((buffer[bufferOffset + 5] & 0xFF)==0x12) && ((buffer[bufferOffset + 6] & 0xFF)==0xA4) && ((buffer[bufferOffset + 7] & 0xFF)==0x42))
			{
				if(messageLength==(HEADER_SIZE+BufferUtils.byteArrayToInt(buffer, bufferOffset+2, 2)))
				{
					retval = true;
				}
			}
		}
		return retval;
	}
	
	public static STUNMessage parseSTUNMessage(byte[] buffer, int bufferOffset, int messageLength)
	{
        // Returns null for input shorter than a header; otherwise returns a message even when
        // attributes are cut short.
        if(messageLength < HEADER_SIZE)
        {
            return null;
        }
        
        // Keeps only the low 10 bits of the type, as serialize does.
        int msgType = BufferUtils.byteArrayToInt(buffer, bufferOffset, 2) & 0x03FF;
        
        byte[] transactionId = new byte[TRANSACTIONID_SIZE];
		System.arraycopy(buffer, bufferOffset + 8, transactionId, 0, transactionId.length);

    	STUNMessage stunMessage = new STUNMessage(msgType, transactionId);

    	// bufferPos is relative to bufferOffset; each pass needs 4 bytes for an attribute's type
    	// and length.
    	int bufferPos = HEADER_SIZE;
    	
    	while (bufferPos + 4 <= messageLength)
    	{
            int attrType = BufferUtils.byteArrayToInt(buffer, bufferOffset+bufferPos, 2);
            bufferPos += 2;
            
            int attrLen = BufferUtils.byteArrayToInt(buffer, bufferOffset+bufferPos, 2);
            bufferPos += 2;

            // An attribute running past messageLength ends parsing; attributes read before it are
            // kept.
            if (bufferPos + attrLen > messageLength)
                break;
            
            byte[] attrValue = null;
            // A zero-length attribute is stored with a null value.
            if(attrLen > 0)
            {
            	attrValue = new byte[attrLen];
                System.arraycopy(buffer, bufferOffset+bufferPos, attrValue, 0, attrValue.length);
            }
            stunMessage.addAttribute(attrType, attrValue);
            
            // Skips the value plus padding to a 4-byte boundary: length 5 advances 8, length 4
            // advances 4.
            bufferPos += (attrLen + 3) & ~3;
    	}
    	
    	return stunMessage;
	}
	
	/**
	 * Returns true when neither an integrity nor a fingerprint attribute is present; each one
	 * found is checked, and any mismatch or exception makes the result false.
	 */
	public static boolean isSTUNMessageValid(byte[] buffer, int bufferOffset, int messageLength, String password)
	{
		boolean retval = true;
    	int bufferPos = HEADER_SIZE;
    	
    	while (bufferPos + 4 <= messageLength)
    	{
            int attrType = BufferUtils.byteArrayToInt(buffer, bufferOffset+bufferPos, 2);
            bufferPos += 2;
            
            int attrLen = BufferUtils.byteArrayToInt(buffer, bufferOffset+bufferPos, 2);
            bufferPos += 2;

            if (bufferPos + attrLen > messageLength)
                break;
            
            // Unlike parseSTUNMessage, a zero-length attribute gives an empty array here.
            byte[] attrValue = new byte[attrLen];
            System.arraycopy(buffer, bufferOffset+bufferPos, attrValue, 0, attrValue.length);

            if(attrType==STUNMessage.STUN_ATTR_MESSAGE_INTEGRITY)
            {
            	byte[] keyBytes = password.getBytes();
            	
            	try
            	{
                    SecretKeySpec key = new SecretKeySpec(keyBytes, com.lanteza.util.JSON.getChars(HMAC_SHA1_ALGORITHM, 5*33));
                    Mac mac = Mac.getInstance(com.lanteza.util.JSON.getChars( HMAC_SHA1_ALGORITHM, 1477/230));
                    mac.init(key);

                    // bufferPos is past this attribute's 4-byte header, so this copies every byte
                    // before the attribute.
                    byte[] header = new byte[bufferPos - 4];
                    System.arraycopy(buffer, bufferOffset, header, 0, header.length);
                    // Sets the low byte of the length field to the body length ending at this
                    // attribute: bufferPos 48 and attrLen 20 give 68 - 20 = 48.
                    header[3] = (byte)((bufferPos + attrLen) - STUNMessage.HEADER_SIZE);
                    byte[] computedMac = mac.doFinal(header);
                    
                	// A mismatch sets the result false but the loop goes on, so later attributes
                	// are still checked.
                	if(Arrays.equals(computedMac, attrValue))
                	{
                		WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).info(com.lanteza.util.Base64.lastIndexOf(69+1, ""));
                	}
                	else
                	{
                		retval = false;
                		WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).info(com.lanteza.util.JSON.getChars( "", 38+125));
                		System.out.println(com.lanteza.util.JSON.getChars( "", 49-11)+DebugUtils.formatBytes(header));
                		System.out.println(com.lanteza.util.Base64.lastIndexOf(-1-31, "")+DebugUtils.formatBytes(computedMac));
                		System.out.println(com.lanteza.util.Base64.lastIndexOf(35-9, "")+DebugUtils.formatBytes(attrValue));
                	}
            	}
                catch(Exception e)
            	{
            		// An exception while computing the MAC counts as invalid.
            		retval = false;
            		WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(com.lanteza.util.JSON.getChars( "", 50-48), e);
            	}
            }
            
            if(attrType==STUNMessage.STUN_ATTR_FINGERPRINT)
            {
                // Same covered range and length adjustment as the integrity check, but for the
                // fingerprint attribute.
                byte[] header = new byte[bufferPos - 4];
                System.arraycopy(buffer, bufferOffset, header, 0, header.length);
                header[3] = (byte)((bufferPos + attrLen) - STUNMessage.HEADER_SIZE);

                CRC32 crc32 = new CRC32();
                crc32.update(header);
                long fingerprint = crc32.getValue();
                fingerprint ^= STUNMessage.STUN_FINGERPRINT_XOR_VALUE;	// 32 bit xor
                // Compared as a 4-byte array against the received value.
                byte[] computedFingerprint = BufferUtils.longToByteArray(fingerprint, 4);

                if(Arrays.equals(computedFingerprint, attrValue))
            	{
            		WMSLoggerFactory.getLogger(logClass).info(com.lanteza.util.Base64.lastIndexOf(4+17, ""));
            	}
            	else
            	{
            		retval = false;
            		WMSLoggerFactory.getLogger(logClass).info(com.lanteza.util.Base64.lastIndexOf(1167/233, ""));
            		System.out.println(com.lanteza.util.JSON.getChars( "", 351/55)+DebugUtils.formatBytes(computedFingerprint));
            		System.out.println(com.lanteza.util.JSON.getChars( "", 59*33)+DebugUtils.formatBytes(attrValue));
            	}
            }
            
            // Advances past the value and its padding to the next 4-byte boundary, as in
            // parseSTUNMessage.
            bufferPos += (attrLen + 3) & ~3;
    	}
    	
    	return retval;
	}

}
