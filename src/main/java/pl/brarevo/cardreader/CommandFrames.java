/*
 * Wraps a five-byte APDU header, plus optional data, in a frame that starts with a copy of the
 * 10-byte CMD_6F template. The header sits at offsets 10 to 14, and any data follows from offset
 * 15.
 */
package pl.brarevo.cardreader;

public final class CommandFrames {
    public static byte[] buildFrame(byte cla, byte ins, byte p1, byte p2, byte lc) {
        byte[] frame = new byte[ApduCodes.CMD_6F.length + 5];
        System.arraycopy(ApduCodes.CMD_6F, 0, frame, 0, ApduCodes.CMD_6F.length);

        int payloadLength = 5;
        frame[4] = 0;
        frame[3] = 0;
        frame[2] = 0;
        // Only the low byte of the length is stored, and bytes 2 to 4 are zeroed.
        frame[1] = (byte) (payloadLength & 0xFF);

        frame[10] = cla;
        frame[11] = ins;
        frame[12] = p1;
        frame[13] = p2;
        frame[14] = lc;
        return frame;
    }

    public static byte[] buildFrameWithData(byte cla, byte ins, byte p1, byte p2, byte lc, byte[] data) {
        byte[] base = ApduCodes.CMD_6F;
        byte[] frame = new byte[base.length + 5 + data.length];
        System.arraycopy(base, 0, frame, 0, base.length);

        // For 3 data bytes the frame is 18 bytes long and byte 1 holds 8. For 300 data bytes, 305
        // & 0xFF stores 49.
        int declaredLength = data.length + 5;
        frame[4] = 0;
        frame[3] = 0;
        frame[2] = 0;
        frame[1] = (byte) (declaredLength & 0xFF);

        frame[10] = cla;
        frame[11] = ins;
        frame[12] = p1;
        frame[13] = p2;
        frame[14] = lc;

        System.arraycopy(data, 0, frame, 15, data.length);
        return frame;
    }
}
