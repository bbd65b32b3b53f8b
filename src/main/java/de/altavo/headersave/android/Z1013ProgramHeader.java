/*
 * Parses a 32-byte header: little-endian words at bytes 0, 2 and 4, then five author characters, a
 * type at byte 12, three tag characters and sixteen filename characters.
 */
package de.altavo.headersave.android;

public class Z1013ProgramHeader {
    int aadr;
    short eadr;
    short sadr;
    String author = "";
    char type;
    String tag = "";
    String filename = "";
	
	Z1013ProgramHeader(byte[] dataBlock) {
		aadr = (dataBlock[ 1]&0xff)*256+(dataBlock[ 0]&0xff);
		eadr = (short) ((dataBlock[ 3]&0xff)*256+(dataBlock[ 2]&0xff));
		sadr = (short) ((dataBlock[ 5]&0xff)*256+(dataBlock[ 4]&0xff));
		for (int i=0; i<5; ++i)
			author += maskChar(dataBlock[i+6]);
		type = maskChar(dataBlock[12]);
		for (int i=0; i<3; ++i)
			tag += maskChar(dataBlock[i+13]);
		for (int i=0; i<16; ++i)
			filename += maskChar(dataBlock[i+16]);
	}
	
	/**
	 * Bytes are signed, so values from 128 up are negative and also become '.'.
	 */
	private char maskChar(byte b) {
		if (b>=32 && b<=126)
			return (char) b;
		else
			return '.';
	}
}
