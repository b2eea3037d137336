package pl.brarevo.cardreader.protocol;

public final class CardData {
    /**
     * Card number.
     */
    private String number;
    /**
     * Card holder information.
     */
    private String holder;
    /**
     * Card issuer name.
     */
    private String issuer;
    private String label;

    public CardData(CardDataBuilder builder) {
        number = builder.parts[0];
        holder = builder.parts[1];
        if (builder.parts[4] != null) {
            issuer = builder.parts[3];
            label = builder.parts[4];
        } else {
            issuer = builder.parts[2];
            label = builder.parts[3];
        }
    }

    /**
     * Get the complete card number.
     *
     * @return Card number.
     */
    public final String getNumber() {
        return number;
    }


    @Override
    public final String toString() {
        return "Data: " + number + " " + holder + " " + issuer + " " + label;
    }

    public static final class CardDataBuilder {
        String[] parts = new String[5];
        private int i = 0;

        public final CardDataBuilder append(String text) {
            parts[i++] = text.replace("\u0001", "")
                    .replace(" ", "")
                    .replace("\0", "")
                    .replace("\u0007", "");
            return this;
        }
    }
}
