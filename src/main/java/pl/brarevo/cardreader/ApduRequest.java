/*
 * Packages one reader command: a builder collects the five APDU header bytes, optional data and a
 * set of request flags, and build() turns them into an immutable-looking request. The constructor
 * prebuilds the wire frames through CommandFrames, so the frames reflect the builder's state at
 * the moment build() is called.
 */
package pl.brarevo.cardreader;

public final class ApduRequest {
    byte[] cmdFrameWithData;
    byte[] cmdFrame;
    byte[] payload;
    boolean hashRequested;
    boolean psoRequested;
    boolean selectRequested;
    boolean recordRequested;
    boolean updateRequested;
    /**
     * sizeHint is copied from the builder's length; offset and length are not set by the
     * constructor and start at 0.
     */
    int sizeHint, offset, length;

    /**
     * selectFlag builds the frame with data and requires builder.data to be non-null;
     * frameNoDataFlag builds the header-only frame. The two are independent, so a request may
     * carry both frames, one, or neither.
     */
    public ApduRequest(ApduRequestBuilder builder) {
        if (builder.selectFlag) {
            cmdFrameWithData = CommandFrames.buildFrameWithData(
                    builder.cla,
                    builder.ins,
                    builder.p1,
                    builder.p2,
                    builder.lc,
                    builder.data
            );
        }
        if (builder.frameNoDataFlag) {
            cmdFrame = CommandFrames.buildFrame(builder.cla, builder.ins, builder.p1, builder.p2, builder.lc);
        }
        payload = builder.extra;
        hashRequested = builder.hashFlag;
        psoRequested = builder.psoFlag;
        selectRequested = builder.selectFlag;
        recordRequested = builder.recordFlag;
        updateRequested = builder.updateFlag;
        sizeHint = builder.length;
    }

    @Override
    public final String toString() {
        // Only when none of hash, PSO or update is set and a payload is given is it read, and it
        // then needs at least two bytes.
        if (hashRequested || psoRequested || updateRequested || payload == null) {
            return "Request: Select: " + selectRequested + " Hash: " +
                    hashRequested + " PSO: " + psoRequested + " Update: " +
                    updateRequested;
        } else {
            return "Request: Select: " + selectRequested + " Hash: " +
                    hashRequested + " PSO: " + psoRequested + " Update: " +
                    updateRequested + " FileType: " + payload[0] + " " +
                    payload[1];
        }
    }

    /**
     * The header bytes are fixed by the constructor. Data, extra and the flags are package-private
     * fields set directly before build().
     */
    public static final class ApduRequestBuilder {
        final byte cla;
        final byte ins;
        final byte p1;
        final byte p2;
        final byte lc;
        byte[] data = null;
        byte[] extra = null;
        boolean hashFlag = false;
        boolean psoFlag = false;
        boolean selectFlag = false;
        boolean frameNoDataFlag = false;
        boolean recordFlag = false;
        boolean updateFlag = false;
        int length;

        public ApduRequestBuilder(byte cla, byte ins, byte p1, byte p2, byte lc) {
            this.cla = cla;
            this.ins = ins;
            this.p1 = p1;
            this.p2 = p2;
            this.lc = lc;
        }

        /**
         * Each call makes a new request with freshly built frames, so one builder can produce
         * several requests.
         */
        public final ApduRequest build() {
            return new ApduRequest(this);
        }
    }
}
