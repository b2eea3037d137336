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
	private TachoSectionInfo section[] = null;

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
	 * @param pQuantity	ilosc wczytanych sekcji
	 * @param pStatus		status
	 */
	TachoSectionReadResult(final byte pQuantity, final byte pStatus) {
		this.quantity = pQuantity;
		this.section = null;
		this.status = pStatus;	
	}

	/**
	 * Konstruktor
	 * 
	 * @param pQuantity	liczba bloczkow danych odczytanych
	 * @param pSection	pointer do tablicy zawierajacej odczytane dane
	 * @param pStatus		status
	 */
	TachoSectionReadResult(final byte pQuantity, final TachoSectionInfo[] pSection, final byte pStatus) {
		this.quantity = pQuantity;
		this.section = pSection;
		this.status = pStatus;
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
