package pl.brarevo.tacholib;

public final class TachoAdditionalData {
	/**
	 * Vehicle Identification Number
	 */
	private String vin = "";

	/**
	 * Vehicle Registration Number
	 */
	private String vehicleRegistrationNumber = "";

	/**
	 * Card Number
	 */
	private String cardNumber = "";

	/**
	 * Last Read date time
	 */
  	private long lastRead  = 0;

	/**
	 * Card holder surname
	 */
	private String cardHolderSurname = "";

	/**
	 * Card holder first name
	 */
	private String cardHolderFirstName = "";

	/**
	 * Constructor
	 */
	TachoAdditionalData() {
		; // empty
	}

	/**
	 * Constructor
	 * @param vin			vin
	 * @param vRegNumber	vehicle registration number
	 * @param cardNumber	card number
	 * @param surname		card holder surname
	 * @param firstName		card holder first name
	 * @param lastRead		date & time of last read
	 */
	TachoAdditionalData(final String vin, final String vRegNumber, final String cardNumber, final String surname, final String firstName, final long lastRead) {
		this.vin = vin;

		this.vehicleRegistrationNumber = vRegNumber;

		this.cardNumber = cardNumber;

		this.cardHolderSurname = surname;

		this.cardHolderFirstName = firstName;

		this.lastRead = lastRead;
	}

	/**
	 * Returns card holder first name
	 * 
	 * @return card holder first name
	 */
	public final String getCardHolderFirstName() {
		return cardHolderFirstName;
	}

	/**
	 * Returns card holder surname
	 * 
	 * @return	card holder surname
	 */
	public final String getCardHolderSurname() {
		return cardHolderSurname;
	}

	/**
	 * Returns card number
	 * 
	 * @return card number
	 */
	public final String getCardNumber() {
		return cardNumber;
	}

	/**
	 * Returns date & time of last read
	 * 
	 * @return date & time of last read
	 */
	public final long getLastRead() {
		return lastRead;
	}

	/**
	 * Returns vin
	 * 
	 * @return vin
	 */
	public final String getVIN() {
		return vin;
	}

	/**
	 * Returns vehicle registration number
	 * 
	 * @return vehicle registration number
	 */
	public final String getVehicleRegistrationNumber() {
		return vehicleRegistrationNumber;
	}

	/**
	 * Sets card holder first name
	 * 
	 * @param firstName	card holder first name
	 */
	public final void setCardHolderFirstName(final String firstName) {
		this.cardHolderFirstName = firstName;
	}

	/**
	 * Sets card holder surname
	 * 
	 * @param surName	card holder surname
	 */
	public final void setCardHolderSurname(final String surName) {
		this.cardHolderSurname = surName;
	}

	/**
	 * Sets card number
	 * 
	 * @param cardNumber card number
	 */
	public final void setCardNumber(final String cardNumber) {
		this.cardNumber = cardNumber;
	}

	/**
	 * Sets date & time of last read
	 * 
	 * @param lastRead	date & time
	 */
	public final void setLastRead(final long lastRead) {
		this.lastRead = lastRead;
	}

	/**
	 * Sets vin
	 * 
	 * @param vin vehicle identification number
	 */
	public final void setVIN(final String vin) {
		this.vin = vin;
	}

	/**
	 * Sets vehicle registration number
	 * 
	 * @param vRegNum vehicle registration number
	 */
	public final void setVehicleRegistrationNumber(final String vRegNum) {
		this.vehicleRegistrationNumber = vRegNum;
	}
}
