/*
 * Builds outgoing PPP frames and routes incoming ones. parsePppPacket unescapes a queued frame and
 * has PPPHelper check its checksum and strip it. It then dispatches the payload by protocol to the
 * IP, LCP or IPCP handler, and any other result gets a reply from handleInvalidFrame.
 * buildAndSendPppFrame wraps a payload with header, checksum and flags, escapes it and queues it
 * through NetServerThread.sendToPc.
 */
package com.zendelio.bluetooth.dun;

public class PPPHandler {
	
    private static final int DEFAULT_INVALID_PACKET_SIZE = 1024;
	
	public static final byte FLAG_SEQUENCE = 0x7E;
	public static final byte CONTROL_FIELD_VALUE = 0x03;
	public static final byte ADDRESS_FIELD_VALUE = (byte)0xFF;
	public static final byte IP_PROTOCOL_FIRST_BYTE = (byte)0x00;
	public static final byte IP_PROTOCOL_SECOND_BYTE = (byte)0x21;
	public static final byte LCP_PROTOCOL_FIRST_BYTE = (byte)0xC0;
	public static final byte LCP_PROTOCOL_SECOND_BYTE = (byte)0x21;
	public static final byte IPCP_PROTOCOL_FIRST_BYTE = (byte)0x80;
	public static final byte IPCP_PROTOCOL_SECOND_BYTE = (byte)0x21;
	
	public static final int START_FLAG_SEQUENCE_POSITION = 0;
	public static final int ADDRESS_FIELD_POSITION = 1;
	public static final int CONTROL_FIELD_POSITION = 2;
	public static final int PROTOCOL_FIELD_POSITION = 3;
	public static final int DATA_START_POSITION = 5;
	
	public static final int PPP_HEAD_SIZE = 5;
	public static final int PPP_TAIL_SIZE = 3;
	
	public static void buildAndSendPppFrame(PACKET dataPak, int protocol) {
		
		// The frame is the payload plus 8 bytes: flag, address, control, two protocol bytes, then
		// two checksum bytes and a closing byte. E.g. 10 payload bytes give 18, with the checksum
		// at 15 and 16. The target is twice that size, so escaping has room for every byte to
		// become two.
		PACKET frame = new PACKET(dataPak.mLength + PPP_HEAD_SIZE + PPP_TAIL_SIZE);
		PACKET target = new PACKET(frame.mLength * 2);
		
		frame.mData[PROTOCOL_FIELD_POSITION] = (byte)(protocol >> 8);
		frame.mData[PROTOCOL_FIELD_POSITION + 1] = (byte) protocol;
		System.arraycopy(dataPak.mData, 0, frame.mData, DATA_START_POSITION, dataPak.mLength);
		int fcsPosition = dataPak.mLength + PPP_HEAD_SIZE;
		frame.mData[ADDRESS_FIELD_POSITION] = ADDRESS_FIELD_VALUE;
		frame.mData[CONTROL_FIELD_POSITION] = CONTROL_FIELD_VALUE;
		// mLength must be final before the checksum, since calcPppCheckSum derives its count from
		// it (18 - 4 = 14 in the example).
		frame.mLength = fcsPosition + PPP_TAIL_SIZE;
		int fcs_check = PPPHelper.calcPppCheckSum(frame);
		// Stored low byte first, matching how checkFCSCode reads it back.
		frame.mData[fcsPosition] = (byte)fcs_check;
		frame.mData[fcsPosition + 1] = (byte)(fcs_check >> 8);
		frame.mData[fcsPosition + 2] = ADDRESS_FIELD_VALUE;

		// placeholder bytes; the flags are set after escaping
		frame.mData[START_FLAG_SEQUENCE_POSITION] = ADDRESS_FIELD_VALUE;
		// After escaping, the first and last bytes of target are overwritten with 0x7E, so the
		// 0xFF placeholders end up as the flags.
		PPPHelper.escapePacket(frame, target);
		target.mData[START_FLAG_SEQUENCE_POSITION] = FLAG_SEQUENCE;
		target.mData[target.mLength-1] = FLAG_SEQUENCE;
		NetServerThread.sendToPc(target);
	}
	
	/** 
	 *  Construct BACK message . ONLY for received frame is not 
	 *  LCP or IP or IPCP
	 *  @first byte (type) of extractData  1= 4 and 5 = 6 .  
	 */
	public void handleInvalidFrame(PACKET extractData, int protocol) {
		
    	// The whole payload is echoed back under the same protocol number.
    	PACKET sendData = new PACKET(extractData.mLength);
        System.arraycopy(extractData.mData, 0, sendData.mData, 0, extractData.mLength);
        // A Configure-Request becomes a Configure-Reject and a Terminate-Request a Terminate-Ack;
        // any other code goes back unchanged.
        if( extractData.mData[0] == CommonData.CONFIGURE_REQUEST)
            sendData.mData[0] = CommonData.CONFIGURE_REJECT;
        if( extractData.mData[0] == CommonData.TERMINATE_REQUEST)
        	sendData.mData[0] = CommonData.TERMINATE_ACK;
        
        sendData.mLength = extractData.mLength;
        buildAndSendPppFrame(sendData, protocol);
	}

	public void parsePppPacket(PACKET receivepacket) {
		
		PACKET unescapeData =new PACKET();
		PACKET extractData = new PACKET();
		int protocolResult;
        PPPHelper.unescapePacket(receivepacket, unescapeData);
        // Frames under 4 bytes after unescaping are ignored.
        if (unescapeData.mLength >= 4) {
        	protocolResult = PPPHelper.extractAndVerifyPppFrame(unescapeData, extractData);
        	// The payload already lives in its own array made by PACKET.getData, so the unescaped
        	// copy can be released.
        	unescapeData.mData = null;
        	switch(protocolResult) {
        		case CommonData.PROTOCOL_IP:
            		IPHandler.handleIPFrame(extractData);
            		break;
        		case CommonData.PROTOCOL_LCP:
        			LCPHandler.handleLcpFrame(extractData);
        			break;
        		case CommonData.PROTOCOL_IPCP:
        			NCPHandler.handleIpcpFrame(extractData);
            		break;
        		case CommonData.PROTOCOL_ERROR:
        			break;
            	// Any protocol number other than the four listed cases goes to handleInvalidFrame
            	// with that number.
            	default:
            		handleInvalidFrame(extractData, protocolResult);
            }
        }
	}

}
