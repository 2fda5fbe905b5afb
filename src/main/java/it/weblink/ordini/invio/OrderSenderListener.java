package it.weblink.ordini.invio;

/**
 * Outcome of OrderSender for the order it was given.
 */
public interface OrderSenderListener {

    public void onOrderSenderSuccess(String orderID);

    public void onOrderSenderFail(String orderID);
}
