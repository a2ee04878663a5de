/*
 * Lists the ride states, each paired with a fixed integer Id from -7 to 6. Negative Ids come
 * before Nuova, which is 0, and positive Ids follow it in declaration order.
 */
package it.selbera.milanointaxi.taxi;

public enum RideState {

	ClienteNonTrovato(-7),
	CancellataDalTassista(-6),
	TimeoutConfermaCliente(-5),
	AnnullataDalCliente(-4),
	TimeoutAccettazioneTassista(-3),
	RifiutataDalTassista(-2),
	TaxiNonTrovato(-1),
	Nuova(0),
	AttesaAccettazioneTassista(1),
	AccettataDalTassista(2),
	ConfermataDalCliente(3),
	InRaccolta(4),
	ClienteABordo(5),
	ArrivataADestinazione(6);

	// -------------------------------------------------------------------------
	public final int Id;

	// -------------------------------------------------------------------------
	RideState(int id) {

		Id = id;
	}
}
