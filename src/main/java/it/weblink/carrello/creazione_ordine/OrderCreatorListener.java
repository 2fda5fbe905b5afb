package it.weblink.carrello.creazione_ordine;

/**
 * Outcome of OrderCreator: created, failed with a message to show, or cancelled by the user.
 */
public interface OrderCreatorListener {

	public void orderCreated();

	public void orderFailed(String errMessage);

	public void orderCanceled();
}
