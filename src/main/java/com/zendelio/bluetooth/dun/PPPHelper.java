/*
 * Provides the low-level PPP helpers. Escaping, unescaping and the checksum are delegated to
 * JniLib. extractAndVerifyPppFrame checks a received frame's checksum, works out where its
 * protocol field and payload sit, and copies the payload out. The shared mIsPFC flag decides
 * whether one-byte protocol fields are accepted.
 */
package com.zendelio.bluetooth.dun;

public class PPPHelper {
	
	public static boolean mIsPFC = false;
	
	public static final byte CONTROL_ESCAPE = 0x7d;
	
	// unescape pak into target
	public static void unescapePacket(PACKET pak, PACKET target) {
        // The output is sized to the input, and the native call returns how many bytes it wrote.
        target.mData = new byte[pak.mLength];
        target.mLength = JniLib.calcUnescapeData(pak.mData, pak.mLength, target.mData);
	}
	
	public static int extractAndVerifyPppFrame(PACKET pak, PACKET target) {

        boolean boolPFC = mIsPFC;
        int start = 0;
        // address and control fields compressed
        if( pak.mData[PPPHandler.ADDRESS_FIELD_POSITION] != PPPHandler.ADDRESS_FIELD_VALUE){
            // With address and control compressed, every later field sits two bytes earlier. E.g.
            // 7E 00 21, 10 payload bytes, checksum and flag make 16 bytes, with the payload from 3
            // and a length of 16 - 6 = 10.
            start = -2;
        }
        // A frame too short for its fields, or one failing the checksum below, returns 0 and
        // leaves target unset.
        if (pak.mLength < PPPHandler.PPP_HEAD_SIZE + PPPHandler.PPP_TAIL_SIZE + start)
            return 0;
        // A leading 0x00 means a full two-byte protocol even when PFC is on.
        if( pak.mData[PPPHandler.PROTOCOL_FIELD_POSITION + start] == 0x00)
            boolPFC = false;
        int protocol = 0;
        //check fcs code.
        if( checkFCSCode(pak)){
        	if (boolPFC){
        		// These first bytes are read as the high half of a two-byte protocol. Anything
        		// else is a one-byte protocol whose payload starts one byte earlier: 7E FF 03 21,
        		// 10 bytes, checksum and flag make 17 bytes, with protocol 0x21 and a payload from
        		// 4 of length 17 - 7 = 10.
        		if (pak.mData[PPPHandler.PROTOCOL_FIELD_POSITION + start] == (byte)0x02 ||
        				pak.mData[PPPHandler.PROTOCOL_FIELD_POSITION + start] == PPPHandler.IPCP_PROTOCOL_FIRST_BYTE ||
        				pak.mData[PPPHandler.PROTOCOL_FIELD_POSITION + start] == PPPHandler.LCP_PROTOCOL_FIRST_BYTE ||
        				pak.mData[PPPHandler.PROTOCOL_FIELD_POSITION + start] == (byte)0xc2 ){
        			protocol = ((pak.mData[PPPHandler.PROTOCOL_FIELD_POSITION + start] & 0xff) << 8) |((pak.mData[PPPHandler.PROTOCOL_FIELD_POSITION + start + 1] & 0xff ));
            		PACKET.getData( pak, target, PPPHandler.DATA_START_POSITION + start, pak.mLength - ( PPPHandler.PPP_HEAD_SIZE + PPPHandler.PPP_TAIL_SIZE + start));
        		}
        		else {
        			protocol = (pak.mData[PPPHandler.PROTOCOL_FIELD_POSITION + start] & 0xff) ;
        			PACKET.getData( pak, target, PPPHandler.DATA_START_POSITION - 1 + start, pak.mLength - ( PPPHandler.PPP_HEAD_SIZE + PPPHandler.PPP_TAIL_SIZE + start - 1));
        		}
        	}
        	else{
        		protocol = ((pak.mData[PPPHandler.PROTOCOL_FIELD_POSITION + start] & 0xff) << 8) |((pak.mData[PPPHandler.PROTOCOL_FIELD_POSITION + start + 1] & 0xff ));
        		PACKET.getData( pak, target, PPPHandler.DATA_START_POSITION + start, pak.mLength - ( PPPHandler.PPP_HEAD_SIZE + PPPHandler.PPP_TAIL_SIZE + start));
            }
            
        }//end if check fcs code;
        return protocol;
	}
	
	public static boolean checkFCSCode( PACKET pak ){
		
		boolean boolOK = false;
		
		int len = pak.mLength ;
		try{
			// the fcs code is stored in the 2 bytes before the closing byte, low byte first
			int fcs_code1 = pak.mData[len - 3] & 0xff;      //it is lower then fcs_code2 position
			int fcs_code2 = pak.mData[len - 2] & 0xff;
			int fcs_code = ((fcs_code2 << 8) | fcs_code1);				
			int calc_fcs_code = calcPppCheckSum(pak);
			if( fcs_code == calc_fcs_code)
				boolOK = true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return boolOK;
	}
	
	/**
	 * calculate the pak's checksum.
	 * @param pak
	 */
	public static int calcPppCheckSum( PACKET pak ) {
		// The count passed is mLength - 4. Received frames and those from buildAndSendPppFrame
		// share the layout of a leading flag, two checksum bytes and a closing byte, so one rule
		// serves both directions.
		return JniLib.calcPPPCheckSum(pak.mData, pak.mLength - 4);
	}
	
	/** 
	 * encode the pak into send pak .
	 * @param pak
	 * @param sendPak
	 */
	public static void escapePacket( PACKET pak, PACKET sendPak ) {
        // sendPak.mData must already be large enough; buildAndSendPppFrame allocates twice the
        // frame length for it.
        sendPak.mLength = JniLib.calcEscapeData(pak.mData, pak.mLength, sendPak.mData);
	}

}
