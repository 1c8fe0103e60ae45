/*
 * Holds constants shared by the PPP link handling: debug switches, PPP protocol field numbers,
 * control-packet codes, the header-length unit for IP and TCP, and a 256-entry table for the frame
 * check sequence. The only logic is the static initializer, which fills the table once when the
 * class is first loaded.
 */
package com.zendelio.bluetooth.dun;

public final class CommonData {
	/**
	 * Public and not final, so any code can turn logging on or off while running.
	 */
	public static boolean LOG_DEBUG=true;
	/**
	 * Copied from LOG_DEBUG only once, when the class initializes; setting LOG_DEBUG later leaves
	 * TOAST_DEBUG unchanged, so each must be set on its own.
	 */
	public static boolean TOAST_DEBUG = LOG_DEBUG;
	/**
	 * Zero is none of the protocol numbers below, so it cannot be mistaken for a real protocol
	 * value.
	 */
	public static final int PROTOCOL_ERROR = 0x0000;
	/**
	 * These are 16-bit PPP protocol field values: IP datagrams, the IP control protocol that
	 * negotiates addresses, and the link control protocol. They are ints rather than shorts, so
	 * 0x8021 and 0xc021 (49185) stay positive when compared with a field read as an unsigned
	 * value.
	 */
	public static final int PROTOCOL_IP = 0x0021;
	public static final int PROTOCOL_IPCP = 0x8021;
	public static final int PROTOCOL_LCP = 0xc021;
	public final static byte SEND_REQUEST_ID = 28;

	/**
	 * Codes 1 to 7 follow the PPP control-packet code numbering that LCP and IPCP both use. As
	 * bytes, they can be stored straight into the code field of a packet buffer without a cast.
	 */
	public static final byte CONFIGURE_REQUEST = 1;
	public static final byte CONFIGURE_ACK = 2;
	/**
	 * A Nak proposes other values for options it would accept, while a Reject lists options that
	 * are refused outright.
	 */
	public static final byte CONFIGURE_NAK = 3;
    public static final byte CONFIGURE_REJECT = 4;
	/**
	 * Terminate request and ack close the link; a Code-Reject answers a packet whose code is not
	 * recognized.
	 */
	public static final byte TERMINATE_REQUEST = 5;
	public static final byte TERMINATE_ACK = 6;
	public static final byte CODE_REJECT = 7;

    /**
     * IP header length and TCP data offset both count 32-bit words, so the byte length is the
     * field times 4: an IP header-length field of 5 gives 20 bytes, and a TCP offset of 8 gives 32
     * bytes.
     */
    public static final int IP_TCP_HDR_SIZE_UNIT  = 4;

