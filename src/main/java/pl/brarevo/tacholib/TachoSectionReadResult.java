package pl.brarevo.tacholib;

/**
 * Struktura opisujaca wyniki wczytania danych z karty kierowcy
 *
 */
public final class TachoSectionReadResult {
	
	/**
	 * calkowita liczba wczytanych sekcji
	 */
	private byte quantity = 0;

	/**
	 * wskaznik do tablicy danych
	 */
	private TachoSectionInfo[] section = null;

	/**
	 * status
	 */
	private byte status = 0;

	/**
	 * 	
	 * Konstruktor - ustawia na defaultowe wartosci
	 *
	 */
	TachoSectionReadResult() {
		quantity = 0;
		section = null;
		status = 0;
	}

	/**
	 * 
	 * Konstruktor
	 * 
	 * @param quantity	ilosc wczytanych sekcji
	 * @param status		status
	 */
	TachoSectionReadResult(final byte quantity, final byte status) {
		this.quantity = quantity;
		this.section = null;
		this.status = status;	
	}

	/**
	 * Konstruktor
	 * 
	 * @param quantity	liczba bloczkow danych odczytanych
	 * @param section	pointer do tablicy zawierajacej odczytane dane
	 * @param status		status
	 */
	TachoSectionReadResult(final byte quantity, final TachoSectionInfo[] section, final byte status) {
		this.quantity = quantity;
		this.section = section;
		this.status = status;
	}

	/**
	 * 
	 * @return liczbe wczytanych bloczkow
	 */
	public final byte getQuantity() {
		return quantity;
	}

	/**
	 * 
	 * @return	wskaznik do wczytanej struktury danych
	 */
	public final TachoSectionInfo[] getSection() {
		return section;
	}

	/**
	 * 
	 * @return	kod statusu
	 */
	public final byte getStatus() {
		return status;
	}

}
