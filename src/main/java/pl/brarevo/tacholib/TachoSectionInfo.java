package pl.brarevo.tacholib;

/**
 * Struktura pojedynczego bloku wczytanego z karty kierowcy
 */

public final class TachoSectionInfo {
	
	/**
	 * nr pobranej sekcji
	 */
	private long sNumber;

	/**
	 * dlugosc pobranej sekcji
	 */
	private long sDataLen;

	/**
	 * surowe dane pobranej sekcji
	 * <BR>
	 * moga byc puste
	 */
	private byte[] sData;

	/**
	 * Konstruktor - ustawia na defaultowe wartosci
	 *
	 */
	TachoSectionInfo() {
		sNumber = 0;
		sDataLen = 0;
		sData = null;
	}

	/**
	 * Konstruktor
	 * 
	 * @param sectionNumber   numer sekcji
	 * @param sectionDataLen  dlugosc section
	 * @param sectionDataVerificatedLen nieuzywany
	 * @param sectionData		dane section
	 */

	TachoSectionInfo(final long sectionNumber,
             		         final long sectionDataLen,
             		         final long sectionDataVerificatedLen, 
             		         final byte[] sectionData)
	{
		this.sNumber   = sectionNumber;
		this.sDataLen = sectionDataLen;
		this.sData     = sectionData;      
	}

	/**
	 * 
	 * @return zwraca data sekcji (surowe dane)
	 */
	public final byte[] getSData() {
		return sData;
	}

	/**
	 * 
	 * @return zwraca length sekcji
	 */
	public final long getSDataLen() {
		return sDataLen;
	}

	/**
	 * 
	 * @return zwraca numer sekcji
	 */
	public final long getSNumber() {
		return sNumber;
	}

	/**
	 * 
	 * @param sectionData new sekcji - data (raw)
	 */
	public final void setSData(final byte[] sectionData) {
		sData = sectionData;
	}

	/**
	 * 
	 * @param sectionDataLen new dlugosc sekcji
	 */
	public final void setSDataLen(final long sectionDataLen) {
		sDataLen = sectionDataLen;
	}

	/**
	 * 
	 * @param sectionNumber numer sekcji
	 */
	public final void setSNumber(final long sectionNumber) {
		sNumber = sectionNumber;
	}
}
