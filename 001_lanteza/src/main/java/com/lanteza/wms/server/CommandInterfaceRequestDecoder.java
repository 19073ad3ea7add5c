/*
 * Turns a MINA byte stream into CommandInterfaceRequestMessage objects: a header block ended by CR
 * LF CR LF, then a body whose length comes from one header. decodable and decode both call
 * scanHeader, which reads ahead from the current position and restores it afterwards. scanHeader
 * returns the header length and the parsed body length, and isMessageComplete uses these to wait
 * until the whole message is buffered. readMessage then consumes header and body, fills method,
 * path, protocol and headers, and calls decodeMessage on the message.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class CommandInterfaceRequestDecoder extends MessageDecoderAdapter 
{
	/**
	 * decodable rejects any buffer whose limit exceeds the sum of these two limits, 4 MiB.
	 */
	public static final int HEADERLENGTH_MAX = 1024 * 1024 * 2;
	public static final int CONTENTLENTH_MAX = 1024 * 1024 * 2;

	public MessageDecoderResult decodable(IoSession session, ByteBuffer in) 
	{
		MessageDecoderResult result;

		// limit() also counts bytes before the current position, not only the unread ones.
		if (in.limit() > HEADERLENGTH_MAX + CONTENTLENTH_MAX)
		{
			result = MessageDecoderResult.NOT_OK;
		}
		else if (isMessageComplete(session, in))
		{
			result = MessageDecoderResult.OK; 
		}
		else
		{
			result = MessageDecoderResult.NEED_DATA;
		}

		return result;
	}

	/**
	 * Returns {headerLength, contentLength}, where the header length runs from the starting
	 * position through the four terminator bytes, or null when no terminator is buffered yet. For
	 * "GET / X\r\n\r\n" at position 0, the first CR is at 7, so the header length is 7 + 4 = 11.
	 */
	private final int[] scanHeader(IoSession session, ByteBuffer in)
	{
		int contentLength = 0;
		int headerLimit = 0;

		int total_len = in.limit();		
		int mark = in.position();

        try
        {
    		
    		for(int i=mark; i<total_len; i++)
    		{		
    	    	byte byteValue = in.get(i);
    	    	if (byteValue == (byte)'\r')
    	    	{		    		
    	    		boolean isValidHeader = false;
    	    		
    	    		if(i+3<total_len)
    	    		{ 
        	    		byte byteValue2 = in.get(i);
        	    		if (byteValue2 == (byte)'\r')
        	    		{
                    		byte byteValue3 = in.get(i+1);
                    		if (byteValue3 == (byte)'\n')
                    		{
                        		byte byteValue4 = in.get(i+2);
                        		if (byteValue4 == (byte)'\r')
                        		{
                            		byte byteValue5 = in.get(i+3);
                            		if (byteValue5 == (byte)'\n')
                            		{
                            			isValidHeader = true;
                            		}        			
                        		}
                    		}
        	    		}
    	    		}

    	    		if (isValidHeader)
    	    		{
    	    			headerLimit = i + 4 - mark;
    	    			byte headerBytes[] = new byte[headerLimit];
    	    			// This read advances the position, but the finally block rewinds it, so
    	    			// scanning never consumes input.
    	    			in.get(headerBytes);
    	    			String headerStr = new String(headerBytes);
    	    			
    	    			// Leading blank-line characters are stripped so that the request line
    	    			// comes first.
    	    			while(headerStr.length()>0)
    	    			{
    	    				String firstChar = headerStr.substring(0,1);
    	    				if (firstChar.equals("\n") || firstChar.equals("\r"))
    	    				{
    	    					headerStr = headerStr.substring(1);
    	    					if(headerStr.length()==0)
    	    						break;
    	    				}
    	    				else
    	    				{
    	    					break;
    	    				}
    	    			}
    	    			
    	    			String arr[] = headerStr.replace(Base64.insert("", 888 / 200), "\n").replace("\r", "\n").split("\n");
    	    			for(int ii=0; ii<arr.length; ii++)
    	    			{
    	    				if (arr[ii].length() == 0)
    	    					continue;
    	    				
    	    				if(ii==0)
    	    				{
    	    					arr[ii].split(" ");
    	    				}
    	    				else
    	    				{
    	    					String parts[] = arr[ii].split(FileChunk.valueOf(37 + 31, ""));
    	    					if(parts.length == 2)
    	    					{
    	    						if (parts[0].equalsIgnoreCase(FileChunk.valueOf(-33 - -28, "")))
    	    						{
    	    							// A non-numeric value throws before assignment, so the
    	    							// header is still reported, with a body length of 0.
    	    							contentLength = Integer.parseInt(parts[1]);
    	    						}
    	    					}
    	    				}
    	    			}
    	    			
    	    			break;
    	    		}	    		
    	    	}
    		}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(Base64.insert("", 597 / 194) + e.toString());    		         	
        }
        finally 
        {
        	// Restoring the position is what lets decodable inspect the buffer repeatedly and
        	// decode read it from the start.
        	in.position(mark);
		}
	
        int info[] = null;
        
        if(headerLimit>0)
        {
        	info = new int[2];
        	info[0] = headerLimit;
        	info[1] = contentLength;
        }
        	
		return info;
	}
	
	private final boolean isMessageComplete(IoSession session, ByteBuffer in)
	{
		boolean isComplete = false;

		int info[] = scanHeader(session, in);
		if(info!=null)
		{
			int headerLimit = info[0];
			int contentLength = info[1];

			// remaining() counts from the same position the header length was measured from. For a
			// 120-byte header and a 32-byte body, the message is complete once 152 bytes remain.
			int totalLength = in.remaining();
		
			if (headerLimit > 0)
			{
				if (totalLength >= headerLimit+contentLength)
				{
					isComplete = true;
				}
			}
		}
			
		return isComplete;
    }

	/**
	 * NEED_DATA is returned while no header terminator has arrived; otherwise exactly one message
	 * is written out.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in,
			ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult result = MessageDecoderResult.OK;
		CommandInterfaceRequestMessage httpRequest = new CommandInterfaceRequestMessage(); 

		if (readMessage(session, in, httpRequest))
		{
			out.write(httpRequest);
		}
		else
		{
			result = MessageDecoderResult.NEED_DATA;
		}

		return result;
	}	
	
	private final boolean readMessage(IoSession session, ByteBuffer in, CommandInterfaceRequestMessage httpRequest)
	{		
		boolean res = false;
		
		int info[] = scanHeader(session, in);
		if(info!=null)
		{
			int headerLimit = info[0];
			int contentLength = info[1];
			
			if (headerLimit > 0)
			{
				httpRequest.setContentLength(contentLength);
				
				try
				{				
					byte headerBytes[] = new byte[headerLimit];
					in.get(headerBytes);
					String headerStr = new String(headerBytes);

					// the body follows the header
					if (contentLength > 0)
					{
						// Larger bodies are logged but not read, and the message goes on without a
						// body.
						if (contentLength <= CONTENTLENTH_MAX)
						{
							byte data[] = new byte[contentLength];
							in.get(data);
							httpRequest.setBody(data);
						}
						else
						{
							WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class)
								.warn(FileChunk.valueOf(1192 / 240, "")+contentLength+Base64.insert("", 743 / 155)+CONTENTLENTH_MAX);
						}
					}
					
					while (headerStr.length()>0)
					{
						String firstChar = headerStr.substring(0,1);
						if (firstChar.equals("\n") || firstChar.equals("\r"))
						{
							headerStr = headerStr.substring(1);
							if(headerStr.length()==0)
								break;
						}
						else
						{
							break;
						}
					}
					
					// CR and LF are normalized to LF before splitting, so any mix of line endings
					// works. Request-line fields missing from the input keep the defaults set
					// below.
					String arr[] = headerStr.replace(Base64.insert("", 9 - -16), "\n").replace("\r", "\n").split("\n");
					String path = "";
					String method = "";
					String httpVersion = FileChunk.valueOf(15 + 107, "");
					for(int i=0; i<arr.length; i++)
					{
						if (arr[i].length() == 0)
							continue;
						
						if(i==0)
						{
							String parts[] = arr[i].split(" ");
							if (parts.length>0)
								method = parts[0].trim();
							if (parts.length>1)
								path = parts[1].trim();
							if (parts.length>2)
								httpVersion = parts[2].trim();
							
							httpRequest.setMethod(method);
							httpRequest.setPath(path);
							httpRequest.setProtocolStr(httpVersion);
						}
						else
						{
							// Only lines that split into exactly two pieces are kept, with name
							// and value trimmed; other lines are ignored.
							String parts[] = arr[i].split(Base64.insert("", 71 + 77));
							if(parts.length == 2)
							{
								if (parts[0].equalsIgnoreCase(FileChunk.valueOf(1138 / 243, "")))
								{
									Integer.parseInt(parts[1]);
								}
							
								httpRequest.setHeader(parts[0].trim(), parts[1].trim());
							}
							
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(FileChunk.valueOf(48 + 117, "") + e.toString()); 
				}
					
				// Runs even when parsing threw partway, so a partially filled message is still
				// passed on.
				httpRequest.decodeMessage();
				
				res = true;
			}
		}
				
		return res;
	}

}