    // Lookup table for the PPP frame check sequence
    public static int[] fcs_array = new int[256];
	static {
	    // The initializer fills all 256 slots, one per byte value 0 to 255, in index order before
	    // any code can read the array. Every entry fits in the low 16 bits of its int.
	    fcs_array[0] = 0x0;
	    fcs_array[1] = 0x1189;
	    fcs_array[2] = 0x2312;
	    fcs_array[3] = 0x329B;
	    fcs_array[4] = 0x4624;
	    fcs_array[5] = 0x57AD;
	    fcs_array[6] = 0x6536;
	    fcs_array[7] = 0x74BF;
	    fcs_array[8] = 0x8C48;
	    fcs_array[9] = 0x9DC1;
	    fcs_array[10] = 0xAF5A;
	    fcs_array[11] = 0xBED3;
	    fcs_array[12] = 0xCA6C;
	    fcs_array[13] = 0xDBE5;
	    fcs_array[14] = 0xE97E;
	    fcs_array[15] = 0xF8F7;
	    fcs_array[16] = 0x1081;
	    fcs_array[17] = 0x108;
	    fcs_array[18] = 0x3393;
	    fcs_array[19] = 0x221A;
	    fcs_array[20] = 0x56A5;
	    fcs_array[21] = 0x472C;
	    fcs_array[22] = 0x75B7;
	    fcs_array[23] = 0x643E;
	    fcs_array[24] = 0x9CC9;
	    fcs_array[25] = 0x8D40;
	    fcs_array[26] = 0xBFDB;
	    fcs_array[27] = 0xAE52;
	    fcs_array[28] = 0xDAED;
	    fcs_array[29] = 0xCB64;
	    fcs_array[30] = 0xF9FF;
	    fcs_array[31] = 0xE876;
	    fcs_array[32] = 0x2102;
	    fcs_array[33] = 0x308B;
	    fcs_array[34] = 0x210;
	    fcs_array[35] = 0x1399;
	    fcs_array[36] = 0x6726;
	    fcs_array[37] = 0x76AF;
	    fcs_array[38] = 0x4434;
	    fcs_array[39] = 0x55BD;
	    fcs_array[40] = 0xAD4A;
	    fcs_array[41] = 0xBCC3;
	    fcs_array[42] = 0x8E58;
	    fcs_array[43] = 0x9FD1;
	    fcs_array[44] = 0xEB6E;
	    fcs_array[45] = 0xFAE7;
	    fcs_array[46] = 0xC87C;
	    fcs_array[47] = 0xD9F5;
	    fcs_array[48] = 0x3183;
	    fcs_array[49] = 0x200A;
	    fcs_array[50] = 0x1291;
	    fcs_array[51] = 0x318;
	    fcs_array[52] = 0x77A7;
	    fcs_array[53] = 0x662E;
	    fcs_array[54] = 0x54B5;
	    fcs_array[55] = 0x453C;
	    fcs_array[56] = 0xBDCB;
	    fcs_array[57] = 0xAC42;
	    fcs_array[58] = 0x9ED9;
	    fcs_array[59] = 0x8F50;
	    fcs_array[60] = 0xFBEF;
	    fcs_array[61] = 0xEA66;
	    fcs_array[62] = 0xD8FD;
	    fcs_array[63] = 0xC974;
	    fcs_array[64] = 0x4204;
	    fcs_array[65] = 0x538D;
	    fcs_array[66] = 0x6116;
	    fcs_array[67] = 0x709F;
	    fcs_array[68] = 0x420;
	    fcs_array[69] = 0x15A9;
	    fcs_array[70] = 0x2732;
	    fcs_array[71] = 0x36BB;
	    fcs_array[72] = 0xCE4C;
	    fcs_array[73] = 0xDFC5;
	    fcs_array[74] = 0xED5E;
	    fcs_array[75] = 0xFCD7;
	    fcs_array[76] = 0x8868;
	    fcs_array[77] = 0x99E1;
	    fcs_array[78] = 0xAB7A;
	    fcs_array[79] = 0xBAF3;
	    fcs_array[80] = 0x5285;
	    fcs_array[81] = 0x430C;
	    fcs_array[82] = 0x7197;
	    fcs_array[83] = 0x601E;
	    fcs_array[84] = 0x14A1;
	    fcs_array[85] = 0x528;
	    fcs_array[86] = 0x37B3;
	    fcs_array[87] = 0x263A;
	    fcs_array[88] = 0xDECD;
	    fcs_array[89] = 0xCF44;
	    fcs_array[90] = 0xFDDF;
	    fcs_array[91] = 0xEC56;
	    fcs_array[92] = 0x98E9;
	    fcs_array[93] = 0x8960;
	    fcs_array[94] = 0xBBFB;
	    fcs_array[95] = 0xAA72;
	    fcs_array[96] = 0x6306;
	    fcs_array[97] = 0x728F;
	    fcs_array[98] = 0x4014;
	    fcs_array[99] = 0x519D;
	    fcs_array[100] = 0x2522;
	    fcs_array[101] = 0x34AB;
	    fcs_array[102] = 0x630;
	    fcs_array[103] = 0x17B9;
	    fcs_array[104] = 0xEF4E;
	    fcs_array[105] = 0xFEC7;
	    fcs_array[106] = 0xCC5C;
	    fcs_array[107] = 0xDDD5;
	    fcs_array[108] = 0xA96A;
	    fcs_array[109] = 0xB8E3;
	    fcs_array[110] = 0x8A78;
	    fcs_array[111] = 0x9BF1;
	    fcs_array[112] = 0x7387;
	    fcs_array[113] = 0x620E;
	    fcs_array[114] = 0x5095;
	    fcs_array[115] = 0x411C;
	    fcs_array[116] = 0x35A3;
	    fcs_array[117] = 0x242A;
	    fcs_array[118] = 0x16B1;
	    fcs_array[119] = 0x738;
	    fcs_array[120] = 0xFFCF;
	    fcs_array[121] = 0xEE46;
	    fcs_array[122] = 0xDCDD;
	    fcs_array[123] = 0xCD54;
	    fcs_array[124] = 0xB9EB;
	    fcs_array[125] = 0xA862;
	    fcs_array[126] = 0x9AF9;
	    fcs_array[127] = 0x8B70;
	    // A Java byte above 127 is negative, so a byte such as 0x80 has to be masked with & 0xFF
	    // to reach slot 128; used unmasked it would index -128 and throw.
	    fcs_array[128] = 0x8408;
	    fcs_array[129] = 0x9581;
	    fcs_array[130] = 0xA71A;
	    fcs_array[131] = 0xB693;
	    fcs_array[132] = 0xC22C;
	    fcs_array[133] = 0xD3A5;
	    fcs_array[134] = 0xE13E;
	    fcs_array[135] = 0xF0B7;
	    fcs_array[136] = 0x840;
	    fcs_array[137] = 0x19C9;
	    fcs_array[138] = 0x2B52;
	    fcs_array[139] = 0x3ADB;
	    fcs_array[140] = 0x4E64;
	    fcs_array[141] = 0x5FED;
	    fcs_array[142] = 0x6D76;
	    fcs_array[143] = 0x7CFF;
	    fcs_array[144] = 0x9489;
	    fcs_array[145] = 0x8500;
	    fcs_array[146] = 0xB79B;
	    fcs_array[147] = 0xA612;
	    fcs_array[148] = 0xD2AD;
	    fcs_array[149] = 0xC324;
	    fcs_array[150] = 0xF1BF;
	    fcs_array[151] = 0xE036;
	    fcs_array[152] = 0x18C1;
	    fcs_array[153] = 0x948;
	    fcs_array[154] = 0x3BD3;
	    fcs_array[155] = 0x2A5A;
	    fcs_array[156] = 0x5EE5;
	    fcs_array[157] = 0x4F6C;
	    fcs_array[158] = 0x7DF7;
	    fcs_array[159] = 0x6C7E;
	    fcs_array[160] = 0xA50A;
	    fcs_array[161] = 0xB483;
	    fcs_array[162] = 0x8618;
	    fcs_array[163] = 0x9791;
	    fcs_array[164] = 0xE32E;
	    fcs_array[165] = 0xF2A7;
	    fcs_array[166] = 0xC03C;
	    fcs_array[167] = 0xD1B5;
	    fcs_array[168] = 0x2942;
	    fcs_array[169] = 0x38CB;
	    fcs_array[170] = 0xA50;
	    fcs_array[171] = 0x1BD9;
	    fcs_array[172] = 0x6F66;
	    fcs_array[173] = 0x7EEF;
	    fcs_array[174] = 0x4C74;
	    fcs_array[175] = 0x5DFD;
	    fcs_array[176] = 0xB58B;
	    fcs_array[177] = 0xA402;
	    fcs_array[178] = 0x9699;
	    fcs_array[179] = 0x8710;
	    fcs_array[180] = 0xF3AF;
	    fcs_array[181] = 0xE226;
	    fcs_array[182] = 0xD0BD;
	    fcs_array[183] = 0xC134;
	    fcs_array[184] = 0x39C3;
	    fcs_array[185] = 0x284A;
	    fcs_array[186] = 0x1AD1;
	    fcs_array[187] = 0xB58;
	    fcs_array[188] = 0x7FE7;
	    fcs_array[189] = 0x6E6E;
	    fcs_array[190] = 0x5CF5;
	    fcs_array[191] = 0x4D7C;
	    fcs_array[192] = 0xC60C;
	    fcs_array[193] = 0xD785;
	    fcs_array[194] = 0xE51E;
	    fcs_array[195] = 0xF497;
	    fcs_array[196] = 0x8028;
	    fcs_array[197] = 0x91A1;
	    fcs_array[198] = 0xA33A;
	    fcs_array[199] = 0xB2B3;
	    fcs_array[200] = 0x4A44;
	    fcs_array[201] = 0x5BCD;
	    fcs_array[202] = 0x6956;
	    fcs_array[203] = 0x78DF;
	    fcs_array[204] = 0xC60;
	    fcs_array[205] = 0x1DE9;
	    fcs_array[206] = 0x2F72;
	    fcs_array[207] = 0x3EFB;
	    fcs_array[208] = 0xD68D;
	    fcs_array[209] = 0xC704;
	    fcs_array[210] = 0xF59F;
	    fcs_array[211] = 0xE416;
	    fcs_array[212] = 0x90A9;
	    fcs_array[213] = 0x8120;
	    fcs_array[214] = 0xB3BB;
	    fcs_array[215] = 0xA232;
	    fcs_array[216] = 0x5AC5;
	    fcs_array[217] = 0x4B4C;
	    fcs_array[218] = 0x79D7;
	    fcs_array[219] = 0x685E;
	    fcs_array[220] = 0x1CE1;
	    fcs_array[221] = 0xD68;
	    fcs_array[222] = 0x3FF3;
	    fcs_array[223] = 0x2E7A;
	    fcs_array[224] = 0xE70E;
	    fcs_array[225] = 0xF687;
	    fcs_array[226] = 0xC41C;
	    fcs_array[227] = 0xD595;
	    fcs_array[228] = 0xA12A;
	    fcs_array[229] = 0xB0A3;
	    fcs_array[230] = 0x8238;
	    fcs_array[231] = 0x93B1;
	    fcs_array[232] = 0x6B46;
	    fcs_array[233] = 0x7ACF;
	    fcs_array[234] = 0x4854;
	    fcs_array[235] = 0x59DD;
	    fcs_array[236] = 0x2D62;
	    fcs_array[237] = 0x3CEB;
	    fcs_array[238] = 0xE70;
	    fcs_array[239] = 0x1FF9;
	    fcs_array[240] = 0xF78F;
	    fcs_array[241] = 0xE606;
	    fcs_array[242] = 0xD49D;
	    fcs_array[243] = 0xC514;
	    fcs_array[244] = 0xB1AB;
	    fcs_array[245] = 0xA022;
	    fcs_array[246] = 0x92B9;
	    fcs_array[247] = 0x8330;
	    fcs_array[248] = 0x7BC7;
	    fcs_array[249] = 0x6A4E;
	    fcs_array[250] = 0x58D5;
	    fcs_array[251] = 0x495C;
	    fcs_array[252] = 0x3DE3;
	    fcs_array[253] = 0x2C6A;
	    fcs_array[254] = 0x1EF1;
	    // Slot 255 ends the table; with exactly 256 slots, any index outside 0 to 255 throws
	    // ArrayIndexOutOfBoundsException rather than wrapping around.
	    fcs_array[255] = 0xF78;
	}

}
